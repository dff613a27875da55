/*
 * Provides stream, cursor and file helpers. copy and readAllBytes move every byte from an input
 * stream to an output through a 4096-byte buffer. The close helpers release resources, logging any
 * IOException instead of throwing it. The delete helpers remove files and log rather than throw on
 * failure. No copy method closes the streams it is given, so callers still close them, for example
 * with closeQuietly.
 */
package app.security.crypto;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * IO stream and file utilities.
 */
public class IoUtils {

    private static final String TAG = "IOUtil";
    private static final int BUFFER_SIZE = 4096;

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copy(inputStream, buffer);
        return buffer.toByteArray();
    }

    public static long copyWithBuffer(InputStream input, OutputStream output,
                                      byte[] buffer) throws IOException {
        long count = 0L;
        int n;
        while (true) {
            // Reads until read returns -1 and writes only the n bytes actually read, since a read
            // may fill the buffer partly; the total is kept as a long so counts beyond the int
            // range fit.
            n = input.read(buffer);
            if (-1 == n) {
                break;
            }
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void closeCursor(Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                SecurityLog.logErrorMessage(TAG, "closeSecure IOException");
            }
        }
    }

    public static void closeInputStream(InputStream fis) {
        // The typed close helpers all delegate to closeQuietly, so none of them throws.
        closeQuietly(fis);
    }

    public static void closeReader(Reader ir) {
        closeQuietly(ir);
    }

    public static void closeOutputStream(OutputStream fos) {
        closeQuietly(fos);
    }

    public static void closeWriter(Writer stringWriter) {
        closeQuietly(stringWriter);
    }

    public static void deleteFile(File file) {
        // A missing file is skipped silently; only a failed delete of an existing file is logged.
        if (file != null && file.exists()) {
            boolean result = file.delete();
            if (!result) {
                SecurityLog.logErrorMessage(TAG, "deleteSecure exception");
            }
        }
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        return copyWithBuffer(input, output, new byte[BUFFER_SIZE]);
    }

    public static InputStream toInputStream(byte[] bytes) throws IOException {
        return new ByteArrayInputStream(bytes);
    }

    public static void deleteFileByPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteFile(new File(path));
        }
    }
}
