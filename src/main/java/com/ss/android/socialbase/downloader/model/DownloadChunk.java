/*
 * Models one byte range of a download and the tree formed when an original chunk is split into
 * several chunks that download its remainder in parallel. An original (host) chunk has
 * hostChunkIndex -1. divideChunkForReuse gives it children, and each child links back through
 * parent and records the host's chunkIndex. Once a host has children, getCurOffset,
 * getDownloadedBytes and isCompleted derive its progress from the children's stored offsets. The
 * persisted fields are written through toContentValues or bindToStatement, read back from a
 * Cursor, and carried across a Parcel, while parent, children, oldOffset and listener exist only
 * in memory.
 */
package com.ss.android.socialbase.downloader.model;

import app.downloader.log.DownloaderLogger;
import lib.downloader.core.base.common.monitor.ChunkDivideListener;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadChunk implements Parcelable {
    private static final String TAG = DownloadChunk.class.getSimpleName();
    private List<DownloadChunk> children;
    private DownloadChunk parent;
    private int bindIndex;
    private int rowId;
    private long startOffset;
    /**
     * The chunk's own write position. A host with children reports its position through
     * getCurOffset instead of this value.
     */
    private AtomicLong storedCurOffset;
    /**
     * Baseline offset that getRetainLen measures progress from, and that isCompleted uses for a
     * host. setListener and updateOldOffset reset it to the current offset.
     */
    private long oldOffset;
    private long endOffset;
    private long chunkContentLen;
    private boolean finished;
    private int chunkIndex;
    /**
     * -1 marks an original chunk. Otherwise it holds the chunkIndex of the host this chunk was
     * split from.
     */
    private AtomicInteger hostChunkIndex;
    /**
     * Null after a Parcel round trip, which is why isStopped and setStopped check for null.
     */
    private AtomicBoolean stopped;
    private ChunkDivideListener listener;
    // Runtime state of the chunk runnable working on this chunk; not persisted.
    private volatile Runnable runnable;
    private volatile boolean running;
    private volatile boolean connected;

    public void bindRunnable(Runnable runnable) {
        this.runnable = runnable;
        // Binding a runnable also marks the chunk as running.
        this.running = true;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /** Whether the chunk's download reuses a connection opened before its runnable started. */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setStopped(boolean stopped) {
        if (this.stopped == null) {
            this.stopped = new AtomicBoolean(stopped);
        } else {
            this.stopped.set(stopped);
        }
        // Stopping also drops the listener, so a stopped chunk reports no further divisions.
        this.listener = null;
    }

    public ContentValues toContentValues() {
        ContentValues downloadChunkContentValue = new ContentValues();
        downloadChunkContentValue.put("_id", rowId);
        downloadChunkContentValue.put("chunkIndex", chunkIndex);
        downloadChunkContentValue.put("startOffset", startOffset);
        // curOffset and hostChunkIndex go through their getters, so a host with children stores
        // its derived offset and an absent index stores -1.
        downloadChunkContentValue.put("curOffset", getCurOffset());
        downloadChunkContentValue.put("endOffset", endOffset);
        downloadChunkContentValue.put("chunkContentLen", chunkContentLen);
        downloadChunkContentValue.put("hostChunkIndex", getHostChunkIndex());
        return downloadChunkContentValue;
    }

    /**
     * 将此chunk拆分为num个新的chunk
     *
     * @param num               用于重用的新chunk的数量
     * @param targetFileLength: 文件的总长度
     * @return 如果此chunk无法重用，返回null。否则，返回一个新的chunk集合
     */
    public List<DownloadChunk> divideChunkForReuse(int num, long targetFileLength) {
        // Only an undivided original chunk can be split. A child, or a host that already has
        // children, yields null, which callers must handle.
        if (!isHostChunk() || hasChildren()) {
            //只能被用来拆分原始的chunk
            return null;
        }
        List<DownloadChunk> newChunkList = new ArrayList<>();
        long curOffset = getStoredCurOffset();
        long retainLen = getRetainLen(true);
        // num must be positive, because zero makes this long division throw ArithmeticException.
        // The remainder of the division ends up in the last child.
        long chunkCutRetainLen = retainLen / num;

        DownloaderLogger.debug(TAG, "retainLen:" + retainLen + " divideChunkForReuse chunkSize:" + chunkCutRetainLen
                + " current host downloadChunk index:" + chunkIndex);
        // Example: start 0, end 999, length 1000, old offset 0, current offset 400, num 3.
        // retainLen is 600 and each cut is 200. The children cover [0..599] with current offset
        // 400, [600..799] and [800..999].
        for (int i = 0; i < num; i++) {
            // Captured before curOffset advances at the bottom of the loop, so every child except
            // the first starts with its current offset equal to its start.
            long newChunkCurOffset = curOffset;
            long newStartOffset;
            long newEndOffset;
            long newRetainContentLen;

            if (i == 0) {
                //第一个新chunk, 使用宿主startOffset
                newStartOffset = getStartOffset();
                newEndOffset = curOffset + chunkCutRetainLen - 1;
                newRetainContentLen = chunkCutRetainLen;
            } else if (i == num - 1) {
                //最后一个新chunk, 使用宿主endOffset
                newStartOffset = curOffset;
                newEndOffset = getEndOffset();
                // An end offset of zero means the end is open. In that case the last child takes
                // whatever the earlier cuts left, for example 600 - 2 * 200 = 200.
                if (newEndOffset > curOffset) {
                    newRetainContentLen = newEndOffset - curOffset + 1;
                } else {
                    newRetainContentLen = retainLen - i * chunkCutRetainLen;
                }
            } else {
                //其它, 则平均切分
                newStartOffset = curOffset;
                newEndOffset = curOffset + chunkCutRetainLen - 1;
                newRetainContentLen = chunkCutRetainLen;
            }

            // Gives temporary indices -1, -2, -3 and so on. The first child is given the host's
            // own index below.
            int newChunkIndex = -1 - i;

            DownloadChunk newChunk = new DownloadChunk.Builder(rowId).withChunkIndex(newChunkIndex)
                    .withStartOffset(newStartOffset)
                    .withCurOffset(newChunkCurOffset)
                    .withOldOffset(newChunkCurOffset)
                    .withEndOffset(newEndOffset)
                    .withChunkContentLen(newRetainContentLen).withParent(this).build();
            DownloaderLogger.debug(TAG, "divide sub chunk : " + i + " startOffset:" + newStartOffset + " curOffset:" + newChunkCurOffset + " endOffset:" + newEndOffset + " contentLen:" + newRetainContentLen);
            newChunkList.add(newChunk);
            curOffset += chunkCutRetainLen;
        }

        long reuseChunkContentLen = 0;

        // Stops before index 0, so this sums only the children that take over part of the host's
        // range (400 in the example).
        for (int i = newChunkList.size() - 1; i > 0; i--) {
            DownloadChunk childChunk = newChunkList.get(i);
            if (childChunk != null) {
                reuseChunkContentLen += childChunk.getChunkContentLen();
            }
        }
        DownloaderLogger.debug(TAG, "reuseChunkContentLen:" + reuseChunkContentLen);
        DownloadChunk hostChunk = newChunkList.get(0);
        if (hostChunk != null) {
            // With an end offset of zero, the host's range runs to the end of the target file.
            long hostChunkContentLen = getEndOffset() == 0 ? targetFileLength - getStartOffset() : getEndOffset() - getStartOffset() + 1;
            // The first child's length is the whole host range minus the reused part, which is
            // 1000 - 400 = 600 in the example, so the length includes the bytes already
            // downloaded.
            hostChunk.setChunkContentLen(hostChunkContentLen - reuseChunkContentLen);
            hostChunk.setChunkIndex(chunkIndex);
            if (listener != null) {
                listener.onChunkDivided(hostChunk.getEndOffset(), getChunkContentLen() - reuseChunkContentLen);
            }
        }
        // From here isHostChunk and hasChildren are both true, so this chunk's offsets and byte
        // counts are read from the new children.
        setChildren(newChunkList);
        return newChunkList;
    }

    public void setHostChunkIndex(int hostChunkIndex) {
        if (this.hostChunkIndex == null) {
            this.hostChunkIndex = new AtomicInteger(hostChunkIndex);
        } else {
            this.hostChunkIndex.set(hostChunkIndex);
        }
    }

    public void setChunkContentLen(long chunkContentLen) {
        this.chunkContentLen = chunkContentLen;
    }

    public void setListener(ChunkDivideListener listener) {
        this.listener = listener;
        // Resets oldOffset to the current offset, so getRetainLen measures from this point on.
        updateOldOffset();
    }

    public void bindToStatement(SQLiteStatement sqLiteStatement) {
        if (sqLiteStatement == null) {
            return;
        }
        // Binds seven values in the order rowId, chunkIndex, startOffset, curOffset, endOffset,
        // chunkContentLen, hostChunkIndex. The statement's placeholders must follow that order.
        bindIndex = 0;
        sqLiteStatement.clearBindings();
        sqLiteStatement.bindLong(++bindIndex, rowId);
        sqLiteStatement.bindLong(++bindIndex, chunkIndex);
        sqLiteStatement.bindLong(++bindIndex, startOffset);
        sqLiteStatement.bindLong(++bindIndex, getCurOffset());
        sqLiteStatement.bindLong(++bindIndex, endOffset);
        sqLiteStatement.bindLong(++bindIndex, chunkContentLen);
        sqLiteStatement.bindLong(++bindIndex, getHostChunkIndex());
    }

    public void setParent(DownloadChunk parent) {
        this.parent = parent;
        if (parent != null) {
            // A chunk with a parent takes the parent's chunkIndex, so it stops counting as a host
            // unless that index is -1.
            setHostChunkIndex(parent.getChunkIndex());
        }
    }

    public void setChildren(List<DownloadChunk> children) {
        this.children = children;
    }

    public int getHostChunkIndex() {
        return hostChunkIndex == null ? -1 : hostChunkIndex.get();
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    /**
     * A null builder leaves every field at its default, including null atomic fields, which the
     * getters check for null.
     */
    private DownloadChunk(Builder builder) {
        if (builder == null) {
            return;
        }
        // The Builder's constructor argument becomes the row id.
        this.rowId = builder.hostChunkIndex;
        this.startOffset = builder.startOffset;
        this.storedCurOffset = new AtomicLong(builder.curOffset);
        this.endOffset = builder.endOffset;
        this.chunkContentLen = builder.chunkContentLen;
        this.chunkIndex = builder.chunkIndex;
        this.oldOffset = builder.oldOffset;
        // Starts at -1, and setParent below overrides it when the builder carries a parent.
        this.hostChunkIndex = new AtomicInteger(-1);
        setParent(builder.parent);
        this.stopped = new AtomicBoolean(false);
    }

    public void setCurOffset(long desetail) {
        if (storedCurOffset != null) {
            storedCurOffset.set(desetail);
        } else {
            storedCurOffset = new AtomicLong(desetail);
        }
    }

    /**
     * 获取当前chunk的剩余可以下载的内容长度
     */
    public long getRetainLen(boolean who) {
        long curOffset = getCurOffset();
        // Example: length 1000, start 0, old offset 400, current offset 400. Passing true gives
        // 1000 - 0 = 1000.
        long retainLen = chunkContentLen - (curOffset - oldOffset);

        /**
         * duration:从非零点还原一个子chunk的情况
         */
        if (!who && curOffset == oldOffset) {
            // With false and no progress since old offset, it counts from start instead. In the
            // example this gives 1000 - 400 = 600, and the result is never below 0.
            retainLen = chunkContentLen - (curOffset - startOffset);
        }
        DownloaderLogger.debug("DownloadChunk", "contentLength:" + chunkContentLen + " curOffset:" + getCurOffset() + " oldOffset:" + oldOffset + " retainLen:" + retainLen);
        if (retainLen < 0) {
            retainLen = 0;
        }
        return retainLen;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setChunkIndex(int chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    public boolean isStopped() {
        return stopped == null ? false : stopped.get();
    }

    public DownloadChunk getHeadChunk() {
        DownloadChunk hostChunk = null;
        // Resolves the host (this chunk or its parent) and returns the host's first child. It
        // returns null when there are no children.
        if (isHostChunk()) {
            hostChunk = this;
        } else if (parent != null) {
            hostChunk = parent;
        }
        if (hostChunk != null && hostChunk.hasChildren()) {
            //返回插入位置最小chunk
            return hostChunk.getChildren().get(0);
        }
        return null;
    }

    /**
     * @return if it is original chunk return true else return false
     */
    public boolean isHostChunk() {
        return getHostChunkIndex() == -1;
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public int getRowId() {
        return this.rowId;
    }

    /**
     * 判断此任务块是否可以允许下载
     */
    public boolean isAllowedToStart() {
        //无宿主chunk，必然可以下载
        if (parent == null) {
            return true;
        }
        //不存在子chunk，则一定不可以下载
        if (!parent.hasChildren()) {
            return false;
        }

        for (int i = 0; i < parent.getChildren().size(); i++) {
            DownloadChunk childChunk = parent.getChildren().get(i);
            if (childChunk == null) {
                continue;
            }
            int position = parent.getChildren().indexOf(this);
            if (position > i && !childChunk.isCompleted()) {
                //前面存在且未下载完成的chunk，不可允许下载
                return false;
            }
            if (position == i) {
                return true;
            }
        }
        return false;
    }

    public List<DownloadChunk> getChildren() {
        return children;
    }

    public boolean isCompleted() {
        long startOffset = this.startOffset;
        // A host counts from oldOffset when that offset is larger. For example, with start 0, old
        // offset 400, current offset 1000 and length 600, it is complete.
        if (isHostChunk() && oldOffset > startOffset) {
            startOffset = oldOffset;
        }
        long readAheadLength = getCurOffset() - startOffset;
        return readAheadLength >= chunkContentLen;
    }

    /**
     * 获取下一个 Chunk 的 CurOffset
     */
    public long getNextCurOffset() {
        // Returns the current offset of the next non-null sibling after this chunk, or -1 when
        // there is no parent, no child list or no later sibling.
        if (parent == null || parent.getChildren() == null) {
            return -1;
        }
        int position = parent.getChildren().indexOf(this);
        boolean startCount = false;
        for (int i = 0; i < parent.getChildren().size(); i++) {
            DownloadChunk childChunk = parent.getChildren().get(i);
            if (childChunk == null) {
                continue;
            }
            if (startCount) {
                return childChunk.getCurOffset();
            }
            if (position == i) {
                startCount = true;
            }
        }
        return -1;
    }

    public long getStoredCurOffset() {
        return storedCurOffset != null ? storedCurOffset.get() : 0;
    }

    public long getStartOffset() {
        return startOffset;
    }

    /**
     * 获取此chunk的curOffset,如果没有子chunk,则使用自己的curOffset
     * 否则检测第一个未下载完成的子chunk的curOffset为宿主curOffset
     * 如果子chunk都已经下载完成,于是使用最大curOffset为宿主curOffset
     *
     * @return curOffset
     */
    public long getCurOffset() {
        if (!isHostChunk() || !hasChildren()) {
            return getStoredCurOffset();
        }
        // Example: children with stored offsets 600 (completed), 700 (incomplete) and 800. The
        // result is 700. If every child is completed, the largest stored offset is used, and if
        // every child is null, the result is 0.
        long curOffset = 0;
        for (int i = 0; i < children.size(); i++) {
            DownloadChunk childChunk = children.get(i);
            if (childChunk == null) {
                continue;
            }
            if (!childChunk.isCompleted()) {
                return childChunk.getStoredCurOffset();
            } else if (curOffset < childChunk.getStoredCurOffset()) {
                curOffset = childChunk.getStoredCurOffset();
            }
        }
        return curOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    /**
     * 获取已经下载的字节数
     *
     * @return Bytes
     */
    public long getDownloadedBytes() {
        //the chunk without child, and the child running the original chunk will use this path
        long downloadedBytes = getCurOffset() - startOffset;
        // With children, the total is the sum of each child's current offset minus its start,
        // replacing the chunk's own count.
        if (hasChildren()) {
            downloadedBytes = 0L;
            for (int i = 0; i < children.size(); i++) {
                DownloadChunk childChunk = children.get(i);
                if (childChunk != null) {
                    downloadedBytes += childChunk.getCurOffset() - childChunk.getStartOffset();
                }
            }
        }
        return downloadedBytes;
    }

    public long getChunkContentLen() {
        return chunkContentLen;
    }

    public void updateOldOffset() {
        this.oldOffset = getCurOffset();
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    /**
     * A missing curOffset, hostChunkIndex or chunkContentLen column defaults to 0, -1 or 0.
     * oldOffset, parent and listener are not restored.
     */
    public DownloadChunk(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        this.chunkIndex = cursor.getInt(cursor.getColumnIndex("chunkIndex"));
        this.startOffset = cursor.getLong(cursor.getColumnIndex("startOffset"));
        int curOffsetIndex = cursor.getColumnIndex("curOffset");
        if (curOffsetIndex != -1) {
            this.storedCurOffset = new AtomicLong(cursor.getLong(curOffsetIndex));
        } else {
            this.storedCurOffset = new AtomicLong(0);
        }
        this.endOffset = cursor.getLong(cursor.getColumnIndex("endOffset"));
        int hostChunkIndexInt = cursor.getColumnIndex("hostChunkIndex");
        if (hostChunkIndexInt != -1) {
            this.hostChunkIndex = new AtomicInteger(cursor.getInt(hostChunkIndexInt));
        } else {
            this.hostChunkIndex = new AtomicInteger(-1);
        }
        int chunkContentLenIndex = cursor.getColumnIndex("chunkContentLen");
        if (chunkContentLenIndex != -1) {
            this.chunkContentLen = cursor.getLong(chunkContentLenIndex);
        }
        this.stopped = new AtomicBoolean(false);
    }

    /**
     * Fields not set stay 0, and parent stays null, which keeps the built chunk a host.
     */
    public static class Builder {
        private int hostChunkIndex;
        private long startOffset;
        private long curOffset;
        private long endOffset;
        private long chunkContentLen;
        private int chunkIndex;
        private long oldOffset;
        private DownloadChunk parent;


        public Builder(int hostChunkIndex) {
            this.hostChunkIndex = hostChunkIndex;
        }

        public Builder withEndOffset(long endOffset) {
            this.endOffset = endOffset;
            return this;
        }

        public Builder withChunkIndex(int chunkIndex) {
            this.chunkIndex = chunkIndex;
            return this;
        }

        public Builder withStartOffset(long startOffset) {
            this.startOffset = startOffset;
            return this;
        }

        public Builder withParent(DownloadChunk parent) {
            this.parent = parent;
            return this;
        }

        public DownloadChunk build() {
            return new DownloadChunk(this);
        }

        public Builder withCurOffset(long curOffset) {
            this.curOffset = curOffset;
            return this;
        }

        public Builder withChunkContentLen(long chunkContentLen) {
            this.chunkContentLen = chunkContentLen;
            return this;
        }

        public Builder withOldOffset(long oldOffset) {
            this.oldOffset = oldOffset;
            return this;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeInt(this.rowId);
        dest.writeLong(this.startOffset);
        dest.writeLong(this.storedCurOffset != null ? this.storedCurOffset.get() : 0);
        dest.writeLong(this.endOffset);
        dest.writeLong(this.chunkContentLen);
        dest.writeInt(this.chunkIndex);
        dest.writeInt(this.hostChunkIndex != null ? this.hostChunkIndex.get() : -1);
    }

    /**
     * Leaves stopped null, and parent, children and oldOffset at their defaults.
     */
    protected DownloadChunk(Parcel in) {
        this.rowId = in.readInt();
        this.startOffset = in.readLong();
        this.storedCurOffset = new AtomicLong(in.readLong());
        this.endOffset = in.readLong();
        this.chunkContentLen = in.readLong();
        this.chunkIndex = in.readInt();
        this.hostChunkIndex = new AtomicInteger(in.readInt());
    }

    public static final Parcelable.Creator<DownloadChunk> CREATOR = new Parcelable.Creator<DownloadChunk>() {
        @Override
        public DownloadChunk createFromParcel(Parcel source) {
            return new DownloadChunk(source);
        }

        @Override
        public DownloadChunk[] newArray(int size) {
            return new DownloadChunk[size];
        }
    };
}
