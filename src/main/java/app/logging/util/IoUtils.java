/*
 * Null-tolerant helpers that close resources and delete files, logging failures under TAG instead
 * of throwing, plus helpers that copy an InputStream into an OutputStream through a byte buffer
 * and collect a stream into a byte array. The typed close methods delegate to closeSecure, and
 * readBytes goes through copyStream to copyStreamWithBuffer. The copy helpers never close the
 * streams they are given.
 */
package app.logging.util;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class IoUtils {

    private static final String TAG = "IOUtil";

    private static final int BUFFER_SIZE = 4096;

    /**
     * A null or missing file is a silent no-op; a failed delete is only logged, so the caller
     * never learns that the file remains.
     */
    public static void deleteSecure(File file) {
        if (file == null)
            return;

        if (file.exists()) {
            if (!file.delete()) {
                Log.e(TAG, "deleteSecure exception");
            }
        }
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Only IOException is caught; a runtime exception from close still reaches the caller.
     */
    public static void closeSecure(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            Log.e(TAG, "closeSecure IOException");
        }
    }

    public static void closeInputStream(InputStream is) {
        closeSecure(is);
    }

    public static void closeOutputStream(OutputStream os) {
        closeSecure(os);
    }

    public static void closeWriter(Writer writer) {
        closeSecure(writer);
    }

    public static void closeReader(Reader reader) {
        closeSecure(reader);
    }

    ///////////////////////////////////////////////////////////////////////////
    // stream operator
    ///////////////////////////////////////////////////////////////////////////

    public static long copyStream(InputStream input,
                                  OutputStream output) throws IOException {
        // alloc new buffer...
        return copyStreamWithBuffer(input, output, new byte[BUFFER_SIZE]);
    }

    /**
     * Copies until read returns -1, writing the first n bytes of each chunk. For example, a
     * 10000-byte stream with a 4096-byte buffer moves 4096, 4096 and 1808 bytes and returns 10000.
     * An IOException stops the copy, and the chunks written before it stay written.
     */
    public static long copyStreamWithBuffer(InputStream input,
                                            OutputStream output,
                                            byte[] buffer) throws IOException {
        long count = 0;
        int n;

        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Null or empty paths are skipped.
     */
    public static void deleteFile(String file) {
        if (!TextUtils.isEmpty(file)) {
            deleteSecure(new File(file));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // bytes operator
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Read all content from InputStream; the stream is not closed
     * @return byte array
     * @throws IOException
     */
    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bytesArrayStream = new ByteArrayOutputStream();
        copyStream(is, bytesArrayStream);
        return bytesArrayStream.toByteArray();
    }

    public static InputStream toInputStream(byte[] bytes) throws IOException {
        return new ByteArrayInputStream(bytes);
    }
}
