/*
 * Three SparseArrays keyed by task id hold the infos, chunk lists and segment maps, each guarded
 * by locking on its own array. The status setters all go through withStatus, which changes the
 * stored DownloadInfo in place and returns that same object, or null when the id is unknown. The
 * URL, name, path and mime-type lookups share one linear scan.
 */
package com.ss.android.socialbase.downloader.impls;

import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadDao;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.segment.Segment2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The in-memory copy of the download store: task infos, chunks and segments by task id. */
public class MemoryDownloadCache implements DownloadDao {
    /**
     * These are the live task infos. Callers of getDownloadInfoMap get this same array, and the
     * class locks on it for every access.
     */
    private final SparseArray<DownloadInfo> infos = new SparseArray<>();
    /**
     * Chunk lists are stored as given, not copied. saveChunk files a chunk under its row id.
     */
    private final SparseArray<List<DownloadChunk>> chunks = new SparseArray<>();
    private final SparseArray<Map<Long, Segment2>> segments = new SparseArray<>();

    public SparseArray<DownloadInfo> getDownloadInfoMap() {
        return infos;
    }

    public SparseArray<List<DownloadChunk>> getChunkListMap() {
        return chunks;
    }

    /**
     * Only the lookup is locked. The status is set on the shared object after the lock is
     * released.
     */
    private DownloadInfo withStatus(int id, int status) {
        DownloadInfo info = findInfoByIndex(id);
        if (info != null) {
            info.setStatus(status);
        }
        return info;
    }

    private DownloadInfo withStatus(int id, int status, long curBytes) {
        DownloadInfo info = withStatus(id, status);
        if (info != null) {
            // The current byte count is written with the flag set to true for every status that
            // carries bytes.
            info.updateCurBytes(curBytes, true);
        }
        return info;
    }

