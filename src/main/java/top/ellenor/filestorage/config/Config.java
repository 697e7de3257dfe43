/*
 * Lombok data holder for an object storage's endpoint and key pair.
 */
package top.ellenor.filestorage.config;

import lombok.Data;

@Data
public class Config {

    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;

}
