/*
 * Picks a CryptoProvider by API level over a freshly loaded KeyStore. Android P and later get a
 * ModernCrypter, M up to P gets a SecretKeyEntryStore, and earlier versions get an
 * RsaKeyEntryStore backed by a private SharedPreferences file. Both newer paths share one
 * parameter set from createSpec. Key store load failures surface as SecurityCheckException code
 * -7772.
 */
package app.integrity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreUtil {

    public static final String KEYSTORE_PROVIDER = StringDecoder.decode("");
    public static final String KEY_ALIAS_PREFIX = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_ALIAS_SUFFIX = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String CHARSET_NAME = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public static KeyStore loadKeyStore() throws SecurityCheckException {
        try {
            KeyStore keyStore = KeyStore.getInstance(StringDecoder.decode(""));
            // A KeyStore must be loaded before use; load(null) initializes a provider-backed store
            // without a file stream, and skipping it makes later calls throw KeyStoreException.
            keyStore.load(null);
            return keyStore;
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            // All four checked exceptions collapse into one exception type and code, with the
            // cause kept.
            throw new SecurityCheckException(-7772, StringDecoder.decode(""), e);
        }
    }

    public static CryptoProvider.SecretKeyProvider createFallbackCrypter(String keyDerivation, KeyStore keyStore) {
        SecretKeyEntryStore.SecretKeyParams spec = createSpec(keyDerivation);
        return new SecretKeyEntryStore(spec, keyStore);
    }

    public static SecretKeyEntryStore.SecretKeyParams createSpec(String keyDerivation) {
        // The 16 and PURPOSE_ENCRYPT are fixed for every key; only the first argument varies
        // between callers.
        return new SecretKeyEntryStore.SecretKeyParams(
                keyDerivation,
                16,
                StringDecoder.decode(""),
                KeyProperties.PURPOSE_ENCRYPT,
                StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
                StringDecoder.xorDecode(StringDecoder.hexToBytes(""))
        );
    }

    public static CryptoProvider.SecretKeyProvider createModernCrypter(String keyDerivation, KeyStore keyStore) {
        SecretKeyEntryStore.SecretKeyParams spec = createSpec(keyDerivation);
        return new ModernCrypter(spec, keyStore);
    }

    public static CryptoProvider createCrypter(Context context) throws SecurityCheckException {
        KeyStore keyStore = loadKeyStore();

        // Levels are tested from newest to oldest, so a P device never reaches the M branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return createModernCrypter(StringDecoder.decode(""), keyStore);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return createFallbackCrypter(StringDecoder.decode(""), keyStore);
        }

        // Devices below M get the SharedPreferences-backed RSA store, which needs the context that
        // the newer paths do not use.
        return createPrefsCrypter(StringDecoder.decode(""), context, keyStore);
    }

    public static CryptoProvider createPrefsCrypter(String keyDerivation, Context context, KeyStore keyStore) {
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
        KeyStoreWrapper.KeyEntrySpec spec = new KeyStoreWrapper.KeyEntrySpec(keyDerivation, StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        return new RsaKeyEntryStore(spec, keyStore, context, prefs);
    }
}
