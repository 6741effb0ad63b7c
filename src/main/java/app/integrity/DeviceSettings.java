package app.integrity;

import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings section of a report, read when toJson runs.
 */
public final class DeviceSettings {
    public final SecurityConfig config;

    public DeviceSettings(SecurityConfig config) {
        this.config = config;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The key is this constant's value. A null identifier leaves the key out, because
        // JSONObject.put with null removes the mapping.
        json.put(Settings.Secure.ANDROID_ID, config.getIdentifier());
        return json;
    }
}
