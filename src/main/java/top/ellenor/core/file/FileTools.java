/*
 * Static file helpers that turn the checked IOException of java.nio into UncheckedIOException, so
 * callers need no throws clause.
 */
package top.ellenor.core.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileTools {

    public static String getContentType(File file) {
        // The guess uses only the extension of the name, not the content. An unknown extension
        // such as in "a.xyz" gives the octet-stream fallback.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        return contentType != null ? contentType : "application/octet-stream";
    }

    /**
     * @return the file's extension without the dot, "" when it has none
     */
    public static String getFileformatNP(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The last dot counts: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "a." gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static void copy(File source, File target) {
        try {
            // An existing target is overwritten instead of failing.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeFile(File file, byte[] bytes) {
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean delete(File file) {
        // Gives false, without throwing, when the file is missing or is a non-empty folder.
        return file.delete();
    }

}
