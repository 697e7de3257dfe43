/*
 * Runs the same scenario against the FS_Ali and FS_CMB beans, both pointed at an in-process
 * ObjectStorageStub on a free port. One server and one context serve both parameter runs; they are
 * built before all runs and closed after. Each run creates its bucket twice and lists it, then
 * uploads a file and bytes and downloads both. It reads metadata, repeats metadata reads past the
 * connection pool size, checks the URL form for its dialect, and deletes. Checks that differ by
 * storage are selected by the key.
 */
package top.ellenor.filestorage.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StreamUtils;

import objectstorage.ObjectStorageStub;
import top.ellenor.filestorage.FileStorageI;
import top.ellenor.filestorage.model.FileUploadProperty;

/**
 * FS_Ali and FS_CMB through the registered beans, against the stand-in server of stubs/.
 */
@ExtendWith(OutputCaptureExtension.class)
class ObjectStorageTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    static Server server;
    static ConfigurableApplicationContext context;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a port, and the port actually bound is read back from the
        // server URI to build the endpoint.
        server = ObjectStorageStub.start(0);
        String endpoint = "http://localhost:" + server.getURI().getPort();
        // The credentials only need to be present, because the stub verifies no signature.
        context = new SpringApplicationBuilder(App.class).properties(
                "filestorage.multiple.ali.type=top.ellenor.filestorage.factory.FS_Ali",
                "filestorage.multiple.ali.endpoint=" + endpoint,
                "filestorage.multiple.ali.accessKeyId=id",
                "filestorage.multiple.ali.accessKeySecret=secret",
                "filestorage.multiple.cmb.type=top.ellenor.filestorage.factory.FS_CMB",
                "filestorage.multiple.cmb.endpoint=" + endpoint,
                "filestorage.multiple.cmb.accessKeyId=id",
                "filestorage.multiple.cmb.accessKeySecret=secret").run();
    }

    @AfterAll
    static void stop() throws Exception {
        // The context is closed before the server stops.
        context.close();
        server.stop();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @ParameterizedTest
    @ValueSource(strings = { "ali", "cmb" })
    void storesDescribesAndDeletesObjects(String key, CapturedOutput output) throws Exception {
        FileStorageI storage = (FileStorageI) context.getBean("FileStoragekey_" + key);
        Object client = storage.create();
        String bucket = key + "-bucket";
        storage.createBucket(client, bucket);
        // A repeated createBucket must not fail, because the stub answers a second bucket PUT with
        // success.
        storage.createBucket(client, bucket);
        assertTrue(storage.listBuckets(client).contains(bucket));

        File source = dir.resolve("source.txt").toFile();
        Files.write(source.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        // The key holds a slash and a space. The stub decodes the request path, keeping a literal
        // "+" by escaping it first, so the key round trips unchanged.
        storage.upload(client, source, bucket, "dir/a file.txt", Collections.singletonMap("owner", "me"));
        FileUploadProperty property = new FileUploadProperty();
        property.setContentType("application/octet-stream");
        property.setFormat("bin");
        assertEquals(bucket, storage.upload(client, new byte[] { 1, 2, 3 }, bucket, "b", property, null).getBucketName());
        if ("ali".equals(key)) {
            // Only ali is held to this. It must return null for a missing bucket and show the
            // server's NoSuchBucket message in the output, not throw.
            assertNull(storage.upload(client, new byte[] { 1 }, "no-such-bucket", "b", property, null));
            assertTrue(output.getAll().contains("The specified bucket does not exist."));
        }

        try (InputStream in = storage.download(client, bucket, "dir/a file.txt")) {
            assertEquals("file body", StreamUtils.copyToString(in, StandardCharsets.UTF_8));
        }
        try (InputStream in = storage.download(client, bucket, "b")) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, StreamUtils.copyToByteArray(in));
        }
        File target = storage.download(client, dir.resolve("copy").toFile(), bucket, "b");
        // The downloaded copy must hold exactly the uploaded bytes.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(target.toPath()));

        // The stub returns metadata names in lowercase, so "owner" round trips and the maps
        // compare equal.
        assertEquals(Collections.singletonMap("owner", "me"), storage.getCustomInfo(client, bucket, "dir/a file.txt"));
        // more calls than the client's 1024 pooled connections: each must give its connection back
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            // 1100 calls exceed 1024 pooled connections. The preemptive timeout aborts the loop
            // after 60 s, so a leaked connection fails the test instead of hanging it.
            for (int i = 0; i < 1100; i++) {
                storage.getCustomInfo(client, bucket, "dir/a file.txt");
            }
        });
        String url = storage.getFileUrl(client, bucket, "b");
        if ("cmb".equals(key)) {
            // cmb must give a path-style URL carrying a Signature parameter, while ali must give
            // null.
            assertTrue(url.contains("/" + bucket + "/b?") && url.contains("Signature="), url);
        } else {
            assertNull(url);
        }

        assertTrue(storage.delete(client, bucket, "b"));
        // Unlike the local storage, which returns null, a download of a deleted object must throw
        // here.
        assertThrows(RuntimeException.class, () -> storage.download(client, bucket, "b"));
        storage.close(client);
    }

}
