/*
 * Prefix that, followed by an entry key, names each registered storage bean.
 */
package top.ellenor.springboot.starter.filestorage;

public class FileStorageConstants {
	
	public static final String FILESTORAGEKEY = "FileStoragekey_";

}
