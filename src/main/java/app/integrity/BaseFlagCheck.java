/*
 * Base for checks whose outcome is a single boolean. applyEnabled and applyDisabled each persist
 * the value as their own bit in the shared BitFlags, log a report in one case, and hand the value
 * back to the caller.
 */
package app.integrity;

public abstract class BaseFlagCheck implements FlagListener {
    public static final String KEY_PRIMARY = StringDecoder.decode("");
    public static final String KEY_SECONDARY = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public final CheckReporter logger;
    public final BitFlags settings;


    public BaseFlagCheck(BitFlags settings, CheckReporter logger) {
        this.settings = settings;
        this.logger = logger;
    }

    public boolean applyEnabled(boolean enabled) {
        storeEnabled(enabled);
        // Only a true value is reported; a false value is stored silently.
        if (enabled) {
            logger.report(1, StringDecoder.decode(""));
        }
        return enabled;
    }

    public boolean applyDisabled(boolean disabled) {
        storeDisabled(disabled);
        // Reversed from applyEnabled: the report fires when the value is false.
        if (!disabled) {
            logger.report(1, StringDecoder.decode(""));
        }
        return disabled;
    }

    public final void storeDisabled(boolean disabled) {
        settings.setFlag(SettingsStore.SettingKey.DISABLED, disabled);
    }

    public final void storeEnabled(boolean enabled) {
        settings.setFlag(SettingsStore.SettingKey.ENABLED, enabled);
    }
}
