package top.ellenor.filestorage;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import top.ellenor.filestorage.config.Config;
import top.ellenor.filestorage.model.FileUploadProperty;
import top.ellenor.filestorage.model.FileUploadReturn;

public interface FileStorageI<Client> {


    /**
     * 创建客户端
     * 
     * @return
     */
    Client create();

    /**
     * 关闭客户端
     * 
     * @param client
     */
    void close(Client client);

    /**
     * 创建存储桶
     * 
     * @param client
     * @param bucketName
     */
    void createBucket(Client client, String bucketName);

    /**
     * 列出存储桶
     * 
     * @param client
     * @return
     */
    List<String> listBuckets(Client client);

    /**
     * 上传文件
     * 
     * @param client
     * @param file
     * @param bucketName
     * @param objectKey
     * @param customInfo
     * @return
     */
    FileUploadReturn upload(Client client, File file, String bucketName, String objectKey,
            Map<String, String> customInfo);

    /**
     * 上传文件
     * 
     * @param client
     * @param bytes
     * @param bucketName
     * @param objectKey
     * @param fileUploadProperty 文件属性
     * @param customInfo
     * @return
     */
    FileUploadReturn upload(Client client, byte[] bytes, String bucketName, String objectKey,
            FileUploadProperty fileUploadProperty, Map<String, String> customInfo);

    /**
     * 下载文件
     * 
     * @param client
     * @param bucketName
     * @param objectKey
     * @return
     */
    InputStream download(Client client, String bucketName, String objectKey);

    /**
     * 下载文件
     * 
     * @param client
     * @param file
     * @param bucketName
     * @param objectKey
     * @return
     */
    File download(Client client, File file, String bucketName, String objectKey);

    /**
     * 删除对象
     * 
     * @param client
     * @param bucketName
     * @param objectKey
     * @return
     */
    boolean delete(Client client, String bucketName, String objectKey);

    /**
     * 获取文件链接
     * 
     * @param client
     * @param bucketName
     * @param objectKey
     * @return
     */
    String getFileUrl(Client client, String bucketName, String objectKey);

    /**
     * 获取自定义信息
     * 
     * @param client
     * @param bucketName
     * @param objectKey
     * @return
     */
    Map<String, String> getCustomInfo(Client client, String bucketName, String objectKey);

    Config getConfig();

    String getTid();

}
