package top.ellenor.springboot.starter.filestorage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

import lombok.Data;

@Data
@ConfigurationProperties(prefix = "filestorage")
public class FileStoragePropertie {

    /**
     * One storage per key: filestorage.multiple.&lt;key&gt;.type and that storage's settings.
     */
    private Map<String, fileStorageMapping> multiple = new LinkedHashMap<String, fileStorageMapping>();

    @Data
    public static class fileStorageMapping {

        /**
         * The storage class, e.g. top.ellenor.filestorage.factory.FS_SrpingBootLocal.
         */
        private Class<?> type;

    }

}
