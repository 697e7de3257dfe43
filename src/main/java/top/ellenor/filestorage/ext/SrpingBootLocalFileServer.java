/*
 * Looks up the record of a stored file by bucket name and object id.
 */
package top.ellenor.filestorage.ext;

import org.springframework.stereotype.Service;

@Service
public interface SrpingBootLocalFileServer {

    SrpingBootLocalFileModel find(String bucketName, String id);

}
