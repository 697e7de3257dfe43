/*
 * Checks how storage beans are registered from properties. Each filestorage.multiple entry must
 * become one bean, named by the prefix and the entry's key and of the class named in its type.
 * That bean's tid is the key, and its config holds the entry's remaining settings. With no
 * entries, the context must still start and contain no FileStorageI beans.
 */
package top.ellenor.springboot.starter.filestorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

import top.ellenor.filestorage.FileStorageI;
import top.ellenor.filestorage.config.Config_SrpingBootLocal;
import top.ellenor.filestorage.factory.FS_Ali;
import top.ellenor.filestorage.factory.FS_SrpingBootLocal;

class FileStorageConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Builds a new context from inline properties for each test, and each caller closes it through
     * try-with-resources.
     */
    static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(App.class).properties(properties).run();
    }

    @Test
    void registersOneStoragePerEntryWithItsSettingsAndKey() {
        // Two entries of different classes are configured in one context. The endpoint on port 1
        // is only read back as a setting, and the test sends no request to it.
        try (ConfigurableApplicationContext context = start(
                "filestorage.multiple.local.type=top.ellenor.filestorage.factory.FS_SrpingBootLocal",
                "filestorage.multiple.local.fileuploadPath=/data/files",
                "filestorage.multiple.local.fileuploadContext=ctx/",
                "filestorage.multiple.oss.type=top.ellenor.filestorage.factory.FS_Ali",
                "filestorage.multiple.oss.endpoint=http://localhost:1",
                "filestorage.multiple.oss.accessKeyId=id")) {
            FileStorageI<?> local = (FileStorageI<?>) context.getBean(FileStorageConstants.FILESTORAGEKEY + "local");
            assertTrue(local instanceof FS_SrpingBootLocal);
            assertEquals("local", local.getTid());
            // The local storage's settings are read through Config_SrpingBootLocal, the type that
            // has the upload path and context.
            assertEquals("/data/files", ((Config_SrpingBootLocal) local.getConfig()).getFileuploadPath());
            assertEquals("ctx/", ((Config_SrpingBootLocal) local.getConfig()).getFileuploadContext());

            FileStorageI<?> oss = (FileStorageI<?>) context.getBean(FileStorageConstants.FILESTORAGEKEY + "oss");
            assertTrue(oss instanceof FS_Ali);
            assertEquals("oss", oss.getTid());
            // The endpoint and key id are read straight from getConfig, with no cast.
            assertEquals("http://localhost:1", oss.getConfig().getEndpoint());
            assertEquals("id", oss.getConfig().getAccessKeyId());
            // Exactly two storage beans must exist, one per entry and nothing extra.
            assertEquals(2, context.getBeansOfType(FileStorageI.class).size());
        }
    }

    @Test
    void noEntriesRegistersNothingAndStarts() {
        try (ConfigurableApplicationContext context = start()) {
            // The multiple map defaults to an empty LinkedHashMap, so no entries means no beans,
            // not a startup failure.
            assertTrue(context.getBeansOfType(FileStorageI.class).isEmpty());
        }
    }

}
