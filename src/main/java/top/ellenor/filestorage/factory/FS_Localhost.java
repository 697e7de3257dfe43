/*
 * Base for storage on the local disk, where each bucket is a directory under the upload path and
 * all locations are fixed at construction.
 */
package top.ellenor.filestorage.factory;

import top.ellenor.core.file.FolderPath;
import top.ellenor.core.log.Log;
import top.ellenor.filestorage.FileStorage;

public abstract class FS_Localhost extends FileStorage {
    protected static final Log log = new Log(FS_Localhost.class);
    protected String fileuploadUrl;
    protected String fileuploadPath;


    public FS_Localhost(String fileServerUrl, String fileuploadUrl, String fileuploadPath) {
        super(fileServerUrl);
        this.fileuploadUrl = fileuploadUrl;
        this.fileuploadPath = fileuploadPath;
    }

    @Override
    public void createBucket(String bucketName) {
        // The name is appended with no separator, so the upload path needs a trailing one:
        // "/data/up/" plus "img" gives "/data/up/img".
        FolderPath.createDirs(fileuploadPath + bucketName);
    }

    @Override
    public void reset() {

    }
}
