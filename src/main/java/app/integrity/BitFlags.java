/*
 * Holds the flag bytes loaded from SecurePrefs and flips single bits in them; every change made
 * through setFlag or updateBit writes the whole array back.
 */
package app.integrity;

public class BitFlags {

    public final SecurePrefs owner;
    /**
     * Indexed by SettingKey.index, with each byte holding up to eight flags addressed by
     * SettingKey.bit; an index past the loaded length throws.
     */
    public final byte[] bits;

    public BitFlags(SecurePrefs owner) {
        this.owner = owner;
        this.bits = owner.loadBytes();
    }

    public final void clearBit(int index, int position) {
        // Example: bits[0] = 0b0110 with position 1 gives 0b0100.
        bits[index] &= ~(1<<position);
    }

    // Sets or clears the bit, then persists all flags
    public final void updateBit(int index, int position, boolean flag) {
        if (flag) {
            setBit(index, position);
        } else {
            clearBit(index, position);
        }
        save();
    }

    public void setFlag(SettingsStore.SettingKey k, boolean flag) {
        updateBit(k.index, k.bit, flag);
    }

    public final void save() {
        owner.saveBytes(bits);
    }

    public final void setBit(int index, int position) {
        bits[index] |= 1<<position;
    }
}
