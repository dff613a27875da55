/*
 * Streams one download chunk from an HTTP-style response into the download's temp file, keeping
 * the chunk's offset and the download's byte count in the stores as it goes. download() opens a
 * file writer at the current offset, pulls buffers from a sync or async ChunkReader, writes them,
 * and under the shared callback lock reports progress and possibly flushes to disk through
 * maybeSync and saveProgress. pause() and cancel() only set flags and close the response on an
 * executor, so the loop sees isStopped() or a failed read and exits. The finally block always
 * persists a last progress record before closing the file, and a length check runs only when the
 * loop ended without stopping.
 */
package com.ss.android.socialbase.downloader.downloader;

import downloader.watchdog.DownloadCallback;
import app.download.sqlite.SqlDownloadCache;
import downloader.chunk.AsyncChunkReader;
import downloader.chunk.ChunkReader;
import downloader.chunk.SyncChunkReader;
import app.downloader.log.DownloaderLogger;
import sdk.download.core.engine.common.monitor.ResponseMonitor;
import sdk.download.core.engine.common.network.ErrorReportingResponse;
import sdk.download.core.engine.common.network.Response2;
import sdk.download.core.common.base.setting.DownloadSettings;
import downloader.sdk.app.common.core.status.AppStatusManager;
import sdk.download.core.engine.common.throttle.SpeedLimitConfig;
import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;

import android.os.SystemClock;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.ContentLengthException;
import com.ss.android.socialbase.downloader.exception.DownloadStatusException;
import com.ss.android.socialbase.downloader.exception.DownloadStopException;
import com.ss.android.socialbase.downloader.impls.DefaultDownloadCache;
import com.ss.android.socialbase.downloader.impls.DownloadStoreFactory;
import com.ss.android.socialbase.downloader.impls.MemoryDownloadCache;
import com.ss.android.socialbase.downloader.model.ChunkFileWriter;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.segment.Segment;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

/**
 * Responsible reading a chunk of response content and writing it into the per-download cache file,
 * and reporting per-chunk progress to callback.
 */
public class ChunkResponseHandler {
    /**
     * Tag passed to DownloaderLogger for every warning written by download().
     */
    private static String logTag = "ResponseHandler";
    private final DownloadInfo downloadInfo;
    private final DownloadSettings settings;
    /**
     * Read from the "monitor_rw" setting; when 1, download() times reads, writes and syncs and
     * hands these totals to ResponseMonitor.
     */
    private final boolean monitorEnabled;

    /**
     * Set from downloadInfo.isSpeedLimited() at stream start; when true, the loop throttles by
     * sleeping per bucket.
     */
    boolean isRetryable = false;
    /**
     * Only consulted by maybeSync to choose the foreground or background sync interval.
     */
    private final AppStatusManager speedPolicy;

    /**
     * the chunk to handle
     */
    private final DownloadChunk chunk;

    /**
     * the current write offset in the file, increased when writing data during downloading
     */
    private long downloadedBytes;
    
    /**
     * offset when handle start, used to compute handle data length at the end of response handling
     */
    private long startOffset;

    /**
     * End offset of the handled range; used only in the length-mismatch message. The
     * remaining-length bound used for truncation and the final check lives in downloadEnd, where a
     * negative value disables both.
     */
    private volatile long rangeEnd;
    /**
     * retainLen
     */
    private volatile long downloadEnd;
    private volatile boolean paused;
    /**
     * Memory-side DAO that receives progress on every write; stays null unless the data cache is a
     * DefaultDownloadCache, in which case reportProgress returns at once.
     */
    private MemoryDownloadCache sink;
    /**
     * Database-side store used by saveProgress when no IDownloadStore is available; set only for
     * DefaultDownloadCache.
     */
    private ISparseCacheStore progressRecorder;

    /**
     * Created inside download(); saveProgress dereferences it, so callers check it is non-null
     * first.
     */
    private ChunkFileWriter fileWriter;
    private final String saveName;
    private DownloadDao dispatcher;
    private final Response2 streamProvider;

