/*
 * Turns hex strings into bytes and XORs those bytes with a repeating key to produce strings;
 * decode chains the two steps.
 */
package app.integrity;

public class StringDecoder {

    public static byte[] xorKey = {};

    public static String decode(String hex) {
        return xorDecode(hexToBytes(hex));
    }

    // XORs each byte with the repeating key; with no key the bytes pass through unchanged
    public static String xorDecode(byte[] encoded) {
        byte[] decoded = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            byte k = xorKey.length == 0 ? 0 : xorKey[i % xorKey.length];
            decoded[i] = (byte)(encoded[i] ^ k);
        }
        // new String uses the platform default charset.
        return new String(decoded);
    }

    public static byte[] hexToBytes(String hex) {
        // Two hex digits make one byte, for example "0f" gives 15; an odd-length string overruns
        // the array and throws.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0, j = 0; i < hex.length(); j++) {
            bytes[j] = (byte)(Character.digit(hex.charAt(i++), 16) << 4);
            bytes[j] += (byte)Character.digit(hex.charAt(i++), 16);
        }
        return bytes;
    }
}
