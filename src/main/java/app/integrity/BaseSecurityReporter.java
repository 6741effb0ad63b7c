/*
 * Reports security checks the way BaseRiskReporter reports risk checks, but writes the
 * SECURITY_CHECK bit and sends detections to CheckReporter under NOTIFY_TAG, while the result and
 * its count stay under RESULT_KEY. It also exposes setters for the LEGACY_SETTING and SIGNATURE
 * bits of the same BitFlags, so several reporters sharing one BitFlags each own different keys.
 */
package app.integrity;

public abstract class BaseSecurityReporter extends BaseResultCheck implements FlagListener {
    public static final String NOTIFY_TAG = StringDecoder.decode("04E23A35B9B35036");
    public static final String RESULT_KEY = StringDecoder.xorDecode(StringDecoder.hexToBytes("12E6222CB4A64B2BA2"));
    public final BitFlags flags;
    public final CheckReporter checkReporter;

    public BaseSecurityReporter(Reporter reporter, BitFlags flags, CheckReporter checkReporter) {
        super(reporter);
        this.flags = flags;
        this.checkReporter = checkReporter;
    }

    /**
     * updateFlag runs before anything is recorded, so the SECURITY_CHECK bit always follows the
     * latest result, and a clean result clears it.
     */
    public void reportResult(CheckResult checkResult) {
        updateFlag(checkResult.isDetected());
        recordResult(RESULT_KEY, checkResult);
        if (StringDecoder.xorDecode(StringDecoder.hexToBytes("13EA233CB9B45A")).equals(StringDecoder.xorDecode(StringDecoder.hexToBytes("13EA233CB9B45A")))) {
            if (checkResult.shouldRecord()) {
                recordCount(RESULT_KEY, 1);
            }
            if (checkResult.isDetected()) {
                this.checkReporter.report(1, NOTIFY_TAG);
            }
        }
    }

    public final void updateFlag(boolean detected) {
        this.flags.setFlag(SettingsStore.SettingKey.SECURITY_CHECK, detected);
    }

    public final void setLegacySettingFlag(boolean flag) {
        this.flags.setFlag(SettingsStore.SettingKey.LEGACY_SETTING, flag);
    }

    /**
     * Despite its name, this writes the SIGNATURE key, not SECURITY_CHECK.
     */
    public final void setCheckFlag(boolean flag) {
        this.flags.setFlag(SettingsStore.SettingKey.SIGNATURE, flag);
    }
}
