/*
 * Stands in for the platform keystore in tests: a map-backed KeyStoreSpi, a do-nothing cipher that
 * rejects chosen keys during init, and a key-pair generator that writes its alias into the
 * keystore. The provider is inserted at the top of the JCA list once, when the class loads, so
 * unqualified lookups reach it first. The static invalidated and waiting sets and the last Spi are
 * shared by every keystore made here. create resets the sets and replaces last, so a test must
 * call create before marking keys or generating pairs.
 */
package app.integrity;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.CipherSpi;

/**
 * A keystore kept in memory under the provider name that KeyStoreWrapper expects, with a cipher,
 * "Probe", that refuses keys the test marks invalidated or waiting for authentication, as the
 * Android keystore does.
 */
final class MemoryKeyStore {
    /**
     * Static, so keys marked in one test would carry into the next if create did not clear them.
     */
    static final Set<Key> invalidated = new HashSet<>();
    static final Set<Key> waiting = new HashSet<>();
    /**
     * Named after KeyStoreWrapper.PROVIDER_NAME, so the wrapper accepts keystores built on it.
     */
    static final Provider PROVIDER = new Provider(KeyStoreWrapper.PROVIDER_NAME, "1", "test keystore") {
        {
            // The cipher registered under "Probe", the name that params() uses.
            put("Cipher.Probe", ProbeCipher.class.getName());
            put("KeyPairGenerator." + StringDecoder.decode("33DC0E"), PairGenerator.class.getName());
        }
    };

    static {
        // Position 1 puts this provider ahead of all others for lookups that name no provider.
        Security.insertProviderAt(PROVIDER, 1);
    }

    /**
     * PairGenerator writes its entry here, so a pair lands in whichever keystore create made most
     * recently.
     */
    static Spi last;

    static KeyStore create(Provider provider) throws Exception {
        invalidated.clear();
        waiting.clear();
        last = new Spi();
        // The KeyStore constructor is protected, so an empty anonymous subclass lets the test pass
        // its own Spi and provider.
        KeyStore keyStore = new KeyStore(last, provider, "memory") {
        };
        // A KeyStore refuses every operation until load is called. The Spi's engineLoad does
        // nothing, so loading null only marks it ready.
        keyStore.load(null);
        return keyStore;
    }

    static SecretKeyEntryStore.SecretKeyParams params() {
        // Uses the registered "Probe" cipher, so keys built from these params can be initialized
        // and can fail as the sets dictate.
        return new SecretKeyEntryStore.SecretKeyParams("probe", 16, "Probe", 1, "NONE", "NoPadding");
    }

    // The generator that KeystoreIntegrityCheck asks for: an RSA pair whose entry goes under the
    // spec's alias in the last keystore created.
    public static final class PairGenerator extends KeyPairGeneratorSpi {
        KeyPairGeneratorSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only a KeyPairGeneratorSpec is accepted; any other spec type fails this cast with
            // ClassCastException.
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // Generation by bare key size is rejected, so callers must pass a spec.
            throw new UnsupportedOperationException();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The real pair comes from the JDK's own RSA provider at the spec's key size.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize());
                // An empty entry under the spec's alias makes the alias appear in the keystore, as
                // the platform keystore does after generation.
                last.entries.put(spec.getKeystoreAlias(), new KeyStore.Entry() {
                });
                return generator.generateKeyPair();
            } catch (Exception e) {
                // Checked exceptions from the JDK lookup are wrapped, because generateKeyPair
                // cannot declare them.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class ProbeCipher extends CipherSpi {
        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            // Invalidation is tested before the authentication wait, so a key in both sets throws
            // KeyPermanentlyInvalidatedException.
            if (invalidated.contains(key)) throw new KeyPermanentlyInvalidatedException();
            if (waiting.contains(key)) throw new UserNotAuthenticatedException();
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return inputLen;
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected java.security.AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidKeyException {
            // Both parameterized inits delegate here, so every init path applies the same key
            // checks.
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, java.security.AlgorithmParameters params, SecureRandom random) throws java.security.InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            // Init is the only step that can fail: updates and final calls return empty output.
            return new byte[0];
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) {
            return 0;
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) {
            return new byte[0];
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) {
            return 0;
        }
    }

    static final class Spi extends KeyStoreSpi {
        /**
         * Holds every entry for one keystore instance, which a new Spi starts empty.
         */
        final Map<String, KeyStore.Entry> entries = new HashMap<>();

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            entries.put(alias, entry);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries.get(alias);
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> type) {
            // isInstance on a missing alias's null entry is false.
            return type.isInstance(entries.get(alias));
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Keys are kept and read only as entries via engineSetEntry and engineGetEntry; this
            // method returns no key.
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only engineSetEntry stores entries; the key and certificate setters throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Any stored alias counts as a key entry, whatever its entry type.
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
