/*
 * Local upload settings: public base URL, storage root (defaulting to the working directory) and a
 * context segment.
 */
package top.ellenor.filestorage.config;

import lombok.Data;

@Data
public class Config_SrpingBootLocal extends Config{

    private String fileuploadUrl;
    private String fileuploadPath = System.getProperty("user.dir");
    private String fileuploadContext;

}