    private BaseException lastException;
    private volatile boolean cancelled;
    /**
     * Shared with the caller: both the progress callback target and the monitor that orders
     * progress updates against pause().
     */
    private final DownloadCallback lock;
    private final boolean syncEnabled;
    private final long syncIntervalFg;
    private final long syncIntervalBg;
    /**
     * Taken from flag 65536; when set, progress updates and the final save are skipped once
     * paused, checked inside the lock.
     */
    private final boolean lockOnSync;
    private long readNanos;
    private long writeNanos;
    private long totalNanos;
    private long syncNanos;

    // 最近一次同步（写盘+saveProgress）成功时的已下载字节数。
    private volatile long lastSyncedBytes;

    // 上次同步进度的时间（uptimeMillis）
    private volatile long lastSyncTime = 0;
   
    private boolean concurrentRw;
    
    /**
     * Starting offset comes from the chunk's current offset, so a resumed chunk appends after
     * bytes already on disk. Sync intervals are floored at 500 ms: a foreground setting of 200
     * becomes 500, while the 5000 default stays 5000.
     */
    public ChunkResponseHandler(DownloadInfo downloadInfo, String saveName, Response2 handler, DownloadChunk chunk,
                                   DownloadCallback outer) {
        this.downloadInfo = downloadInfo;
        this.saveName = saveName;
        dispatcher = DownloadComponentManager.getDownloadDataCache();
        if (dispatcher instanceof DefaultDownloadCache) {
            sink = ((DefaultDownloadCache) dispatcher).getMemoryCache();
            progressRecorder = ((DefaultDownloadCache) dispatcher).getDbCache();
        }
        this.streamProvider = handler;
        this.chunk = chunk;
        this.lock = outer;

        this.downloadedBytes = chunk.getCurOffset();
        this.startOffset = this.downloadedBytes;

        // A host chunk limits the handled length by its whole content length; any other chunk by
        // its retained length.
        if (chunk.isHostChunk()) {
            this.downloadEnd = chunk.getChunkContentLen();
        } else {
            this.downloadEnd = chunk.getRetainLen(false);
        }

        this.rangeEnd = chunk.getEndOffset();
        this.speedPolicy = AppStatusManager.getInstance();

        settings = DownloadSettings.obtain(downloadInfo.getId());
        syncEnabled = settings.optInt("sync_strategy", 0) == 1;
        if (syncEnabled) {
            long fg = settings.optInt("sync_interval_ms_fg", 5000);
            long bg = settings.optInt("sync_interval_ms_bg", 1000);
            long minInterval = 500;
            syncIntervalFg = Math.max(fg, minInterval);
            syncIntervalBg = Math.max(bg, minInterval);
        } else {
            syncIntervalFg = 0;
            syncIntervalBg = 0;
        }
        monitorEnabled = settings.getInt("monitor_rw") == 1;
        lockOnSync = FlagUtils.hasFlag(65536);
    }

    /**
     * set the end of the range and the length still to handle
     *
     * @param endOffset  end offset of the range
     * @param retainLen  length still to handle
     */
    public void setRange(long endOffset, long retainLen) {
        // Unlike resetProgress, startOffset stays put, so bytes already handled still count
        // against the new retainLen.
        this.rangeEnd = endOffset;
        this.downloadEnd = retainLen;
    }

