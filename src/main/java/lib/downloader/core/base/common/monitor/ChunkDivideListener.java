package lib.downloader.core.base.common.monitor;

/** Hears when a chunk is split, with the split point and the length left to the host chunk. */
public interface ChunkDivideListener {
    void onChunkDivided(long endOffset, long remainingLength);
}
