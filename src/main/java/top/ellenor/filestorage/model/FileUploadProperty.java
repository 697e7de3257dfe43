/*
 * Lombok data holder pairing a content type with a format, with generated accessors.
 */
package top.ellenor.filestorage.model;

import lombok.Data;

@Data
public class FileUploadProperty {

    private String contentType;
    private String format;

}
