/*
 * Process-wide entry point that wires the integrity components together. It builds the shared
 * prefs holder, derives the settings flags from it, runs SecurityInit, and hands the flags, the
 * token path and the init result to SecurityCore.
 */
package app.integrity;

import android.annotation.SuppressLint;
import android.content.Context;

import sdk.SdkConfig;

public final class GuardManager {
    @SuppressLint("StaticFieldLeak")
    public static volatile GuardManager instance;
    public final SettingsStore config;
    public final SecurityCore guard;

    public GuardManager(Context context, SdkConfig sdkConfig) {
        ComponentHolder components = new ComponentHolder(context);
        config = new SettingsStore(components.getPrefs());
        SecurityInit securityInit = SecurityInit.init(components, sdkConfig, context);
        guard = new SecurityCore(context, config.getFlags(), components.getPrefs().getToken(), securityInit);
    }

    /**
     * Double-checked locking on the volatile field creates the instance once; later calls return
     * that instance and ignore their context and config arguments.
     */
    public static GuardManager getInstance(Context context, SdkConfig config) {
        if (instance == null) {
            synchronized (GuardManager.class) {
                if (instance == null) {
                    instance = new GuardManager(context, config);
                }
            }
        }
        return instance;
    }

}
