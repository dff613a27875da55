/*
 * Converts between byte arrays and hex text. bytesToHex writes two lowercase digits per byte,
 * hexToBytes reads digit pairs back, and hexEncodeString hex-encodes a string's UTF-8 bytes. Null
 * or empty input gives an empty result rather than an exception.
 */
package app.security.crypto;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Utility for converting between byte arrays and hex strings.
 */
public final class HexConverter {

    private static final String TAG = "HexUtil";
    private static final String EMPTY = "";

    private HexConverter() {
    }

    public static String hexEncodeString(String userInput) {
        if (TextUtils.isEmpty(userInput)) {
            return EMPTY;
        }
        String string = EMPTY;
        try {
            // For example, "hi" gives the bytes 0x68 0x69 and so "6869".
            string = bytesToHex(userInput.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            SecurityLog.logErrorMessage(TAG, "byte array 2 hex string exception : " + e.getMessage());
        }
        return string;
    }

    public static String bytesToHex(byte[] input) {
        if (input == null || input.length == 0) {
            return EMPTY;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff"; a value below
            // 16, such as 10, gives "a" and is padded to "0a".
            String hex = Integer.toHexString(input[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String userInput) {
        if (TextUtils.isEmpty(userInput)) {
            return new byte[0];
        }
        userInput = userInput.toUpperCase(Locale.ENGLISH);
        // The length is halved with integer division, so an odd trailing digit is dropped: "ABC"
        // yields one byte.
        byte[] byteArray = new byte[userInput.length() / 2];
        try {
            byte[] sourceStringArray = userInput.getBytes("UTF-8");

            for (int i = 0; i < byteArray.length; i++) {
                byte tempByte1 = (byte) (Byte.decode("0x" + new String(new byte[]{sourceStringArray[i * 2]}, "UTF-8")
                ).byteValue() << 4
                );

                byte tempByte2 = Byte.decode("0x" + new String(new byte[]{sourceStringArray[i * 2 + 1]}, "UTF-8")
                ).byteValue();
                // The high digit sits in the top four bits, so XOR acts as OR: for "a5", 'A' = 10
                // shifted gives 0xA0, and XOR 5 gives 0xA5.
                byteArray[i] = (byte) (tempByte1 ^ tempByte2);
            }
        } catch (UnsupportedEncodingException | NumberFormatException e) {
            // On a non-hex digit the loop stops and the partly filled array is returned, with
            // bytes not yet reached left as zero.
            SecurityLog.logErrorMessage(TAG, "hex string 2 byte array exception : " + e.getMessage());

        }
        return byteArray;
    }
}
