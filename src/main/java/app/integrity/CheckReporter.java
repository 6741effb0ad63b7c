package app.integrity;

/**
 * Handed in by the app through SdkConfig: a check calls it when it detects something.
 */
public interface CheckReporter {
    /**
     * ContextCheck passes code 1, with the check's simple name as the message.
     */
    void report(int code, String message);
}
