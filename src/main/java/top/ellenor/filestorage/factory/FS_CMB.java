/*
 * Implements the storage contract on an S3-compatible service through the EMC object client. The
 * constructor parses the endpoint and credentials once into an S3Config, and create builds a new
 * S3JerseyClient from it for each caller, who passes that client to every operation and finally to
 * close. Uploads attach custom info as user metadata, always set a content type and make the
 * object publicly readable, and getFileUrl hands out presigned links. Download-to-file and delete
 * log and absorb failures, while the remaining operations let client exceptions propagate.
 */
package top.ellenor.filestorage.factory;

import com.emc.object.s3.S3Client;
import com.emc.object.s3.S3Config;
import com.emc.object.s3.S3ObjectMetadata;
import com.emc.object.s3.bean.Bucket;
import com.emc.object.s3.bean.CannedAcl;
import com.emc.object.s3.bean.ListBucketsResult;
import com.emc.object.s3.jersey.S3JerseyClient;
import com.emc.object.s3.request.CreateBucketRequest;
import com.emc.object.s3.request.PutObjectRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.ellenor.core.file.FileTools;
import top.ellenor.core.tools.Check;
import top.ellenor.filestorage.FileStorageI;
import top.ellenor.filestorage.config.Config;
import top.ellenor.filestorage.model.FileUploadProperty;
import top.ellenor.filestorage.model.FileUploadReturn;

/**
 * 公有云对象存储
 * 
 * 需要引入
 * <dependency> <groupId>com.emc.ecs</groupId> <artifactId>object-client</artifactId> </dependency> 
 */
public final class FS_CMB implements FileStorageI<S3Client>{


    private final static Logger log = LoggerFactory.getLogger(FS_CMB.class);

    /**
     * Kept only for getConfig; the connection details are copied into s3config at construction.
     */
    private Config config;

    /**
     * Shared by every client built in create; only the constructor assigns it.
     */
    private S3Config s3config = null;
    
    private String tid;

    public FS_CMB(Config config, String tid) {
        super();
        this.config = config;
        try {
            // The endpoint string must parse as a URI, so a malformed config fails when this
            // object is built rather than on the first request; tid is only assigned once parsing
            // succeeds.
            this.s3config = new S3Config(new URI(config.getEndpoint())).withIdentity(config.getAccessKeyId()).withSecretKey(config.getAccessKeySecret());
            this.tid = tid;
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is rethrown unchecked, so construction fails and no
            // instance is returned.
            throw new IllegalArgumentException(e);
        }

    }


    @Override
    public void close(S3Client s3Client) {
        // destroy shuts down the Jersey client; call it once for each client returned by create.
        s3Client.destroy();
    }

    @Override
    public void createBucket(S3Client s3Client, String bucketName) {

        // The bucket is created with default request settings; any client error propagates.
        CreateBucketRequest bucketReq = new CreateBucketRequest(bucketName);
        s3Client.createBucket(bucketReq);
    }

