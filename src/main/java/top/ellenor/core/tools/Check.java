/*
 * A collection or map counts as valid only when it is non-null and non-empty, and any other object
 * only when it is non-null. The overload is chosen by static type, so an empty list held as Object
 * counts as valid.
 */
package top.ellenor.core.tools;

import java.util.Collection;
import java.util.Map;

public class Check {

    public static boolean isValid(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isValid(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isValid(Object object) {
        return object != null;
    }

}
