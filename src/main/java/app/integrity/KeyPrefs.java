/*
 * Stores a token and a public key as strings in a SharedPreferences store named after this class,
 * with no legacy stores to carry over and an empty prefix. The public key is saved as two entries,
 * its algorithm name and the Base64 of its encoded form, and is rebuilt from both.
 */
package app.integrity;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Keeps the identifier that KeystoreIntegrityCheck binds to, and the public key of its key pair.
 */
public class KeyPrefs extends PrefsBase {
    public static final String KEY_TOKEN = SecurityConfig.class.getSimpleName();
    public static final String KEY_PUBLIC = PublicKey.class.getSimpleName();
    public static final String KEY_ALGORITHM = KeyFactory.class.getSimpleName();

    public KeyPrefs(Context context) {
        super(context, KeyPrefs.class.getSimpleName(), new String[0]);
    }

    /**
     * Reads the key set loaded at construction plus keys put since, not the preferences
     * themselves.
     */
    public boolean hasToken() {
        return contains(KEY_TOKEN);
    }

    public String getToken() {
        return get(KEY_TOKEN);
    }

    public void setToken(String token) {
        put(KEY_TOKEN, token);
    }

    public void setPublicKey(PublicKey publicKey) {
        // The algorithm is saved beside the bytes because getPublicKey needs it to choose the
        // KeyFactory.
        put(KEY_ALGORITHM, publicKey.getAlgorithm());
        put(KEY_PUBLIC, Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
    }

    // Null when no key was saved or the saved one can't be read back.
    public PublicKey getPublicKey() {
        if (!contains(KEY_PUBLIC)) return null;
        try {
            byte[] encoded = Base64.decode(get(KEY_PUBLIC), Base64.NO_WRAP);
            return KeyFactory.getInstance(get(KEY_ALGORITHM)).generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
