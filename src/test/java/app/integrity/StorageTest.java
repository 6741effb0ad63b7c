/*
 * Tests the storage classes and the device and installer lookups that the checks read.
 * SecurePrefs, LegacyFileCleaner and PrefsBase are each written through one instance and read back
 * through a new one over the same context, so each test depends on the data outliving the object.
 * The snapshot test changes package, biometric and feature state on Robolectric shadows and
 * compares the CheckInfoJson each time. The installer test moves from no installer, to a listed
 * one, to an unlisted one, to one with a signature.
 */
package app.integrity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import com.google.android.gms.common.GoogleApiAvailability;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void securePrefsKeepTheirIdAndFlagBytesAcrossARestart() {
        SecurePrefs first = new SecurePrefs(context);
        // A second SecurePrefs reads the same id, so the id is made once and then kept.
        assertEquals(first.uuid, new SecurePrefs(context).uuid);
        byte[] bits = {5, 9};
        // Two flag bytes, as BitFlags uses for indexes 0 and 1.
        first.saveBytes(bits);
        assertArrayEquals(bits, new SecurePrefs(context).loadBytes());
    }

    @Test
    public void deviceSnapshotReportsWhatTheHostWasSetTo() throws Exception {
        PackageInfo services = new PackageInfo();
        services.packageName = GoogleApiAvailability.SERVICES_PACKAGE;
        // Installing a package under the services name is what makes the Play Protect field read
        // true.
        shadowOf(context.getPackageManager()).installPackage(services);
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        // Taken with biometric authentication available and before StrongBox is declared.
        JSONObject enrolled = new CheckInfoJson().toJson(new DeviceSnapshot(context));
        biometrics.setCanAuthenticate(false);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
        // Biometrics are now unavailable and StrongBox is declared, so both the biometric status
        // and the hardware support must differ from the first snapshot.
        JSONObject strongBox = new CheckInfoJson().toJson(new DeviceSnapshot(context));
        assertTrue(enrolled.getBoolean(CheckInfoJson.KEY_PLAY_PROTECT));
        assertFalse(enrolled.getBoolean(CheckInfoJson.KEY_HUAWEI));
        assertNotEquals(enrolled.getString(CheckInfoJson.KEY_BIOMETRIC_STATUS), strongBox.getString(CheckInfoJson.KEY_BIOMETRIC_STATUS));
        assertNotEquals(enrolled.getString(CheckInfoJson.KEY_HARDWARE_SUPPORT), strongBox.getString(CheckInfoJson.KEY_HARDWARE_SUPPORT));
    }

    @Test
    public void prefsReadWhatTheyAndTheirLegacyStoresHold() {
        new LegacyFileCleaner(context).put("kept", "value");
        LegacyFileCleaner cleaner = new LegacyFileCleaner(context);
        assertEquals("value", cleaner.get("kept"));
        assertFalse(cleaner.contains("absent"));

        // The "old" store holds both keys before PrefsBase is built with it as a legacy name.
        context.getSharedPreferences("old", Context.MODE_PRIVATE).edit().putString("moved", "legacy").putString("both", "legacy").apply();
        PrefsBase current = new PrefsBase(context, "current", new String[]{"old"});
        current.put("both", "current");
        // The reopened store lists its own name among the legacy names as well.
        PrefsBase reopened = new PrefsBase(context, "current", new String[]{"old", "current"});
        // "moved" exists only in the legacy store and is still readable.
        assertEquals("legacy", reopened.get("moved"));
        // "both" is in the legacy and current stores, and the value written through PrefsBase is
        // the one read back.
        assertEquals("current", reopened.get("both"));
        assertTrue(reopened.contains("both"));
    }

    @Test
    public void installerLookupNamesAnInstallerOutsideTheConfiguration() {
        String app = context.getPackageName();
        // With no installer set, both lookups report no mismatch.
        assertNull(InstallerLookup.findPackageMismatch(context, new String[]{"com.store"}));
        assertNull(InstallerLookup.findSignatureMismatch(context, new String[0]));
        context.getPackageManager().setInstallerPackageName(app, "com.store");
        assertNull(InstallerLookup.findPackageMismatch(context, new String[]{"com.store"}));
        // An installer missing from the list is returned by name.
        assertEquals("com.store", InstallerLookup.findPackageMismatch(context, new String[]{"com.other"}));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.store";
        store.signatures = new Signature[]{new Signature("0a0b")};
        shadowOf(context.getPackageManager()).installPackage(store);
        // With the installer now present, signed with "0a0b", and no configured hashes, the
        // signature lookup names it as the pair's first element.
        assertEquals("com.store", InstallerLookup.findSignatureMismatch(context, new String[0]).first);
    }
}
