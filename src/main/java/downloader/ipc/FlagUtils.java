/*
 * Checks the download component's global flag value against a mask; a multi-bit mask passes only
 * when all its bits are set, and a mask of 0 always passes.
 */
package downloader.ipc;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

@Deprecated
public class FlagUtils {

    public static boolean hasFlag(int flag) {
        // 判断全局开关值是否包含指定的全部标志位
        return (DownloadComponentManager.getDownloadFlag() & flag) == flag;
    }
}
