/*
 * Lombok data holder for a found local file's id, path and format.
 */
package top.ellenor.filestorage.ext;

import lombok.Data;

@Data
public class SrpingBootLocalFileModel {

    private String id;
    private String path;
    private String format;

}
