package app.integrity;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.security.KeyStoreParameter;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * The crypter below Android M: an RSA key pair that the keystore generates under the alias. There
 * a key is wiped, not invalidated, when the device lock goes, so the preferences remember each key
 * created, and a remembered key that is gone counts as permanently invalidated.
 */
public class RsaKeyEntryStore extends KeyStoreWrapper implements CryptoProvider {
    public final Context context;
    public final SharedPreferences prefs;

    public RsaKeyEntryStore(KeyEntrySpec keyEntrySpec, KeyStore keyStore, Context context, SharedPreferences prefs) {
        super(keyEntrySpec, keyStore);
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public Class<? extends KeyStore.Entry> getEntryType() {
        // The wrapper loads entries of this type, and a generated pair is stored as a private key
        // entry.
        return KeyStore.PrivateKeyEntry.class;
    }

    @Override
    public Key getKey(KeyStore.Entry entry) {
        return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
    }

    @Override
    public void checkKey(Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Key.getAlgorithm gives "RSA" here; init throws if the keystore can no longer use the
        // private key.
        Cipher.getInstance(key.getAlgorithm()).init(Cipher.DECRYPT_MODE, key);
    }

    @Override
    public KeyStore.Entry createEntry(Date date) throws SecurityCheckException {
        String alias = keyEntrySpec.getAlias();
        try {
            // The pair is generated inside the keystore, using the provider named in the spec, so
            // the private key never comes into the app.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", keyEntrySpec.getProvider());
            generator.initialize(legacySpec(context, alias, date).build());
            generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // The exception is wrapped so callers only ever see SecurityCheckException.
            throw wrapException(e.toString(), e);
        }
        // The alias is remembered only after generation succeeds. A pair that failed to generate
        // is therefore never reported as invalidated later.
        prefs.edit().putLong(alias, date.getTime()).apply();
        // The entry is loaded back from the keystore, so what is returned is what was stored.
        return loadEntry();
    }

    // The framework builds a spec below Android M only with the subject, serial number and validity
    // dates of the pair's self-signed certificate; it is valid for 30 years from start.
    public static KeyPairGeneratorSpec.Builder legacySpec(Context context, String alias, Date start) {
        Calendar end = Calendar.getInstance();
        end.setTime(start);
        // The end is start plus 30 calendar years, at the same day and time.
        end.add(Calendar.YEAR, 30);
        return new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.valueOf(start.getTime()))
                .setStartDate(start)
                .setEndDate(end.getTime());
    }

    @Override
    public KeyStore.ProtectionParameter createProtection(Date date) {
        // Requiring encryption ties the entry to a secure lock screen; the date is not used here.
        return new KeyStoreParameter.Builder(context).setEncryptionRequired(true).build();
    }

    @Override
    public SecurityCheckException missingKeyException(Exception exc) {
        // Only an alias this store created and remembered counts as invalidated (-7779). An alias
        // it never created gets the parent's missing-key error.
        if (prefs.contains(keyEntrySpec.getAlias())) {
            return keyInvalidatedException();
        }
        return super.missingKeyException(exc);
    }
}
