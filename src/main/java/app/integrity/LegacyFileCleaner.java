/*
 * Preferences layer over PrefsBase that writes values under Base64 digests of their keys while
 * still reading entries stored under raw keys. Construction first deletes an older preferences
 * file if one exists, then sets a hashed prefix. Errors during deletion are caught, so
 * construction always continues. SecurePrefs builds on this class.
 */
package app.integrity;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class LegacyFileCleaner extends PrefsBase {
    public static final String KEY_ROOT_PATH = StringDecoder.decode("");
    public static final String KEY_SALT = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    /**
     * Path list handed to the PrefsBase constructor together with the decoded name.
     */
    public static final String[] LEGACY_PATHS = {
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),

    };

    public LegacyFileCleaner(Context context) {
        super(context, StringDecoder.decode(""), LEGACY_PATHS);
        // The legacy file is removed and the prefix is set before a subclass constructor such as
        // SecurePrefs reads any key.
        deleteLegacyFile(context);
        setPrefix(hashKey(StringDecoder.decode("")));
    }

    /**
     * Digests the UTF-8 bytes of the key and returns them as single-line Base64. NO_WRAP keeps
     * line breaks out of the key. If the digest cannot be created, the raw key is returned, so put
     * and get still agree with each other.
     */
    public static String hashKey(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(""));
            byte[] digest = md.digest(key.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return key;
    }

    @Override
    public void put(String key, String value) {
        // Writes only under the hashed key; an entry stored earlier under the raw key stays in
        // place but is shadowed once the hashed key exists.
        super.put(hashKey(key), value);
    }

    @Override
    public boolean contains(String key) {
        // Defined through get, so a key counts as present under either its hashed or its raw form.
        return get(key) != null;
    }

    // Prefers the hashed key and falls back to the raw key
    @Override
    public String get(String key) {
        String hashedKey = hashKey(key);
        // Checking the keys set first avoids reading a missing hashed entry. Example: after
        // put("a", v), get("a") finds the digest of "a" in keys and returns v.
        if (keys.contains(hashedKey)) return super.get(hashedKey);
        return super.get(key);
    }

    public final void deleteLegacyFile(Context context) {
        try {
            // The path is the parent of filesDir, which is the app data directory, followed by
            // PREFS_DIR and two decoded parts.
            File file = new File(context.getFilesDir().getParent() + PREFS_DIR + StringDecoder.decode("") + StringDecoder.decode(""));
            if (file.exists()) {
                // From API O, Files.delete is used; it throws on failure and lands in the catch.
                // Older devices use File.delete, which returns false instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.delete(file.toPath());
                } else {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        new SecurityCheckException(-7774, StringDecoder.decode(""));
                    }
                }
            }
        } catch (Exception e) {
            new SecurityCheckException(-7774, StringDecoder.decode(""), e);
        }

    }
}
