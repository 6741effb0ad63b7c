package app.integrity;

import java.security.KeyStore;
import java.util.Date;

/**
 * From Android P on, the key is also usable only while the device is unlocked.
 */
public class ModernCrypter extends SecretKeyEntryStore {

    public ModernCrypter(SecretKeyParams params, KeyStore keyStore) {
        super(params, keyStore);
    }

    @Override
    public KeyStore.ProtectionParameter createProtection(Date date) {
        return protection(date).setUnlockedDeviceRequired(true).build();
    }
}
