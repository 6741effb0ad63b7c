/*
 * Base for checks that produce a CheckResult. A subclass's run computes the result, and
 * applyResult then does three things: it persists the detected state as the FLAG bit in the shared
 * BitFlags, records the result, and reports positives through the logger. Subclasses supply run
 * and the DetectionCheck check method.
 */
package app.integrity;

import android.content.Context;

public abstract class AbstractResultCheck extends BaseResultCheck implements DetectionCheck {
    public static final String KEY_X = StringDecoder.decode("");
    public static final String KEY_Y = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public final CheckReporter logger;
    public final BitFlags bits;


    public AbstractResultCheck(Reporter reporter, BitFlags bits, CheckReporter logger) {
        super(reporter);
        this.bits = bits;
        this.logger = logger;
    }

    public void applyResult(CheckResult result) {
        // Each call overwrites the FLAG bit, so a clean result clears a detection stored by an
        // earlier run.
        storeFlag(result.isDetected());
        recordResult(StringDecoder.decode(""), result);
        if (result.shouldRecord()) {
            // Only results that ask to be recorded add one to the counter.
            recordCount(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), 1);
        }
        if (result.isDetected()) {
            logger.report(1, StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
    }

    public abstract void run(Context context);

    public final void storeFlag(boolean flag) {
        bits.setFlag(SettingsStore.SettingKey.FLAG, flag);
    }
}
