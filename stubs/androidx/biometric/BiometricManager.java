package androidx.biometric;

import android.content.Context;

/**
 * Stand-in for AndroidX's BiometricManager, with the members DeviceSnapshot calls. It hands on to
 * the framework's BiometricManager, which the host serves, and answers with its codes.
 */
public class BiometricManager {
    public final android.hardware.biometrics.BiometricManager framework;

    public BiometricManager(android.hardware.biometrics.BiometricManager framework) {
        this.framework = framework;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context.getSystemService(android.hardware.biometrics.BiometricManager.class));
    }

    public int canAuthenticate() {
        return framework.canAuthenticate();
    }
}
