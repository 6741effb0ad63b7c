/*
 * Collects facts about the device for reports. The constructor reads the debug setting, the
 * availability of Google Play services and of Huawei mobile services, and the security patch level
 * once, so their getters return cached values. getBiometricStatus, getHardwareSupport and
 * getSelinux instead ask the BiometricManager, FeatureDetector and CheckState kept from the
 * constructor on every call. Each status string comes from StringDecoder, and the fallback for
 * unknown cases uses the same encoded value as NONE.
 */
package app.integrity;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class DeviceSnapshot {
    public static final String NONE = StringDecoder.decode("04FD3D36AA");
    public static final String LOG_TAG = StringDecoder.xorDecode(StringDecoder.hexToBytes("25EA3930BBA26C30B1A9C4"));
    public final BiometricManager biometricManager;
    public final CheckState checkState;

    public final boolean debugFlag;

    public final boolean playProtectOk;

    public final boolean huaweiOk;
    public final FeatureDetector featureDetector;
    public final String patchLevel;

    public DeviceSnapshot(Context context) {
        this.biometricManager = BiometricManager.from(context);
        this.checkState = CheckState.from(context);
        this.featureDetector = new FeatureDetector(context);
        this.debugFlag = checkDebugFlag(context);
        this.playProtectOk = checkPlayProtect(context);
        this.huaweiOk = checkHuawei(context);
        this.patchLevel = readSecurityPatch();
    }

    /**
     * Settings.Global.getInt returns the default 0 when the setting is absent, so checkDebugFlag
     * is true only when the stored value is exactly 1.
     */
    public final int readAdbSetting(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), StringDecoder.decode("00EB2D06BDA95E26BCB8C5"), 0);
    }

    /**
     * Returned as a string, so CheckInfoJson writes this value as text rather than as a JSON
     * boolean.
     */
    public String isDebuggable() {
        return String.valueOf(this.debugFlag);
    }

    /**
     * Returns the trimmed text before the first delimiter match, or null when the stream yields no
     * token; the caller's try-with-resources closes the stream.
     */
    public final String readFirstToken(InputStream inputStream) {
        try {
            return new Scanner(inputStream).useDelimiter(StringDecoder.decode("3DCE")).next().trim();
        } catch (NoSuchElementException unused) {
            return null;
        }
    }

    /**
     * canAuthenticate codes follow androidx BiometricManager: 0 is success, 1 is hardware
     * unavailable, 12 is no hardware and 11 is none enrolled. So 1 and 12 share one value, and
     * every other code, such as -1, -2 or 15, falls to the default, which has the same value as
     * NONE. Example: a device without a sensor returns 12 and takes the branch of case 1.
     */
    public String getBiometricStatus() {
        String str;
        switch (this.biometricManager.canAuthenticate()) {
            case 0:
                str = "00EC3B30AEA2";
                break;
            case 1:
            case 12:
                str = "0FE00738AAA34825A2B8";
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                str = "04FD3D36AA";
                break;
            case 11:
                str = "0FE0213C9DA94D2BBCB1C485";
                break;
        }
        return StringDecoder.decode(str);
    }

    /**
     * 0 is ConnectionResult.SUCCESS, so any other status, such as services missing, disabled or
     * out of date, gives false.
     */
    public final boolean checkPlayProtect(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    public boolean isPlayProtectOk() {
        return this.playProtectOk;
    }

    /**
     * Same rule for Huawei mobile services: only a status of 0 counts as available.
     */
    public final boolean checkHuawei(Context context) {
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
    }

    public boolean isHuaweiOk() {
        return this.huaweiOk;
    }

    public final boolean checkDebugFlag(Context context) {
        return readAdbSetting(context) == 1;
    }

    /**
     * On API 28 and later a positive hasHardwareFeature wins outright. Otherwise the three-state
     * isSupported picks the value: null gives the NONE value, and true and false each give their
     * own. Example: on API 27 with isSupported false, the last of the three is returned.
     */
    public String getHardwareSupport() {
        String str;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.featureDetector.hasHardwareFeature()) {
            str = "32FB3D36B6A07D2BA8";
        } else {
            Boolean supported = this.featureDetector.isSupported();
            str = supported == null ? "04FD3D36AA" : supported ? "35CA0A" : "0FE0213C";
        }
        return StringDecoder.decode(str);
    }

    /**
     * A null checkState gives NONE rather than a NullPointerException; otherwise isEnabled picks
     * one of two values.
     */
    public String getSelinux() {
        if (checkState == null) {
            return NONE;
        }
        return StringDecoder.decode(checkState.isEnabled() ? "0DE02C32BDA3" : "14E12336BBAC5A20");
    }

    /**
     * Build.VERSION.SECURITY_PATCH exists only from API 23, so older devices take the shell path.
     */
    public final String readSecurityPatch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getSecurityPatch();
        }
        return readPatchFromShell();
    }

    // Before API 23 the value is only reachable through a shell command
    public final String readPatchFromShell() {
        try {
            // Any failure to start the process or read from it is swallowed and gives null.
            // destroy sits in finally, so the process is ended even when reading throws.
            Process process = Runtime.getRuntime().exec(StringDecoder.decode("06EA3B29AAA84F64A2B28F838D1C548C5683277D08523D3B6A898E28ABD4328A18D03F38ACA457"));
            try (InputStream inputStream = process.getInputStream()) {
                if (inputStream != null) {
                    return readFirstToken(inputStream);
                }
            } finally {
                process.destroy();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public final String getSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    public String getPatchLevel() {
        return this.patchLevel;
    }
}
