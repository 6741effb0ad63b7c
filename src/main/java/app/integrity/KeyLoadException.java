package app.integrity;

/**
 * A checked exception that carries an integer code beside its message.
 */
public class KeyLoadException extends Exception {
    /**
     * The code lets callers tell failures apart without parsing the message.
     */
    public final int code;

    public KeyLoadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public KeyLoadException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
