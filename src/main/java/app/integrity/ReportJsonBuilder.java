/*
 * Builds the JSON for a report's package-source section: a root flag, the first argument, any
 * remaining arguments as an array, and fallback and platform strings that default to decoded
 * values when null. Keys are decoded on each call.
 */
package app.integrity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportJsonBuilder {

    public static final String KEY_ROOT = StringDecoder.decode("");
    public static final String KEY_ARGS = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_LIST = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_FALLBACK = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_PLATFORM = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));



    public JSONObject toJson(ReportContext reportContext) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(StringDecoder.decode(""), reportContext.getPackageSource().getRootFlag());

        String[] args = reportContext.getPackageSource().getArgs();
        // Null or empty args add neither key; a single argument adds only the first key.
        if (args != null && args.length >= 1) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), args[0]);

            if (args.length > 1) {
                JSONArray argList = new JSONArray();
                // Starts at 1 because args[0] is already stored on its own. Example: {"a","b","c"}
                // gives "a" plus ["b","c"].
                for (int i = 1; i < args.length; i++) {
                    argList.put(args[i]);
                }
                json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), argList);
            }
        }

        String fallback = reportContext.getPackageSource().getFallback();
        // The default keeps the key present, since org.json's put with a null value removes the
        // mapping instead of storing it.
        if (fallback == null) fallback = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), fallback);

        String platform = reportContext.getPackageSource().getPlatform();
        if (platform == null) platform = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), platform);

        return json;
    }
}
