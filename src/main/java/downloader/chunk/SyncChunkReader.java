/*
 * Reads on the caller's thread into one reused segment, so each take overwrites the previous
 * buffer and offer has nothing to recycle.
 */
package downloader.chunk;

import downloader.ipc.DownloadUtils;

import com.ss.android.socialbase.downloader.segment.Segment;

import java.io.IOException;
import java.io.InputStream;

public class SyncChunkReader implements ChunkReader {
    private final InputStream source;
    private final Segment chunk;

    public SyncChunkReader(InputStream inputStream, int chunkSize) {
        this.source = inputStream;
        this.chunk = new Segment(chunkSize);
    }

    @Override
    public void offer(Segment seg) {
    }

    @Override
    public Segment take() throws IOException {
        // size is the byte count read, or -1 at end of stream.
        chunk.size = source.read(chunk.buffer);
        return chunk;
    }

    @Override
    public void close() {
        DownloadUtils.closeQuietly(source);
    }
}
