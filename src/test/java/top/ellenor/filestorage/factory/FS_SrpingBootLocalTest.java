/*
 * Starts a Spring Boot context with one local storage rooted in a temporary folder and drives that
 * storage bean through a full cycle. It uploads from a file, reads the object back as a stream and
 * as a file, checks the URL and custom info, and deletes it. It then uploads bytes into a nested
 * key and checks that a key climbing out of the upload folder is rejected. Every step runs in the
 * same context and on the same client.
 */
package top.ellenor.filestorage.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StreamUtils;

import top.ellenor.filestorage.model.FileUploadProperty;

class FS_SrpingBootLocalTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @TempDir
    Path dir;

    @Test
    void uploadsDownloadsDescribesAndDeletesThroughTheRegisteredBean() throws Exception {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).properties(
                "filestorage.multiple.local.type=top.ellenor.filestorage.factory.FS_SrpingBootLocal",
                "filestorage.multiple.local.fileuploadPath=" + dir,
                "filestorage.multiple.local.fileuploadContext=files/",
                "filestorage.multiple.local.fileuploadUrl=http://host/").run()) {
            // The bean name is a fixed prefix plus the key "local" from the properties.
            FS_SrpingBootLocal storage = (FS_SrpingBootLocal) context.getBean("FileStoragekey_local");
            String client = storage.create();
            File source = dir.resolve("source.txt").toFile();
            Files.write(source.toPath(), "file body".getBytes(StandardCharsets.UTF_8));

            // Key "a" is stored as bucket/a.txt, so the extension comes from the source file's
            // name.
            storage.upload(client, source, "bucket", "a", Collections.singletonMap("k", "v"));
            File stored = dir.resolve("files/bucket/a.txt").toFile();
            assertTrue(stored.isFile());
            try (InputStream in = storage.download(client, "bucket", "a")) {
                assertEquals("file body", StreamUtils.copyToString(in, StandardCharsets.UTF_8));
            }
            // The overload that takes a file returns the stored file, not the "ignored" target.
            // Both sides are compared as canonical files, so differences in path spelling do not
            // matter.
            assertEquals(stored.getCanonicalFile(), storage.download(client, new File("ignored"), "bucket", "a").getCanonicalFile());
            assertEquals("http://host/files/bucket/a.txt", storage.getFileUrl(client, "bucket", "a"));
            // The custom info asserted is {id=a}, not the {k=v} map passed to upload.
            assertEquals(Collections.singletonMap("id", "a"), storage.getCustomInfo(client, "bucket", "a"));
            assertTrue(storage.delete(client, "bucket", "a"));
            assertFalse(stored.exists());
            // A second delete gives false. After deletion, URL, stream and info all come back null
            // instead of throwing.
            assertFalse(storage.delete(client, "bucket", "a"));
            assertNull(storage.getFileUrl(client, "bucket", "a"));
            assertNull(storage.download(client, "bucket", "a"));
            assertNull(storage.getCustomInfo(client, "bucket", "a"));

            FileUploadProperty property = new FileUploadProperty();
            property.setContentType("image/png");
            property.setFormat("png");
            // Bytes have no file name, so the property's format sets the extension. "dir/b"
            // becomes files/bucket/dir/b.png, and its subfolder is created on the way.
            storage.upload(client, new byte[] { 1, 2, 3 }, "bucket", "dir/b", property, null);
            try (InputStream in = storage.download(client, "bucket", "dir/b")) {
                assertArrayEquals(new byte[] { 1, 2, 3 }, StreamUtils.copyToByteArray(in));
            }
            assertEquals("http://host/files/bucket/dir/b.png", storage.getFileUrl(client, "bucket", "dir/b"));

            // From files/bucket, "../../x" would land on the temp dir itself as x.png. The upload
            // must throw, and the next line checks that nothing was written.
            assertThrows(IllegalArgumentException.class,
                    () -> storage.upload(client, new byte[] { 1 }, "bucket", "../../x", property, null));
            assertFalse(dir.resolve("x.png").toFile().exists());
            // "../../source" would reach the test's own source.txt, so the read-side escape must
            // give null.
            assertNull(storage.download(client, "bucket", "../../source"));
        }
    }

}
