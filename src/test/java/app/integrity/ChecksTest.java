/*
 * Tests each integrity check against the Robolectric host by building it from a fresh Host,
 * setting one device or package condition, running the check once and reading the result. A result
 * shows up in three places that the tests compare: a bit in the shared BitFlags, a count per
 * result kind in the ResultMap of the SecurityInit, and a message in Host.notices from the
 * CheckReporter. A detection raises a flag, counts DETECTED and sends exactly one notice. A
 * condition that is only recorded counts RECORDED and PASSED and leaves the flags and notices
 * untouched. The last tests cover CheckResult, ResultMap and BitFlags directly.
 */
package app.integrity;

import static app.integrity.ResultEntry.ResultKey.DETECTED;
import static app.integrity.ResultEntry.ResultKey.PASSED;
import static app.integrity.ResultEntry.ResultKey.RECORDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    @Test
    public void tamperCheckDetectsARootedDeviceThroughNatives() {
        Host host = new Host();
        // Build.TAGS is set to "test-keys", the only condition changed before the tamper check
        // runs; the test expects that alone to yield a detection.
        ShadowBuild.setTags("test-keys");
        new TamperCheck(host.reporter, host.flags, host.init.checkReporter).start(host.context);
        assertTrue(host.flag(SettingsStore.SettingKey.RISK_CHECK));
        // Exactly one DETECTED count under the risk reporter's key, and exactly one notice, so one
        // run reports once.
        assertEquals(1, host.count(BaseRiskReporter.RESULT_KEY, DETECTED));
        assertEquals(1, host.notices.size());
    }

    @Test
    public void debugDetectorFlagsADebuggableApp() {
        Host host = new Host();
        // The OR keeps the app's other ApplicationInfo flags and adds only the debuggable bit.
        host.context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new DebugDetector(host.reporter, host.flags, host.init.checkReporter).run(host.context);
        assertTrue(host.flag(SettingsStore.SettingKey.FLAG));
        assertEquals(1, host.count(AbstractResultCheck.KEY_X, DETECTED));
        assertEquals(1, host.notices.size());
    }

    @Test
    public void installerCheckCountsAnInstallerTheNamesLack() {
        // The trusted names hold only "com.trusted.store", and the installer is set to a different
        // package, so the installer is outside the list.
        Host host = new Host("com.trusted.store");
        host.context.getPackageManager().setInstallerPackageName(host.context.getPackageName(), "com.other.store");
        new InstallerCheck(host.reporter, host.flags, host.init.checkReporter, host.init.getPackageSource()).run(host.context);
        // The unlisted installer is counted as both RECORDED and PASSED, with no flag and no
        // notice, so it is noted but not treated as a detection.
        assertEquals(1, host.count(AbstractResultCheck.KEY_X, RECORDED));
        assertEquals(1, host.count(AbstractResultCheck.KEY_X, PASSED));
        assertFalse(host.flag(SettingsStore.SettingKey.FLAG));
        assertTrue(host.notices.isEmpty());
    }

    @Test
    public void signatureCheckDetectsAPackageTheNamesLack() {
        // Only "com.configured.app" is configured, and the host app's own package name differs
        // from it.
        Host host = new Host("com.configured.app");
        // Gives the host package one signature made from the hex string "0102", so the probe has
        // something to read.
        shadowOf(host.context.getPackageManager()).getInternalMutablePackageInfo(host.context.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        SignatureCheck check = new SignatureCheck(host.reporter, host.flags, host.init.checkReporter, host.init.getPackageSource());
        check.start(host.context);
        // A detection sets both SECURITY_CHECK and SIGNATURE, which share byte 1 of the flags, and
        // leaves LEGACY_SETTING, the other bit in that byte, clear.
        assertTrue(host.flag(SettingsStore.SettingKey.SECURITY_CHECK));
        assertTrue(host.flag(SettingsStore.SettingKey.SIGNATURE));
        assertFalse(host.flag(SettingsStore.SettingKey.LEGACY_SETTING));
        assertEquals(1, host.count(BaseSecurityReporter.RESULT_KEY, DETECTED));
        assertEquals(1, host.notices.size());
        // checkPackageName returns true for a name missing from the configuration and false for
        // the configured one.
        assertTrue(check.checkPackageName(host.context, host.context.getPackageName()));
        assertFalse(check.checkPackageName(host.context, "com.configured.app"));
    }

    @Test
    public void keystoreCheckKeepsTheFirstIdentifierAndDetectsAChangedOne() {
        Host host = new Host();
        // The first run sees identifier "first", and the second run, made after the change, sees
        // "second".
        Settings.Secure.putString(host.context.getContentResolver(), Settings.Secure.ANDROID_ID, "first");
        // Each run builds a new check, so the first identifier must be stored outside the check
        // object for the second run to compare against it.
        new KeystoreIntegrityCheck(host.reporter, host.init.checkReporter, host.context, host.init.getSecurityConfig()).run(host.context);
        Settings.Secure.putString(host.context.getContentResolver(), Settings.Secure.ANDROID_ID, "second");
        new KeystoreIntegrityCheck(host.reporter, host.init.checkReporter, host.context, host.init.getSecurityConfig()).run(host.context);
        // This check files its results under its own simple class name rather than a shared
        // reporter key.
        String key = KeystoreIntegrityCheck.class.getSimpleName();
        assertEquals(1, host.count(key, PASSED));
        assertEquals(1, host.count(key, DETECTED));
        assertEquals(1, host.notices.size());
    }

    // Below API 23 the pair comes from a KeyPairGeneratorSpec, which the framework builds only
    // with a subject, a serial number and validity dates.
    @Test
    public void keystoreCheckSavesTheLegacyKeyPairBelowApi23() throws Exception {
        Host host = new Host();
        KeyStore keyStore = MemoryKeyStore.create(MemoryKeyStore.PROVIDER);
        // SDK_INT is saved and restored in the finally block, so later tests in the same JVM see
        // the real level even if key generation throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            new KeystoreIntegrityCheck(host.reporter, host.init.checkReporter, host.context, host.init.getSecurityConfig()).regenerateKeyPair(keyStore, host.context);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // A non-null public key in KeyPrefs shows that regenerateKeyPair stored the new pair's
        // public half.
        assertNotNull(new KeyPrefs(host.context).getPublicKey());
    }

    @Test
    public void settingsCheckFlagsAHardwareKeystore() {
        Host host = new Host();
        SettingsCheck check = new SettingsCheck(host.context, host.flags, host.init.checkReporter);
        shadowOf(host.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, true);
        // start runs with the hardware keystore feature present and sets ENABLED. run then sees it
        // absent and clears the bit again.
        check.start(host.context);
        assertTrue(host.flag(SettingsStore.SettingKey.ENABLED));
        shadowOf(host.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE, false);
        check.run(host.context);
        assertFalse(host.flag(SettingsStore.SettingKey.ENABLED));
        // Only one notice across both calls: clearing the flag on the second run sends none.
        assertEquals(1, host.notices.size());
    }

    // The host gives no signatures, so the probe throws: the error stays inside the check, which
    // records an incomplete result and detects nothing.
    @Test
    public void aProbeThatThrowsIsCountedAndNotDetected() {
        // The configured name equals the app's own, so a name mismatch cannot be what the check
        // reports.
        Host host = new Host(RuntimeEnvironment.getApplication().getPackageName());
        new SignatureCheck(host.reporter, host.flags, host.init.checkReporter, host.init.getPackageSource()).start(host.context);
        assertEquals(1, host.count(BaseSecurityReporter.RESULT_KEY, PASSED));
        assertEquals(1, host.count(BaseSecurityReporter.RESULT_KEY, RECORDED));
        assertFalse(host.flag(SettingsStore.SettingKey.SECURITY_CHECK));
        assertTrue(host.notices.isEmpty());
    }

    @Test
    public void checkResultReadsEachPartAsPassed() {
        // The three arguments are each read as "passed". All true: nothing detected and nothing
        // recorded.
        assertFalse(new CheckResult(true, true, true).isDetected());
        assertFalse(new CheckResult(true, true, true).shouldRecord());
        // A false first argument means detected without recording. A false second or third
        // argument means recorded without detecting.
        assertTrue(new CheckResult(false, true, true).isDetected());
        assertFalse(new CheckResult(false, true, true).shouldRecord());
        assertTrue(new CheckResult(true, false, true).shouldRecord());
        assertTrue(new CheckResult(true, true, false).shouldRecord());
    }

    @Test
    public void resultEntryCountsEachKindAndKeepsTheLatestTime() throws Exception {
        ResultMap map = new ResultMap();
        map.add("check", PASSED, 10L);
        map.add("check", PASSED, 20L);
        // The null time on the third add leaves the earlier time of 20 in place, and the RECORDED
        // count still rises to 1.
        map.add("check", RECORDED, null);
        ResultEntry entry = map.results.get("check");
        assertEquals(2, (int) entry.counts.get(PASSED));
        assertEquals(1, (int) entry.counts.get(RECORDED));
        assertEquals(20L, (long) entry.time);
        // toJson nests one object per check name, whose keys are the result kind names mapped to
        // their counts.
        assertEquals(2, map.toJson().getJSONObject("check").getInt(PASSED.name()));
    }

    @Test
    public void bitFlagsSetAndClearOneBitAndSaveAll() {
        Host host = new Host();
        // SIGNATURE (bit 2) and LEGACY_SETTING (bit 1) both sit in byte 1, so setting and clearing
        // one must not disturb the other.
        host.flags.setFlag(SettingsStore.SettingKey.SIGNATURE, true);
        host.flags.setFlag(SettingsStore.SettingKey.LEGACY_SETTING, true);
        host.flags.setFlag(SettingsStore.SettingKey.LEGACY_SETTING, false);
        // A new BitFlags over a new SecurePrefs rereads the saved bytes, so this shows that
        // setFlag persists every change.
        BitFlags reloaded = new BitFlags(new SecurePrefs(host.context));
        // The mask is 1<<2 | 1<<1 = 6. The expected value 1<<2 = 4 means SIGNATURE is set and
        // LEGACY_SETTING is cleared.
        assertEquals(1 << SettingsStore.SettingKey.SIGNATURE.bit,
                reloaded.bits[SettingsStore.SettingKey.SIGNATURE.index] & (1 << SettingsStore.SettingKey.SIGNATURE.bit | 1 << SettingsStore.SettingKey.LEGACY_SETTING.bit));
    }
}
