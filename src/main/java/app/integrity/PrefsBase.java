package app.integrity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A string store on the app's SharedPreferences. Its keys are written under the prefix, and keys
 * holds the names stored under the current prefix. The strings of the legacy stores it is given
 * are carried over into this one, never over a value it already has; a legacy store under this
 * store's own name is this store, so it is left as it is.
 */
public class PrefsBase {
    public static final String PREFS_DIR = "/shared_prefs/";
    public final SharedPreferences prefs;
    public final Set<String> keys = new HashSet<>();
    public String prefix = "";

    public PrefsBase(Context context, String name, String[] legacyNames) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        for (String legacyName : legacyNames) {
            // Carrying a store over into itself would change nothing, so it is skipped.
            if (!legacyName.equals(name)) {
                carryOver(context.getSharedPreferences(legacyName, Context.MODE_PRIVATE));
            }
        }
        // Runs after the carry-over, so carried names are also in keys.
        setPrefix(prefix);
    }

    public final void carryOver(SharedPreferences legacy) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
            // Only strings are carried over; values of other types are dropped.
            if (entry.getValue() instanceof String && !prefs.contains(entry.getKey())) {
                editor.putString(entry.getKey(), (String) entry.getValue());
            }
        }
        // apply updates the in-memory preferences at once, so the scan in setPrefix sees the
        // carried values.
        editor.apply();
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        keys.clear();
        // keys is rebuilt from every stored name. With the prefix "a.", a stored "a.x" becomes
        // "x"; with an empty prefix every name is kept.
        for (String stored : prefs.getAll().keySet()) {
            if (stored.startsWith(prefix)) {
                keys.add(stored.substring(prefix.length()));
            }
        }
    }

    public void put(String key, String value) {
        prefs.edit().putString(prefix + key, value).apply();
        // keys is updated here as well, because contains answers from keys and not from the
        // preferences.
        keys.add(key);
    }

    public String get(String key) {
        return prefs.getString(prefix + key, null);
    }

    public boolean contains(String key) {
        // Names written by another instance after the last setPrefix are not seen here.
        return keys.contains(key);
    }
}
