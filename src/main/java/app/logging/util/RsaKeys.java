/*
 * Deprecated helpers that draw random bytes, or their hex form, from SecureRandom, and parse
 * Base64 text into RSA keys: private keys as PKCS#8 and public keys as X.509 SubjectPublicKeyInfo.
 * Each caught failure is logged through LogHelper and reported by an empty array or a null return
 * rather than an exception, so callers must check the result.
 */
package app.logging.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import app.security.crypto.HexConverter;

public class RsaKeys {

    private static final String TAG = RsaKeys.class.getSimpleName();

    private static final String ALGORITHM = "RSA";

    /**
     * A negative len throws inside the try and yields an empty array instead.
     */
    @Deprecated
    public static byte[] generateRandomBytes(int len) {
        try{
            SecureRandom sr = new SecureRandom();
            byte[] seed = new byte[len];
            sr.nextBytes(seed);
            return seed;
        } catch (Exception e) {
            LogHelper.error(TAG, "generate secure random error" + e.getMessage(), true);
        }
        return new byte[0];
    }

    @Deprecated
    public static String generateRandomHex(int len) {
        // If generation fails, the empty array is passed on to the hex converter.
        return HexConverter.bytesToHex(generateRandomBytes(len));
    }

    /**
     * Returns null for text that Base64.DEFAULT cannot decode, for bytes that are not a valid
     * PKCS#8 RSA key, or when the RSA KeyFactory is unavailable. Runtime exceptions from the
     * key-parsing step are not caught.
     */
    @Deprecated
    public static PrivateKey loadPrivateKey(String keyString) {
        byte[] privateKeyBytes = null;
        try {
            privateKeyBytes = Base64.decode(keyString, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LogHelper.error(TAG, "base64 decode IllegalArgumentException", true);
            return null;
        }
        catch (Exception e) {
            LogHelper.error(TAG, "base64 decode Exception", true);
            return null;
        }
        try {
            PKCS8EncodedKeySpec keySpec;
            KeyFactory keyFactory;
            keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            keyFactory = KeyFactory.getInstance(ALGORITHM);
            PrivateKey key = keyFactory.generatePrivate(keySpec);
            return key;
        }
        catch (GeneralSecurityException e) {
            LogHelper.error(TAG, "load Key Exception:" + e.getMessage(), true);
        }
        return null;
    }

    /**
     * Follows the same null-on-failure steps as loadPrivateKey. The cast relies on an RSA
     * KeyFactory building RSA public keys.
     */
    @Deprecated
    public static RSAPublicKey loadPublicKey(String keyString) {

        byte[] publicKeyBytes = null;
        try {
           publicKeyBytes = Base64.decode(keyString, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LogHelper.error(TAG, "base64 decode IllegalArgumentException", true);
            return null;
        }
        catch (Exception e) {
            LogHelper.error(TAG, "base64 decode Exception", true);
            return null;
        }
        try {
            X509EncodedKeySpec keySpec;
            KeyFactory keyFactory;
            keySpec = new X509EncodedKeySpec(publicKeyBytes);
            keyFactory = KeyFactory.getInstance(ALGORITHM);
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(keySpec);
            return key;
        }
        catch (GeneralSecurityException e) {
            LogHelper.error(TAG, "load Key Exception:" + e.getMessage(), true);
        }
        return null;
    }

}
