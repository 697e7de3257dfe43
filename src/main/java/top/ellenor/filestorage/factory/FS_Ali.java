/*
 * Implements the storage contract on Aliyun OSS. create builds an OSSClient from the endpoint and
 * key pair in Config, and every operation takes that client as its first argument, so callers call
 * create first and pass the client to close when done. Custom info is written as OSS user metadata
 * on upload and read back by getCustomInfo. The byte upload and delete log their failures and
 * return null or false, while the other operations let SDK exceptions propagate to the caller.
 */
package top.ellenor.filestorage.factory;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ellenor.core.tools.Check;
import top.ellenor.core.tools.InputStreamUtils;
import top.ellenor.filestorage.FileStorageI;
import top.ellenor.filestorage.config.Config;
import top.ellenor.filestorage.model.FileUploadProperty;
import top.ellenor.filestorage.model.FileUploadReturn;

/**
 * 阿里云文件存储
 * 
 * 需要引入
 * <dependency> <groupId>com.aliyun.oss</groupId> <artifactId>aliyun-sdk-oss</artifactId> </dependency>
 * 
 */
public final class FS_Ali implements FileStorageI<OSSClient>{


    private final static Logger log = LoggerFactory.getLogger(FS_Ali.class);


    /**
     * Connection settings read by create and returned unchanged by getConfig.
     */
    private Config config;
    /**
     * Identifier given at construction and only returned by getTid.
     */
    private String tid;
    
    public FS_Ali(Config config, String tid) {
        super();
        this.config = config;
        this.tid = tid;
    }


    @Override
    public OSSClient create() {
        // Each call builds a new client from the current config; pair every result with close to
        // release it.
        OSSClient ossClient = new OSSClient(config.getEndpoint(), config.getAccessKeyId(), config.getAccessKeySecret());
        return ossClient;
    }






    @Override
    public void close(OSSClient ossClient) {
        // shutdown releases the client's resources, so the client cannot be reused afterwards.
        ossClient.shutdown();

    }



    @Override
    public void createBucket(OSSClient ossClient, String bucketName) {
        ossClient.createBucket(bucketName);
    }



    @Override
    public List<String> listBuckets(OSSClient ossClient) {
        // 获取Bucket列表
        List<Bucket> buckets = ossClient.listBuckets();
        // Names are copied in the order the SDK returns them; when Check.isValid rejects the list
        // the result is null rather than an empty list, so callers must null-check.
        if(Check.isValid(buckets)) {
            List<String> list = new ArrayList<String>();
            for (Bucket b : buckets) {
                list.add(b.getName());
            }
            return list;
        }
        return null;
    }



    @Override
    public FileUploadReturn upload(OSSClient ossClient, File file, String bucketName, String objectKey,
            Map<String, String> customInfo) {


        ObjectMetadata metadata = null;
        
        // Metadata is only built when Check.isValid accepts customInfo; each entry becomes one OSS
        // user metadata pair that getCustomInfo later returns.
        if(Check.isValid(customInfo)) {
            metadata = new ObjectMetadata();
            for(Map.Entry<String, String> entry : customInfo.entrySet()) {
                metadata.addUserMetadata(entry.getKey(), entry.getValue());
            }
        }
        
        // The overload without ObjectMetadata is used when no custom info was given.
        if (Check.isValid(metadata)) {
            ossClient.putObject(bucketName, objectKey, file, metadata);
        } else {
            ossClient.putObject(bucketName, objectKey, file);
        }

        // The result carries only the bucket and key; nothing from the SDK response is kept.
        return new FileUploadReturn(bucketName, objectKey);
    }



    /**
     * fileUploadProperty is not read here; only the bytes, key and custom info reach OSS.
     */
    @Override
    public FileUploadReturn upload(OSSClient ossClient, byte[] bytes, String bucketName, String objectKey, FileUploadProperty fileUploadProperty,
            Map<String, String> customInfo) {

        // Declared outside the try so the finally block can close it on every path.
        InputStream in = null;
        try {

            ObjectMetadata metadata = null;
            
            if(Check.isValid(customInfo)) {
                metadata = new ObjectMetadata();
                for(Map.Entry<String, String> entry : customInfo.entrySet()) {
                    metadata.addUserMetadata(entry.getKey(), entry.getValue());
                }
            }


            in = InputStreamUtils.byteTOInputStream(bytes);
    
            if (Check.isValid(metadata)) {
                ossClient.putObject(bucketName, objectKey, in, metadata);
            } else {
                ossClient.putObject(bucketName, objectKey, in);
            }

    
            return new FileUploadReturn(bucketName, objectKey);
        }catch(Exception e) {
            // Any failure, including one from putObject, is logged; the method then falls through
            // to return null after the stream is closed.
            log.error(e.getMessage(),e);
        }finally {
            // Runs on success and failure alike; an error while closing is ignored so it cannot
            // replace the result.
            if(in != null) {
                try {
                    in.close();
                }catch(Exception e1) {
                }
            }
        }
        return null;
    }


    @Override
    public InputStream download(OSSClient ossClient, String bucketName, String objectKey) {
        // The returned stream is the live object content; the caller must close it.
        OSSObject ossObject = ossClient.getObject(bucketName, objectKey);
        return ossObject.getObjectContent();
    }


    @Override
    public File download(OSSClient ossClient, File file, String bucketName, String objectKey) {

        // The SDK writes the object into the given file and returns its metadata; the same File
        // object is returned when Check.isValid accepts that metadata, otherwise null.
        ObjectMetadata objectMetadata = ossClient.getObject(new GetObjectRequest(bucketName, objectKey), file);

        if(Check.isValid(objectMetadata)) {
            return file;
        }else {
            return null;
        }

    }


    @Override
    public boolean delete(OSSClient ossClient, String bucketName, String objectKey) {
        // Starts false, so any exception from deleteObject is logged and reported as false; true
        // only means the call returned without error.
        boolean b = false;
        try {
        ossClient.deleteObject(bucketName, objectKey);
        b = true;
        }catch(Exception e) {
            log.error(e.getMessage(),e);
        }
        return b;
    }


    @Override
    public String getFileUrl(OSSClient ossClient, String bucketName, String objectKey) {
        return null;
    }


    @Override
    public Map<String, String> getCustomInfo(OSSClient ossClient, String bucketName, String objectKey) {
        // Returns the user metadata written on upload, or null when Check.isValid rejects either
        // the metadata object or its map.
        ObjectMetadata objectMetadata = ossClient.getObjectMetadata(bucketName, objectKey);
        if(Check.isValid(objectMetadata)) {
            if(Check.isValid(objectMetadata.getUserMetadata())) {
                return objectMetadata.getUserMetadata();
            }
        }
        return null;
    }


    @Override
    public Config getConfig() {
        return config;
    }


    @Override
    public String getTid() {
        return tid;
    }








}