    /**
     * Field 0 matches the URL, 1 the name, 2 the save path and anything else the mime type. A null
     * or empty value returns an empty list without scanning. For example, findInfosByTag("a")
     * compares "a" with each info's mime type.
     */
    private List<DownloadInfo> findAll(String value, int field) {
        List<DownloadInfo> result = new ArrayList<>();
        if (TextUtils.isEmpty(value)) {
            return result;
        }
        synchronized (infos) {
            for (int i = 0; i < infos.size(); i++) {
                DownloadInfo info = infos.valueAt(i);
                String candidate = field == 0 ? info.getUrl() : field == 1 ? info.getName()
                        : field == 2 ? info.getSavePath() : info.getMimeType();
                // The value is known to be non-empty here, so an info with a null field simply
                // does not match.
                if (value.equals(candidate)) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        // This inserts or replaces the info and reports whether the id was already known. Saving
        // id 7 for the first time returns false, and saving it again returns true.
        synchronized (infos) {
            boolean known = infos.get(info.getId()) != null;
            infos.put(info.getId(), info);
            return known;
        }
    }

    @Override
    public void saveDownloadInfo(DownloadInfo info) {
        updateDownloadInfo(info);
    }

    @Override
    public DownloadInfo findInfoByIndex(int id) {
        synchronized (infos) {
            return infos.get(id);
        }
    }

    @Override
    public DownloadInfo findInfoById(int id) {
        return findInfoByIndex(id);
    }

    @Override
    public boolean isInfoPresent(int id) {
        return findInfoByIndex(id) != null;
    }

    @Override
    public DownloadInfo setStatusPending(int id) {
        return withStatus(id, 1);
    }

    @Override
    public DownloadInfo setStatusFinished(int id) {
        return withStatus(id, 5);
    }

    @Override
    public DownloadInfo setStatusRetryWait(int id) {
        return withStatus(id, -7);
    }

    @Override
    public DownloadInfo setStatusSucceeded(int id, long curBytes) {
        // Success also clears both first-download and first-success flags.
        DownloadInfo info = withStatus(id, -3, curBytes);
        if (info != null) {
            info.setFirstDownload(false);
            info.setFirstSuccess(false);
        }
        return info;
    }

    @Override
    public DownloadInfo setStatusStopped(int id, long curBytes) {
        return withStatus(id, -2, curBytes);
    }

    @Override
    public DownloadInfo setStatusError(int id, long curBytes) {
        DownloadInfo info = withStatus(id, -1, curBytes);
        // The first-download flag is cleared only when some bytes were written. An error at 0
        // bytes keeps it, while an error at 1024 bytes clears it.
        if (info != null && curBytes > 0) {
            info.setFirstDownload(false);
        }
        return info;
    }

    @Override
    public DownloadInfo setStatusCompleted(int id, long curBytes) {
        return withStatus(id, 4, curBytes);
    }

    @Override
    public DownloadInfo updateTotalBytesAndEtag(int id, long totalBytes, String etag, String name) {
        // This also sets status 3. The name is replaced only when a non-empty name is given, while
        // the ETag is always overwritten, even with null.
        DownloadInfo info = withStatus(id, 3);
        if (info != null) {
            info.setTotalBytes(totalBytes);
            info.setETag(etag);
            if (!TextUtils.isEmpty(name)) {
                info.setName(name);
            }
        }
        return info;
    }

    @Override
    public DownloadInfo updateChunkCount(int id, int chunkCount) {
        DownloadInfo info = findInfoByIndex(id);
        if (info != null) {
            info.setChunkCount(chunkCount);
        }
        return info;
    }

    @Override
    public List<DownloadInfo> findInfosByUrl(String url) {
        return findAll(url, 0);
    }

    @Override
    public List<DownloadInfo> findInfosByName(String name) {
        return findAll(name, 1);
    }

    @Override
    public List<DownloadInfo> findInfosByPath(String path) {
        return findAll(path, 2);
    }

    @Override
    public List<DownloadInfo> findInfosByTag(String mimeType) {
        return findAll(mimeType, 3);
    }

    @Override
    public List<DownloadChunk> getChunks(int id) {
        synchronized (chunks) {
            // The stored list itself is returned, or null. The lock covers only the lookup, not
            // later use of the list.
            return chunks.get(id);
        }
    }

    @Override
    public boolean hasChunkRecords(int id) {
        List<DownloadChunk> list = getChunks(id);
        // A task with no list or an empty list has no chunk records.
        return list != null && !list.isEmpty();
    }

    @Override
    public void saveChunks(int id, List<DownloadChunk> list) {
        synchronized (chunks) {
            // The whole list for the id is replaced, not merged.
            chunks.put(id, list);
        }
    }

    @Override
    public void updateChunks(int id, List<DownloadChunk> list) {
        saveChunks(id, list);
    }

    @Override
    public void saveChunk(DownloadChunk chunk) {
        if (chunk == null) {
            return;
        }
        synchronized (chunks) {
            // A list is created on the first chunk for a row id. The same chunk saved twice is
            // added twice.
            List<DownloadChunk> list = chunks.get(chunk.getRowId());
            if (list == null) {
                list = new ArrayList<>();
                chunks.put(chunk.getRowId(), list);
            }
            list.add(chunk);
        }
    }

    @Override
    public void addChunk(DownloadChunk chunk) {
        saveChunk(chunk);
    }

    /**
     * This is a linear search without the chunks lock that returns the first chunk with the given
     * index, or null.
     */
    private DownloadChunk findChunk(int id, int chunkIndex) {
        List<DownloadChunk> list = getChunks(id);
        if (list != null) {
            for (DownloadChunk chunk : list) {
                if (chunk != null && chunk.getChunkIndex() == chunkIndex) {
                    return chunk;
                }
            }
        }
        return null;
    }

    @Override
    public void updateChunkIndex(int id, int chunkIndex, int hostChunkIndex, int newChunkIndex) {
        DownloadChunk chunk = findChunk(id, chunkIndex);
        if (chunk != null) {
            // An unknown task or index changes nothing.
            chunk.setChunkIndex(newChunkIndex);
        }
    }

    @Override
    public void updateChunkOffset(int id, int chunkIndex, long offset) {
        DownloadChunk chunk = findChunk(id, chunkIndex);
        if (chunk != null) {
            chunk.setCurOffset(offset);
        }
    }

    @Override
    public void updateChunkOffsetByHost(int id, int chunkIndex, int hostChunkIndex, long offset) {
        // The host chunk is found by its index, and then every child with the given index gets the
        // new offset.
        DownloadChunk host = findChunk(id, hostChunkIndex);
        if (host != null && host.getChildren() != null) {
            for (DownloadChunk child : host.getChildren()) {
                if (child != null && child.getChunkIndex() == chunkIndex) {
                    child.setCurOffset(offset);
                }
            }
        }
    }

    @Override
    public void deleteChunks(int id) {
        synchronized (chunks) {
            chunks.remove(id);
        }
    }

    @Override
    public Map<Long, Segment2> getSegments(int id) {
        synchronized (segments) {
            return segments.get(id);
        }
    }

    @Override
    public List<Segment2> getSegmentList(int id) {
        Map<Long, Segment2> map = getSegments(id);
        // The list is a copy of the map's values, so changing it leaves the stored segments as
        // they were. It is null when the task has no segments.
        return map == null ? null : new ArrayList<>(map.values());
    }

    @Override
    public boolean saveSegments(int id, Map<Long, Segment2> map) {
        synchronized (segments) {
            segments.put(id, map);
        }
        // The put cannot fail, so the result is always true.
        return true;
    }

    @Override
    public void deleteSegments(int id) {
        synchronized (segments) {
            segments.remove(id);
        }
    }

    @Override
    public boolean clearDownloadData(int id) {
        // Each array is cleared under its own lock, so the three removals are not atomic together.
        synchronized (infos) {
            infos.remove(id);
        }
        deleteChunks(id);
        deleteSegments(id);
        return true;
    }

    @Override
    public void clearAll() {
        synchronized (infos) {
            infos.clear();
        }
        synchronized (chunks) {
            chunks.clear();
        }
        synchronized (segments) {
            segments.clear();
        }
    }

    @Override
    public boolean hasAnyInfo() {
        synchronized (infos) {
            // This is the exact opposite of isEmpty and is read under the same lock.
            return infos.size() > 0;
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (infos) {
            return infos.size() == 0;
        }
    }
}
