/*
 * Exposes static encrypt and decrypt entry points. Each one forwards its call unchanged to one of
 * two engines, StandardCipher or SecureCipher, so callers choose the engine by choosing the
 * method. Overloads that take a RootKeyHolder pass key.getKeyBytes(), which returns a fresh clone
 * of the holder's derived key on every call. The other overloads pass the caller's raw byte array
 * straight through. No state is kept here, and results, failures and format rules come entirely
 * from the engine that is reached.
 */
package app.security.crypto;

import app.security.sdk.android.common.secure.cipher.SecureCipher;
import app.security.sdk.android.common.secure.cipher.StandardCipher;

/**
 * Facade for all crypto operations.
 * Delegates to internal encryption engine implementations.
 */
public class CryptoFacade {

    private CryptoFacade() {}

    // --- String encryption ---

    public static String encryptString(String plaintext, RootKeyHolder key) {
        return StandardCipher.encryptString(plaintext, key.getKeyBytes());
    }

    public static String decryptString(String ciphertext, RootKeyHolder key) {
        return StandardCipher.decryptString(ciphertext, key.getKeyBytes());
    }

    /**
     * Follows the same StandardCipher path as decryptString, but takes a raw key, so no
     * RootKeyHolder is needed.
     */
    public static String decryptStringWithKey(String ciphertext, byte[] key) {
        return StandardCipher.decryptString(ciphertext, key);
    }

    // --- Byte array encryption ---

    public static byte[] encryptBytes(byte[] data, RootKeyHolder key, byte[] aad) {
        return StandardCipher.encryptBytes(data, key.getKeyBytes(), aad);
    }

    /**
     * The method suffix does not pick the engine: this method goes to StandardCipher, while
     * encryptBytesSecure and encryptBytesSecureWithKey go to SecureCipher.
     */
    public static byte[] encryptBytesWithKey(byte[] data, byte[] key, byte[] aad) {
        return StandardCipher.encryptBytes(data, key, aad);
    }

    public static byte[] encryptBytesSecure(byte[] data, byte[] key, byte[] aad) {
        return SecureCipher.encryptBytes(data, key, aad);
    }

    public static byte[] encryptBytesSecureWithKey(byte[] data, RootKeyHolder key, byte[] aad) {
        return SecureCipher.encryptBytes(data, key.getKeyBytes(), aad);
    }

    // --- Hex string decryption ---

    public static String decryptHexString(String hexCiphertext, RootKeyHolder key) {
        return SecureCipher.decryptHexString(hexCiphertext, key.getKeyBytes());
    }

    public static String decryptHexStringWithKey(String hexCiphertext, byte[] key) {
        return SecureCipher.decryptHexString(hexCiphertext, key);
    }

    // --- String hex encryption ---

    public static String encryptHexStringWithKey(String plaintext, byte[] key) {
        // Goes to StandardCipher.encryptString, the same call that encryptString makes with a
        // holder's key, so the output format is whatever that engine produces.
        return StandardCipher.encryptString(plaintext, key);
    }

    // --- Byte array decryption (with RootKeyHolder) ---

    public static byte[] decryptBytesWithKey(byte[] data, RootKeyHolder key, byte[] aad) {
        return StandardCipher.decryptBytes(data, key.getKeyBytes(), aad);
    }

    // --- Byte array decryption (with raw key) ---

    public static byte[] decryptBytesSecure(byte[] data, byte[] key, byte[] aad) {
        // Routes to StandardCipher, the engine encryptBytesWithKey uses, whereas decryptBytes and
        // decryptBytesWithKeyHolder below route to SecureCipher.
        return StandardCipher.decryptBytes(data, key, aad);
    }

    public static byte[] decryptBytes(byte[] data, byte[] key, byte[] aad) {
        return SecureCipher.decryptBytes(data, key, aad);
    }

    public static byte[] decryptBytesWithKeyHolder(byte[] data, RootKeyHolder key, byte[] aad) {
        return SecureCipher.decryptBytes(data, key.getKeyBytes(), aad);
    }

    // --- Secure string decryption ---

    public static String decryptStringSecure(String ciphertext, RootKeyHolder key) {
        return SecureCipher.decryptString(ciphertext, key.getKeyBytes());
    }

    public static String decryptStringSecureWithKey(String ciphertext, byte[] key) {
        return SecureCipher.decryptString(ciphertext, key);
    }
}
