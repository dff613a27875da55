/*
 * Derives download progress from a list of segments that both methods walk in list order, so
 * callers pass it sorted by start offset.
 */
package com.ss.android.socialbase.downloader.segment;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.List;

/**
 * Segment进度工具类
 */
public class SegmentProgress {
    /**
     * 计算连续进度
     */
    public static long contiguousProgress(@NonNull List<Segment2> segments) {
        long progress = 0;
        final int size = segments.size();
        for (int i = 0; i < size; i++) {
            Segment2 segment = segments.get(i);
            // Stops at the first gap. For segments starting at 0 (read to 100), 100 (read to 250)
            // and 400, progress is 250, because 400 lies past it.
            if (segment.getStartOffset() > progress) {
                break;
            }

            if (segment.getReadOffset() > progress) {
                progress = segment.getReadOffset();
            }
        }
        return progress;
    }

    /**
     * 合并相互重叠的已下载区间后计算已下载字节数
     */
    public static long mergedDownloadedBytes(@NonNull List<Segment2> segments) {
        long total = 0;
        long runStart = -1;
        long runEnd = -1;

        // Overlapping [start, currentOffset) ranges are merged before counting. Ranges [0,100),
        // [50,150) and [300,350) give 150 + 50 = 200.
        for (Segment2 segment : segments) {
            if (runStart == -1) {
                if (segment.getDownloadedBytes() > 0) {
                    runStart = segment.getStartOffset();
                    runEnd = segment.getCurrentOffset();
                }
                continue;
            }

            // A segment starting inside the current run extends it even when that segment has no
            // downloaded bytes.
            if (segment.getStartOffset() <= runEnd) {
                if (segment.getCurrentOffset() > runEnd) {
                    runEnd = segment.getCurrentOffset();
                }
                continue;
            }

            total += runEnd - runStart;
            runStart = -1;
            runEnd = -1;
            if (segment.getDownloadedBytes() > 0) {
                runStart = segment.getStartOffset();
                runEnd = segment.getCurrentOffset();
            }
        }

        if (runStart >= 0 && runEnd > runStart) {
            total += runEnd - runStart;
        }

        return total;
    }
}
