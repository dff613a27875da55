/*
 * Wraps one download target file so bytes go through a buffered stream while the file position and
 * length are set through a RandomAccessFile. Both share one file descriptor, so seek also moves
 * where buffered writes land. Because the buffer holds bytes back, callers must flush before seek
 * or setLength, or buffered data lands at the new position. Bytes reach the disk only after
 * flushAndSync, or flush followed by sync.
 */
package com.ss.android.socialbase.downloader.model;

import downloader.ipc.DownloadUtils;

import com.ss.android.socialbase.downloader.exception.BaseException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ChunkFileWriter implements Closeable {
    private BufferedOutputStream outputStream;
    private FileDescriptor fileDescriptor;
    private RandomAccessFile randomAccessFile;

    public ChunkFileWriter(File file, int bufferSize) throws BaseException {
        try {
            // Opening in "rw" mode creates the file if it is absent and keeps existing content, so
            // a resumed download writes into the same file.
            this.randomAccessFile = new RandomAccessFile(file, "rw");
            this.fileDescriptor = randomAccessFile.getFD();
            // A positive size is clamped to the range 8 KiB to 128 KiB, so 4096 becomes 8192 and 1
            // MiB becomes 131072. Zero or a negative size uses the BufferedOutputStream default.
            if (bufferSize > 0) {
                if (bufferSize < 8 * 1024) {
                    bufferSize = 8 * 1024;
                } else if (bufferSize > 128 * 1024) {
                    bufferSize = 128 * 1024;
                }
                this.outputStream = new BufferedOutputStream(new FileOutputStream(
                        randomAccessFile.getFD()), bufferSize);
            } else {
                this.outputStream = new BufferedOutputStream(new FileOutputStream(
                        randomAccessFile.getFD()));
            }
        } catch (IOException e) {
            // Any open or descriptor failure leaves the writer unbuilt and is reported as a
            // BaseException carrying the cause.
            throw new BaseException(1039, e);
        }
    }

    public void flushAndSync() throws IOException {
        if (outputStream != null) {
            // Flush comes first because sync only persists bytes already handed to the file
            // descriptor, not bytes still in the buffer.
            outputStream.flush();
        }
        if (fileDescriptor != null) {
            fileDescriptor.sync();
        }
    }

    public void flush() throws IOException {
        if (outputStream != null) {
            outputStream.flush();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        outputStream.write(b, off, len);
    }

    public void setLength(long length) throws IOException {
        randomAccessFile.setLength(length);
    }

    /**
     * Does not flush the buffer, so bytes still buffered are not covered by this sync.
     */
    public void sync() throws IOException {
        if (fileDescriptor != null) {
            fileDescriptor.sync();
        }
    }

    public void seek(long offset) throws IOException {
        randomAccessFile.seek(offset);
    }

    @Override
    public void close() throws IOException {
        // Closes the buffered stream, which flushes its remaining bytes, and then the
        // RandomAccessFile, without throwing close errors.
        DownloadUtils.closeQuietly(outputStream, randomAccessFile);
    }
}
