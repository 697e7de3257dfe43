package top.ellenor.filestorage.ext;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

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
        for (FS_SrpingBootLocal storage : applicationContext.getBeansOfType(FS_SrpingBootLocal.class).values()) {
            String path = bucketName + "/" + id;
            File stem;
            try {
                // the same rule as uploads: nothing outside the storage's upload folder
                stem = storage.resolveUploadFile(path);
            } catch (IllegalArgumentException e) {
                continue;
            }
            File[] files = stem.getParentFile().listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName();
                int dot = name.lastIndexOf('.');
                if (files[i].isFile() && dot >= 0 && name.substring(0, dot).equals(stem.getName())) {
                    SrpingBootLocalFileModel fileModel = new SrpingBootLocalFileModel();
                    fileModel.setId(id);
                    fileModel.setFormat(name.substring(dot + 1));
                    fileModel.setPath(path + "." + fileModel.getFormat());
                    return fileModel;
                }
            }
        }
        return null;
    }

}
