package app.integrity;

/**
 * Keeps the check flags, loaded from and saved through SecurePrefs.
 */
public class SettingsStore {
    /**
     * Public and the same object getFlags returns, so a flag set through either reaches the same
     * bytes.
     */
    public final BitFlags flags;

    public SettingsStore(SecurePrefs prefs) {
        this.flags = new BitFlags(prefs);
    }

    public BitFlags getFlags() {
        return flags;
    }

    // Each flag is one bit: index picks the byte and bit the position in it.
    public enum SettingKey {
        /**
         * Keys with index 0 live in byte 0 and those with index 1 in byte 1; SIGNATURE, for
         * instance, is mask 1 << 2 = 4 in byte 1.
         */
        FLAG(0, 0),
        DISABLED(0, 1),
        ENABLED(0, 2),
        RISK_CHECK(0, 3),
        SECURITY_CHECK(1, 0),
        LEGACY_SETTING(1, 1),
        SIGNATURE(1, 2);

        public final int index;
        public final int bit;

        SettingKey(int index, int bit) {
            this.index = index;
            this.bit = bit;
        }
    }
}
