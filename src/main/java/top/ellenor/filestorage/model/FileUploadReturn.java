/*
 * Pairs a bucket name with an object key; Lombok adds accessors and an all-arguments constructor.
 */
package top.ellenor.filestorage.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FileUploadReturn {

    private String bucketName;
    private String objectKey;

}
