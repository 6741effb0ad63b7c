package app.integrity;

/**
 * Adds no behaviour to KeyLoadException; it carries an int code, such as -7772 from
 * KeyStoreWrapper, along with the message and an optional cause.
 */
public class SecurityCheckException extends KeyLoadException {
    public SecurityCheckException(int code, String message) {
        super(code, message);
    }

    public SecurityCheckException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
