/*
 * Builds the JSON object that describes the app and the device for a report. toJson writes the app
 * id and package name given to the constructor, a fixed platform value, nested objects from
 * DeviceInfo and from a DeviceSettings built with the stored SecurityConfig, the optional extra
 * value, and the current time formatted with DATE_PATTERN. The time goes through java.time on API
 * 26 and later and through SimpleDateFormat below that, always in the device's default time zone.
 * Every key name is produced by StringDecoder when the class loads.
 */
package app.integrity;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDeviceInfo {
    public static final String KEY_APP_ID = StringDecoder.decode("08E13C2DB9A95C2199B9");
    public static final String KEY_PACKAGE = StringDecoder.xorDecode(StringDecoder.hexToBytes("12EB240FBDB54C2DBFB3"));
    public static final String KEY_DEVICE = StringDecoder.xorDecode(StringDecoder.hexToBytes("05EA3930BBA2762AB6B2"));
    public static final String KEY_SETTINGS = StringDecoder.xorDecode(StringDecoder.hexToBytes("05EA3930BBA27620"));
    public static final String KEY_PLATFORM = StringDecoder.xorDecode(StringDecoder.hexToBytes("11E32E2DBEA84D29"));
    public static final String KEY_DATE = StringDecoder.xorDecode(StringDecoder.hexToBytes("0EEC2C2CAAA25127B5"));
    public static final String KEY_EXTRA = StringDecoder.xorDecode(StringDecoder.hexToBytes("04F73B3CAAA95E2899B9"));
    public static final String DATE_PATTERN = StringDecoder.xorDecode(StringDecoder.hexToBytes("18F63620F58A7269B4B986B5DF3D70D21598787C0815010617A9B81884"));

    public final String appId;
    public final String extra;
    public final String packageName;
    public final SecurityConfig securityConfig;

    /**
     * The config is handed on to DeviceSettings each time toJson runs; extra may be null, and then
     * its key is left out of the JSON.
     */
    public BaseDeviceInfo(String packageName, String appId, String extra, SecurityConfig securityConfig) {
        this.appId = appId;
        this.extra = extra;
        this.packageName = packageName;
        this.securityConfig = securityConfig;
    }

    /**
     * Used only by toJson below API 26: Calendar.getInstance and SimpleDateFormat both take the
     * default locale and time zone, so the result is the current local time in DATE_PATTERN.
     */
    public final String formatDateCompat() {
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat(DATE_PATTERN).format(calendar.getTime());
    }

    /**
     * A new DeviceInfo and DeviceSettings are built on every call, so each JSON reflects device
     * state at call time, not at construction. Under org.json, putting a null appId or packageName
     * removes that key instead of writing a null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_APP_ID, this.appId);
        json.put(KEY_PACKAGE, this.packageName);
        json.put(KEY_PLATFORM, StringDecoder.xorDecode(StringDecoder.hexToBytes("20E12B2BB7AE5B")));
        json.put(KEY_DEVICE, new DeviceInfo().toJson());
        json.put(KEY_SETTINGS, new DeviceSettings(this.securityConfig).toJson());
        if (this.extra != null) {
            json.put(KEY_EXTRA, this.extra);
        }
        // java.time is only available from API 26 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            json.put(KEY_DATE, formatDate());
        } else {
            json.put(KEY_DATE, formatDateCompat());
        }
        return json;
    }

    /**
     * The zone is required: an Instant has no calendar fields of its own, and without withZone a
     * pattern that has date fields cannot be applied to it.
     */
    public final String formatDate() {
        return DateTimeFormatter.ofPattern(DATE_PATTERN).withZone(ZoneId.systemDefault()).format(Instant.now());
    }
}
