/*
 * Encodes bytes to standard Base64 text and decodes it back, using the '+' and '/' alphabet with
 * '=' padding. A static initializer fills a 128-entry reverse table (6-bit value or -1) and a
 * 64-entry forward table, and both public methods read them. decode first compacts whitespace out
 * of a char copy of the input, then checks groups of four characters. It returns null on an
 * invalid character, a bad length or misplaced padding. encode walks whole three-byte groups and
 * then pads the leftover one or two bytes.
 */
package com.pririvan.clocall.util;

public final class Base64Util {

    private static final int ASCII_LIMIT      = 128;
    private static final int TRIPLET_BITS     = 24;
    private static final int BYTE_BITS        = 8;
    private static final int NIBBLE_BITS      = 4;
    private static final int SIX_BIT_RANGE    = 64;
    private static final int SHORT_BITS       = 16;
    /**
     * As a byte this is the 0x80 bit, so byte & SIGN_BIT is nonzero exactly for negative bytes;
     * encode uses it to undo sign extension after a right shift.
     */
    private static final int SIGN_BIT         = -128;

    private static char      PAD_CHAR         = '=';
    /**
     * Indexed by character code: holds 0 to 63 for alphabet characters and -1 for everything else,
     * including '='.
     */
    private static byte []   DECODE_TABLE     = new byte[ASCII_LIMIT];
    private static char []   ENCODE_TABLE     = new char[SIX_BIT_RANGE];

    static {
        byte charIndex;
        int  i;

        for (i = 0; i < ASCII_LIMIT; ++i) {
            // Every entry starts invalid so that only the ranges set below decode.
            DECODE_TABLE[i] = -1;
        }
        for (i = 'Z'; i >= 'A'; --i) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (i = 'z'; i >= 'a'; --i) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (i = '9'; i >= '0'; --i) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
        charIndex = 0;
        for (i = 0; i <= 'Z' - 'A'; ++i) {
            ENCODE_TABLE[i] = (char) ('A' + i);
            charIndex++;
        }

        charIndex = 26;
        for (i = 0; i <= 'z' - 'a'; ++i) {
            ENCODE_TABLE[charIndex] = (char) ('a' + i);
            charIndex++;
        }
        charIndex = 52;
        for (i = 0; i <= '9' - '0'; ++i) {
            ENCODE_TABLE[charIndex] = (char) ('0' + i);
            charIndex++;
        }
        // After the digit loop charIndex is 62, so '+' and '/' get 62 and 63, matching the decode
        // table.
        ENCODE_TABLE[charIndex++] = '+';
        ENCODE_TABLE[charIndex++] = '/';
    }

