/*
 * Stand-in for the logger's native payload encryptor, which can't be had: it leaves the bytes as
 * they are, so a pack on the wire is its plain gzip.
 */
package com.bytedance.embedapplog.util;

import java.util.Arrays;

public final class TTEncryptUtils {

    /** The first length bytes of data, unchanged. */
    public static byte[] OooO00o(byte[] data, int length) {
        return Arrays.copyOf(data, length);
    }
}
