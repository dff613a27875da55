/*
 * Derives a key from a password with PBKDF2 through the JCE SecretKeyFactory, using HMAC-SHA1 or
 * HMAC-SHA256. Both public methods hand their arguments unchanged to one private helper and differ
 * only in the algorithm name.
 */
package app.security.sdk.android.common.secure.kdf;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.security.crypto.SecurityLog;

/**
 * PBKDF2 key derivation over the JCE. A failure is logged and gives an empty array.
 */
public final class Pbkdf2 {
    private static final String TAG = "PBKDF2";

    private Pbkdf2() {
    }

    public static byte[] deriveSha1(char[] password, byte[] salt, int iterations, int keyBits) {
        return derive("PBKDF2WithHmacSHA1", password, salt, iterations, keyBits);
    }

    public static byte[] deriveSha256(char[] password, byte[] salt, int iterations, int keyBits) {
        return derive("PBKDF2WithHmacSHA256", password, salt, iterations, keyBits);
    }

    private static byte[] derive(String algorithm, char[] password, byte[] salt, int iterations,
                                 int keyBits) {
        try {
            // keyBits is a length in bits, so 256 gives a 32-byte result. PBEKeySpec throws
            // runtime exceptions for a null or empty salt or a non-positive count or length, and
            // those reach the caller past this catch.
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyBits);
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Putting the algorithm name in the message tells SHA1 and SHA256 failures apart in
            // the log.
            SecurityLog.logErrorMessage(TAG, algorithm + " exception : " + e.getMessage());
            return new byte[0];
        }
    }
}
