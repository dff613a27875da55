package app.security.sdk.android.common.secure.cipher;

import app.security.crypto.SecureKeyUtil;

/**
 * The AES-GCM format of {@link StandardCipher}, with its IV drawn from {@link SecureKeyUtil}, so
 * from the BouncyCastle DRBG when that is enabled. Strings, as there, are hex.
 */
public final class SecureCipher {

    private SecureCipher() {
    }

    public static byte[] encryptBytes(byte[] data, byte[] key, byte[] aad) {
        return StandardCipher.encrypt(data, key, aad,
                SecureKeyUtil.generateRandomBytes(StandardCipher.IV_LENGTH));
    }

    public static byte[] decryptBytes(byte[] data, byte[] key, byte[] aad) {
        return StandardCipher.decryptBytes(data, key, aad);
    }

    public static String decryptHexString(String hexCiphertext, byte[] key) {
        return StandardCipher.decryptString(hexCiphertext, key);
    }

    public static String decryptString(String hexCiphertext, byte[] key) {
        return StandardCipher.decryptString(hexCiphertext, key);
    }
}
