package app.integrity;

/**
 * Carries an integer code as well as the message; negative codes such as -7772 and -7779 come from
 * KeyStoreWrapper.
 */
public class SecurityCheckException extends KeyLoadException {
    public SecurityCheckException(int i, String str) {
        super(i, str);
    }

    public SecurityCheckException(int i, String str, Throwable th) {
        super(i, str, th);
    }
}
