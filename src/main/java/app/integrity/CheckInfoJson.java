/*
 * Flattens a DeviceSnapshot into a JSON object with one key per snapshot getter. getSelinux,
 * getBiometricStatus and getHardwareSupport give strings the snapshot chooses, isDebuggable gives
 * the string form of a boolean, and the two service checks give real booleans. The patch level is
 * written only when it is non-null; it is null when the shell fallback in DeviceSnapshot failed or
 * found nothing, so consumers must accept a missing key.
 */
package app.integrity;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInfoJson {
    public static final String KEY_SELINUX = StringDecoder.decode("12EA2C2CAAAE4B3D");
    public static final String KEY_BIOMETRIC_STATUS = StringDecoder.xorDecode(StringDecoder.hexToBytes("03E62034BDB34D2DB3AE"));
    public static final String KEY_HARDWARE_SUPPORT = StringDecoder.xorDecode(StringDecoder.hexToBytes("09F80D38BBAC5A209BB8D88290145186"));
    public static final String KEY_DEBUGGABLE = StringDecoder.xorDecode(StringDecoder.hexToBytes("08FC0E3DBA825125B2B1C485"));
    public static final String KEY_PLAY_PROTECT = StringDecoder.xorDecode(StringDecoder.hexToBytes("09EE3C1EB7A85828B590CE8391195DBB1D873466185E21"));
    public static final String KEY_HUAWEI = StringDecoder.xorDecode(StringDecoder.hexToBytes("09EE3C11ADA64821B990CE8391195DBB1D873466185E21"));
    public static final String KEY_PATCH_LEVEL = StringDecoder.xorDecode(StringDecoder.hexToBytes("12EA2C2CAAAE4B3D80BCD58290"));

    public JSONObject toJson(DeviceSnapshot deviceSnapshot) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_SELINUX, deviceSnapshot.getSelinux());
        json.put(KEY_BIOMETRIC_STATUS, deviceSnapshot.getBiometricStatus());
        json.put(KEY_HARDWARE_SUPPORT, deviceSnapshot.getHardwareSupport());
        json.put(KEY_DEBUGGABLE, deviceSnapshot.isDebuggable());
        json.put(KEY_PLAY_PROTECT, deviceSnapshot.isPlayProtectOk());
        json.put(KEY_HUAWEI, deviceSnapshot.isHuaweiOk());
        String patchLevel = deviceSnapshot.getPatchLevel();
        if (patchLevel != null) {
            json.put(KEY_PATCH_LEVEL, patchLevel);
        }
        return json;
    }
}
