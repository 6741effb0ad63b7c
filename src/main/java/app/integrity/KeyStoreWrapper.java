/*
 * Manages one alias in a java.security KeyStore and turns its checked exceptions into
 * SecurityCheckException with fixed codes: -7772 for keystore failures, -7773 for algorithm or
 * padding errors, -7778 for a missing entry and -7779 for a permanently invalidated key.
 * Subclasses supply the entry type, how an entry and its protection are created, how a Key is
 * taken from an entry and how a key is tried. This class does the storing, lookup and deletion
 * under the alias from KeyEntrySpec. loadKey returns a key only after the alias holds an entry of
 * the expected type and checkKey accepts the key.
 */
package app.integrity;

import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

public abstract class KeyStoreWrapper implements CheckProbe {

    public final KeyEntrySpec keyEntrySpec;
    public final KeyStore keyStore;
    public static final String PROVIDER_NAME = StringDecoder.decode("20E12B2BB7AE5B0FB5A4F29597075D");

    /**
     * The store must come from the provider named PROVIDER_NAME, as reported by
     * KeyStore.getProvider; otherwise IllegalArgumentException is thrown before the store is kept.
     */
    public KeyStoreWrapper(KeyEntrySpec keyEntrySpec, KeyStore keyStore) {
        this.keyEntrySpec = keyEntrySpec;
        if (!hasExpectedProvider(keyStore)) {
            throw new IllegalArgumentException(StringDecoder.decode("31EE3C2ABDA31F31BEAED491881A4A9C1D9162641E4221212B888E"));
        }
        this.keyStore = keyStore;
    }

    public abstract Key getKey(KeyStore.Entry entry);

    public abstract void checkKey(Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException;

    public abstract KeyStore.Entry createEntry(Date date) throws SecurityCheckException;

    public abstract KeyStore.ProtectionParameter createProtection(Date date);

    @Override
    public void deleteKey() throws SecurityCheckException {
        try {
            deleteEntry();
        } catch (KeyStoreException e) {
            throw wrapException(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B4937382B8C8225B9863F9F15EE6F3FAAA85264BBB8D8928C1A4A8D"), e);
        }
    }

    @Override
    public boolean hasKey() throws SecurityCheckException {
        return keyExists();
    }

    /**
     * Used both when no matching entry exists and when getEntry returns null, so callers see code
     * -7778 in either case.
     */
    public SecurityCheckException missingKeyException(Exception exc) {
        return new SecurityCheckException(-7778, StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"), exc);
    }

    public final SecurityCheckException wrapException(String message, Exception e) {
        return new SecurityCheckException(-7772, message, e);
    }

    public final boolean hasExpectedProvider(KeyStore keyStore) {
        return PROVIDER_NAME.equals(keyStore.getProvider().getName());
    }

    @Override
    public void createKey() throws SecurityCheckException {
        // One Date is passed to both createEntry and createProtection, so the entry and its
        // protection are built from the same moment.
        Date date = new Date();
        storeEntry(createEntry(date), createProtection(date));
    }

    @Override
    public Key loadKey() throws SecurityCheckException {
        if (keyExists()) {
            Key key = getKey(loadEntry());
            verifyKey(key);
            return key;
        }
        throw missingKeyException(null);
    }

    /**
     * Only InvalidKeyException is sorted further. On API 23 and later,
     * UserNotAuthenticatedException returns normally and KeyPermanentlyInvalidatedException
     * becomes code -7779; any other invalid-key error becomes code -7772. The SDK checks come
     * before instanceof because both exception classes exist only from API 23.
     */
    public final void verifyKey(Key key) throws SecurityCheckException {
        try {
            checkKey(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw algorithmException(e);
        } catch (InvalidKeyException e2) {
            // a key that only waits for user authentication is still usable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (e2 instanceof UserNotAuthenticatedException)) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (e2 instanceof KeyPermanentlyInvalidatedException)) {
                throw keyInvalidatedException();
            }
            throw wrapException(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B4D33392D9E8A3FB7C83CDE05EE3B38F8A15036BDFDCA8481064C870A90"), e2);
        }
    }

    public final void storeEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter protectionParameter) throws SecurityCheckException {
        try {
            this.keyStore.setEntry(this.keyEntrySpec.getAlias(), entry, protectionParameter);
        } catch (KeyStoreException e) {
            throw wrapException(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B48263A3693852CFEC23A8A00AF3B36F8AC5A3DA3A9CE939D"), e);
        }
    }

    public SecurityCheckException algorithmException(Exception exc) {
        return new SecurityCheckException(-7773, StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE0AEA3679B1A9592BF0BBD38E9555538D01863660095E"), exc);
    }

    /**
     * Both tests must pass. entryInstanceOf is false for an absent alias, and an alias holding
     * another entry class also gives false.
     */
    public boolean containsKeyEntry() throws KeyStoreException {
        boolean containsAlias = this.keyStore.containsAlias(this.keyEntrySpec.getAlias());
        boolean entryInstanceOf = this.keyStore.entryInstanceOf(this.keyEntrySpec.getAlias(), getEntryType());
        return containsAlias && entryInstanceOf;
    }

    public SecurityCheckException keyInvalidatedException() {
        return new SecurityCheckException(-7779, null);
    }

    public final boolean keyExists() throws SecurityCheckException {
        try {
            return containsKeyEntry();
        } catch (KeyStoreException e) {
            throw wrapException(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"), e);
        }
    }

    public KeyStore.Entry loadEntry() throws SecurityCheckException {
        try {
            return readEntry();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            throw wrapException(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"), e);
        }
    }

    public abstract Class<? extends KeyStore.Entry> getEntryType();

    public KeyStore.Entry readEntry() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, SecurityCheckException {
        // No protection parameter is passed, so this reads only entries that need none; a null
        // entry becomes the missing-key exception.
        KeyStore.Entry entry = this.keyStore.getEntry(this.keyEntrySpec.getAlias(), null);
        if (entry != null) {
            return entry;
        }
        throw missingKeyException(null);
    }

    public final void deleteEntry() throws KeyStoreException {
        this.keyStore.deleteEntry(this.keyEntrySpec.getAlias());
    }

    /**
     * Holds the alias that every store, lookup and delete in KeyStoreWrapper uses.
     */
    public static class KeyEntrySpec {

        public final String alias;
        public final String provider;

        public KeyEntrySpec(String alias, String provider) {
            this.alias = alias;
            this.provider = provider;
        }

        public String getProvider() {
            return this.provider;
        }

        public String getAlias() {
            return this.alias;
        }
    }
}
