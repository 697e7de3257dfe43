/*
 * Abstract base for storage backends that keeps the file server URL and leaves reset to each
 * subclass.
 */
package top.ellenor.filestorage;

public abstract class FileStorage implements FileStorageI {
    protected String fileServerUrl;

    public FileStorage(String fileServerUrl) {
        this.fileServerUrl = fileServerUrl;
    }

    public String getFileServerUrl() {
        return fileServerUrl;
    }

    abstract public void reset();
}
