/*
 * Checks key derivation and the encryption facade. A root key made from three hex seeds and a salt
 * must equal PBKDF2 over the seeds' XOR. Strings and bytes must round-trip, with associated data
 * and with the BouncyCastle path on or off. Wrong keys, wrong AAD and tampered or malformed input
 * must give empty results instead of exceptions. Random generation and RSA key loading are checked
 * too, and since the BouncyCastle switch is static, it is turned off after every test.
 */
package app.security.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CryptoFacadeTest {
    /**
     * Each seed is 32 hex digits, which is 16 bytes; a shorter seed is refused further down.
     */
    private static final String SEED1 = "00112233445566778899aabbccddeeff";
    private static final String SEED2 = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
    private static final String SEED3 = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    /**
     * This salt is 17 bytes long in UTF-8.
     */
    private static final byte[] SALT = "sixteen byte salt".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AAD = {1, 2, 3};

    @After
    public void platformRandom() {
        // The switch is static and would otherwise carry over into later tests.
        SecureKeyUtil.setBouncyCastleEnabled(false);
    }

    @Test
    public void roundTripsThroughTheFacadeWithARootKeyFromSeedsAndSalt() throws Exception {
        RootKeyHolder key = RootKeyHolder.create(SEED1, SEED2, SEED3, SALT);
        byte[] s1 = HexConverter.hexToBytes(SEED1), s2 = HexConverter.hexToBytes(SEED2),
                s3 = HexConverter.hexToBytes(SEED3);
        char[] password = new char[16];
        for (int i = 0; i < 16; i++) {
            // Bytes are signed, so a XOR above 0x7F widens with its high bits set: the first one,
            // 0x00 ^ 0x0f ^ 0xa1 = 0xae, becomes the char 0xFFAE.
            password[i] = (char) (s1[i] ^ s2[i] ^ s3[i]);
        }
        // PBKDF2 with HMAC-SHA256, 10000 iterations and a 128-bit result gives the value the
        // holder's hex key must match.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, SALT, 10000, 128)).getEncoded();
        assertEquals(HexConverter.bytesToHex(expected), key.getKeyHex());
        // Passing the salt as hex yields the same key.
        assertEquals(key.getKeyHex(),
                RootKeyHolder.createFromHex(SEED1, SEED2, SEED3, HexConverter.bytesToHex(SALT)).getKeyHex());

        String secret = CryptoFacade.encryptString("call me 你好", key);
        assertEquals("call me 你好", CryptoFacade.decryptString(secret, key));
        // The secure string decrypt also reads what encryptString wrote.
        assertEquals("call me 你好", CryptoFacade.decryptStringSecure(secret, key));
        byte[] data = {9, 8, 7};
        assertArrayEquals(data, CryptoFacade.decryptBytesWithKey(CryptoFacade.encryptBytes(data, key, AAD), key, AAD));

        // From here on the BouncyCastle path is enabled.
        SecureKeyUtil.setBouncyCastleEnabled(true);
        byte[] secure = CryptoFacade.encryptBytesSecureWithKey(data, key, AAD);
        assertArrayEquals(data, CryptoFacade.decryptBytesWithKeyHolder(secure, key, AAD));
        // Encrypted with the raw key bytes and no AAD, turned to hex, then decoded through the
        // holder.
        assertEquals("hi", CryptoFacade.decryptHexString(HexConverter.bytesToHex(
                CryptoFacade.encryptBytesSecure("hi".getBytes(StandardCharsets.UTF_8), key.getKeyBytes(), null)), key));
    }

    @Test
    public void generatesRandomAndLoadsRsaKeys() throws Exception {
        SecureKeyUtil.setBouncyCastleEnabled(true);
        byte[] drbg = SecureKeyUtil.generateRandomBytes(32);
        assertEquals(32, drbg.length);
        // Two draws of 32 bytes differ.
        assertNotEquals(HexConverter.bytesToHex(drbg), HexConverter.bytesToHex(SecureKeyUtil.generateRandomBytes(32)));
        // The BouncyCastle DRBG was built: no fallback to the platform random was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SecurityComp10105302: EncryptUtil")) {
            // Any entry at ERROR level fails the test, with its message as the failure text.
            assertNotEquals(item.msg, Log.ERROR, item.type);
        }
        SecureKeyUtil.setBouncyCastleEnabled(false);
        // Twenty bytes give forty hex digits, two per byte.
        assertEquals(40, SecureKeyUtil.generateRandomHex(20).length());
        // A negative length gives an empty array, not an exception.
        assertEquals(0, SecureKeyUtil.generateRandomBytes(-1).length);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // Keys given as Base64 of their encoded form load back as equal keys.
        assertEquals(pair.getPrivate(), SecureKeyUtil.loadPrivateKey(
                Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT)));
        assertEquals(pair.getPublic(), SecureKeyUtil.loadPublicKey(
                Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT)));
        // Input that is not Base64, or Base64 of bytes that are no key, gives null.
        assertNull(SecureKeyUtil.loadPublicKey("not base64!"));
        assertNull(SecureKeyUtil.loadPrivateKey(Base64.encodeToString(new byte[]{1, 2}, Base64.DEFAULT)));
    }

    @Test
    public void refusesShortSeedsAndRejectsWrongKeysTamperingAndAad() {
        try {
            // 30 hex digits, which is 15 bytes, are refused.
            RootKeyHolder.create(SEED1.substring(0, 30), SEED2, SEED3, SALT);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A 15-byte salt is refused, while the 17-byte SALT and the 16-byte salt used below
            // are accepted.
            RootKeyHolder.create(SEED1, SEED2, SEED3, new byte[15]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The boolean flag changes the derived key.
        assertNotEquals(HexConverter.bytesToHex(KeyDerivation.deriveDefaultKey(SEED1, SEED2, SEED3, SALT, false)),
                HexConverter.bytesToHex(KeyDerivation.deriveDefaultKey(SEED1, SEED2, SEED3, SALT, true)));

        RootKeyHolder key = RootKeyHolder.create(SEED1, SEED2, SEED3, SALT);
        // Swapped seeds and a different salt give a different key.
        RootKeyHolder other = RootKeyHolder.create(SEED2, SEED1, SEED3, new byte[16]);
        byte[] sealed = CryptoFacade.encryptBytes(new byte[]{1}, key, AAD);
        // A wrong key, wrong AAD or a flipped last byte each yield an empty array.
        assertEquals(0, CryptoFacade.decryptBytesWithKey(sealed, other, AAD).length);
        assertEquals(0, CryptoFacade.decryptBytesWithKey(sealed, key, new byte[]{3, 2, 1}).length);
        sealed[sealed.length - 1] ^= 1;
        assertEquals(0, CryptoFacade.decryptBytesWithKey(sealed, key, AAD).length);
        // Text that does not decrypt gives an empty string.
        assertEquals("", CryptoFacade.decryptString("abcd", key));
        String first = CryptoFacade.encryptString("same", key);
        // Encrypting the same text twice gives different output each time.
        assertFalse(first.equals(CryptoFacade.encryptString("same", key)));
    }
}
