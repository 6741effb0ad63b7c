/*
 * Turns one CheckResult into three effects: the RISK_CHECK bit in the shared BitFlags, a recorded
 * result and an optional count under RESULT_KEY, and a CheckReporter call when a risk was
 * detected.
 */
package app.integrity;

public abstract class BaseRiskReporter extends BaseResultCheck implements FlagListener {
    public static final String RESULT_KEY = StringDecoder.decode("09E02032AB");
    public final BitFlags flags;
    public final CheckReporter checkReporter;

    public BaseRiskReporter(Reporter reporter, BitFlags flags, CheckReporter checkReporter) {
        super(reporter);
        this.flags = flags;
        this.checkReporter = checkReporter;
    }

    /**
     * The flag is written first and from isDetected alone, so a clean result clears the bit; the
     * count grows by one only when shouldRecord is true.
     */
    public void reportResult(CheckResult checkResult) {
        updateFlag(checkResult.isDetected());
        recordResult(RESULT_KEY, checkResult);
        if (checkResult.shouldRecord()) {
            recordCount(RESULT_KEY, 1);
        }
        if (checkResult.isDetected()) {
            this.checkReporter.report(1, RESULT_KEY);
        }
    }

    public final void updateFlag(boolean detected) {
        this.flags.setFlag(SettingsStore.SettingKey.RISK_CHECK, detected);
    }
}
