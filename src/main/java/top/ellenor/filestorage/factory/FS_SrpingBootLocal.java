/*
 * Implements the storage contract on the local file system inside a Spring Boot application.
 * Uploads write to the upload path plus bucket/objectKey.format, and resolveUploadFile rejects
 * relative paths that normalize outside the upload root. Downloads, deletes, URLs and custom info
 * first look up a SrpingBootLocalFileModel record through SrpingBootLocalFileServer and use its
 * stored path or format. No method reads the client argument, and the uploads do not create that
 * record, so lookups only succeed for files whose record the file server already holds.
 */
package top.ellenor.filestorage.factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import top.ellenor.core.exception.RException;
import top.ellenor.core.file.FileTools;
import top.ellenor.filestorage.FileStorageI;
import top.ellenor.filestorage.config.Config;
import top.ellenor.filestorage.config.Config_SrpingBootLocal;
import top.ellenor.filestorage.ext.SrpingBootLocalFileModel;
import top.ellenor.filestorage.ext.SrpingBootLocalFileServer;
import top.ellenor.filestorage.model.FileUploadProperty;
import top.ellenor.filestorage.model.FileUploadReturn;
import top.ellenor.springboot.tools.SpringUtil;

/**
 * SpringBoot
 */
public final class FS_SrpingBootLocal implements FileStorageI<String>{


    private final static Logger log = LoggerFactory.getLogger(FS_SrpingBootLocal.class);


    /**
     * Filled only if Spring injects this object; otherwise getFileServer fetches the bean on
     * demand.
     */
    @Autowired
    private SrpingBootLocalFileServer fileServer;


    public SrpingBootLocalFileServer getFileServer() {
        // Fetched from the Spring context on first use and cached in the field, so a running
        // context is needed before the first lookup.
        if(fileServer == null) {
            fileServer = SpringUtil.getBean(SrpingBootLocalFileServer.class);
        }
        return fileServer;
    }


    /**
     * Supplies the storage root, the context segment and the public URL prefix.
     */
    private Config_SrpingBootLocal config;
    private String tid;

    public FS_SrpingBootLocal(Config_SrpingBootLocal config, String tid) {
        super();
        this.config = config;
        this.tid = tid;
    }



    /**
     * No connection is needed for local files, and no method here reads the client value.
     */
    @Override
    public String create() {
        return "";
    }




    @Override
    public void close(String client) {

    }


    @Override
    public void createBucket(String client, String bucketName) {

    }


    @Override
    public List<String> listBuckets(String client) {
        return null;
    }



    @Override
    public FileUploadReturn upload(String client, File file, String bucketName, String objectKey,
            Map<String, String> customInfo) {
        // The stored name keeps the source file's extension from FileTools.getFileformatNP; for
        // example bucket img, key a1 and a png file give img/a1.png under the upload path.
        String format = FileTools.getFileformatNP(file);
        File newFile = resolveUploadFile(bucketName + "/" + objectKey + "." + format);
        File fpath = newFile.getParentFile();

        // Bucket folders are created on demand before the copy.
        if(!fpath.exists()) {
            fpath.mkdirs();
        }

        FileTools.copy(file,newFile);


        // Existence after the copy is the only success test; a missing file is passed to
        // RException.run.
        if(!newFile.exists()) {
            RException.run("", "upload fail");
        }


        // customInfo is not stored; getCustomInfo later returns only the record id.
        FileUploadReturn fileUploadReturn = new FileUploadReturn(bucketName, objectKey);

        return fileUploadReturn;
    }



    @Override
    public FileUploadReturn upload(String client, byte[] bytes, String bucketName, String objectKey,
            FileUploadProperty fileUploadProperty, Map<String, String> customInfo) {
        // The extension comes from fileUploadProperty.getFormat, so that argument must be
        // non-null; naming otherwise matches the file overload.
        File newFile = resolveUploadFile(bucketName + "/" + objectKey + "." + fileUploadProperty.getFormat());
        File fpath = newFile.getParentFile();

        if(!fpath.exists()) {
            fpath.mkdirs();
        }

        FileTools.writeFile(newFile, bytes);


        if(!newFile.exists()) {
            RException.run("", "upload fail");
        }



        FileUploadReturn fileUploadReturn = new FileUploadReturn(bucketName, objectKey);

        return fileUploadReturn;
    }


