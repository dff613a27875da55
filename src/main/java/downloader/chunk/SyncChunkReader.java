package downloader.chunk;

import downloader.ipc.DownloadUtils;

import com.ss.android.socialbase.downloader.segment.OooO00o;

import java.io.IOException;
import java.io.InputStream;

public class SyncChunkReader implements ChunkReader {
    private final InputStream source;
    /**
     * One buffer is reused by every take, so each read overwrites the previous chunk.
     */
    private final OooO00o chunk;

    public SyncChunkReader(InputStream inputStream, int chunkSize) {
        this.source = inputStream;
        this.chunk = new OooO00o(chunkSize);
    }

    @Override
    public void offer(OooO00o seg) {
    }

    @Override
    public OooO00o take() throws IOException {
        chunk.OooO0OO = source.read(chunk.OooO00o);
        return chunk;
    }

    @Override
    public void close() {
        DownloadUtils.closeQuietly(source);
    }
}
