/*
 * Converts bytes to lowercase hexadecimal and computes MD5 digests rendered in that form.
 */
package com.bytedance.embedapplog;

import java.security.MessageDigest;
import java.util.Objects;

public class DigestUtil {
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String toHex(byte[] bytes){
        Objects.requireNonNull(bytes,"bytes is null");
        return toHexRange(bytes,0,bytes.length);
    }

    /**
     * Emits two chars per byte, high nibble first. Masking with 0xff maps a negative byte into
     * 0..255, so -1 becomes "ff" and 10 becomes "0a". offset plus length must stay within the
     * array.
     */
    public static String toHexRange(byte[] bytes, int offset, int length){
        Objects.requireNonNull(bytes,"bytes is null");
        if(offset<0||offset+length>bytes.length)throw new IndexOutOfBoundsException();
        int stringLength=length*2;
        char[] resultCharArray = new char[stringLength];
        int index =0;
        for(int i=0;i<length;i++){
            int b=bytes[i+offset]&0xff;
            resultCharArray[index++] = HEX_DIGITS[b>>4];
            resultCharArray[index++] = HEX_DIGITS[b&0xf];
        }
        return new String(resultCharArray, 0,stringLength);
    }

    /**
     * Null or empty input, or any digest failure, gives null rather than an exception. Otherwise
     * the result is 32 hex chars.
     */
    public static String md5Hex(byte[] bytes){
        try {
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            return DigestUtil.toHex(messageDigest.digest());
        }catch(Exception e){
            return null;
        }
    }

}
