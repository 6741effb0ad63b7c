package app.integrity;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * The device lock, read from the KeyguardManager on each call.
 */
public final class CheckState {
    public final KeyguardManager keyguardManager;

    public CheckState(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
    }

    // Null when the device has no KeyguardManager.
    public static CheckState from(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Callers must handle null; when it is null, SecurityCore builds no DeferredCheck.
        return keyguardManager == null ? null : new CheckState(keyguardManager);
    }

    // A PIN, pattern or password protects the device.
    public boolean isActive() {
        // Unlike isEnabled, a SIM lock alone does not make this true.
        return keyguardManager.isDeviceSecure();
    }

    // The keyguard asks for a PIN, pattern, password or a SIM lock.
    public boolean isEnabled() {
        // The value is read on each call, so a lock set or removed after construction shows at
        // once.
        return keyguardManager.isKeyguardSecure();
    }
}
