/*
 * Turns three hex-encoded seeds and a salt into a key with PBKDF2. The seeds are decoded and XORed
 * byte by byte into a password, which is passed with the salt, 10000 iterations and a bit length
 * to Pbkdf2 using SHA-1 or SHA-256. deriveRootKey, deriveRootKeyHex and deriveDefaultKey all go
 * through deriveKey. They differ only in salt format, output form and, for deriveDefaultKey, the
 * fixed 16-byte length.
 */
package app.security.crypto;

import android.annotation.SuppressLint;

import app.security.sdk.android.common.secure.kdf.Pbkdf2;

/**
 * Key derivation utilities.
 * Derives root keys from triple-seed using PBKDF2.
 */
public class KeyDerivation {

    private static final String TAG = "OooO00o";
    private static final int BLOCK_SIZE = 16;
    private static final int MIN_KEY_LENGTH = 16;
    private static final int ITERATIONS = 10000;

    private static boolean hasValidKeySize(int keyLength, byte[] salt) {
        // The non-short-circuit & evaluates both checks, and the second one tests the salt, so
        // both the shortest seed and the salt must be at least 16 bytes.
        return isAtLeastBlockSize(keyLength) & isKeyLongEnough(salt);
    }

    private static boolean isAtLeastBlockSize(int keyLength) {
        return keyLength >= BLOCK_SIZE;
    }

    private static boolean isKeyLongEnough(byte[] key) {
        return key.length >= MIN_KEY_LENGTH;
    }

    /**
     * Derive root key from triple-seed (hex strings) and salt (hex string).
     */
    public static byte[] deriveRootKey(String seed1Hex, String seed2Hex, String seed3Hex,
                                       String saltHex, int keyLengthBytes, boolean useSHA256) {
        byte[] salt = HexConverter.hexToBytes(saltHex);
        return deriveKey(seed1Hex, seed2Hex, seed3Hex, salt, keyLengthBytes, useSHA256);
    }

    /**
     * Derive root key and return as hex string.
     */
    public static String deriveRootKeyHex(String seed1Hex, String seed2Hex, String seed3Hex,
                                          byte[] salt, int keyLengthBytes, boolean useSHA256) {
        byte[] rootKey = deriveKey(seed1Hex, seed2Hex, seed3Hex, salt, keyLengthBytes, useSHA256);
        return HexConverter.bytesToHex(rootKey);
    }

    /**
     * Core key derivation using PBKDF2.
     */
    @SuppressLint("NewApi")
    public static byte[] deriveKey(String seed1Hex, String seed2Hex, String seed3Hex,
                                   byte[] salt, int keyLengthBytes, boolean useSHA256) {
        byte[] seed1Bytes = HexConverter.hexToBytes(seed1Hex);
        byte[] seed2Bytes = HexConverter.hexToBytes(seed2Hex);
        byte[] seed3Bytes = HexConverter.hexToBytes(seed3Hex);

        // Only the common prefix of the seeds is used: seeds of 16, 20 and 32 bytes give a 16-byte
        // password, and bytes past the shortest seed are ignored.
        int length = minLength(seed1Bytes.length, seed2Bytes.length, seed3Bytes.length);

        if (!hasValidKeySize(length, salt)) {
            throw new IllegalArgumentException("key length must be more than " + (BLOCK_SIZE * 8) + "bit.");
        }

        char[] password = new char[length];
        for (int i = 0; i < length; i++) {
            // The XOR is done on signed bytes promoted to int, so a result with the top bit set is
            // sign-extended: 0x80 ^ 0x00 ^ 0x00 gives the char 0xFF80, not 0x0080. Changing this
            // mapping would change every derived key.
            password[i] = (char) (seed1Bytes[i] ^ seed2Bytes[i] ^ seed3Bytes[i]);
        }

        if (!useSHA256) {
            SecurityLog.logInfo(TAG, "exportRootKey: sha1");
            // The length is passed to Pbkdf2 in bits, so 16 bytes become 128.
            return Pbkdf2.deriveSha1(password, salt, ITERATIONS, keyLengthBytes * 8);
        } else {
            SecurityLog.logInfo(TAG, "exportRootKey: sha256");
            return Pbkdf2.deriveSha256(password, salt, ITERATIONS, keyLengthBytes * 8);
        }
    }

    /**
     * Derive default (16-byte) key.
     */
    @SuppressLint("NewApi")
    public static byte[] deriveDefaultKey(String seed1Hex, String seed2Hex, String seed3Hex,
                                          byte[] salt, boolean useSHA256) {
        return deriveKey(seed1Hex, seed2Hex, seed3Hex, salt, BLOCK_SIZE, useSHA256);
    }

    private static int minLength(int a, int b, int c) {
        int min = a < b ? a : b;
        return c < min ? c : min;
    }
}