    public static byte[] decode(String rawData) {
        char[]  encodedChars;
        byte[]  decodedBuffer;
        byte[]  result;

        byte    byte0;
        byte    byte1;
        byte    byte2;
        byte    byte3;
        char    ch0;
        char    ch1;
        char    ch2;
        char    ch3;
        int     i;
        int     encodedLength;
        int     quantum;
        int     outputIndex;

        if (rawData == null) {
            return null;
        }
        encodedChars = rawData.toCharArray();

        // The array is compacted in place; only the first encodedLength chars are meaningful, and
        // outputIndex below is the read position in that prefix.
        encodedLength   = stripWhitespace(encodedChars);
        // Whitespace-free input must be whole four-character groups; "QQ=" has length 3 and
        // returns null.
        if ((encodedLength % 4) != 0) {
            return null;
        }
        quantum = encodedLength / 4;
        // Empty or whitespace-only input decodes to an empty array, not null.
        if (quantum == 0) {
            return new byte[0];
        }
        // Sized for full groups; when the last group is padded, a shorter copy is returned
        // instead.
        decodedBuffer   = new byte[quantum * 3];

        i               = 0;
        outputIndex     = 0;

        // Every group but the last must be four alphabet characters; '=' fails isValidBase64Char,
        // so padding here returns null.
        for (; i < quantum - 1; i++) {
            ch0 = encodedChars[outputIndex++];
            if (!isValidBase64Char(ch0)) {
                return null;
            }

            ch1 = encodedChars[outputIndex++];
            if (!isValidBase64Char(ch1)) {
                return null;
            }

            ch2 = encodedChars[outputIndex++];
            if (!isValidBase64Char(ch2)) {
                return null;
            }

            ch3 = encodedChars[outputIndex++];
            if (!isValidBase64Char(ch3)) {
                return null;
            }

            byte0 = DECODE_TABLE[ch0];
            byte1 = DECODE_TABLE[ch1];
            byte2 = DECODE_TABLE[ch2];
            byte3 = DECODE_TABLE[ch3];

            // Packs four 6-bit values into three bytes as 6+2, 4+4 and 2+6 bits. Table values are
            // 0 to 63, so the shifts see no sign bits, and the casts drop the overflow of the left
            // shifts.
            decodedBuffer[i * 3]     = (byte) (byte0 << 2 | byte1 >> 4);
            decodedBuffer[i * 3 + 1] = (byte) ((byte1 & 0x0f) << 4 | byte2 >> 2 & 0x0f);
            decodedBuffer[i * 3 + 2] = (byte) (byte2 << 6 | byte3);
        }

        // The last group is handled on its own because only it may end in '='.
        ch0 = encodedChars[outputIndex++];
        if (!isValidBase64Char(ch0)) {
            return null;
        }
        ch1 = encodedChars[outputIndex++];
        if (!isValidBase64Char(ch1)) {
            return null;
        }
        ch2 = encodedChars[outputIndex++];
        ch3 = encodedChars[outputIndex];

        if (!isValidBase64Char(ch2) || !isValidBase64Char(ch3)) {
            if (isPadChar(ch2) && isPadChar(ch3)) {
                // "xx==" yields one byte, so the low 4 bits of the second value must be zero. For
                // "QQ==" both values are 16, 16 & 0x0F is 0, and the byte is 16 << 2 | 16 >> 4 =
                // 65, 'A'.
                if ((DECODE_TABLE[ch1] & 0x0F) != 0)
                    return null;

                result = new byte[i * 3 + 1];

                System.arraycopy(decodedBuffer, 0, result, 0, i * 3);
                result[i * 3] = (byte) (DECODE_TABLE[ch0] << 2 | DECODE_TABLE[ch1] >> 4);

                return result;
            }
            // "xxx=" yields two bytes, and the low 2 bits of the third value must be zero. For
            // "QUI=" the values 16, 20, 8 give 65 and (4 << 4) | 2 = 66, "AB".
            if (!isPadChar(ch2) && isPadChar(ch3)) {
                byte2 = DECODE_TABLE[ch2];

                if ((byte2 & 0x03) != 0)
                    return null;
                result = new byte[i * 3 + 2];

                System.arraycopy(decodedBuffer, 0, result, 0, i * 3);
                result[i * 3]       = (byte) (DECODE_TABLE[ch0] << 2 | DECODE_TABLE[ch1] >> 4);
                result[i * 3 + 1]   = (byte) ((DECODE_TABLE[ch1] & 0x0F) << 4 | byte2 >> 2 & 0x0F);

                return result;
            }
            // Any other mix, such as '=' followed by a letter or an invalid last character, is
            // rejected.
            return null;
        }

        byte0 = DECODE_TABLE[ch0];
        byte1 = DECODE_TABLE[ch1];
        byte2 = DECODE_TABLE[ch2];
        byte3 = DECODE_TABLE[ch3];

        decodedBuffer[i * 3] = (byte) (byte0 << 2 | byte1 >> 4);
        decodedBuffer[i * 3 + 1] = (byte) ((byte1 & 0x0f) << 4 | byte2 >> 2 & 0x0f);
        decodedBuffer[i * 3 + 2] = (byte) (byte2 << 6 | byte3);
        // An unpadded last group fills the buffer exactly, so no copy is made.
        return decodedBuffer;

    }

