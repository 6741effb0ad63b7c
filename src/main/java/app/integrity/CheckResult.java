package app.integrity;

/**
 * The outcome of one check in three parts; true in each part means that part passed. A failed
 * first part is a detection, and a failed second or third part asks for the result to be counted.
 */
public class CheckResult {
    public final boolean passed;
    public final boolean clean;
    public final boolean intact;

    public CheckResult(boolean passed, boolean clean, boolean intact) {
        this.passed = passed;
        this.clean = clean;
        this.intact = intact;
    }

    public boolean isDetected() {
        return !passed;
    }

    /**
     * For example, new CheckResult(true, true, false) is not a detection but is counted. runSafely
     * returns this result when a probe throws.
     */
    public boolean shouldRecord() {
        return !clean || !intact;
    }
}
