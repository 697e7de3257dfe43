/*
 * An unchecked exception that carries a code string beside its message. run builds one and throws
 * it, so it never returns normally.
 */
package top.ellenor.core.exception;

public class RException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public RException(String code, String message) {
        super(message);
        this.code = code;
    }

    public static void run(String code, String message) {
        throw new RException(code, message);
    }

}