    public static String encode(byte[] nData) {
        if(nData == null)   return null;
        int     i;
        int     j;
        int     blockCount;
        int     paddingCount;
        int     totalBits;
        char[]  result;
        int     charIndex;
        byte    byte0;
        byte    byte1;
        byte    byte2;
        byte    byte3;
        byte    byte4;
        byte    byte5;
        byte    byte6;
        byte    byte7;

        // paddingCount is the leftover bit count, 0, 8 or 16 (zero, one or two trailing bytes);
        // the output is four characters per started group.
        totalBits       = nData.length * BYTE_BITS;
        paddingCount    = totalBits % TRIPLET_BITS;
        blockCount      = totalBits / TRIPLET_BITS;
        int encSize     = (paddingCount  != 0) ? (blockCount + 1) * 4 : blockCount * 4;

        // Empty input gives an empty string rather than null.
        if (encSize == 0)   return "";
        result  =  new char[encSize];

        for (charIndex = 0, j = 0, i = 0; i < blockCount; i++) {
            byte0 = nData[j++];
            byte1 = nData[j++];
            byte2 = nData[j++];

            byte4 = (byte) (byte0 & 0x03);
            // 负数右移会带入符号位，需清除高位
            byte3 = (byte) (byte0 >> 2);
            // For byte0 = 0xFF, byte0 >> 2 is -1, and -1 ^ 0xC0 casts to 0x3F, so the index is 63
            // instead of a negative one.
            byte3 = (byte) ((byte0 & SIGN_BIT) != 0 ? byte3 ^ 0xC0 : byte3);

            byte6 = (byte) (byte1 >> 4);
            // The same correction keeps byte1's top four bits in 0 to 15; they join byte0's low
            // two bits in the second index.
            byte6 = (byte) ((byte1 & SIGN_BIT) != 0 ? byte6 ^ 0xF0 : byte6);

            byte5 = (byte) (byte1 & 0x0F);

            // The shift binds tighter than ^, so 0xFC clears the sign fill; byte2 = -1 yields 3,
            // its top two bits.
            byte7 = (byte)((byte2 & SIGN_BIT) == 0 ? byte2 >> 6 : byte2 >> 6 ^ 0xFC);

            // For "Man" (77, 97, 110) the indices are 19, 22, 5 and 46, giving "TWFu".
            result[charIndex++] = ENCODE_TABLE[byte3];
            result[charIndex++] = ENCODE_TABLE[byte4 << 4 | byte6];
            result[charIndex++] = ENCODE_TABLE[byte5 << 2 | byte7];
            result[charIndex++] = ENCODE_TABLE[byte2 & 0x3F];
        }

        // One leftover byte makes two characters, the second padded with four zero bits, then
        // "=="; byte 65 encodes as "QQ==".
        if(paddingCount == BYTE_BITS) {
            byte0   = nData[j];
            byte4   = (byte)( byte0 & 0x03);
            byte3   = (byte)(byte0 >> 2);
            byte3   = (byte)((byte0 & SIGN_BIT) != 0 ? byte3 ^ 0xC0 : byte3);
            result[charIndex++] = ENCODE_TABLE[byte3];
            result[charIndex++] = ENCODE_TABLE[byte4 << 4];
            result[charIndex++] = PAD_CHAR;
            result[charIndex++] = PAD_CHAR;
        } else if (paddingCount == SHORT_BITS) {
            byte0 = nData[j];
            byte1 = nData[j + 1];
            byte2 = (byte)(byte1 & 0x0F);
            byte4 = (byte)(byte0 & 0x03);
            byte3 = (byte)(byte0 >> 2);
            byte3   = (byte)((byte0 & SIGN_BIT) != 0 ? byte3 ^ 0xC0 : byte3);
            byte6 = (byte)(byte1 >> 4);
            byte6 = (byte)((byte1 & SIGN_BIT) != 0 ? byte6 ^ 0xF0 : byte6);
            result[charIndex++] = ENCODE_TABLE[byte3];
            result[charIndex++] = ENCODE_TABLE[byte4 << 4 | byte6];
            result[charIndex++] = ENCODE_TABLE[byte2 << 2];
            result[charIndex++] = PAD_CHAR;
        }
        return new String(result);
    }

    private static boolean isValidBase64Char(char ch) {
        // The range check comes first so characters of 128 and above never index the table.
        return ch < ASCII_LIMIT && DECODE_TABLE[ch] != -1;
    }

    private static boolean isPadChar(char ch) {
        return ch == PAD_CHAR;
    }

    /**
     * Returns the number of kept characters; slots past it keep stale characters. A null array
     * gives 0.
     */
    private static int stripWhitespace(char[] encodedChars) {
        char   charAtIndex;
        int index;
        int length;
        int pos;

        if (encodedChars == null) {
            return 0;
        }

        pos     = 0;
        length  = encodedChars.length;

        for (index = 0; index < length; index++) {
            charAtIndex = encodedChars[index];
            if (!isWhitespace(charAtIndex)) {
                encodedChars[pos++] = encodedChars[index];
            }
        }
        return pos;
    }

    private static boolean isWhitespace(char ch) {
        // Only space, CR, LF and tab are skipped; every other character goes on to the validity
        // checks.
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }
}
