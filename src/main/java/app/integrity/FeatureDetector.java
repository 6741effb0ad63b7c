package app.integrity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * What the device's keystore is backed by.
 */
public final class FeatureDetector {
    public final PackageManager packageManager;

    public FeatureDetector(Context context) {
        this.packageManager = context.getPackageManager();
    }

    // A StrongBox keystore; the feature exists from Android P on.
    public boolean hasHardwareFeature() {
        // Older devices declare no such feature, so this returns false on them.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    }

    // A keystore backed by secure hardware; devices below Android S don't declare it, so null.
    public Boolean isSupported() {
        // Null means unknown, not absent, so callers must tell it apart from false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null;
        }
        return packageManager.hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE);
    }
}
