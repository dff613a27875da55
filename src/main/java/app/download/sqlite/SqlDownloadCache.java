package app.download.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.downloader.log.DownloaderLogger;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadIdLookup;
import com.ss.android.socialbase.downloader.downloader.ISparseCacheStore;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.segment.Segment2;

import downloader.ipc.DownloadUtils;
import downloader.ipc.FlagUtils;

import sdk.download.core.common.base.setting.DownloadSettings;
import app.download.schema.DbSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class SqlDownloadCache extends IDownloadCacheService.Stub implements ISparseCacheStore {
    private volatile boolean hasError;
    private static volatile SQLiteDatabase database;
    private static SqlStatementCache downloadTable;
    private static SqlStatementCache chunkTable;
    private static SqlStatementCache segmentTable;
    CacheListener listener = null;

    public SqlDownloadCache() {
        this(false);
    }

    @Override
    public boolean isInfoPresent(int id) {
        try {
            return findInfoById(id) != null;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private void insertInfo(final DownloadInfo downloadInfo, final SQLiteStatement statement) {
        if (downloadInfo != null && statement != null) {
            try {
                synchronized (statement) {
                    downloadInfo.bindToStatement(statement);
                    statement.executeInsert();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void insertInfoAsync(final DownloadInfo info) {
        ensureDatabase();
        if (database != null && downloadTable != null) {
            DownloadComponentManager.executeOnDbExecutor(new Runnable() {
                public void run() {
                    try {
                        final SQLiteStatement stmt = downloadTable.getInsertStatement();
                        insertInfo(info, stmt);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void ensureDatabase() {
        if (database == null) {
            synchronized (SqlDownloadCache.class) {
                if (database == null) {
                    try {
                        database = DbHelper.getInstance().getWritableDatabase();
                        downloadTable = new SqlStatementCache(database, "downloader", DbSchema.downloaderKeys, DbSchema.downloaderColumns);
                        chunkTable = new SqlStatementCache(database, "downloadChunk", DbSchema.chunkKeys, DbSchema.chunkColumns);
                        segmentTable = new SqlStatementCache(database, "segments", DbSchema.segmentKeys, DbSchema.segmentColumns);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean updateDownloadInfo(final DownloadInfo info) {
        ensureDatabase();
        if (info != null && database != null) {
            DownloadComponentManager.executeOnDbExecutor(new Runnable() {
                public void run() {
                    saveInfo(info);
                }
            });
            return true;
        }
        return false;
    }

    private synchronized void saveInfo(final DownloadInfo info) {
        if (info == null) {
            return;
        }
        try {
            boolean isPresent = isInfoPresent(info.getId());
            if (!isPresent) {
                insertInfoAsync(info);
                return;
            }
            final SQLiteStatement stmt = downloadTable != null ? downloadTable.getDeleteStatement() : null;
            if (stmt != null) {
                try {
                    updateInfoRow(info, stmt);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveDownloadInfo(DownloadInfo info) {
    }

    private void insertChunk(final DownloadChunk chunk, SQLiteStatement statement) {
        if (chunk != null && statement != null) {
            try {
                synchronized (statement) {
                    chunk.bindToStatement(statement);
                    statement.executeInsert();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void saveBatch(List<DownloadInfo> deletes, List<Integer> deleteIds, SparseArray<DownloadInfo> updates,
                           SparseArray<DownloadInfo> outInfos, SparseArray<List<DownloadChunk>> outChunks) {
        int count = updates.size();
        if (count < 0 || database == null) {
            return;
        }
        synchronized (database) {
            try {
                beginTransaction();
                if (!deletes.isEmpty()) {
                    boolean useInClause = DownloadSettings.obtainGlobal().getBoolean("clear_invalid_task_error");
                    if (useInClause) {
                        String[] args = new String[deletes.size()];
                        for (int j = 0; j < deletes.size(); j++) {
                            args[j] = String.valueOf(deletes.get(j).getId());
                        }
                        String inClause = "CAST(_id AS TEXT) IN (" + new String(new char[deletes.size() - 1]).replace("\u0000", "?,") + "?)";
                        database.delete("downloader", inClause, args);
                        database.delete("downloadChunk", inClause, args);
                    } else {
                        String[] args = new String[deleteIds.size()];
                        for (int j = 0; j < deleteIds.size(); j++) {
                            args[j] = String.valueOf(deleteIds.get(j));
                        }
                        String inClause = "_id IN (" + new String(new char[args.length - 1]).replace("\u0000", "?,") + "?)";
                        database.delete("downloader", inClause, args);
                        database.delete("downloadChunk", inClause, args);
                    }
                }
                for (int i = 0; i < count; i++) {
                    int key = updates.keyAt(i);
                    DownloadInfo info = updates.get(key);
                    String[] args = new String[1];
                    args[0] = String.valueOf(key);
                    database.delete("downloader", "_id = ?", args);
                    database.insert("downloader", null, info.toContentValues());
                    int chunkCount = info.getChunkCount();
                    if (chunkCount > 1) {
                        List<DownloadChunk> chunks = getChunks(key);
                        if (chunks.size() > 0) {
                            database.delete("downloadChunk", "_id = ?", new String[]{String.valueOf(key)});
                            for (DownloadChunk chunk : chunks) {
                                chunk.setRowId(info.getId());
                                database.insert("downloadChunk", null, chunk.toContentValues());
                            }
                        }
                    }
                }
                if (outInfos != null && outChunks != null) {
                    synchronized (outInfos) {
                        int outCount = outInfos.size();
                        for (int k = 0; k < outCount; k++) {
                            DownloadInfo outInfo = outInfos.valueAt(k);
                            int infoId = outInfo.getId();
                            List<DownloadChunk> chunks = getChunks(infoId);
                            List<DownloadChunk> filtered = DownloadUtils.assembleHostChunks(chunks);
                            if (filtered != null && filtered.size() > 0) {
                                outChunks.put(infoId, filtered);
                            }
                        }
                    }
                }
                database.setTransactionSuccessful();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                endTransactionSafely();
            }
        }
    }

    private void updateChunkIndex(int id, int oldIndex, int hostIndex, int newIndex, SQLiteStatement statement) {
        try {
            synchronized (statement) {
                ContentValues values = new ContentValues();
                values.put("chunkIndex", newIndex);
                String whereClause = "_id = ? AND chunkIndex = ? AND hostChunkIndex = ?";
                String[] whereArgs = {
                    Integer.toString(id),
                    Integer.toString(oldIndex),
                    Integer.toString(hostIndex)
                };
                database.update("downloadChunk", values, whereClause, whereArgs);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private synchronized void clearAll2() {
        try {
            beginTransaction();
            database.delete("downloader", null, null);
            database.delete("downloadChunk", null, null);
            database.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely();
        }
    }

    private void endTransactionSafely() {
        try {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void beginTransaction() {
        database.beginTransaction();
    }

    public SqlDownloadCache(boolean finishInit) {
        if (!finishInit) {
            return;
        }
        hasError = false;
        restore();
    }

    @Override
    public void addChunk(DownloadChunk chunk) {
        saveChunk(chunk);
    }

    @Override
    public void saveChunk(DownloadChunk chunk) {
        ensureDatabase();
        if (database != null && chunkTable != null) {
            DownloadComponentManager.executeOnDbExecutor(new Runnable() {
                public void run() {
                    try {
                        SQLiteStatement stmt = chunkTable.getInsertStatement();
                        insertChunk(chunk, stmt);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    public void notifyListener(SparseArray<DownloadInfo> infos, SparseArray<List<DownloadChunk>> chunks) {
        try {
            HashMap<Integer, DownloadInfo> infoMap = DownloadUtils.sparseArrayToMap(infos);
            HashMap<Integer, List<DownloadChunk>> chunkMap = DownloadUtils.sparseArrayToMap(chunks);
            CacheListener l = listener;
            if (l != null) {
                l.onRestored(infoMap, chunkMap);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void restore() {
        notifyRestore(null, null, null);
    }

    @Override
    public void notifyRestore(final SparseArray<DownloadInfo> outInfos, final SparseArray<List<DownloadChunk>> outChunks, final CompletionCallback callback) {
        try {
            final Runnable job = new Runnable() {
                public void run() {
                    ensureDatabase();
                    if (database == null) {
                        return;
                    }
                    SparseArray<DownloadInfo> infos = outInfos;
                    if (infos == null) {
                        infos = new SparseArray();
                    }
                    SparseArray<List<DownloadChunk>> chunks = outChunks;
                    if (chunks == null) {
                        chunks = new SparseArray();
                    }
                    DownloadIdLookup lookup = DownloadComponentManager.getDownloadIdLookup();
                    Cursor cursor = null;
                    SparseArray<DownloadInfo> idMap = new SparseArray();
                    List<Integer> deleteIds = new ArrayList();
                    List<DownloadInfo> deleteInfos = new ArrayList();
                    // the rows read here; the live maps get only those whose id they do not hold yet
                    SparseArray<DownloadInfo> read = new SparseArray();
                    SparseArray<List<DownloadChunk>> readChunks = new SparseArray();
                    try {
                        cursor = database.rawQuery("SELECT * FROM downloader", null);
                        while (cursor.moveToNext()) {
                            boolean toDelete = false;
                            DownloadInfo info = new DownloadInfo(cursor);
                            info.setCurBytes(info.getCurBytes());
                            if (info.needsRecovery()) {
                                info.setStatus(-5);
                                boolean noUpdateToDb = DownloadSettings.obtainGlobal().getBoolean("status_not_update_to_db", true);
                                if (noUpdateToDb) {
                                    idMap.put(info.getId(), info);
                                }
                            }
                            if (!TextUtils.isEmpty(info.getName()) && !TextUtils.isEmpty(info.getSavePath())) {
                                int status = info.getStatus();
                                if (status == 1 && info.getTotalBytes() <= 0) {
                                    toDelete = true;
                                } else {
                                    int status2 = info.getStatus();
                                    if (status2 != -3 && status2 != 11 && !info.isCompleted()) {
                                        info.resetResumeTimer();
                                    }
                                }
                                if (info.getStatus() == 11) {
                                    info.setStatus(-5);
                                }
                                if (DownloadUtils.isTempFileMissing(info.getStatus(), info.getSavePath(), info.getName())) {
                                    boolean retain = FlagUtils.hasFlag(33554432);
                                    if (!retain) {
                                        info.resetProgress();
                                    } else {
                                        toDelete = true;
                                    }
                                }
                            } else {
                                toDelete = true;
                            }
                            if (toDelete) {
                                deleteIds.add(Integer.valueOf(info.getId()));
                                deleteInfos.add(info);
                            } else {
                                int oldId = info.getId();
                                int newId = oldId;
                                if (lookup != null) {
                                    String url = info.getUrl();
                                    String name = info.getName();
                                    int lookupId = lookup.getDownloadId(url, info.getSavePath());
                                    newId = lookupId;
                                }
                                // rows whose id no longer matches the generated one are rewritten under the new id
                                if (newId != oldId) {
                                    info.setId(newId);
                                    idMap.put(oldId, info);
                                }
                                read.put(info.getId(), info);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        DownloadUtils.closeQuietly(cursor);
                        cleanupFiles(deleteInfos);
                        saveBatch(deleteInfos, deleteIds, idMap, read, readChunks);
                        try {
                            if (read != null) {
                                List<Integer> staleIds = new ArrayList();
                                synchronized (read) {
                                    for (int i = 0; i < read.size(); i++) {
                                        int id = read.keyAt(i);
                                        if (id != 0) {
                                            DownloadInfo info = read.get(id);
                                            boolean shouldRemove;
                                            if (FlagUtils.hasFlag(8192)) {
                                                shouldRemove = info != null && info.isIdentityMissing() && info.getStatus() != -3;
                                            } else {
                                                shouldRemove = info != null && info.isIdentityMissing();
                                            }
                                            if (shouldRemove) {
                                                staleIds.add(Integer.valueOf(info.getId()));
                                                readChunks.remove(info.getId());
                                            }
                                        }
                                    }
                                    int outInfosSize = staleIds.size();
                                    for (int k = 0; k < outInfosSize; k++) {
                                        Integer staleId = staleIds.get(k);
                                        read.remove(staleId.intValue());
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            synchronized (infos) {
                                for (int i = 0; i < read.size(); i++) {
                                    int id = read.keyAt(i);
                                    if (infos.get(id) == null) {
                                        infos.put(id, read.valueAt(i));
                                        if (readChunks.get(id) != null) {
                                            chunks.put(id, readChunks.get(id));
                                        }
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.onComplete();
                                hasError = true;
                            }
                            notifyListener(infos, chunks);
                        }
                    }
                }
            };
            Executor dbExecutor = DownloadComponentManager.getDbExecutor();
            if (dbExecutor != null) {
                dbExecutor.execute(job);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void updateDownloaderRow(int downloadId, ContentValues contentValues) {
        try {
            int maxRetries = 10;
            while (database.isDbLockedByCurrentThread() && --maxRetries >= 0) {
                try {
                    Thread.sleep(5);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                database.update("downloader", contentValues, "_id = ? ", new String[]{String.valueOf(downloadId)});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public DownloadInfo updateTotalBytesAndEtag(int id, long totalBytes, String etag, String contentDisposition) {
        ContentValues values = new ContentValues();
        values.put("status", 3);
        values.put("totalBytes", totalBytes);
        values.put("eTag", etag);
        if (!TextUtils.isEmpty(contentDisposition)) {
            values.put("name", contentDisposition);
        }
        updateDownloaderAsync(id, values);
        return null;
    }

    @Override
    public DownloadInfo updateChunkCount(int downloadId, int chunkCount) {
        ensureDatabase();
        if (database == null) {
            return null;
        }
        try {
            int maxRetries = 10;
            while (database.isDbLockedByCurrentThread() && --maxRetries >= 0) {
                try {
                    Thread.sleep(5);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            ContentValues values = new ContentValues();
            values.put("chunkCount", chunkCount);
            database.update("downloader", values, "_id = ? ", new String[]{Integer.toString(downloadId)});
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void updateChunkIndex(final int downloadId, final int chunkIndex, final int hostChunkIndex, final int newChunkIndex) {
        ensureDatabase();
        if (downloadId != 0 && hostChunkIndex >= 0 && newChunkIndex != chunkIndex && newChunkIndex >= 0 && database != null && chunkTable != null) {
            DownloadComponentManager.executeOnDbExecutor(new Runnable() {
                public void run() {
                    try {
                        final SQLiteStatement stmt = chunkTable.getDeleteStatement();
                        updateChunkIndex(downloadId, chunkIndex, hostChunkIndex, newChunkIndex, stmt);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void updateChunkOffset(final int downloadId, final int chunkIndex, final long offset) {
        ensureDatabase();
        if (downloadId != 0 && chunkIndex >= 0 && offset >= 0 && database != null && chunkTable != null) {
            DownloadComponentManager.executeOnDbExecutor(new Runnable() {
                public void run() {
                    try {
                        final SQLiteStatement stmt = chunkTable.getDeleteStatement();
                        updateChunkOffset(downloadId, chunkIndex, offset, stmt);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void updateChunkOffset(int downloadId, int chunkIndex, long offset, SQLiteStatement stmt) {
        try {
            synchronized (stmt) {
                ContentValues values = new ContentValues();
                values.put("curOffset", offset);
                String whereClause = "_id = ? AND chunkIndex = ?";
                String[] whereArgs = {
                    Integer.toString(downloadId),
                    Integer.toString(chunkIndex)
                };
                database.update("downloadChunk", values, whereClause, whereArgs);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateChunkOffsetByHost(final int downloadId, final int chunkIndex, final int hostChunkIndex, final long offset) {
        ensureDatabase();
        if (downloadId != 0 && chunkIndex >= 0 && hostChunkIndex >= 0 && offset >= 0 && database != null && chunkTable != null) {
            DownloadComponentManager.executeOnDbExecutor(new Runnable() {
                public void run() {
                    try {
                        final SQLiteStatement stmt = chunkTable.getDeleteStatement();
                        updateChunkOffsetByHost(downloadId, chunkIndex, hostChunkIndex, offset, stmt);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void updateChunkOffsetByHost(int downloadId, int chunkIndex, int hostChunkIndex, long offset, SQLiteStatement stmt) {
        try {
            synchronized (stmt) {
                ContentValues values = new ContentValues();
                values.put("curOffset", offset);
                String whereClause = "_id = ? AND chunkIndex = ? AND hostChunkIndex = ?";
                String[] whereArgs = {
                    Integer.toString(downloadId),
                    Integer.toString(chunkIndex),
                    Integer.toString(hostChunkIndex)
                };
                database.update("downloadChunk", values, whereClause, whereArgs);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<DownloadChunk> getChunks(int downloadId) {
        List<DownloadChunk> list = new ArrayList<>();
        ensureDatabase();
        if (database != null) {
            Cursor cursor = null;
            try {
                String table = "downloadChunk";
                String idField = "_id";
                cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", table, idField), new String[]{Integer.toString(downloadId)});
                while (cursor.moveToNext()) {
                    DownloadChunk chunk = new DownloadChunk(cursor);
                    list.add(chunk);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DownloadUtils.closeQuietly(cursor);
            }
        }
        return list;
    }

    private void updateDownloaderAsync(final int downloadId, final ContentValues contentValues) {
        ensureDatabase();
        if (database == null) {
            return;
        }
        DownloadComponentManager.executeOnDbExecutor(new Runnable() {
            public void run() {
                updateDownloaderRow(downloadId, contentValues);
            }
        });
    }

    private void updateInfoRow(final DownloadInfo info, SQLiteStatement statement) {
        if (info != null && statement != null) {
            try {
                synchronized (statement) {
                    info.bindToStatement(statement);
                    // the id for the WHERE clause follows all bound value columns
                    int valueCount = info.getBindIndex();
                    int nullIdx = valueCount + 1;
                    statement.bindLong(nullIdx, info.getId());
                    statement.execute();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public DownloadInfo setStatusStopped(int downloadId, long curBytes) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", -2);
        contentValues.put("curBytes", curBytes);
        updateDownloaderAsync(downloadId, contentValues);
        return null;
    }

    @Override
    public DownloadInfo setStatusSucceeded(int downloadId, long curBytes) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", -3);
        contentValues.put("curBytes", curBytes);
        contentValues.put("isFirstDownload", 0);
        contentValues.put("isFirstSuccess", 0);
        updateDownloaderAsync(downloadId, contentValues);
        return null;
    }

    @Override
    public DownloadInfo setStatusDelayed(int downloadId, long curBytes) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", -4);
        contentValues.put("curBytes", curBytes);
        updateDownloaderAsync(downloadId, contentValues);
        return null;
    }

    @Override
    public DownloadInfo setStatusRetryWait(int downloadId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", -7);
        updateDownloaderAsync(downloadId, contentValues);
        return null;
    }

    @Override
    public DownloadInfo setStatusError(int downloadId, long curBytes) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", -1);
        contentValues.put("curBytes", curBytes);
        if (curBytes > 0) {
            contentValues.put("isFirstDownload", 0);
        }
        updateDownloaderAsync(downloadId, contentValues);
        return null;
    }

    @Override
    public DownloadInfo setStatusPending(int downloadId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", 1);
        updateDownloaderAsync(downloadId, contentValues);
        return null;
    }

    @Override
    public DownloadInfo setStatusFinished(int downloadId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", 5);
        contentValues.put("isFirstDownload", 0);
        updateDownloaderAsync(downloadId, contentValues);
        return null;
    }

    @Override
    public DownloadInfo setStatusCompleted(int downloadId, long curBytes) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", 4);
        contentValues.put("curBytes", curBytes);
        updateDownloaderAsync(downloadId, contentValues);
        return null;
    }

    @Override
    public DownloadInfo findInfoByIndex(int id) {
        return null;
    }

    @Override
    public DownloadInfo findInfoById(int id) {
        ensureDatabase();
        if (database == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            String table = "downloader";
            String idField = "_id";
            cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", table, idField), new String[]{Integer.toString(id)});
            if (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo(cursor);
                return info;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DownloadUtils.closeQuietly(cursor);
        }
        return null;
    }

    @Override
    public List<DownloadInfo> findInfosByUrl(String url) {
        ensureDatabase();
        List<DownloadInfo> list = new ArrayList<>();
        if (database != null) {
            Cursor cursor = null;
            try {
                String table = "downloader";
                String urlField = "url";
                cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", table, urlField), new String[]{url});
                while (cursor.moveToNext()) {
                    DownloadInfo info = new DownloadInfo(cursor);
                    list.add(info);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DownloadUtils.closeQuietly(cursor);
            }
        }
        return list;
    }

    @Override
    public List<DownloadInfo> findInfosByName(String name) {
        return null;
    }

    @Override
    public List<DownloadInfo> findInfosByPath(String savePath) {
        return null;
    }

    @Override
    public List<DownloadInfo> findInfosByTag(String tag) {
        return null;
    }

    @Override
    public Map<Long, Segment2> getSegments(int downloadId) {
        ensureDatabase();
        if (database == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            String table = "segments";
            String idField = "_id";
            cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", table, idField), new String[]{Integer.toString(downloadId)});
            if (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("info");
                String jsonString = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                Map<Long, Segment2> map = new HashMap<>();
                JSONArray array = new JSONArray(jsonString);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json = array.getJSONObject(i);
                    Segment2 segment2 = new Segment2(json);
                    long startOffset = segment2.getStartOffset();
                    map.put(Long.valueOf(startOffset), segment2);
                }
                return map;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DownloadUtils.closeQuietly(cursor);
        }
        return null;
    }

    private void executeDeleteById(final int id, final SQLiteStatement statement) {
        if (statement == null) {
            return;
        }
        try {
            synchronized (statement) {
                statement.bindLong(1, id);
                statement.execute();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteChunks(final int id) {
        ensureDatabase();
        if (database != null && chunkTable != null) {
            DownloadComponentManager.executeOnDbExecutor(new Runnable() {
                public void run() {
                    try {
                        SQLiteStatement stmt = chunkTable.getUpdateStatement();
                        executeDeleteById(id, stmt);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean saveSegments(int downloadId, Map<Long, Segment2> segments) {
        long startTime = System.currentTimeMillis();
        ensureDatabase();
        if (database == null) {
            return false;
        }
        Collection<Long> keys = segments.keySet();
        JSONArray jsonArray = new JSONArray();
        try {
            for (Long key : keys) {
                Segment2 segment2 = segments.get(key);
                JSONObject json = segment2.toJson();
                jsonArray.put(json);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.d("SqlDownloadCache", "json=" + jsonArray);
        SQLiteStatement statement = segmentTable.getQueryStatement();
        synchronized (statement) {
            statement.clearBindings();
            statement.bindLong(1, downloadId);
            statement.bindString(2, jsonArray.toString());
            statement.execute();
        }
        long costTime = DownloadUtils.elapsedSince(startTime);
        DownloaderLogger.info("SqlDownloadCache", "updateSegments cost=" + costTime);
        return false;
    }

    @Override
    public void deleteSegments(int downloadId) {
        ensureDatabase();
        if (database == null) {
            return;
        }
        try {
            SQLiteStatement stmt = segmentTable.getUpdateStatement();
            executeDeleteById(downloadId, stmt);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearAll() {
        ensureDatabase();
        if (database == null) {
            return;
        }
        DownloadComponentManager.executeOnDbExecutor(new Runnable() {
            public void run() {
                clearAll2();
            }
        });
    }

    @Override
    public boolean deleteInfo(int id) {
        ensureDatabase();
        if (database == null || downloadTable == null) {
            return false;
        }
        try {
            SQLiteStatement stmt = downloadTable.getUpdateStatement();
            executeDeleteById(id, stmt);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean clearDownloadData(final int id) {
        DownloadComponentManager.executeOnDbExecutor(new Runnable() {
            public void run() {
                deleteInfo(id);
                deleteChunks(id);
                deleteSegments(id);
            }
        });
        return true;
    }

    @Override
    public boolean hasAnyInfo() {
        return hasError;
    }

    @Override
    public List getSegmentList(int id) {
        return getSegmentList2(id);
    }

    @Override
    public void updateChunks(int downloadId, List<DownloadChunk> chunks) {
        try {
            deleteChunks(downloadId);
            if (chunks == null) {
                return;
            }
            for (DownloadChunk chunk : chunks) {
                if (chunk == null) {
                    continue;
                }
                saveChunk(chunk);
                boolean hasChildren = chunk.hasChildren();
                if (hasChildren) {
                    List<DownloadChunk> childChunks = chunk.getChildren();
                    for (DownloadChunk childChunk : childChunks) {
                        saveChunk(childChunk);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveChunks(int downloadId, List<DownloadChunk> chunks) {
    }

    public ArrayList<Segment2> getSegmentList2(int id) {
        ArrayList<Segment2> segmentList = null;
        Map<Long, Segment2> segmentMap = getSegments(id);
        if (segmentMap != null && !segmentMap.isEmpty()) {
            Collection<Segment2> segments = segmentMap.values();
            segmentList = new ArrayList<>(segments);
        }
        return segmentList;
    }

    private void cleanupFiles(List<DownloadInfo> deleteInfos) {
        if (deleteInfos == null) {
            return;
        }
        try {
            for (DownloadInfo info : deleteInfos) {
                if (info != null && info.isDeleteCacheOnStart()) {
                    DownloadUtils.deleteAllDownloadFiles(info);
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean hasChunkRecords(int downloadId) {
        return !getChunks(downloadId).isEmpty();
    }

    @Override
    public void updateCurBytes(int downloadId, long curBytes) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("curBytes", curBytes);
        updateDownloaderAsync(downloadId, contentValues);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
