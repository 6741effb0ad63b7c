package app.integrity;

import android.security.keystore.KeyProtection;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Imports a fresh random secret key under the alias. The key needs the user's authentication, so
 * the keystore invalidates it for good when the device lock is removed.
 */
public class SecretKeyEntryStore extends CryptoProvider.SecretKeyProvider {
    public final SecretKeyParams params;

    public SecretKeyEntryStore(SecretKeyParams params, KeyStore keyStore) {
        // The provider name is taken from the given keystore, so the key is looked up in that same
        // keystore.
        super(new KeyEntrySpec(params.alias, keyStore.getProvider().getName()), keyStore);
        this.params = params;
    }

    @Override
    public KeyStore.Entry createEntry(Date date) {
        // keySize is in bytes, so 32 gives a 256-bit key.
        byte[] key = new byte[params.keySize];
        new SecureRandom().nextBytes(key);
        // The key material is made in the app and imported, since this entry is created here and
        // not generated inside the keystore.
        return new KeyStore.SecretKeyEntry(new SecretKeySpec(key, params.algorithm));
    }

    @Override
    public KeyStore.ProtectionParameter createProtection(Date date) {
        // There is no unlocked-device requirement here; ModernCrypter adds it.
        return protection(date).build();
    }

    /**
     * This method is final, so every subclass starts from the same base protection.
     */
    public final KeyProtection.Builder protection(Date date) {
        return new KeyProtection.Builder(params.purposes)
                .setKeyValidityStart(date)
                .setBlockModes(params.blockMode)
                .setEncryptionPaddings(params.padding)
                .setUserAuthenticationRequired(true);
    }

    // The keystore refuses to init a cipher with an invalidated key.
    @Override
    public void checkKey(Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The transformation is built from the params: "AES", "CBC" and "PKCS7Padding" give
        // "AES/CBC/PKCS7Padding". KeyPermanentlyInvalidatedException is an InvalidKeyException, so
        // it leaves through that clause.
        Cipher.getInstance(params.algorithm + "/" + params.blockMode + "/" + params.padding).init(Cipher.ENCRYPT_MODE, key);
    }

    public static class SecretKeyParams {
        public final String alias;
        public final int keySize;
        public final String algorithm;
        public final int purposes;
        public final String blockMode;
        public final String padding;

        /**
         * The key size is in bytes; purposes are KeyProperties' purpose bits.
         */
        public SecretKeyParams(String alias, int keySize, String algorithm, int purposes, String blockMode, String padding) {
            this.alias = alias;
            this.keySize = keySize;
            this.algorithm = algorithm;
            this.purposes = purposes;
            this.blockMode = blockMode;
            this.padding = padding;
        }
    }
}
