package app.integrity;

import android.content.Context;

/**
 * Records a result and notifies the check reporter on a detection, like BaseSecurityReporter, but
 * keeps no flag. The class's simple name is its result key and its notice.
 */
public abstract class ContextCheck extends BaseResultCheck {
    public final CheckReporter checkReporter;

    public ContextCheck(Reporter reporter, CheckReporter checkReporter) {
        super(reporter);
        this.checkReporter = checkReporter;
    }

    public abstract void run(Context context);

    public abstract boolean isRequired();

    public void reportResult(CheckResult checkResult) {
        // The simple name is the result key, so renaming a subclass changes its key in the
        // ResultMap.
        String key = getClass().getSimpleName();
        // This must come first: recordResult sends the collected details on a detection, then
        // clears them.
        recordResult(key, checkResult);
        if (checkResult.shouldRecord()) {
            recordCount(key, 1);
        }
        if (checkResult.isDetected()) {
            // A detection is both recorded and passed to the app's reporter.
            this.checkReporter.report(1, key);
        }
    }
}
