/*
 * Serializes the OS release, manufacturer and model from android.os.Build into a new JSON object
 * under three decoded keys. The Build fields are read at each toJson call, so the object reflects
 * the running device.
 */
package app.integrity;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    public static final String KEY_OS_VERSION = StringDecoder.decode("");
    public static final String KEY_MANUFACTURER = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_MODEL = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(StringDecoder.decode(""), Build.VERSION.RELEASE);
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), Build.MANUFACTURER);
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), Build.MODEL);
        return json;
    }
}
