/*
 * Yields filled segments through take, with size -1 at end of stream, and takes consumed ones back
 * through offer.
 */
package downloader.chunk;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.segment.Segment;

import java.io.IOException;

public interface ChunkReader {
    // for AsyncChunkReader
    void offer(Segment segment);
    Segment take() throws IOException, BaseException, InterruptedException;
    void close();
}
