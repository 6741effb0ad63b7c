/*
 * Runs two consistency checks against values saved in KeyPrefs and reports them together as one
 * CheckResult. The first compares the identifier from SecurityConfig with a token saved on an
 * earlier run and saves it the first time one is seen. The second keeps a 2048-bit key pair under
 * ALIAS in the PROVIDER_NAME keystore and a copy of its public key in KeyPrefs. Once a public key
 * is saved, the alias must still exist and the two halves must round-trip a random UUID. Missing
 * state leads to regeneration, and most exceptions are swallowed so that they count as no finding.
 */
package app.integrity;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Date;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class KeystoreIntegrityCheck extends ContextCheck {
    public static final String PROVIDER_NAME = StringDecoder.xorDecode(StringDecoder.hexToBytes("20E12B2BB7AE5B0FB5A4F29597075D"));
    public static final String TRANSFORMATION = StringDecoder.xorDecode(StringDecoder.hexToBytes("33DC0E769D847D6B8096E2B2C925598C1C9C2C68"));
    public static final String ALIAS = StringDecoder.decode("35EE232ABDA47D2DBEB9C88F9F");

    public final KeyPrefs keyPrefs;
    public final SecurityConfig config;

    public KeystoreIntegrityCheck(Reporter reporter, CheckReporter checkReporter, Context context, SecurityConfig config) {
        super(reporter, checkReporter);
        this.keyPrefs = new KeyPrefs(context);
        this.config = config;
    }

    /**
     * checkSignature runs before checkKeyPair on every run, and each CheckResult argument is the
     * negation of one finding. Example: a saved public key whose alias has vanished gives
     * keyCreated true, so the arguments are true, true, false.
     */
    private CheckResult performCheck(Context context) {
        boolean identifierKept = !checkSignature();
        KeyCheckResult keyCheck = checkKeyPair(context);
        return new CheckResult(identifierKept, !keyCheck.verifyFailed, !keyCheck.keyCreated);
    }

    public void runCheck(Context context) {
        super.reportResult(runSafely(() -> performCheck(context)));
    }

    /**
     * Any old entry is deleted first, so generation under ALIAS starts empty. The new public key
     * is saved only if the alias exists afterwards. If generation throws after the delete,
     * KeyPrefs keeps the old public key while the alias is gone, so the next checkKeyPair takes
     * the missing-alias branch.
     */
    public final void regenerateKeyPair(KeyStore keyStore, Context context) {
        try {
            if (keyStore.containsAlias(ALIAS)) {
                keyStore.deleteEntry(ALIAS);
            }
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(StringDecoder.xorDecode(StringDecoder.hexToBytes("33DC0E")), PROVIDER_NAME);
            // API 23 and up uses KeyGenParameterSpec with the encrypt and decrypt purposes,
            // and no user authentication. Older versions use the same KeyPairGeneratorSpec as
            // RsaKeyEntryStore. Both use 2048-bit keys.
            keyPairGenerator.initialize(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(2048).setEncryptionPaddings(StringDecoder.xorDecode(StringDecoder.hexToBytes("31C40C0AE9975E20B4B4CF86"))).setUserAuthenticationRequired(false).build() : RsaKeyEntryStore.legacySpec(context, ALIAS, new Date()).setKeySize(2048).build());
            PublicKey publicKey = keyPairGenerator.generateKeyPair().getPublic();
            if (keyStore.containsAlias(ALIAS)) {
                this.keyPrefs.setPublicKey(publicKey);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Gives null both for an entry of another type and when getEntry throws; checkKeyPair then
     * regenerates the pair.
     */
    public final KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore) {
        try {
            KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }

    // Encrypts with the stored public key and decrypts with the keystore's private key; a ciphertext the private key
    // cannot decrypt counts as a mismatch, other errors count as a match.
    public final boolean verifyKeyPair(PublicKey publicKey, KeyStore.PrivateKeyEntry privateKeyEntry, String plaintext) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            Cipher decryptCipher = Cipher.getInstance(TRANSFORMATION);
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            return plaintext.equals(new String(decryptCipher.doFinal(encrypted), StandardCharsets.UTF_8));
        } catch (BadPaddingException | IllegalBlockSizeException mismatch) {
            return false;
        } catch (Exception unused) {
            return true;
        }
    }

    /**
     * verifyFailed means the saved public key and the stored private key failed the round trip.
     * keyCreated is true only when the pair was regenerated because the alias had vanished;
     * regeneration on a first run, or for an unusable entry, leaves it false.
     */
    public static class KeyCheckResult {

        public final boolean verifyFailed;
        public final boolean keyCreated;

        public KeyCheckResult(boolean verifyFailed, boolean keyCreated) {
            this.verifyFailed = verifyFailed;
            this.keyCreated = keyCreated;
        }
    }

    /**
     * Traced outcomes: with no saved public key, or with an entry that is not a private key entry,
     * the pair is regenerated and the result is false, false. A saved key whose alias is gone adds
     * a detail, regenerates and gives false, true. A failed round trip adds a detail and gives
     * true, false without regenerating. Any exception gives false, false.
     */
    public final KeyCheckResult checkKeyPair(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER_NAME);
            // load(null) must run before any lookup, because an unloaded KeyStore throws on
            // access.
            keyStore.load(null);
            PublicKey publicKey = this.keyPrefs.getPublicKey();
            if (publicKey != null) {
                if (!keyStore.containsAlias(ALIAS)) {
                    addDetail(StringDecoder.xorDecode(StringDecoder.hexToBytes("05E62B12BDBE6C30BFAFC4A29014568F1D")), StringDecoder.xorDecode(StringDecoder.hexToBytes("00E32638ABE7512BA4FDC78E8D1B5C")));
                    regenerateKeyPair(keyStore, context);
                    return new KeyCheckResult(false, true);
                }
                KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(keyStore);
                if (privateKeyEntry != null) {
                    if (!verifyKeyPair(publicKey, privateKeyEntry, UUID.randomUUID().toString())) {
                        addDetail(StringDecoder.xorDecode(StringDecoder.hexToBytes("05E62B12BDBE6C30BFAFC4A29014568F1D")), StringDecoder.xorDecode(StringDecoder.hexToBytes("0AEA3629B9AE4D64BDB4D28C99015B80")));
                        return new KeyCheckResult(true, false);
                    }
                    return new KeyCheckResult(false, false);
                }
            }
            regenerateKeyPair(keyStore, context);
            return new KeyCheckResult(false, false);
        } catch (Exception unused) {
            return new KeyCheckResult(false, false);
        }
    }

    /**
     * Returns true only when a saved token exists and differs from the current identifier, and
     * then adds a detail holding both values. A null identifier returns false without touching
     * KeyPrefs, and the first non-null identifier becomes the saved token.
     */
    public final boolean checkSignature() {
        String identifier = this.config.getIdentifier();
        if (identifier == null) {
            return false;
        }
        if (this.keyPrefs.hasToken()) {
            String token = this.keyPrefs.getToken();
            if (!identifier.equals(token)) {
                addDetail(StringDecoder.decode("05E62B18B6A34D2BB9B9E885BB1D59861F90"), StringDecoder.xorDecode(StringDecoder.hexToBytes("2EE32B63F8")) + token + StringDecoder.xorDecode(StringDecoder.hexToBytes("4DAF213CAFFD1F")) + identifier);
                return true;
            }
            return false;
        }
        this.keyPrefs.setToken(identifier);
        return false;
    }

    @Override
    public void run(Context context) {
        runCheck(context);
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
