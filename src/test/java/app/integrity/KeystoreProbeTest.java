/*
 * Tests the deferred keystore probe and its key wrappers against MemoryKeyStore, where the test
 * decides which keys fail. deferredCheck sets the device-lock state on the keyguard shadow and
 * builds a DeferredCheck over the shared Host flags. runDeferred calls runIfNeeded and then
 * runCheck, and these tests take that pair as the way CheckTask drives the probe. Keys are marked
 * invalidated or waiting by adding them to MemoryKeyStore's static sets after creation. Each
 * MemoryKeyStore.create call clears both sets.
 */
package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystoreProbeTest {
    /**
     * JUnit makes a new test object per test, so every test gets its own Host.
     */
    final Host host = new Host();

    DeferredCheck deferredCheck(boolean deviceSecure) {
        // The lock state must be set before CheckState.from reads it, so it is set first.
        shadowOf((KeyguardManager) host.context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(deviceSecure);
        return new DeferredCheck(CheckState.from(host.context), host.flags, host.init.checkReporter);
    }

    static SecretKeyEntryStore.SecretKeyParams unknownAlgorithm() {
        // The cipher name "Unknown" is not among those MemoryKeyStore's provider registers, so
        // using a key built from these params fails in a way other than invalidation.
        return new SecretKeyEntryStore.SecretKeyParams("unknown", 16, "Unknown", 1, "NONE", "NoPadding");
    }

    // As CheckTask runs the deferred steps on its probe.
    static void runDeferred(DeferredCheck check, CheckProbe probe) {
        check.runIfNeeded(probe);
        check.runCheck(probe);
    }

    @Test
    public void checkTaskReportsTheDeviceLockAndSkipsTheProbeItCannotMake() {
        CheckRegistry registry = new CheckRegistry(
                new TamperCheck(host.reporter, host.flags, host.init.checkReporter),
                new InstallerCheck(host.reporter, host.flags, host.init.checkReporter, host.init.getPackageSource()),
                new SignatureCheck(host.reporter, host.flags, host.init.checkReporter, host.init.getPackageSource()),
                deferredCheck(false),
                host.flags);
        CheckTask task = new CheckTask(registry, host.context);
        task.run();
        // With the device unlocked, the task leaves its probe null instead of creating one.
        assertNull(task.probe);
        assertFalse(host.flag(SettingsStore.SettingKey.DISABLED));
        // The single notice reports the missing lock; DISABLED stays clear.
        assertEquals(1, host.notices.size());
    }

    @Test
    public void deferredCheckCreatesTheKeyBeforeVerifyingIt() throws Exception {
        ModernCrypter crypter = new ModernCrypter(MemoryKeyStore.params(), MemoryKeyStore.create(MemoryKeyStore.PROVIDER));
        // The keystore starts empty, so runIfNeeded must create the key before runCheck can verify
        // it.
        runDeferred(deferredCheck(true), crypter);
        assertTrue(crypter.hasKey());
        assertFalse(host.flag(SettingsStore.SettingKey.ENABLED));
        assertTrue(host.notices.isEmpty());
    }

    @Test
    public void deferredCheckFlagsAndReplacesAnInvalidatedKey() throws Exception {
        ModernCrypter crypter = new ModernCrypter(MemoryKeyStore.params(), MemoryKeyStore.create(MemoryKeyStore.PROVIDER));
        crypter.createKey();
        Key old = crypter.loadKey();
        // ProbeCipher now rejects the old key with KeyPermanentlyInvalidatedException when a
        // cipher is initialized with it.
        MemoryKeyStore.invalidated.add(old);
        runDeferred(deferredCheck(true), crypter);
        assertTrue(host.flag(SettingsStore.SettingKey.ENABLED));
        assertEquals(1, host.notices.size());
        // After flagging, a new key replaces the invalidated one, so loadKey returns a different
        // object.
        assertNotSame(old, crypter.loadKey());
    }

    @Test
    public void deferredCheckLeavesOtherErrorsAndInactiveLocksUnflagged() throws Exception {
        KeyStore keyStore = MemoryKeyStore.create(MemoryKeyStore.PROVIDER);
        // A failure from the unregistered cipher is not taken as invalidation: no flag.
        runDeferred(deferredCheck(true), new ModernCrypter(unknownAlgorithm(), keyStore));
        assertFalse(host.flag(SettingsStore.SettingKey.ENABLED));

        ModernCrypter crypter = new ModernCrypter(MemoryKeyStore.params(), keyStore);
        crypter.createKey();
        MemoryKeyStore.invalidated.add(crypter.loadKey());
        // The key is invalidated, but the device has no lock, so runCheck leaves ENABLED clear and
        // sends no notice.
        deferredCheck(false).runCheck(crypter);
        assertFalse(host.flag(SettingsStore.SettingKey.ENABLED));
        assertTrue(host.notices.isEmpty());
    }

    @Test
    public void keyStoreWrapperGivesEachFailureItsCode() throws Exception {
        KeyStore keyStore = MemoryKeyStore.create(MemoryKeyStore.PROVIDER);
        SecretKeyEntryStore crypter = new SecretKeyEntryStore(MemoryKeyStore.params(), keyStore);
        // verify before any key exists fails with code -7778.
        assertEquals(-7778, assertThrows(SecurityCheckException.class, crypter::verify).getCode());
        crypter.execute();
        // A key waiting for authentication still verifies as true.
        MemoryKeyStore.waiting.add(crypter.loadKey());
        assertTrue(crypter.verify());
        // The key is now in both sets, and ProbeCipher tests invalidated first, so the invalidated
        // code -7779 wins.
        MemoryKeyStore.invalidated.add(crypter.loadKey());
        assertEquals(-7779, assertThrows(SecurityCheckException.class, crypter::verify).getCode());
        SecretKeyEntryStore unknown = new SecretKeyEntryStore(unknownAlgorithm(), keyStore);
        unknown.createKey();
        assertEquals(-7773, assertThrows(SecurityCheckException.class, unknown::verify).getCode());
        KeyStore other = MemoryKeyStore.create(new Provider("other", "1", "another keystore") {
        });
        // A keystore whose provider has a different name is refused when the wrapper is
        // constructed.
        assertThrows(IllegalArgumentException.class, () -> new ModernCrypter(MemoryKeyStore.params(), other));
    }
}
