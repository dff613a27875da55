/*
 * Encrypts and decrypts with AES-GCM, framing each result as the IV followed by the ciphertext.
 * encryptBytes draws a fresh IV and hands it to encrypt, which SecureCipher also calls with its
 * own IV; decryptBytes splits the IV back off. The string methods wrap these with UTF-8 and
 * HexConverter.
 */
package app.security.sdk.android.common.secure.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.security.crypto.HexConverter;
import app.security.crypto.SecurityLog;

/**
 * AES-GCM: the output is a 12-byte random IV followed by the ciphertext and its 128-bit tag; the
 * aad, when given, is authenticated too. Strings travel as UTF-8 in lowercase hex. A failure,
 * a wrong key or tampered data included, is logged and gives an empty result.
 */
public final class StandardCipher {
    private static final String TAG = "AesGcm";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private StandardCipher() {
    }

    public static String encryptString(String plaintext, byte[] key) {
        if (plaintext == null) {
            return "";
        }
        // A 5-byte plaintext becomes 12 + 5 + 16 = 33 bytes, so 66 hex characters.
        return HexConverter.bytesToHex(
                encryptBytes(plaintext.getBytes(StandardCharsets.UTF_8), key, null));
    }

    public static String decryptString(String hexCiphertext, byte[] key) {
        byte[] plain = decryptBytes(HexConverter.hexToBytes(hexCiphertext), key, null);
        // A failed decryption gives no bytes, so the result is then the empty string.
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static byte[] encryptBytes(byte[] data, byte[] key, byte[] aad) {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call makes it unlikely that two encryptions under one key share
        // an IV.
        new SecureRandom().nextBytes(iv);
        return encrypt(data, key, aad, iv);
    }

    static byte[] encrypt(byte[] data, byte[] key, byte[] aad, byte[] iv) {
        if (data == null || key == null || iv.length != IV_LENGTH) {
            return new byte[0];
        }
        try {
            Cipher cipher = init(Cipher.ENCRYPT_MODE, key, aad, iv);
            byte[] body = cipher.doFinal(data);
            // copyOf pads the IV with zeros to the full length, and arraycopy then writes the
            // ciphertext and tag over those zeros.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            SecurityLog.logErrorMessage(TAG, "encrypt exception : " + e.getMessage());
            return new byte[0];
        }
    }

    public static byte[] decryptBytes(byte[] data, byte[] key, byte[] aad) {
        // Input of 12 bytes or less holds no ciphertext or tag, so it is refused before the cipher
        // is built.
        if (data == null || key == null || data.length <= IV_LENGTH) {
            return new byte[0];
        }
        try {
            Cipher cipher = init(Cipher.DECRYPT_MODE, key, aad, Arrays.copyOf(data, IV_LENGTH));
            // doFinal checks the tag. A wrong key, a wrong aad or a changed byte throws
            // AEADBadTagException, a GeneralSecurityException that is caught below.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            SecurityLog.logErrorMessage(TAG, "decrypt exception : " + e.getMessage());
            return new byte[0];
        }
    }

    private static Cipher init(int mode, byte[] key, byte[] aad, byte[] iv)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        // A null aad and an empty aad are treated alike; the aad must be fed in before any data.
        if (aad != null && aad.length > 0) {
            cipher.updateAAD(aad);
        }
        return cipher;
    }
}
