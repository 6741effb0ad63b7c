package app.integrity;

import android.content.Context;
import android.provider.Settings;

/**
 * The device identifier that the keystore check binds to: ANDROID_ID, which is scoped to the app's
 * signing key, the user and the device, so it changes when any of them does.
 */
public final class SecurityConfig {
    public final Context context;

    public SecurityConfig(Context context) {
        this.context = context;
    }

    public String getIdentifier() {
        // Read on each call; null if the setting is absent.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
