/*
 * Finds a stored local file by bucket and id, trying every FS_SrpingBootLocal bean in the context.
 * For each storage it resolves bucket/id against that storage's upload folder and skips storages
 * that reject the path. It then scans the parent folder for a regular file named stem.extension.
 * It returns the first match, or null when no storage has one.
 */
package top.ellenor.filestorage.ext;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import top.ellenor.core.file.FileTools;
import top.ellenor.filestorage.factory.FS_SrpingBootLocal;

/**
 * Finds a file that an FS_SrpingBootLocal upload stored, as bucket/key.format under the upload
 * folder of one of the registered FS_SrpingBootLocal storages.
 */
@Service
public class SrpingBootLocalFileServerImpl implements SrpingBootLocalFileServer {

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public SrpingBootLocalFileModel find(String bucketName, String id) {
        String path = bucketName + "/" + id;
        // The first storage with a match wins, in the order of the map that getBeansOfType
        // returns.
        for (FS_SrpingBootLocal storage : applicationContext.getBeansOfType(FS_SrpingBootLocal.class).values()) {
            File stem;
            try {
                // the same rule as uploads: nothing outside the storage's upload folder
                stem = storage.resolveUploadFile(path);
            } catch (IllegalArgumentException e) {
                // A rejected path skips this storage instead of failing the whole lookup.
                continue;
            }
            // listFiles gives null when the folder does not exist or is not a directory, and the
            // loop guard treats that as no files.
            File[] files = stem.getParentFile().listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                String format = FileTools.getFileformatNP(files[i]);
                // The format is the text after the file's last dot. For stem "a", "a.txt" matches
                // with "txt". "a.b.txt" gives "txt" and compares against "a.txt", so it does not
                // match. "a" with no dot compares against "a.", so it does not match either. When
                // several extensions exist, listFiles order decides which one is found.
                if (files[i].isFile() && files[i].getName().equals(stem.getName() + "." + format)) {
                    SrpingBootLocalFileModel fileModel = new SrpingBootLocalFileModel();
                    fileModel.setId(id);
                    fileModel.setFormat(format);
                    // The path stays relative to the upload folder. For example, id "dir/b" found
                    // as b.png gives "bucket/dir/b.png".
                    fileModel.setPath(path + "." + format);
                    return fileModel;
                }
            }
        }
        return null;
    }

}
