package app.integrity;

public abstract class AbstractResultCheck extends BaseResultCheck {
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
        storeFlag(result.isFlagged());
        addResult(StringDecoder.decode(""), result);
        if (result.isBlocked()) {
            addFailure(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), 1);
        }
        if (result.isFlagged()) {
            logger.report(1, StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
    }

    public final void storeFlag(boolean flag) {
        bits.setFlag(SettingsStore.SettingKey.FLAG, flag);
    }
}
