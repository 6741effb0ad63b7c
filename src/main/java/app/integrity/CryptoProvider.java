package app.integrity;

import java.security.Key;
import java.security.KeyStore;

/**
 * A crypter as a probe, in terms of the key operations of KeyStoreWrapper.
 */
public interface CryptoProvider extends CheckProbe, CheckProbe.CryptoParams {

    // Loading checks the key: a missing key throws -7778, a permanently invalidated one -7779.
    @Override
    default boolean verify() throws SecurityCheckException {
        // Returns false only when loadKey returns null. A missing or invalidated key throws
        // instead.
        return loadKey() != null;
    }

    @Override
    default boolean isPending() throws SecurityCheckException {
        // Pending means only that the key exists; whether it still verifies is not checked here.
        return hasKey();
    }

    // Executing creates the key on first use and verifies it.
    @Override
    default void execute() throws SecurityCheckException {
        // Any SecurityCheckException from creating or verifying the key propagates to the caller.
        new CheckRunner(this).check();
    }

    @Override
    default void resolve() throws SecurityCheckException {
        // Resolving deletes the key, so the probe stops being pending.
        deleteKey();
    }

    /**
     * A crypter whose entry is a secret key.
     */
    abstract class SecretKeyProvider extends KeyStoreWrapper implements CryptoProvider {

        public SecretKeyProvider(KeyEntrySpec keyEntrySpec, KeyStore keyStore) {
            super(keyEntrySpec, keyStore);
        }

        @Override
        public Class<? extends KeyStore.Entry> getEntryType() {
            return KeyStore.SecretKeyEntry.class;
        }

        @Override
        public Key getKey(KeyStore.Entry entry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
    }
}
