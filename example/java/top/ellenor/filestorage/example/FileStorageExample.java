/*
 * Runs one object through a configured storage from start to finish. It starts Spring Boot with
 * the settings file under example/ and fetches the storage bean for the key given as the first
 * argument. It then creates a bucket, uploads the file named by the second argument with one
 * metadata entry, prints the object's URL and custom info, counts the object's bytes as it
 * downloads them, and deletes the object. The client returned by create is the handle every later
 * call takes.
 */
package top.ellenor.filestorage.example;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import top.ellenor.filestorage.FileStorageI;
import top.ellenor.springboot.starter.filestorage.FileStorageConstants;

/**
 * Example application: FileStorageExample &lt;storage key&gt; &lt;file&gt;, with the storages of
 * example/application.properties.
 */
@SpringBootApplication
public class FileStorageExample {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(FileStorageExample.class)
                .properties("spring.config.location=file:example/application.properties").run(args);
        // The bean name is a fixed prefix plus the key under filestorage.multiple. With fewer than
        // two arguments, args[0] or args[1] throws ArrayIndexOutOfBoundsException.
        FileStorageI storage = (FileStorageI) context.getBean(FileStorageConstants.FILESTORAGEKEY + args[0]);
        String bucketName = "example";
        String objectKey = "example-object";
        Object client = storage.create();
        try {
            storage.createBucket(client, bucketName);
            storage.upload(client, new File(args[1]), bucketName, objectKey, Collections.singletonMap("owner", "example"));
            System.out.println("url: " + storage.getFileUrl(client, bucketName, objectKey));
            System.out.println("custom info: " + storage.getCustomInfo(client, bucketName, objectKey));
            long size = 0;
            try (InputStream in = storage.download(client, bucketName, objectKey)) {
                while (in.read() != -1) {
                    size++;
                }
            }
            System.out.println("downloaded size: " + size);
            System.out.println("deleted: " + storage.delete(client, bucketName, objectKey));
        } finally {
            // The client is closed first, while the context that owns the storage bean is still
            // open, and both closes run even when a step throws.
            storage.close(client);
            context.close();
        }
    }

}
