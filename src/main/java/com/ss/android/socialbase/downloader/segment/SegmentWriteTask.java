/*
 * Writes downloaded bytes for one segment into the download's temp file. The constructor opens a
 * writer positioned at the segment's current offset. Each write appends a buffer and advances the
 * segment's offset by the same amount, keeping the file position and the offset in step.
 * getHandler exposes a ChainedSegmentHandler built over the write queue and this task. flush, sync
 * and close pass straight through to the writer.
 */
package com.ss.android.socialbase.downloader.segment;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.ChunkFileWriter;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import sdk.download.core.common.base.setting.DownloadSettings;
import downloader.ipc.DownloadUtils;

import java.io.IOException;

/**
 * 分段写入任务
 * 将Segment写入文件
 */
class SegmentWriteTask implements SegmentHandler {
    private final Segment2 segment;
    private final ChunkFileWriter writer;
    private final SegmentHandler handler;

    public SegmentWriteTask(DownloadInfo DownloadInfo, SegmentQueue writeQueue, Segment2 segment) throws BaseException {

        this.segment = segment;
        this.writer = createWriter(DownloadInfo, segment);
        this.handler = new ChainedSegmentHandler(writeQueue, this);
    }

    private ChunkFileWriter createWriter(DownloadInfo DownloadInfo, Segment2 segment) throws BaseException {
        String customData = DownloadInfo.getTempPath();
        String serialized = DownloadInfo.getTempName();

        DownloadSettings downloadSettings =  DownloadSettings.obtain(DownloadInfo.getId());
        // The value -1 when the setting is absent is passed on unchanged to createFileInfo.
        final int flushBufferSize = downloadSettings.optInt("flush_buffer_size_byte", -1);
        final ChunkFileWriter writer = DownloadUtils.createFileInfo(customData, serialized, flushBufferSize);

        try {
            writer.seek(segment.getCurrentOffset());
        } catch (IOException e) {
            // The writer is closed before the seek failure is rethrown as BaseException code 1054,
            // so no open file is left behind.
            DownloadUtils.closeQuietly(writer);
            throw new BaseException(1054, e);
        }

        return writer;
    }

    public SegmentHandler getHandler() {
        return handler;
    }

    @Override
    public void write(@NonNull Segment segment) throws IOException {

        // The parameter shadows the field. this.segment is the Segment2 being tracked, and the
        // parameter is the buffer carrier.
        writer.write(segment.buffer, 0, segment.size);
        // The offset moves only after the bytes are written. A throwing write leaves it where it
        // was.
        this.segment.addCurrentOffset(segment.size);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() {
        DownloadUtils.closeQuietly(writer);
    }

    public void sync() throws IOException {
        writer.sync();
    }

    public Segment2 getSegment() {
        return segment;
    }
}