    @Override
    public InputStream download(String client, String bucketName, String objectKey) {

        // The record's stored path, not bucket and key, locates the file: the full path is
        // getUploadPath() followed by fileModel.getPath().
        SrpingBootLocalFileModel fileModel = getFileServer().find(bucketName, objectKey);


        if(fileModel != null) {

            File file = new File(getUploadPath() + fileModel.getPath());
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // A missing file is printed and its message passed to RException.run; null is
                // returned only when no record exists.
                e.printStackTrace();
                RException.run("", e.getMessage());
            }
        }

        return null;
    }


    @Override
    public File download(String client, File file, String bucketName, String objectKey) {


        SrpingBootLocalFileModel fileModel = getFileServer().find(bucketName, objectKey);
        if(fileModel != null) {
            // The file argument is replaced by the stored file itself; nothing is copied, so the
            // caller receives the file on disk.
            file = new File(getUploadPath() + fileModel.getPath());
            return file;
        }

        return null;
    }


    @Override
    public boolean delete(String client, String bucketName, String objectKey) {
        SrpingBootLocalFileModel fileModel = getFileServer().find(bucketName, objectKey);
        if(fileModel == null) {
            return false;
        }
        // Only the file is removed and the record stays with the file server; true means a record
        // was found and deletion was requested.
        FileTools.delete(new File(getUploadPath() + fileModel.getPath()));
        return true;
    }


    @Override
    public String getFileUrl(String client, String bucketName, String objectKey) {
        SrpingBootLocalFileModel fileModel = getFileServer().find(bucketName, objectKey);
        if(fileModel == null) {
            return null;
        }
        // Built from the requested key plus the record's format, not the record's path; for
        // example prefix U, context up/, bucket img, key a1 and format png give U + up/img/a1.png.
        String url = bucketName + "/" + objectKey + "." + fileModel.getFormat();
        return config.getFileuploadUrl() + config.getFileuploadContext() + url;
    }


    @Override
    public Map<String, String> getCustomInfo(String client, String bucketName, String objectKey) {
        SrpingBootLocalFileModel fileModel = getFileServer().find(bucketName, objectKey);
        // Null when no record is found; otherwise a one-entry map whose id key holds the record
        // id.
        Map<String, String> map = null;
        if (fileModel != null) {
            map = new HashMap<String, String>();
            map.put("id", fileModel.getId());
        }
        return map;
    }



    @Override
    public Config getConfig() {
        return config;
    }



    @Override
    public String getTid() {
        return tid;
    }


    /**
     * No separator is added after the context, so relative paths are appended directly to it; root
     * /data with context up/ gives /data/up/, and img/a1.png then resolves to /data/up/img/a1.png.
     */
    private String getUploadPath() {
        return config.getFileuploadPath() + "/" + config.getFileuploadContext();
    }

    public File resolveUploadFile(String relativePath) {
        String uploadPath = getUploadPath();
        Path base = Paths.get(uploadPath).toAbsolutePath().normalize();
        // Without a trailing separator the relative path extends the last segment (context up
        // gives /data/upimg/a1.png), so the allowed base widens to the parent folder to cover it.
        if (!uploadPath.endsWith("/") && !uploadPath.endsWith(File.separator) && base.getParent() != null) {
            base = base.getParent();
        }
        Path target = Paths.get(uploadPath + relativePath).toAbsolutePath().normalize();
        // Path.startsWith compares whole segments, so /data/up/../x normalizes to /data/x and is
        // rejected under base /data/up; a target equal to the base is rejected too.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("invalid file path: " + relativePath);
        }
        // The returned File keeps the unnormalized string; normalized paths are only used for the
        // check above.
        return new File(uploadPath + relativePath);
    }



}
