package ttmd5;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Stand-in for the ttmd5 file check library, which is not served: compares a file's plain MD5
 * with the expected hex digest. Codes: 0 match, 1 mismatch, 2 no md5 given, 5 file missing,
 * 6 file unreadable.
 */
public class Md5Checker {
    public static int checkMd5(String md5, File file) {
        if (md5 == null || md5.isEmpty()) {
            return 2;
        }
        if (file == null || !file.exists()) {
            return 5;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(md5) ? 0 : 1;
        } catch (Exception e) {
            return 6;
        }
    }
}
