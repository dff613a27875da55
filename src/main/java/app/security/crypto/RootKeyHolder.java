package app.security.crypto;

import android.annotation.SuppressLint;
import android.os.Build;

/**
 * Holds a derived root key.
 *
 * - API < 26: PBKDF2-SHA1
 * - API >= 26: PBKDF2-SHA256
 * Both use 10000 iterations and a 128-bit key.
 */
public class RootKeyHolder {

    private static final String TAG = "OooO0o";

    private byte[] rootKey = null;

    private RootKeyHolder() {
    }

    private void initRootKeyFromHex(String seed1Hex, String seed2Hex,
                                    String seed3Hex, String saltHex) {
        byte[] salt = HexConverter.hexToBytes(saltHex);
        initRootKey(seed1Hex, seed2Hex, seed3Hex, salt);
    }

    @SuppressLint("NewApi")
    private void initRootKey(String seed1Hex, String seed2Hex,
                             String seed3Hex, byte[] salt) {
        // The digest depends on the API level, so the same seeds and salt give different keys
        // below and above API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            SecurityLog.logInfo(TAG, "initRootKey: sha1");
            // This always derives a 16-byte key. If the seeds or salt are under 16 bytes, the
            // IllegalArgumentException propagates out of create.
            rootKey = KeyDerivation.deriveDefaultKey(
                    seed1Hex, seed2Hex, seed3Hex, salt, false);
        } else {
            SecurityLog.logInfo(TAG, "initRootKey: sha256");
            rootKey = KeyDerivation.deriveDefaultKey(
                    seed1Hex, seed2Hex, seed3Hex, salt, true);
        }
    }

    /**
     * Create RootKeyHolder from triple-seed (hex strings) and salt.
     * Performs key derivation internally.
     */
    public static RootKeyHolder create(String seed1Hex, String seed2Hex,
                                       String seed3Hex, byte[] salt) {
        RootKeyHolder holder = new RootKeyHolder();
        holder.initRootKey(seed1Hex, seed2Hex, seed3Hex, salt);
        return holder;
    }

    /**
     * Create RootKeyHolder from triple-seed (hex strings) and salt (hex string).
     * Converts salt from hex internally.
     */
    public static RootKeyHolder createFromHex(String seed1Hex, String seed2Hex,
                                              String seed3Hex, String saltHex) {
        RootKeyHolder holder = new RootKeyHolder();
        holder.initRootKeyFromHex(seed1Hex, seed2Hex, seed3Hex, saltHex);
        return holder;
    }

    /**
     * Returns a copy of the root key bytes.
     */
    public byte[] getKeyBytes() {
        // Returns a copy so that callers cannot change the held key.
        return rootKey.clone();
    }

    /**
     * Returns root key as hex string.
     */
    public String getKeyHex() {
        // The key is not copied here because only a new string leaves the method.
        return HexConverter.bytesToHex(rootKey);
    }
}