    /**
     * restart handling from a new offset with a new range
     * @param newOffset new offset on disk
     * @param endOffset end offset of the range
     * @param retainLen length still to handle
     */
    public void resetProgress(long newOffset, long endOffset, long retainLen) {
        // Moving startOffset too restarts the handled length at zero, so the loop and the final
        // check measure only bytes written after this call.
        this.downloadedBytes = newOffset;
        this.startOffset = newOffset;
        this.rangeEnd = endOffset;
        this.downloadEnd = retainLen;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * cancel handling
     */
    public void cancel() {
        // Cancel is idempotent; the response is closed off-thread so a blocked read in download()
        // fails and the loop exits.
        if (cancelled) {
            return;
        }
        cancelled = true;
        runOnExecutor();
    }

    /**
     * pause handling
     */
    public void pause() {
        if (paused) {
            return;
        }
        // Setting the flag under the lock means a progress update already inside the lock finishes
        // before the pause is seen there.
        synchronized (lock) {
            paused = true;
        }
        runOnExecutor();
    }

    /**
     * reading response and writing chunk to disk
     *
     * @throws BaseException throw stream/file/db exception
     */
    public void download() throws BaseException {
        // A stopped handler reads nothing and performs no length check.
        if (isStopped() || chunk == null) {
            return;
        }

        final long contentLength = DownloadUtils.getContentLength(streamProvider);
        // A zero content length is rejected before the file is opened; a negative one is not
        // checked here.
        if (contentLength == 0) {
            throw new ContentLengthException(1004, "the content-length is 0");
        }

        final long rangeStart = chunk.getStartOffset();

        // download here and write to the file.
        long downloadStart = System.nanoTime();
        boolean track = monitorEnabled;
        ChunkReader reader = null;
        try {
            fileWriter = DownloadUtils.createFileInfo(downloadInfo.getTempPath(),
                    downloadInfo.getTempName(),
                    settings.optInt("flush_buffer_size_byte", -1));
            try {
                // Positions the writer at the resume offset; a failed seek becomes error 1054.
                fileWriter.seek(downloadedBytes);
            } catch (IOException e) {
                throw new BaseException(1054, e);
            }
            InputStream inputStream = streamProvider.getInputStream();
            if (inputStream == null) {
                // A missing body is error 1042, raised inside the try so the finally still cancels
                // and persists.
                throw new BaseException(1042, new IOException("inputStream is null"));
            } else {
                downloadInfo.markStreamOpened();

                reader = createWriter(inputStream);

                // Records whether createWriter chose the concurrent reader, which it sets as a
                // side effect.
                downloadInfo.setRwConcurrent(this.concurrentRw);

                isRetryable = downloadInfo.isSpeedLimited();
                long windowMills = SpeedLimitConfig.windowMillis;
                long bucketMills = SpeedLimitConfig.bucketMillis;
                // Byte budget per bucket: with windowMillis 200000 and bucketMillis 100, 1000/100
                // = 10 and the budget is 20000 bytes. Integer division applies to both steps.
                long maxPerWindow = windowMills / (1000 / bucketMills);
                long lastTs = System.currentTimeMillis();
                long consumed = 0;
                long t0 = 0;
                while (true) {
                    // Checked before every read so pause() or cancel() ends the loop without the
                    // length check.
                    if (isStopped()) {
                        // stopped from outside: no length check
                        return;
                    }

                    if (track) {
                        t0 = System.nanoTime();
                    }

                    Segment segment = reader.take();
                    if (track) {
                        readNanos += System.nanoTime() - t0;
                    }

                    // A size of -1 marks the end of the stream; the length check after the loop
                    // then decides whether enough arrived.
                    if (segment.size == -1) {
                        // the end of the input stream
                        break;
                    } else {
                        int toWriteLen = segment.size;
                        // Trims the last segment so no more than downloadEnd bytes are written:
                        // with downloadEnd 1000, 900 bytes handled and a 256-byte segment, only
                        // 100 bytes are written.
                        if (!downloadInfo.isSkipLengthCheck() && downloadEnd > downloadedBytes - startOffset &&
                                downloadEnd < (downloadedBytes - startOffset + toWriteLen)) {
                            // get the remaining data to write
                            toWriteLen = (int) (downloadEnd - (downloadedBytes - startOffset));
                        }

                        if (track) {
                            t0 = System.nanoTime();
                        }

                        fileWriter.write(segment.buffer, 0, toWriteLen);
                        if (track) {
                            writeNanos += System.nanoTime() - t0;
                        }

                        // Hands the buffer back to the reader for reuse; it must come after the
                        // write because the reader may refill it.
                        reader.offer(segment);

                        downloadedBytes += toWriteLen;

                        // sync the offset after each write
                        // note that the task may has been paused/canceled
                        consumed += toWriteLen;

                        // notify the callback of the progress
                        synchronized (lock) {
                            // onProgress reports whether the tracked progress changed; that result
                            // can force a sync in maybeSync when time-based sync is off.
                            if (lockOnSync) {
                              if (!paused) {
                                  boolean changed = lock.onProgress(toWriteLen);
                                  reportProgress(sink);
                                  maybeSync(changed);
                              }
                            } else {
                              boolean changed = lock.onProgress(toWriteLen);
                              reportProgress(sink);
                              maybeSync(changed);
                            }
                        }

                        // Status is checked after each write, so an outside state change ends the
                        // download with an exception rather than silently.
                        if (!downloadInfo.isDownloadingStatus()) {
                            throw new DownloadStatusException();
                        } else if (!downloadInfo.canKeepDownloading()) {
                            throw new DownloadStopException();
                        }

                        // Keeps reading while length checks are off, the limit is unknown
                        // (negative), or bytes remain. Otherwise the loop stops once exactly
                        // downloadEnd bytes are handled.
                        if (downloadInfo.isSkipLengthCheck()
                                || (downloadEnd < 0 || downloadEnd > downloadedBytes - startOffset)) {
                            if (isRetryable) {
                                t0 = System.currentTimeMillis();
                                // Once more than the bucket budget has been written, the thread
                                // sleeps out the rest of the bucket if it ran early. For example,
                                // a 100 ms bucket filled after 30 ms sleeps 70 ms; then the
                                // counters restart.
                                if (consumed > maxPerWindow) {
                                    if (t0 - lastTs < bucketMills) {
                                        try {
                                            Thread.sleep(bucketMills - (t0 - lastTs));
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    lastTs = System.currentTimeMillis();
                                    consumed = 0;
                                }
                            }
                            continue;
                        } else {
                            break;
                        }
                    }
                }
            }
       } catch (BaseException e) {
            DownloaderLogger.warn(logTag, "handleResponse: BaseException e = " + e);

            // With "ignore_base_ex_on_stop_status" set, errors that arrive while paused or
            // cancelled end the call quietly, as in the loop's own stop path.
            if (settings.getBoolean("ignore_base_ex_on_stop_status") && isStopped()) {
                return;
            }

            if (DownloaderLogger.isDebugEnabled()) {
                e.printStackTrace();
            }
            lastException = e;
            throw e;
        } catch (Throwable e) {
            // Any other failure is first reported to the response if it supports error reporting.
            // It then returns quietly if stopped, or is rethrown as a BaseException recorded in
            // lastException.
            if (streamProvider instanceof ErrorReportingResponse) {
                ((ErrorReportingResponse) streamProvider).reportError(e);
            }

            DownloaderLogger.warn(logTag, "handleResponse: e = " + e);

            if (isStopped()) {
                return;
            }

            if (DownloaderLogger.isDebugEnabled()) {
                e.printStackTrace();
            }

            try {
                DownloadUtils.rethrowAsBaseException(e, "ResponseHandler");
            } catch (BaseException ex) {
                lastException = ex;
                throw ex;
            }
        } finally {
            // Cancelling the response and closing the reader run before the final save, so no read
            // is still in flight while progress is persisted.
            if (streamProvider != null) {
                streamProvider.cancel();
            }
            if (reader != null) {
                reader.close();
            }

            // close after streams
            try {
                // The final report and save run on every exit path. With lockOnSync they are
                // skipped when paused, leaving whatever the last in-loop sync stored.
                if (lockOnSync) {
                    synchronized (lock) {
                        if (!paused) {
                            reportProgress(sink);
                            if (fileWriter != null) {
                                saveProgress();
                            }
                        }
                    }
                } else {
                    reportProgress(sink);
                    if (fileWriter != null) {
                        saveProgress();
                    }
                }
            } finally {
              // The writer is closed even if the final save throws.
              DownloadUtils.closeQuietly(fileWriter);
            }

            // The monitor receives the handled length and any recorded exception for every exit
            // path, including stops.
            totalNanos = System.nanoTime() - downloadStart;
            ResponseMonitor.report(settings, downloadInfo, saveName, streamProvider, cancelled, paused,
                    lastException, downloadedBytes - startOffset, totalNanos, track, readNanos, writeNanos,
                    syncNanos, null);
        }


        // Only reached when the loop broke normally: a short or long handled length, e.g. 900
        // bytes handled against downloadEnd 1000, fails with error 1051.
        if (!downloadInfo.isSkipLengthCheck()) {
            long handledLen = downloadedBytes - startOffset;
            if (handledLen >= 0 && downloadEnd >= 0 && downloadEnd != handledLen) {
                throw new BaseException(1051, String.format("handle data length[%d] != content length[%d] " +
                                "downloadChunkContentLen[%d], range[%d, %d) , current offset[%d] , handle start from %d", handledLen,
                        contentLength, downloadEnd, rangeStart, rangeEnd, downloadedBytes, startOffset));
            }
        }
    }

    /**
     * Uses the async reader only when "rw_concurrent" is 1, there is one chunk and the total
     * exceeds 20 MiB (20971520 bytes). Up to "rw_concurrent_max_buffer_count" buffers (default 4)
     * are used, and a failed construction falls back to the sync reader.
     */
    private ChunkReader createWriter(InputStream inputStream) {
        int output = DownloadComponentManager.getBufferSize();
        if (settings.optInt("rw_concurrent", 0) == 1 &&
                downloadInfo.getChunkCount() == 1 && downloadInfo.getTotalBytes() > 20 * 1024 * 1024) {
            int count = settings.optInt("rw_concurrent_max_buffer_count", 4);
            try {
                ChunkReader reader = new AsyncChunkReader(inputStream, output, count);
                this.concurrentRw = true;
                return reader;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        ChunkReader reader = new SyncChunkReader(inputStream, output);
        this.concurrentRw = false;
        return reader;
    }

  /**
   * Writes the current offset for this chunk to the given DAO, or to the IDownloadStore when the
   * DAO is the SQL cache. A null DAO, or a SQL DAO without a store, writes nothing.
   */
  private void reportProgress(DownloadDao dao) {
    if (dao == null) {
      return;
    }

    boolean isSqlDao = dao instanceof SqlDownloadCache;
    IDownloadStore db = isSqlDao
        ? DownloadStoreFactory.getStore(DownloadUtils.isMainProcess())
        : null;
    if (isSqlDao && db == null) {
      // SQL 模式下无法获取 DownloadStore 时，跳过本次进度上报。
      return;
    }

    // 首先尝试获取并更新头chunk的偏移量
    DownloadChunk headChunk = chunk.isHostChunk() ? chunk.getHeadChunk() : chunk;
    if (headChunk != null) {
      // The in-memory chunk is updated before any store write, so readers of the chunk see the new
      // offset even if the store is skipped.
      headChunk.setCurOffset(downloadedBytes);
      if (isSqlDao && db != null) {
        db.updateChunkRange(
            headChunk.getRowId(),
            headChunk.getChunkIndex(),
            headChunk.getHostChunkIndex(),
            downloadedBytes
        );
      } else {
       dao.updateChunkOffsetByHost(
           headChunk.getRowId(),
           headChunk.getChunkIndex(),
           headChunk.getHostChunkIndex(),
           downloadedBytes
       );
     }
      // For a completed head chunk whose next offset is ahead of this handler, that larger offset
      // is stored instead, so the stored offset does not move backwards. Otherwise downloadedBytes
      // is stored.
      if (headChunk.isAllowedToStart()) {
        boolean reset = false;
        if (headChunk.isCompleted()) {
          long curOffset = headChunk.getNextCurOffset();
          if (curOffset > downloadedBytes) {
            if (isSqlDao && db != null) {
              db.updateChunkOffset(
                  headChunk.getRowId(),
                  headChunk.getHostChunkIndex(),
                  curOffset
              );
            } else {
              dao.updateChunkOffset(
                  headChunk.getRowId(),
                  headChunk.getHostChunkIndex(),
                  curOffset
              );
            }
            reset = true;
          }
        }

        if (!reset) {
          if (isSqlDao && db != null) {
            db.updateChunkOffset(
                headChunk.getRowId(),
                headChunk.getHostChunkIndex(),
                downloadedBytes
            );
          } else {
            dao.updateChunkOffset(
                headChunk.getRowId(),
                headChunk.getHostChunkIndex(),
                downloadedBytes
            );
          }
        }
      }
    } else if (chunk.isHostChunk()) {
      // 如果没有头chunk，使用当前chunk
      if (isSqlDao && db != null) {
       db.updateChunkOffset(
           chunk.getRowId(),
           chunk.getChunkIndex(),
           downloadedBytes
       );
     } else {
       dao.updateChunkOffset(
           chunk.getRowId(),
           chunk.getChunkIndex(),
           downloadedBytes
       );
     }
    }
  }

  /**
   * Both limits must pass: 70000 bytes after 600 ms syncs, while 70000 bytes after 400 ms, or
   * 60000 bytes after any time, does not.
   */
  private boolean isSyncDue(long delta, long elapsed) {
      return delta > 64 * 1024 && elapsed > 500;
  }

  /**
   * With sync_strategy on, only elapsed time decides. Otherwise a changed progress value or enough
   * new bytes and time trigger a flush. lastSyncTime starts at 0, so the first check sees the
   * whole uptime as elapsed.
   */
  private void maybeSync(boolean changed) {
      long now = SystemClock.uptimeMillis();
      long elapsed = now - lastSyncTime;
      boolean need = false;
      if (syncEnabled) {
          // 当前主要依赖基于时间的策略
          long interval = speedPolicy.isForeground() ? syncIntervalFg : syncIntervalBg;
          need = elapsed > interval;
      } else {
          long delta = downloadedBytes - lastSyncedBytes;
          need = changed || isSyncDue(delta, elapsed);
      }
      if (!need) {
          return;
      }
      saveProgress();
      // lastSyncTime advances even if the flush inside saveProgress failed, so the next attempt
      // waits a full interval.
      lastSyncTime = now;
  }

    /**
     * Flushes and syncs the temp file first and writes progress records only if that succeeds.
     * This way a stored offset never claims bytes that failed to reach disk; flush errors are
     * swallowed.
     */
    private void saveProgress() {
        long t0 = monitorEnabled ? System.nanoTime() : 0;
        boolean success = false;
        try {
            fileWriter.flushAndSync();
            success = true;
        } catch (Exception ignored) {

        }
        if (success) {
            // 文件刷新成功后再记录一次已落盘的偏移量。
            downloadInfo.setProgressSynced(true);
            // With several chunks, the chunk rows are updated before the whole download's row. A
            // single chunk only updates the download info, or the byte count keyed by the download
            // id.
            boolean multi = downloadInfo.getChunkCount() > 1;
            IDownloadStore db = DownloadStoreFactory.getStore(DownloadUtils.isMainProcess());
            if (multi) {
                // 多段模式：先更新 chunk 进度，再更新整个下载的进度。
                reportProgress(progressRecorder);
                if (db != null) {
                    db.updateInfo(downloadInfo);
                } else {
                    // Without a store, the multi-chunk path writes the download's overall byte
                    // count, while the single-chunk path writes this handler's offset.
                    progressRecorder.updateCurBytes(downloadInfo.getId(), downloadInfo.getCurBytes());
                }
            } else {
                if (db != null) {
                    db.updateInfo(downloadInfo);
                } else {
                    progressRecorder.updateCurBytes(downloadInfo.getId(), downloadedBytes);
                }
            }
            // 记录最近一次成功同步时的已写入文件字节数。
            lastSyncedBytes = downloadedBytes;
        }
        if (monitorEnabled) {
            syncNanos += (System.nanoTime() - t0);
        }
    }

    /**
     * 返回最近一次成功同步进度时，对应的已下载并写入本地文件的字节数。
     */
    public long getLastSyncedBytes() {
        return lastSyncedBytes;
    }

    /**
     * 在后台线程中取消响应流。
     */
    private void runOnExecutor() {
        if (streamProvider == null) {
            return;
        }

        // Runs the close on the CPU executor so pause() and cancel() do not block on the network.
        // If no executor exists, the stream is left open and only the flags stop the loop.
        ExecutorService executor = DownloadComponentManager.getCpuExecutor();
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        streamProvider.cancel();
                    } catch (Throwable e) {

                    }
                }
            });
        }
    }

    /**
     * if canceled or paused
     */
    private boolean isStopped() {
        // Read at the top of each loop pass and in the error paths; either flag counts as stopped.
        return cancelled || this.paused;
    }
}
