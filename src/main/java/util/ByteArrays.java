package util;

import java.util.Arrays;

public final class ByteArrays {
    // Overwrites the array with zeros, so the data no longer stays in memory.
    public static void wipe(byte[] bytes) {
        // A null array throws NullPointerException, as Arrays.fill does.
        Arrays.fill(bytes, (byte) 0);
    }
}
