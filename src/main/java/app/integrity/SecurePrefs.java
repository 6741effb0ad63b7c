/*
 * Hashed preference store that creates and saves a random UUID on first run and reuses it
 * afterwards. It also persists the BitFlags bytes as Base64. The token is the path of a FileDigest
 * set up in the constructor.
 */
package app.integrity;

import android.content.Context;
import android.util.Base64;

import java.util.UUID;

public final class SecurePrefs extends LegacyFileCleaner {

    public static final String KEY_UUID = StringDecoder.decode("");
    public static final String KEY_DATA = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public final String uuid;
    public final FileDigest store;

    public SecurePrefs(Context context) {
        super(context);
        // contains checks both hashed and raw keys, so an id saved under either form is reused
        // rather than regenerated.
        if (!contains(StringDecoder.decode(""))) {
            uuid = UUID.randomUUID().toString();
            put(StringDecoder.decode(""), uuid);
        } else {
            uuid = get(StringDecoder.decode(""));
        }

        store = new FileDigest(context, StringDecoder.decode(""), StringDecoder.decode(""));

    }

    public String getToken() {
        return store.getPath();
    }

    public void saveBytes(byte[] bits) {
        put(StringDecoder.decode(""), Base64.encodeToString(bits, Base64.NO_WRAP));
    }

    public byte[] loadBytes() {
        // With nothing saved, a two-byte zero array is returned, which gives BitFlags sixteen
        // bits.
        if (!contains(StringDecoder.decode(""))) return new byte[2];
        return Base64.decode(get(StringDecoder.xorDecode(StringDecoder.hexToBytes(""))), Base64.NO_WRAP);
    }

}
