/*
 * Supplies random bytes and loads RSA keys from Base64 text. If setBouncyCastleEnabled(true) has
 * been called and the device runs API 26 or later, getSecureRandom and generateRandomBytes build a
 * fresh AES CTR DRBG on every call, seeded from SecureRandom.getInstanceStrong. Otherwise, or if
 * building it fails, they use a plain SecureRandom. The key loaders decode Base64 and parse PKCS#8
 * or X.509 RSA key specs. They log and return null on any decoding or parsing failure, so callers
 * must check for null.
 */
package app.security.crypto;

import android.os.Build;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

/**
 * Key loading utilities and SecureRandom management.
 * When enabled on API 26+, random data comes from a BouncyCastle CTR DRBG.
 */
public class SecureKeyUtil {

    private static final String TAG = "EncryptUtil";
    private static final String RSA_ALGORITHM = "RSA";
    /**
     * Cleared after the first failure that reaches the Throwable branch in createStrongRandom, so
     * the missing-library message is logged at most once.
     */
    private static boolean warnOnMissingBouncyCastle = true;
    /**
     * False until setBouncyCastleEnabled is called; it is read on each call to getSecureRandom and
     * generateRandomBytes, so a change affects only later calls.
     */
    private static boolean bouncyCastleEnabled;

    public static boolean isBouncyCastleEnabled() {
        return bouncyCastleEnabled;
    }

    private static boolean isApi26OrLater() {
        // SecureRandom.getInstanceStrong exists only from API 26, which is why the DRBG path is
        // gated on this check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // --- SecureRandom management ---

    private static SecureRandom createStrongRandom() {
        SecureRandom random = null;
        try {
            SecureRandom nativeSecureRandom = SecureRandom.getInstanceStrong();
            // The DRBG draws 384 bits of entropy from the strong source and uses a 256-bit AES key
            // with a 32-byte nonce, also taken from that source.
            SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(nativeSecureRandom, true)
                    .setEntropyBitsRequired(384);
            AESEngine engine = new AESEngine();
            byte[] nonce = new byte[32];
            nativeSecureRandom.nextBytes(nonce);
            random = builder.buildCTR(engine, 256, nonce, false);
        } catch (NoSuchAlgorithmException e) {
            SecurityLog.logErrorMessage(TAG, "NoSuchAlgorithmException");
        } catch (Throwable e) {
            // Catching Throwable also covers errors raised when the BouncyCastle classes cannot be
            // loaded, as the log message suggests; the method then falls back to a new
            // SecureRandom, so it does not return null.
            if (warnOnMissingBouncyCastle) {
                SecurityLog.logErrorMessage(TAG, "exception : " + e.getMessage() + " , you should implementation bcprov-jdk15on library");
                warnOnMissingBouncyCastle = false;
            }
        }
        if (null == random) {
            return new SecureRandom();
        }
        return random;
    }

    private static byte[] generateRandomBytesStrong(int size) {
        SecurityLog.logDisabled(TAG, "generateSecureRandomNew ");
        SecureRandom secureRandom = createStrongRandom();
        if (null == secureRandom) {
            return new byte[0];
        }
        byte[] array = new byte[size];
        secureRandom.nextBytes(array);
        return array;
    }

    public static SecureRandom getSecureRandom() {
        if (bouncyCastleEnabled && isApi26OrLater()) {
            return createStrongRandom();
        }
        return new SecureRandom();
    }

    public static String generateRandomHex(int size) {
        // The hex text has two characters per byte, so size 16 gives 32 characters.
        byte[] randomBytes = generateRandomBytes(size);
        return HexConverter.bytesToHex(randomBytes);
    }

    public static byte[] generateRandomBytes(int size) {
        if (bouncyCastleEnabled && isApi26OrLater()) {
            return generateRandomBytesStrong(size);
        }
        try {
            SecureRandom secure = new SecureRandom();
            byte[] result = new byte[size];
            secure.nextBytes(result);
            return result;
        } catch (Exception e) {
            SecurityLog.logErrorMessage(TAG, "generate secure random error" + e.getMessage());
            return new byte[0];
        }
    }

    // --- Key loading ---

    /**
     * Load RSA private key from Base64-encoded PKCS#8 string.
     */
    public static PrivateKey loadPrivateKey(String key64) {
        byte[] clear = null;
        try {
            // Text that is not valid Base64 makes decode throw IllegalArgumentException, which is
            // turned into a null result.
            clear = Base64.decode(key64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            SecurityLog.logErrorMessage(TAG, "base64 decode IllegalArgumentException");
            return null;
        } catch (Exception e) {
            SecurityLog.logErrorMessage(TAG, "base64 decode Exception" + e.getMessage());
            return null;
        }

        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(clear);
            // Only RSA keys in PKCS#8 form parse; another algorithm or format fails with a
            // GeneralSecurityException, and the method returns null.
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePrivate(keySpec);
        } catch (GeneralSecurityException e) {
            SecurityLog.logErrorMessage(TAG, "load Key Exception:" + e.getMessage());
            return null;
        }
    }

    /**
     * Load RSA public key from Base64-encoded X.509 string.
     */
    public static RSAPublicKey loadPublicKey(String key64) {
        byte[] clear = null;
        try {
            clear = Base64.decode(key64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            SecurityLog.logErrorMessage(TAG, "base64 decode IllegalArgumentException");
            return null;
        } catch (Exception e) {
            SecurityLog.logErrorMessage(TAG, "base64 decode Exception" + e.getMessage());
            return null;
        }

        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(clear);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) factory.generatePublic(keySpec);
        } catch (GeneralSecurityException e) {
            SecurityLog.logErrorMessage(TAG, "load Key Exception:" + e.getMessage());
            return null;
        }
    }

    // --- BouncyCastle flag management ---

    /**
     * Enable or disable BouncyCastle-based SecureRandom.
     */
    public static void setBouncyCastleEnabled(boolean enabled) {
        SecurityLog.logInfo(TAG, "setBouncycastleFlag: " + enabled);
        bouncyCastleEnabled = enabled;
    }
}
