/*
 * Builds one SecurePrefs and one ConfigStore from a context and hands them out, so GuardManager
 * can share the same SecurePrefs instance.
 */
package app.integrity;

import android.content.Context;

public class ComponentHolder {
    public final SecurePrefs prefs;
    public final ConfigStore config;

    public ComponentHolder(Context context) {
        prefs = new SecurePrefs(context);
        config = new ConfigStore(context);
    }

    public ConfigStore getConfig() {
        return config;
    }

    public SecurePrefs getPrefs() {
        return prefs;
    }
}