    @Override
    public List<String> listBuckets(S3Client s3Client) {
        // Null is returned instead of an empty list when Check.isValid rejects the bucket list.
        ListBucketsResult bucketsList = s3Client.listBuckets();
        List<Bucket>  buckets = bucketsList.getBuckets();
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
    public FileUploadReturn upload(S3Client s3Client, File file, String bucketName, String objectKey, Map<String,String> customInfo) {


        // The request sends the file itself; metadata is attached on every call, even with no
        // custom info, because the content type is always set.
        PutObjectRequest req = new PutObjectRequest(bucketName, objectKey, file);

        S3ObjectMetadata metaData = new S3ObjectMetadata();

        if(Check.isValid(customInfo)) {
            for(Map.Entry<String,String> entry : customInfo.entrySet()){
                metaData.addUserMetadata(entry.getKey(), entry.getValue());
            }      
        }

        // The content type is derived from the file by FileTools.getContentType and stored as the
        // object's Content-Type.
        String contentType = FileTools.getContentType(file);
        metaData.withContentType(contentType);

        // PublicRead lets anyone fetch the object without a signature; it is applied to every
        // upload from either overload.
        req.withCannedAcl(CannedAcl.PublicRead).withObjectMetadata(metaData);
        s3Client.putObject(req);
        return new FileUploadReturn(bucketName, objectKey);
    }



    @Override
    public FileUploadReturn upload(S3Client s3Client, byte[] bytes, String bucketName, String objectKey, FileUploadProperty fileUploadProperty,
            Map<String,String> customInfo) {
        // The byte array becomes the request body; fileUploadProperty must be non-null because its
        // content type is read below.
        PutObjectRequest req = new PutObjectRequest(bucketName, objectKey, bytes);

        S3ObjectMetadata metaData = new S3ObjectMetadata();

        if(Check.isValid(customInfo)) {
            for(Map.Entry<String,String> entry : customInfo.entrySet()){
                metaData.addUserMetadata(entry.getKey(), entry.getValue());
            }      
        }

        String contentType = fileUploadProperty.getContentType();
        metaData.withContentType(contentType);

        // Same public-read ACL and metadata handling as the file overload.
        req.withCannedAcl(CannedAcl.PublicRead).withObjectMetadata(metaData);
        s3Client.putObject(req);
        return new FileUploadReturn(bucketName, objectKey);
    }

    @Override
    public  InputStream download(S3Client s3Client, String bucketName, String objectKey)  {
        // The returned stream holds the open response body; the caller must close it.
        return s3Client.getObject(bucketName, objectKey).getObject();
    }

    @Override
    public  File download(S3Client s3Client, File file, String bucketName, String objectKey)  {

        // The object is fetched before the try, so an error getting it propagates instead of being
        // logged.
        InputStream is = s3Client.getObject(bucketName, objectKey).getObject();
        FileOutputStream fos = null;
        BufferedInputStream bif = null;
        BufferedOutputStream bof = null;
        try {
            fos = new FileOutputStream(file);
            bif = new BufferedInputStream(is);
            bof = new BufferedOutputStream(fos);
            int b = -1;
            // Bytes are copied one at a time through the buffered wrappers, which batch the
            // underlying reads and writes.
            while((b = bif.read()) != -1){
                bof.write(b);
            }
            // Returning here still runs finally, which flushes and closes the output before the
            // caller sees the file.
            return file;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }finally{

            try {

                // The buffered writer is closed first so its pending bytes reach fos before fos is
                // closed; each close has its own try so one failure does not skip the others.
                if (bof != null) {
                    bof.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {

                if (bif != null) {
                    bif.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {

                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after an IOException during the copy; the target file may hold only part of
        // the object.
        return null;
    }


    @Override
    public boolean delete(S3Client s3Client, String bucketName, String objectKey)  {
        // Starts false, so any exception from deleteObject is logged and mapped to false.
        boolean b = false;
        try {
        s3Client.deleteObject(bucketName, objectKey);
        b = true;
        }catch(Exception e) {
            log.error(e.getMessage(),e);
        }
        return b;
    }


    /**
     * @param bucketName
     * @param objectKey
     * @return 创建一个从现在起一百年内有效的URL
    */
    @Override
    public String getFileUrl(S3Client s3Client, String bucketName, String objectKey) {
        // The expiry is the current time moved forward by Calendar.YEAR on a default-zone
        // Calendar, so a call in year Y yields a link that expires in year Y+100.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 100); 
        return s3Client.getPresignedUrl(bucketName, objectKey, c.getTime()).toString();
    }

    @Override
    public Map<String,String> getCustomInfo(S3Client s3Client, String bucketName, String objectKey){
        // Unlike the getters above, there is no Check.isValid guard, so the client's user-metadata
        // map is returned as the client gives it.
        return s3Client.getObjectMetadata(bucketName, objectKey).getUserMetadata();
    }


    @Override
    public S3Client create() {
        // Every call builds an independent client from the shared s3config; each must be closed
        // separately.
        S3Client s3Client = new S3JerseyClient(s3config);
        return s3Client;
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
