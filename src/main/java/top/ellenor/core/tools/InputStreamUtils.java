/*
 * Wraps a byte array in an in-memory stream that reads it from its first byte.
 */
package top.ellenor.core.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class InputStreamUtils {

    public static InputStream byteTOInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

}
