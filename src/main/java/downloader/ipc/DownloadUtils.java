/*
 * Static helpers for the downloader: they read HTTP response headers (Content-Length,
 * Content-Range, Content-Disposition, Cache-Control), build Range request headers, map thrown
 * exceptions onto BaseException error codes and decide retries, finish a download by moving the
 * temp file to its target name with an md5 check, and answer questions about processes, the
 * network and storage. The two saveFileAsTargetName variants drive the finishing path: they
 * inspect the target and temp files, call moveFile (which falls back to copyFile and then
 * copyFileWithChannel), verify the result with Md5Checker, and report through
 * DownloadErrorListener. Several answers are cached in static fields for the life of the process:
 * the ConnectivityManager, the process name and the main-process and downloader-process flags.
 * savingTempFiles and tempSaveCallbacks are changed only while holding the savingTempFiles lock;
 * together they let later saves of the same task id queue their listeners until the first save
 * reports.
 */
package downloader.ipc;

import downloader.aidl.depend.DownloadErrorListener;
import downloader.aidl.depend.RangeProvider;
import sdk.download.core.common.base.constants.ListenerType;
import app.downloader.log.DownloaderLogger;
import sdk.download.core.base.module.report.TaskReporter;
import downloader.network.Connection;
import sdk.download.core.common.base.setting.DownloadSettings;
import ttmd5.Md5Checker;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHolder;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.impls.DownloadHandleService;
import com.ss.android.socialbase.downloader.impls.DownloadStoreFactory;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.ChunkFileWriter;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.KeyValuePair;
import com.ss.android.socialbase.downloader.exception.ResponseCodeException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.internal.http2.StreamResetException;

import org.json.JSONObject;

/**
 * 下载工具类
 */
public class DownloadUtils {

    /**
     * Log tag shared by every DownloaderLogger and Log call in this class.
     */
    private static final String TAG = "OooO";

    /**
     * 用于解析Content-Range的Pattern
     */
    private static final Pattern contentRangePattern = Pattern.compile(".*\\d+ *- *(\\d+) */ *\\d+");

    /**
     * Filled lazily by getConnectivityManager and never cleared; there is no lock, so two threads
     * may both look it up and the last write is kept.
     */
    private static ConnectivityManager connectivityManager;
    /**
     * Null means isMainProcess has not run yet; once set, the answer is reused even if it was
     * computed from a null process name.
     */
    private static Boolean isMainProcessCache;
    /**
     * Written by getProcessName; because an empty or null value triggers a new lookup, a failed
     * lookup is retried on the next call instead of being cached.
     */
    private static String processNameCache = null;
    /**
     * Null until isDownloaderProcess first runs; after that the stored answer is returned without
     * reading the process name again.
     */
    private static Boolean isDownloaderProcessCache;


    /**
     * 当前正在保存临时文件的任务ID，相同id的任务再次保存时只登记回调
     */
    private static volatile SparseArray<Boolean> savingTempFiles = new SparseArray<>();
    /**
     * 保存临时文件回调
     */
    private static volatile SparseArray<List<DownloadErrorListener>> tempSaveCallbacks = new SparseArray<>();

    /**
     * Lowercase digits indexed by a 4-bit value from 0 to 15, so bytesToHex and md5Hex always
     * produce lowercase hex.
     */
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Both Content-Disposition patterns are compiled on first use by
     * parseContentDispositionFileName and kept for later calls.
     */
    private static Pattern attachmentQuotedPattern = null;
    private static Pattern attachmentPattern = null;

    /**
     * 将十六进制字符串按utf-8解码为字符串，解码失败返回原字符串
     */
    public static String hexToString(String hex) {
        // Null or empty input returns null, not the input itself.
        if (TextUtils.isEmpty(hex)) {
            return null;
        }
        // Each pair of characters becomes one byte, so a trailing odd character is ignored: "4142"
        // gives bytes 0x41 0x42 and decodes to "AB", while "414" gives only 0x41 and decodes to
        // "A".
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int start = i * 2;
            int end = start + 2;
            try {
                // A pair that does not parse as hex is logged and leaves that byte at 0, and
                // decoding goes on with the next pair.
                bytes[i] = (byte) (Integer.parseInt(hex.substring(start, end), 16) & 0xff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The decoded text is written back into the parameter, so if UTF-8 decoding throws, the
        // original hex string is returned unchanged.
        try {
            hex = new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hex;
    }

    /**
     * 校验文件的md5，返回校验状态码
     */
    public static int checkMd5Status(File file, String md5) {
        // Returns the raw Md5Checker status; isMd5CheckPassed and getTTMd5CheckDescription
        // interpret it.
        return Md5Checker.checkMd5(md5, file);
    }

    /**
     * 将Object强转为Integer，如果失败返回默认值
     */
    public static int toIntOrDefault(Object value, int defaultValue) {
        try {
            // Only an Integer passes this cast; a Long or a String throws ClassCastException and
            // gives defaultValue, while a null value throws NullPointerException on unboxing,
            // which is not caught.
            return (int) value;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * 获取content-length，没有Content-Length时按标志位从Content-Range计算
     *
     * @param conn 网络连接
     * @return 成功返回大小，失败返回-1
     */
    public static long getContentLength(Connection conn) {
        // -1 is the same value that isLengthUnknown and isChunkedOrUnknownLength treat as an
        // unknown length.
        if (conn == null) {
            return -1;
        }

        long contentLength = -1;
        String contentLengthHeader = getHeaderIgnoreCase(conn, "Content-Length");
        // The Content-Range fallback is used only when the header is missing or empty and flag 1
        // is set. Otherwise the header is parsed, and a null, empty or non-numeric value makes
        // parseLong throw, which leaves -1. Example: "1024" gives 1024, and "abc" gives -1.
        if (TextUtils.isEmpty(contentLengthHeader) && FlagUtils.hasFlag(1)) {
            contentLength = getContentLengthFromRange(conn);
        } else {
            try {
                contentLength = Long.parseLong(contentLengthHeader);
            } catch (NumberFormatException ignore) {
            }
        }

        return contentLength;
    }

    /**
     * 获取数值型的ListenerType
     *
     * @param value int类型value
     * @return ListenerType
     */
    public static ListenerType getThreadTypeByOrdinal(int value) {
        // Any value that is not the ordinal of SUB or NOTIFICATION, including negative or
        // out-of-range values, falls back to MAIN.
        ListenerType threadType = ListenerType.MAIN;

        if (value == ListenerType.SUB.ordinal()) {
            threadType = ListenerType.SUB;
        } else if (value == ListenerType.NOTIFICATION.ordinal()) {
            threadType = ListenerType.NOTIFICATION;
        }

        return threadType;
    }

    /**
     * 检查状态码，是否成功（200，201，0）
     *
     * @param statusCode 状态码
     * @return 状态码是否合法
     */
    public static boolean isSuccessCode(int statusCode) {
        // Besides 200 and 201, a status of 0 also counts as success here.
        return statusCode == 200
                || statusCode == 201
                || statusCode == 0;
    }

    /**
     * 检查状态码是否为206或200
     *
     * @param statusCode 状态码
     * @return 是否为206或200
     */
    public static boolean isPartialOrOkCode(int statusCode) {
        return statusCode == 206
                || statusCode == 200;
    }

    /**
     * @param len 传入的返回的contentLen
     * @return 长度是否未知
     */
    public static boolean isLengthUnknown(long len) {
        // Content-Length不合法（-1）
        return len == -1;
    }

    /**
     * @param dir        文件夹路径
     * @param fileName   下载后文件名
     * @param createMode 创建file的模式
     * @return 返回可写入的文件
     * @throws BaseException 路径为空、是目录或无法创建时抛出
     */
    public static ChunkFileWriter createFileInfo(String dir, String fileName, int createMode) throws BaseException {
        // Checks run in order: an empty dir or name gives 1021, then an existing directory at the
        // file path gives 1035, then the directory and file are created only if the file is
        // missing.
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName)) {
            throw new BaseException(1021,
                    new IOException("path must be not empty"));
        }

        File file = new File(dir, fileName);
        // An existing regular file is not truncated or recreated; it is handed to ChunkFileWriter
        // as it is.
        if (file.exists() && file.isDirectory()) {
            throw new BaseException(1035,
                    new IOException(String.format("path is :%s, path is directory:%B:", dir, file.isDirectory())));
        }
        if (!file.exists()) {
            try {
                // 没有dir时，创建DIR
                File dirFile = new File(dir);
                // When the directory path is taken by a regular file, that file is deleted and
                // 1031 is still thrown, so a second call finds the path free and goes on to
                // mkdirs.
                if (!dirFile.exists() || !dirFile.isDirectory()) {
                    // 同名文件占用了目录路径，删除后报错
                    if (dirFile.exists()) {
                        dirFile.delete();
                        throw new BaseException(1031, "download savePath is not directory");
                    } else {
                        if (!dirFile.mkdirs()) {
                            throw new BaseException(1030,
                                    "download savePath directory can not created");
                        }
                    }
                }
                // 创建file
                file.createNewFile();
            } catch (IOException e) {
                // Any IOException from file creation is wrapped as error 1036. The boolean
                // returned by createNewFile is not checked.
                throw new BaseException(1036, e);
            }
        }
        // createMode is passed to ChunkFileWriter unchanged.
        ChunkFileWriter fileWriter = new ChunkFileWriter(file, createMode);
        return fileWriter;
    }

    /**
     * 获取ConnectivityManager，并缓存
     */
    public static ConnectivityManager getConnectivityManager(Context context) {
        // Only the first call uses its context to fetch the service; later calls return the cached
        // manager whatever context they pass.
        ConnectivityManager manager = connectivityManager;
        if (manager == null) {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            manager = (ConnectivityManager) context.getSystemService("connectivity");
            connectivityManager = manager;
        }
        return manager;
    }

    /**
     * 从Content-Disposition中获取文件名，没有时使用url的md5
     */
    public static String getFileNameFromResponse(Connection connection, String url) {
        // The header value goes through parseContentDispositionFileName and then getBaseName. An
        // empty result falls back to the 32-character lowercase md5 hex of the url, which is
        // itself null when the url is null or empty.
        String fileName = getBaseName(parseContentDispositionFileName(connection.getResponseHeaderField("Content-Disposition")));
        return TextUtils.isEmpty(fileName) ? md5Hex(url) : fileName;
    }

    /**
     * 去掉文件名中的目录部分，"."和".."返回null
     */
    private static String getBaseName(String name) {
        if (name == null) {
            return null;
        }
        // Both separator kinds are handled, so "../a/b.apk" and "..\\b.apk" both give "b.apk". A
        // name ending in a separator gives "", which the caller treats as empty and replaces with
        // the url md5.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String baseName = name.substring(index + 1);
        if (".".equals(baseName) || "..".equals(baseName)) {
            return null;
        }
        return baseName;
    }

    /**
     * String 强转，如果出现异常，返回默认值
     */
    public static String toStringOrDefault(Object value, String defaultValue) {
        try {
            // Casting null to String succeeds, so a null value returns null rather than
            // defaultValue; only a non-String object returns the default.
            return (String) value;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * 截取字符串前maxLength个字符
     */
    public static String truncate(String value, int maxLength) {
        // A zero limit always returns "". Otherwise null, empty or short values come back
        // unchanged, and "abcdef" with 3 gives "abc".
        if (maxLength == 0) {
            return "";
        }
        return !TextUtils.isEmpty(value) && value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * 根据配置download_dir中的dir_name生成子目录名，最长255个字符
     */
    public static String getDownloadSubDir(String fileName, DownloadSettings settings) {
        // Null settings or no download_dir object give "". A missing dir_name reads as "" through
        // optString, so the method also returns "" then.
        if (settings != null) {
            JSONObject dirConfig = settings.optJSONObject("download_dir");
            if (dirConfig != null) {
                String dirName = dirConfig.optString("dir_name");
                // A single leading slash is removed so the result stays relative: "/apps/%s"
                // becomes "apps/%s".
                if (!TextUtils.isEmpty(dirName) && dirName.startsWith("/")) {
                    dirName = dirName.substring(1);
                }
                if (!TextUtils.isEmpty(dirName)) {
                    // Without a %s placeholder the file name is appended directly, so "apps/" with
                    // "game.apk" gives "apps/game.apk" and "apps" gives "appsgame.apk". With a
                    // placeholder, "apps/%s" gives "apps/game.apk"; if formatting throws, the
                    // template is kept as it is.
                    if (!dirName.contains("%s")) {
                        dirName = dirName + fileName;
                    } else {
                        try {
                            dirName = String.format(dirName, fileName);
                        } catch (Throwable ignore) {
                        }
                    }
                    // Over 255 characters, the last 255 characters are kept, so the end of the
                    // name survives and the start is dropped.
                    if (dirName.length() > 255) {
                        return dirName.substring(dirName.length() - 255);
                    }
                }
                return dirName;
            }
        }
        return "";
    }

    /**
     * 拼接文件路径
     *
     * @param dirPath  文件夹路径
     * @param fileName 文件名
     * @return 拼接后的文件路径
     */
    public static String joinPath(String dirPath, String fileName) {
        if (!TextUtils.isEmpty(dirPath) && !TextUtils.isEmpty(fileName)) {
            // The separator is always inserted, even when dirPath already ends with one, so
            // "/sdcard/" and "a.apk" give "/sdcard//a.apk". An empty part gives null.
            return String.format("%s%s%s", dirPath, File.separator, fileName);
        }
        return null;
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Whole-array form of the ranged overload; null throws NullPointerException with the
        // message "bytes is null".
        Objects.requireNonNull(bytes, "bytes is null");
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String getTempFileName(String filePath, String dir, String fileName) {
        // Returns null when both directories are empty or the file name is empty; when both are
        // set, dir wins over filePath.
        if ((TextUtils.isEmpty(filePath) && TextUtils.isEmpty(dir)) || TextUtils.isEmpty(fileName)) {
            return null;
        }

        String tempFilePath;
        if (!TextUtils.isEmpty(dir)) {
            tempFilePath = joinPath(dir, fileName);
        } else {
            tempFilePath = joinPath(filePath, fileName);
        }

        if (TextUtils.isEmpty(tempFilePath)) {
            return null;
        }

        // Example: dir "/d" and name "a.apk" give "/d/a.apk.tp", the same suffix that
        // appendTempSuffix adds.
        return String.format("%s.tp", tempFilePath);
    }

    /**
     * 字节数组的指定区间转十六进制字符串
     */
    public static String bytesToHex(byte[] bytes, int offset, int length) {
        Objects.requireNonNull(bytes, "bytes is null");
        // The range must lie inside the array: offset 2 with length 3 on a 4-byte array throws
        // IndexOutOfBoundsException.
        if (offset < 0 || offset + length > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        int charCount = length * 2;
        char[] chars = new char[charCount];
        int index = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 0xff turns a negative byte into 0 to 255 before it is split into
            // nibbles: byte -1 gives 255 and "ff", and 0x0A gives "0a".
            int value = bytes[i + offset] & 0xff;
            chars[index++] = HEX_DIGITS[value >> 4];
            chars[index++] = HEX_DIGITS[value & 0xf];
        }
        return new String(chars, 0, charCount);
    }

    /**
     * SparseArray转HashMap
     */
    public static <K> HashMap<Integer, K> sparseArrayToMap(SparseArray<K> sparseArray) {
        // A null array gives null, and an empty array gives an empty map.
        if (sparseArray == null) {
            return null;
        }

        // Keys are read in the SparseArray's ascending key order, but the HashMap does not keep
        // that order.
        HashMap<Integer, K> resultMap = new HashMap<>();
        int size = sparseArray.size();
        for (int i = 0; i < size; i++) {
            int key = sparseArray.keyAt(i);
            K value = sparseArray.valueAt(i);

            resultMap.put(key, value);
        }

        return resultMap;
    }

    /**
     * 构建带Range的请求头
     *
     * @param headers        请求头
     * @param extraHeader    If-Match的值
     * @param currenrOffset  Chunk中目前的offset
     * @param endOffSet      Chunk结束的Offset
     * @return 请求头列表
     */
    public static List<KeyValuePair> addRangeHeaders(List<KeyValuePair> headers, String extraHeader,
                                          long currenrOffset, long endOffSet) {
        List<KeyValuePair> httpHeaders = new ArrayList<>();

        // The caller's list is copied into a new list and not modified; null entries are dropped.
        if (headers != null && headers.size() > 0) {
            for (KeyValuePair kvPair : headers) {
                if (kvPair != null) {
                    httpHeaders.add(kvPair);
                }
            }
        }

        // 增加If-Match请求头以保证range访问的资源一致
        if (!TextUtils.isEmpty(extraHeader)) {
            httpHeaders.add(new KeyValuePair("If-Match", extraHeader));
        }


        // Asking for identity encoding keeps the response uncompressed, so the byte offsets in
        // Range match the bytes written to the chunk.
        httpHeaders.add(new KeyValuePair("Accept-Encoding", "identity"));

        String rangeValue;
        // An end offset of 0 or less asks for the rest of the resource: offset 1000 with end 0
        // gives "bytes=1000-", and end 1999 gives "bytes=1000-1999", an inclusive range of 1000
        // bytes.
        if (endOffSet <= 0) {
            // 无结束偏移量
            rangeValue = String.format("bytes=%s-", currenrOffset);
        } else {
            rangeValue = String.format("bytes=%s-%s", currenrOffset, endOffSet);
        }

        // 添加Range请求头并打印日志
        httpHeaders.add(new KeyValuePair("Range", rangeValue));
        DownloaderLogger.debug(TAG, " range CurrentOffset:" + currenrOffset + " EndOffset:" + endOffSet + ", range = " + rangeValue);

        return httpHeaders;
    }

    /**
     * 将分片按主分片组织，子分片挂到对应的主分片下；没有主分片时返回原列表
     */
    public static List<DownloadChunk> assembleHostChunks(List<DownloadChunk> chunks) {
        // Host chunks are keyed by getChunkIndex(), and other chunks find their host through getHostChunkIndex().
        // Input order does not matter, because a child seen before its host waits in
        // pendingChunks.
        SparseArray<DownloadChunk> hostChunks = new SparseArray<>();
        // 主分片尚未出现时暂存的子分片
        SparseArray<List<DownloadChunk>> pendingChunks = new SparseArray<>();
        // Example: [child of 0, host 0, child of 0] gives one host with two children. The first
        // child waits in pendingChunks, host 0 takes that list as its children, and the third
        // child is appended to the same list.
        for (DownloadChunk chunk : chunks) {
            if (chunk == null) {
                continue;
            }
            // A later host with an index already seen replaces the earlier one in hostChunks. A
            // host that finds waiting children replaces its own children list with them.
            if (chunk.isHostChunk()) {
                hostChunks.put(chunk.getChunkIndex(), chunk);
                List<DownloadChunk> children = pendingChunks.get(chunk.getChunkIndex());
                if (children != null) {
                    for (DownloadChunk child : children) {
                        child.setParent(chunk);
                    }
                    chunk.setChildren(children);
                }
                continue;
            }
            // A child whose host is already known is linked both ways at once, and the host gets a
            // new children list if it has none.
            DownloadChunk hostChunk = hostChunks.get(chunk.getHostChunkIndex());
            if (hostChunk != null) {
                List<DownloadChunk> children = hostChunk.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    hostChunk.setChildren(children);
                }
                chunk.setParent(hostChunk);
                children.add(chunk);
                continue;
            }
            // Children whose host index never shows up stay in pendingChunks and do not appear in
            // the result.
            List<DownloadChunk> pending = pendingChunks.get(chunk.getHostChunkIndex());
            if (pending == null) {
                pending = new ArrayList<>();
                pendingChunks.put(chunk.getHostChunkIndex(), pending);
            }
            pending.add(chunk);
        }
        // Hosts come out in ascending chunk-index order, because that is the key order SparseArray
        // keeps, whatever the input order was.
        List<DownloadChunk> result = new ArrayList<>();
        for (int i = 0; i < hostChunks.size(); i++) {
            result.add(hostChunks.get(hostChunks.keyAt(i)));
        }
        // With no host chunk at all, the input list is returned as it is, child chunks included.
        return !result.isEmpty() ? result : chunks;
    }

    /**
     * 根据分片的当前偏移和结束偏移构建Range请求头
     */
    public static List<KeyValuePair> addRangeHeadersForChunk(List<KeyValuePair> list, String userAgent,
                                                  DownloadChunk chunk) {
        // The String argument becomes the If-Match value in addRangeHeaders, and the range runs
        // from getCurOffset() to getEndOffset(), open-ended when the end is 0 or less.
        return addRangeHeaders(list, userAgent, chunk.getCurOffset(), chunk.getEndOffset());
    }

    /**
     * 将临时文件重命名为目标文件，相同id的任务正在保存时只登记回调
     */
    public static void saveFileAsTargetName(DownloadInfo info, RangeProvider monitorDepend,
                                            DownloadErrorListener listener) {
        String tag = TAG;
        DownloaderLogger.debug(tag, "saveFileAsTargetName targetName is " + info.getTargetFilePath());
        try {
            // The check and the marking of the task id happen under one lock, so only one caller
            // per id goes on to touch files. Later callers add their listener to tempSaveCallbacks
            // and return at once. Every path after this block calls handleTempSaveCallback, which
            // reports to those queued listeners and clears the mark.
            synchronized (savingTempFiles) {
                if (savingTempFiles.get(info.getId()) == Boolean.TRUE) {
                    DownloaderLogger.debug(tag, "has another same task is saving temp file");
                    if (listener != null) {
                        List<DownloadErrorListener> callbacks = tempSaveCallbacks.get(info.getId());
                        if (callbacks == null) {
                            callbacks = new ArrayList<>();
                            tempSaveCallbacks.put(info.getId(), callbacks);
                        }
                        callbacks.add(listener);
                    }
                    return;
                }
                DownloaderLogger.debug(tag, "saveTempFileStatusMap put id:" + info.getId());
                savingTempFiles.put(info.getId(), Boolean.TRUE);
            }
            // The temp file lives under getTempPath/getTempName and the target under
            // getSavePath/getName; they may be in different directories, which is why moveFile can
            // need its copy fallback.
            File tempFile = new File(info.getTempPath(), info.getTempName());
            File targetFile = new File(info.getSavePath(), info.getName());
            boolean needMove;
            // A target that already passes the md5 check (status 0, or 2 for an empty md5)
            // completes the save without touching the temp file.
            if (targetFile.exists()) {
                DownloaderLogger.debug(tag, "targetFile exist");
                int checkStatus = checkMd5Status(targetFile, info.getMd5());
                if (isMd5CheckPassed(checkStatus)) {
                    DownloaderLogger.debug(tag, "tempFile not exist , targetFile exists and md5 check valid");
                    info.setTtMd5CheckStatus(checkStatus);
                    if (listener != null) {
                        listener.onComplete();
                    }
                    handleTempSaveCallback(info.getId(), true, null);
                    needMove = false;
                } else {
                    // A failed md5 on the target with no temp file reports 1005 right away, yet
                    // the bad target is still deleted below. A failed md5 with a temp file present
                    // marks the move as needed.
                    if (!tempFile.exists()) {
                        BaseException exception = new BaseException(1005,
                                String.format("Can't save the temp downloaded file(%s/%s) to the target file(%s/%s) because tempFile is not exist and target file is exist but md5 verify invalid :%s",
                                        info.getTempPath(), info.getTempName(), info.getSavePath(), info.getName(),
                                        getTTMd5CheckDescription(checkStatus)));
                        if (listener != null) {
                            listener.onError(exception);
                        }
                        handleTempSaveCallback(info.getId(), false, exception);
                        needMove = false;
                    } else {
                        needMove = true;
                    }
                    // If deleting the bad target fails and an error was already reported, only the
                    // TaskReporter gets a 1038 report, and only when monitorDepend is given. If a
                    // move was pending, it is cancelled and listeners get 1037.
                    if (!targetFile.delete()) {
                        if (!needMove) {
                            if (monitorDepend != null) {
                                TaskReporter.reportError(monitorDepend, info,
                                        new BaseException(1038,
                                                "tempFile is not exist and target file is exist but md5 verify invalid, delete target file failed"),
                                        info.getStatus());
                            }
                        } else {
                            BaseException exception = new BaseException(1037,
                                    "delete targetPath file existed with md5 check invalid status:"
                                            + getTTMd5CheckDescription(checkStatus));
                            if (listener != null) {
                                listener.onError(exception);
                            }
                            handleTempSaveCallback(info.getId(), false, exception);
                            needMove = false;
                        }
                    }
                }
            } else if (tempFile.exists()) {
                needMove = true;
            } else {
                BaseException exception = new BaseException(1005,
                        String.format("Can't save the temp downloaded file(%s/%s) to the target file(%s/%s) because tempFile is not exist",
                                info.getTempPath(), info.getTempName(), info.getSavePath(), info.getName()));
                if (listener != null) {
                    listener.onError(exception);
                }
                handleTempSaveCallback(info.getId(), false, exception);
                needMove = false;
            }
            if (needMove) {
                boolean moveFailed;
                BaseException exception;
                try {
                    // A false return from moveFile means neither the rename nor the copy
                    // succeeded.
                    moveFailed = !moveFile(tempFile, targetFile);
                    exception = null;
                } catch (BaseException e) {
                    exception = e;
                    // When moveFile throws, the setting decides the outcome. If
                    // fix_file_rename_failed is enabled, the caught exception is reported as the
                    // failure. If it is disabled, the move counts as successful and the md5 check
                    // below runs on whatever is at the target.
                    moveFailed = DownloadSettings.obtain(info.getId()).isEnabled("fix_file_rename_failed");
                }
                if (moveFailed) {
                    if (exception == null) {
                        exception = new BaseException(1038,
                                String.format("Can't save the temp downloaded file(%s/%s) to the target file(%s/%s)",
                                        info.getTempPath(), info.getTempName(), info.getSavePath(), info.getName()));
                    }
                    if (listener != null) {
                        listener.onError(exception);
                    }
                    handleTempSaveCallback(info.getId(), false, exception);
                } else {
                    // Levels: 0 or less skips the check, 1 only records the status on info, and 2
                    // (the default) or more also fails the save with 1034 when the check does not
                    // pass.
                    int checkLevel = DownloadSettings.obtain(info.getId())
                            .optInt("download_finish_check_ttmd5", 2);
                    if (checkLevel > 0) {
                        int checkStatus = checkMd5Status(targetFile, info.getMd5());
                        info.setTtMd5CheckStatus(checkStatus);
                        if (checkLevel >= 2 && !isMd5CheckPassed(checkStatus)) {
                            BaseException md5Exception = new BaseException(1034,
                                    getTTMd5CheckDescription(checkStatus));
                            if (listener != null) {
                                listener.onError(md5Exception);
                            }
                            handleTempSaveCallback(info.getId(), false, md5Exception);
                            // A target that fails the strict check is removed together with the
                            // temp file, so a retry starts from nothing.
                            deleteAllDownloadFiles(info);
                            return;
                        }
                    }
                    if (listener != null) {
                        listener.onComplete();
                    }
                    handleTempSaveCallback(info.getId(), true, null);
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including one thrown by a listener, becomes error 1038 with the
            // message prefixed "saveFileAsTargetName-", and still clears the id's saving mark.
            DownloaderLogger.debug(TAG, "saveFileAsTargetName throwable " + e.getMessage());
            BaseException exception = new BaseException(1038, buildErrorMessage(e, "saveFileAsTargetName"));
            if (listener != null) {
                listener.onError(exception);
            }
            handleTempSaveCallback(info.getId(), false, exception);
        }
    }

    /**
     * 将Map中的数据放入SparseArray
     */
    public static <K> void putAllToSparseArray(SparseArray<K> sparseArray, Map<Integer, K> map) {
        if (map == null || sparseArray == null) {
            return;
        }

        // Null keys are skipped. Existing keys in the SparseArray are overwritten, and entries
        // that are not in the map are kept.
        Iterator<Integer> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = iterator.next();
            if (key != null) {
                K value = map.get(key);
                sparseArray.put(key, value);
            }
        }
    }

    /**
     * 通知等待中的回调并清除保存状态
     */
    private static void handleTempSaveCallback(int id, boolean success, BaseException exception) {
        // The same outcome is delivered to every queued listener while the lock is held, so saves
        // of any id on other threads wait until these callbacks return. Both entries are then
        // removed, so the next save of this id starts fresh.
        synchronized (savingTempFiles) {
            List<DownloadErrorListener> callbacks = tempSaveCallbacks.get(id);
            if (callbacks != null) {
                for (DownloadErrorListener callback : callbacks) {
                    if (callback != null) {
                        if (success) {
                            callback.onComplete();
                            continue;
                        }
                        callback.onError(exception);
                    }
                }
            }
            DownloaderLogger.debug(TAG, "handleTempSaveCallback id:" + id);
            tempSaveCallbacks.remove(id);
            savingTempFiles.remove(id);
        }
    }

    /**
     * 删除目标文件和临时文件
     */
    public static void deleteAllDownloadFiles(DownloadInfo info) {
        // Removes the target as well as the temp file, unlike deleteDownloadFiles with false.
        deleteDownloadFiles(info, true);
    }

    /**
     * 将临时文件重命名为目标文件，结果同时通知下载服务中的任务信息
     */
    public static void saveFileAsTargetNameByService(DownloadInfo info, DownloadErrorListener listener) {
        String tag = TAG;
        DownloaderLogger.debug(tag, "saveFileAsTargetName targetName is " + info.getTargetFilePath());
        try {
            File tempFile = new File(info.getTempPath(), info.getTempName());
            File targetFile = new File(info.getSavePath(), info.getName());
            // Coordination here goes through the service's DownloadInfo for the same id, using
            // isCallbackPending, addTempSaveCallback and notifyTempSaveCallbacks, and not through
            // the static savingTempFiles map. A null serviceInfo turns all of that off.
            DownloadInfo serviceInfo = DownloadServiceHolder.getInstance(DownloadComponentManager.getAppContext()).getDownloadInfo(info.getId());
            // With no temp file and no valid target, the code falls through to the move step.
            // There renameTo fails and copyFileWithDate returns false for a missing source, so the
            // listener gets 1038 ending in "temp file is exist: false".
            if (!tempFile.exists()) {
                DownloaderLogger.debug(tag, "tempFile not exist");
                if (targetFile.exists()) {
                    DownloaderLogger.debug(tag, "targetFile exist");
                    if (isMd5Valid(targetFile, info.getMd5())) {
                        DownloaderLogger.debug(tag, "tempFile not exist , targetFile exists and md5 check valid");
                        if (listener != null) {
                            listener.onComplete();
                        }
                        return;
                    }
                    // When serviceInfo.isCallbackPending() is true, the listener is handed to
                    // serviceInfo.addTempSaveCallback and nothing is deleted or moved here.
                    if (serviceInfo != null && serviceInfo.isCallbackPending()) {
                        serviceInfo.addTempSaveCallback(listener);
                        return;
                    }
                } else {
                    DownloaderLogger.debug(tag, "targetFile not exist");
                    if (serviceInfo != null && serviceInfo.isCallbackPending()) {
                        serviceInfo.addTempSaveCallback(listener);
                        return;
                    }
                }
            } else if (targetFile.exists()) {
                DownloaderLogger.debug(tag, "targetFile exist");
                // Both files exist: a target that passes the md5 check completes at once and the
                // temp file is left in place.
                int checkStatus = checkMd5Status(targetFile, info.getMd5());
                if (isMd5CheckPassed(checkStatus)) {
                    DownloaderLogger.debug(tag, "tempFile exist , targetFile exists and md5 check valid");
                    if (listener != null) {
                        listener.onComplete();
                    }
                    return;
                }
                if (serviceInfo != null && serviceInfo.isCallbackPending()) {
                    serviceInfo.addTempSaveCallback(listener);
                    return;
                }
                // setCallbackPending(true) is set on the service record before the invalid target is deleted.
                if (serviceInfo != null) {
                    // The pending flag is set before the invalid target is deleted, so a
                    // concurrent save of the same id queues its listener instead of moving files
                    // at the same time.
                    serviceInfo.setCallbackPending(true);
                }
                Log.e(tag, "saveFileAsTargetName: " + targetFile.getPath());
                // If the delete fails, both the direct listener and the service's queued callbacks
                // get 1037, and the temp file is left as it is.
                if (!targetFile.delete()) {
                    BaseException exception = new BaseException(1037,
                            "delete targetPath file existed with md5 check invalid status:"
                                    + getTTMd5CheckDescription(checkStatus));
                    if (listener != null) {
                        listener.onError(exception);
                    }
                    if (serviceInfo != null) {
                        serviceInfo.notifyTempSaveCallbacks(false, exception);
                    }
                    return;
                }
            }
            // Reached when the temp file exists and the target is absent or was just deleted, or
            // when neither exists and nothing is pending. The flag is set again before the move in
            // every case.
            if (serviceInfo != null) {
                serviceInfo.setCallbackPending(true);
            }
            boolean moveFailed;
            BaseException exception;
            try {
                moveFailed = !moveFile(tempFile, targetFile);
                exception = null;
            } catch (BaseException e) {
                exception = e;
                // Unlike saveFileAsTargetName, a BaseException from moveFile is always treated as
                // a finished move here, and the md5 check below decides the outcome.
                moveFailed = false;
            }
            if (moveFailed) {
                if (exception == null) {
                    boolean tempExists = tempFile.exists();
                    exception = new BaseException(1038,
                            String.format("Can't save the temp downloaded file(%s/%s) to the target file(%s/%s), temp file is exist: %b",
                                    info.getTempPath(), info.getTempName(), info.getSavePath(), info.getName(), tempExists));
                }
                if (listener != null) {
                    listener.onError(exception);
                }
                if (serviceInfo != null) {
                    serviceInfo.notifyTempSaveCallbacks(false, exception);
                }
            } else {
                // Same levels as the other save path: 0 or less skips, 1 records only, and 2 or
                // more also fails with 1034 and deletes both files.
                int checkLevel = DownloadSettings.obtain(info.getId())
                        .optInt("download_finish_check_ttmd5", 2);
                if (checkLevel > 0) {
                    int checkStatus = checkMd5Status(targetFile, info.getMd5());
                    info.setTtMd5CheckStatus(checkStatus);
                    if (checkLevel >= 2 && !isMd5CheckPassed(checkStatus)) {
                        BaseException md5Exception = new BaseException(1034, getTTMd5CheckDescription(checkStatus));
                        if (listener != null) {
                            listener.onError(md5Exception);
                        }
                        if (serviceInfo != null) {
                            serviceInfo.notifyTempSaveCallbacks(false, md5Exception);
                        }
                        deleteAllDownloadFiles(info);
                        return;
                    }
                }
                if (listener != null) {
                    listener.onComplete();
                }
                if (serviceInfo != null) {
                    serviceInfo.notifyTempSaveCallbacks(true, null);
                }
            }
        } catch (Throwable e) {
            // In this catch, only the direct listener receives the 1038 error built from the
            // throwable's text.
            DownloaderLogger.debug(TAG, "saveFileAsTargetName throwable " + e.getMessage());
            if (listener != null) {
                listener.onError(new BaseException(1038, buildErrorMessage(e, "saveFileAsTargetName")));
            }
        }
    }

    /**
     * 删除临时文件，可选删除目标文件
     */
    public static void deleteDownloadFiles(DownloadInfo info, boolean deleteTarget) {
        if (info == null) {
            return;
        }
        // Any failure during deletion is printed and swallowed, so callers never see an exception
        // from here.
        try {
            if (deleteTarget) {
                deleteFile(info.getSavePath(), info.getName());
            }
            deleteFile(info.getTempPath(), info.getTempName());
            // Only downloads whose save path was redirected also get the ins_desc file and the
            // empty configured sub-directories cleaned up.
            if (info.isSavePathRedirected()) {
                deleteDownloadDirIfNeeded(info);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 将保存目录下已存在的同名文件复制为目标文件
     */
    public static void copyFileFromExistFileWithSameName(DownloadInfo info, String existFileName) throws BaseException {
        // Does nothing for a null info, an empty name, or a name equal to the target's name, so a
        // file is never copied onto itself.
        if (info != null && !TextUtils.isEmpty(existFileName) && !existFileName.equals(info.getName())) {
            File existFile = new File(info.getSavePath(), existFileName);
            File targetFile = new File(info.getSavePath(), info.getName());
            Log.e(TAG, "copyFileFromExistFileWithSameName: existFile:" + existFile.getPath()
                    + " targetFile:" + targetFile.getPath());
            // The old target is removed first; if it cannot be deleted, error 1037 is thrown
            // before any copy is tried.
            if (targetFile.exists() && !targetFile.delete()) {
                throw new BaseException(1037, "targetPath file exists but can't delete");
            }
            // copyFile returns false when the source is missing, is a directory or resolves to the
            // same canonical path, and that becomes error 1001 here.
            if (!copyFile(existFile, targetFile)) {
                throw new BaseException(1001,
                        String.format("Can't copy the exist file(%s/%s) to the target file(%s/%s)",
                                info.getSavePath(), existFileName, info.getSavePath(), info.getName()));
            }
        }
    }

    public static void convertIOException(IOException cause, String msg) throws BaseException {
        // A null message becomes "", so the final text starts with "-": a null msg with new
        // EOFException("x") gives code 1066 and "-java.io.EOFException: x".
        if (msg == null) {
            msg = "";
        }

        String errorMsg = buildErrorMessage(cause, msg);
        // Always throws. Order matters for subclasses: ConnectException, NoRouteToHostException
        // and PortUnreachableException are SocketExceptions, and SocketTimeoutException is an
        // InterruptedIOException, so each is tested before its parent to get its own code.
        if (cause instanceof ConnectException) {
            throw new BaseException(1041, errorMsg);
        } else if (cause instanceof UnknownHostException) {
            throw new BaseException(1055, errorMsg);
        } else if (cause instanceof NoRouteToHostException) {
            throw new BaseException(1056, errorMsg);
        } else if (cause instanceof UnknownServiceException) {
            throw new BaseException(1057, errorMsg);
        } else if (cause instanceof PortUnreachableException) {
            throw new BaseException(1058, errorMsg);
        } else if (cause instanceof SocketTimeoutException) {
            throw new BaseException(1048, errorMsg);
        } else if (cause instanceof SocketException) {
            throw new BaseException(1059, errorMsg);
        } else if (cause instanceof HttpRetryException) {
            throw new BaseException(1060, errorMsg);
        } else if (cause instanceof ProtocolException) {
            throw new BaseException(1061, errorMsg);
        } else if (cause instanceof MalformedURLException) {
            throw new BaseException(1062, errorMsg);
        } else if (cause instanceof FileNotFoundException) {
            throw new BaseException(1063, errorMsg);
        } else if (cause instanceof InterruptedIOException) {
            throw new BaseException(1064, errorMsg);
        } else if (cause instanceof UnsupportedEncodingException) {
            throw new BaseException(1065, errorMsg);
        } else if (cause instanceof EOFException) {
            throw new BaseException(1066, errorMsg);
        } else if (cause instanceof StreamResetException) {
            throw new BaseException(1067, errorMsg);
        } else if (cause instanceof SSLException) {
            throw new BaseException(1011, errorMsg);
        } else {
            // IOExceptions not matched above are tested for ENOSPC in their text (1006); anything
            // else gets 1023.
            if (isNoSpaceError(cause)) {
                throw new BaseException(1006, errorMsg);
            } else {
                throw new BaseException(1023, errorMsg);
            }
        }
    }

    public static void addThrottleHeader(List<KeyValuePair> httpHeaders, DownloadInfo downloadInfo) {
        // The custom header is added only for a positive speed, and it goes into the caller's list
        // in place.
        long throttleNetSpeed = downloadInfo.getThrottleNetSpeed();
        if (throttleNetSpeed > 0) {
            httpHeaders.add(new KeyValuePair("extra_throttle_net_speed", String.valueOf(throttleNetSpeed)));
        }
    }


    /**
     * 从Throwable中，抛出BaseException
     *
     * @param throwable 传入的异常
     * @param extraMsg  其他信息
     * @throws BaseException BaseException异常
     */
    public static void rethrowAsBaseException(Throwable throwable, String extraMsg) throws BaseException {

        // An empty or null extra becomes "", so messages start with "-".
        if (TextUtils.isEmpty(extraMsg)) {
            extraMsg = "";
        }

        // The same BaseException object is rethrown with its message changed in place, so each
        // pass adds another prefix: passing "a-msg" with extra "b" gives "b-a-msg".
        if (throwable instanceof BaseException) {
            BaseException baseException = (BaseException) throwable;
            // 修改errorMsg
            baseException.setErrorMsg(extraMsg + "-" + baseException.getErrorMessage());
            throw (BaseException) throwable;
        } else if (throwable instanceof SSLHandshakeException) {
            throw new BaseException(1011,
                    buildErrorMessage(throwable, extraMsg));
        } else if (isTimeoutError(throwable)) {
            throw new BaseException(1048,
                    buildErrorMessage(throwable, extraMsg));
        } else if (isPreconditionFailedError(throwable)) {
            // 412 and 416 are thrown as exception type DownloadChunk, carrying 1004 plus the status.
            // isRangeNotSatisfiable reads the status back through a().
            throw new ResponseCodeException(1004, 412, buildErrorMessage(throwable, extraMsg));
        } else if (isRangeNotSatisfiableError(throwable)) {
            throw new ResponseCodeException(1004, 416, buildErrorMessage(throwable, extraMsg));
        } else if (isForbiddenError(throwable)) {
            throw new BaseException(1047, buildErrorMessage(throwable, extraMsg));
        } else if (isNetworkUnavailableError(throwable)) {
            throw new BaseException(1049, buildErrorMessage(throwable, extraMsg));
        } else if (isConnectionError(throwable)) {
            throw new BaseException(1041, buildErrorMessage(throwable, extraMsg));
        } else if (throwable instanceof IOException) {
            // convertIOException itself always throws, so every branch of this method ends in a
            // throw and callers' code after the call never runs.
            convertIOException((IOException) throwable, extraMsg);
        } else {
            throw new BaseException(1000,
                    buildErrorMessage(throwable, extraMsg));
        }
    }

    /**
     * 关闭流
     *
     * @param closeables 所有要关闭的流
     */
    public static void closeQuietly(Closeable... closeables) {
        // A null array or null entries are skipped. A failing close is printed and the remaining
        // closeables are still closed.
        if (closeables == null) {
            return;
        }

        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * 检查当前进程是否是主进程
     *
     * @return 是主进程则返回true，否则返回false
     */
    public static boolean isMainProcess() {
        // The answer is computed once per process, including a false one caused by a null process
        // name.
        if (isMainProcessCache != null) {
            return isMainProcessCache;
        }

        String processName = getProcessName(DownloadComponentManager.getAppContext());
        // A name containing ":" belongs to a secondary process such as "<package>:downloader";
        // otherwise the process is the main one only when its name equals the package name.
        if (processName != null && processName.contains(":")) {
            // 当前进程是子进程
            isMainProcessCache = false;
        } else {
            // 当前进程是主进程
            isMainProcessCache = processName != null && processName.equals(
                    DownloadComponentManager.getAppContext().getPackageName());
        }

        return isMainProcessCache;
    }

    /**
     * Boolean 强转，如果出现异常，返回默认值
     * @param value 传入对象值
     * @param defaultValue 默认值
     * @return true是，false不是
     */
    public static boolean toBooleanOrDefault(Object value, boolean defaultValue) {
        try {
            // Only a Boolean passes; another type gives defaultValue, while null throws
            // NullPointerException on unboxing, which is not caught.
            return (boolean) value;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * 检查权限
     *
     * @return 是否有权限
     */
    public static boolean hasPermission(Context context, String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED; a null context or an empty permission returns
        // false without asking.
        return context != null && !TextUtils.isEmpty(permission)
                && context.checkCallingOrSelfPermission(permission) == 0;
    }

    /**
     * 检查网络请求的服务器是否支持range下载
     *
     * @param statusCode   网络请求状态码
     * @param acceptRanges 服务器返回的支持Range信息
     * @return 是否支持分片下载
     */
    public static boolean isRangeSupported(int statusCode, String acceptRanges) {
        // 新的方式 如果206、1，需要认为支持Range
        if (FlagUtils.hasFlag(1 << 24)) {
            // With flag 1 << 24 set, only status 206 or 1 counts and Accept-Ranges is ignored.
            // Without it, a status under 400 that is 206, 1, or comes with "bytes" counts: 200
            // with "bytes" is true under the old rule and false under the new one.
            return statusCode == 206 || statusCode == 1;
        }

        // 旧的方式，状态码大于等于400时不支持range
        return statusCode < 400
                && (statusCode == 206
                || statusCode == 1 || "bytes".equals(acceptRanges));
    }

    /**
     * 状态为-3且文件不存在
     *
     * @param code        状态码
     * @param path        文件路径
     * @param storageName 文件名
     * @return 文件状态是否异常
     */
    public static boolean isTempFileMissing(int code, String path, String storageName) {
        // fileExists returns false for an empty path or name, so with code -3 those inputs also
        // report the file as missing.
        return code == -3 && !fileExists(path, storageName);
    }

    /**
     * 错误码是否为1051
     *
     * @param throwable 传入异常
     * @return 是否为1051
     */
    public static boolean isDownloadRetryError(BaseException throwable) {
        return throwable != null && throwable.getErrorCode() == 1051;
    }

    /**
     * 检查是否错误是可以重试的
     *
     * @param bastException 错误信息
     * @param info          下载信息
     * @return 是否可以重试
     */
    public static boolean canRetry(BaseException bastException, DownloadInfo info) {
        if (bastException == null) {
            return false;
        }

        int errorCode = bastException.getErrorCode();

        // These codes always allow a retry, however much was downloaded. For other codes, 1006
        // (mapped from ENOSPC), 1055 (UnknownHostException) and 1049 (text "network not
        // available") never retry. The rest retry only while info.getCurBytes() is under 8388608
        // bytes, and a null info means no retry.
        if (errorCode == 1000
                || errorCode == 1032
                || errorCode == 1033
                || errorCode == 1034
                || errorCode == 1008
                || errorCode == 1026
                || errorCode == 1027
                || errorCode == 1044
                || errorCode == 1020) {
            return true;
        }

        // 其他错误中，除1049、1055、1006外，已下载小于8M时可以重试
        return errorCode != 1049 && errorCode != 1055 && errorCode != 1006
                && info != null && info.getCurBytes() < 8 * 1024 * 1024L;
    }

    /**
     * 确保目录存在，不存在时创建
     *
     * @return 是否为可用的目录
     */
    public static boolean isValidDirectory(File dir) {
        // Creates the directory and its missing parents as a side effect. It returns false for
        // null, when mkdirs fails, when the path is a regular file, or when any exception is
        // thrown.
        if (dir == null) {
            return false;
        }
        boolean isDirectory;
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            isDirectory = dir.isDirectory();
        } catch (Exception e) {
            return false;
        }
        return isDirectory;
    }

    /**
     * 目标文件是否已存在且md5校验通过
     */
    public static boolean isTargetFileValid(DownloadInfo info, boolean skipCheck, String md5) {
        // skipCheck true, or an empty save path or name, gives false without touching the disk; an
        // OutOfMemoryError while hashing is printed and also gives false.
        if (!skipCheck && !TextUtils.isEmpty(info.getSavePath()) && !TextUtils.isEmpty(info.getName())) {
            try {
                if (new File(info.getSavePath(), info.getName()).exists()
                        && isMd5Valid(info.getSavePath(), info.getName(), md5)) {
                    return true;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 复制文件
     *
     * @param srcFile
     * @param destFile
     * @throws BaseException
     */
    public static boolean copyFile(File srcFile, File destFile) throws BaseException {
        // Keeps the source's modification time on the copy.
        return copyFileWithDate(srcFile, destFile, true);
    }

    /**
     * 复制文件到目的路径
     *
     * @param srcFile  the validated source file
     * @param destFile the validated destination file
     * @param preserveFileDate whether to preserve the file date
     */
    public static boolean copyFileWithDate(File srcFile, File destFile, boolean preserveFileDate) throws BaseException {
        try {
            if (srcFile == null || destFile == null) {
                return false;
            }
            // No copy happens, and false is returned, when the source is missing, is a directory,
            // or resolves to the same canonical path as the destination.
            if (srcFile.exists() && !srcFile.isDirectory() && !srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
                // 确保目标文件的父目录存在
                File parentFile = destFile.getParentFile();
                // mkdirs returns false when the parent already exists, so the isDirectory test is
                // what lets an existing parent pass; 1053 is thrown only when the parent is
                // neither created nor a directory.
                if (parentFile != null) {
                    if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
                        throw new BaseException(1053,
                                "Destination '" + parentFile + "' directory cannot be created");
                    }
                }
                Log.e(TAG,"copyFile: srcFile:" + srcFile.getPath() + " destFile:" +destFile.getPath());
                // An existing read-only destination is deleted first; if that fails, the
                // IOException is converted below with the "CopyFile" prefix.
                if (destFile.exists() && !destFile.canWrite()) {
                    if (!destFile.delete()) {
                        throw new IOException("Destination '" + destFile + "' exists but is read-only and delete failed");
                    }
                }
                // Any partial-copy IOException from copyFileWithChannel is converted to a
                // BaseException by the generic catch below.
                copyFileWithChannel(srcFile, destFile, preserveFileDate);
                return true;
            } else {
                return false;
            }
        } catch (BaseException e) {
            // BaseExceptions pass through unchanged, and every other throwable goes to
            // rethrowAsBaseException, which always throws, so the return false after it is never
            // reached.
            throw e;
        } catch (Throwable throwable) {
            // 抛出BaseException
            rethrowAsBaseException(throwable, "CopyFile");
            return false;
        }
    }

    /**
     * 获取Content-Length(当不存在Content-Length时，使用Content-Range中的长度代替)
     *
     * @param connection 网络连接
     * @return Content-Length值，如果没有值返回-1
     */
    public static long getContentLengthFromRange(Connection connection) {
        if (connection == null) {
            return -1L;
        }

        long contentLength;
        // Reads the header through getHeaderIgnoreCase, so the lowercase and uppercase forms are
        // also tried when that setting is on.
        String contentRange = getHeaderIgnoreCase(connection, "Content-Range");
        if (TextUtils.isEmpty(contentRange)) {
            contentLength = -1L;
        } else {
            try {
                // 格式类似：bytes 0-99/200
                Pattern pattern = Pattern.compile("bytes (\\d+)-(\\d+)/\\d+");
                Matcher matcher = pattern.matcher(contentRange);
                if (matcher.find()) {
                    long startLength = Long.parseLong(matcher.group(1));
                    long endLength = Long.parseLong(matcher.group(2));
                    // An end below the start yields a zero or negative length, which is returned
                    // as it is; numbers too large for a long throw and are logged as -1.
                    contentLength = endLength - startLength + 1;
                } else {
                    contentLength = -1L;
                }
            } catch (Exception e) {
                contentLength = -1L;
                DownloaderLogger.error(TAG, "parse content-length from content-range failed " + e);
            }
        }

        return contentLength;
    }

    /**
     * 检查Header list是否相同
     *
     * @param l1 原始Header
     * @param l2 待比较的Header
     * @return 是否一致，true一致，false不一致
     */
    public static boolean headersEqual(List<KeyValuePair> l1, List<KeyValuePair> l2) {
        if (l1 == l2) {
            return true;
        }
        // Lists of different sizes are unequal at once; same-sized lists are compared as sets
        // using KeyValuePair's equals and hashCode.
        if (l1 == null || l2 == null || (l1.size() != l2.size())) {
            return false;
        }

        // Order and duplicates are ignored: ["a","a","b"] and ["a","b","b"] both have size 3 and
        // the set {a,b}, so they count as equal.
        Set<KeyValuePair> s1 = new HashSet<>(l1);
        Set<KeyValuePair> s2 = new HashSet<>(l2);

        return s1.equals(s2);
    }

    public static boolean isTimeoutError(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        // The text is toString(), so the class name is included. The match is case-sensitive: an
        // IOException whose text contains "Read time out" is true, and a SocketTimeoutException is
        // true by type whatever its text.
        String message = getThrowableMessage(throwable);
        return (throwable instanceof SocketTimeoutException) || (!TextUtils.isEmpty(message) && (message.contains("time out") || message.contains("Time-out")));
    }

    /**
     * 校验指定路径文件的md5，返回校验状态码
     */
    public static int checkMd5Status(String dir, String fileName, String md5) {
        // Same check as the File overload, with the file built from dir and name.
        return Md5Checker.checkMd5(md5, new File(dir, fileName));
    }

    /**
     * 解析 "x/总长度" 格式中的总长度，失败返回-1
     */
    public static long parseInstanceLength(String contentRange) {
        if (contentRange == null) {
            return -1L;
        }
        String[] parts = contentRange.split("/");
        if (parts.length >= 2) {
            try {
                return Long.parseLong(parts[1]);
            } catch (NumberFormatException e) {
                DownloaderLogger.error(TAG, "parse instance length failed with " + contentRange);
                return -1L;
            }
        }
        return -1L;
    }

    /**
     * ttmd5校验状态码的描述
     */
    public static String getTTMd5CheckDescription(int code) {
        String description = "ttmd5 check code = " + code + ", ";
        // 99 maps to "unknown error" and 0 to 6 to their texts. Any other code keeps only the
        // prefix, so 7 gives "ttmd5 check code = 7, ".
        if (code != 99) {
            switch (code) {
                case 0:
                    description = description + "md5 match";
                    break;
                case 1:
                    description = description + "md5 not match";
                    break;
                case 2:
                    description = description + "md5 empty";
                    break;
                case 3:
                    description = description + "ttmd5 version not support";
                    break;
                case 4:
                    description = description + "ttmd5 tag parser error";
                    break;
                case 5:
                    description = description + "file not exist";
                    break;
                case 6:
                    description = description + "get file md5 error";
                    break;
                default:
                    break;
            }
        } else {
            description = description + "unknown error";
        }
        return description;
    }

    /**
     * 获取响应头，配置开启时依次尝试原名、小写、大写
     */
    public static String getHeaderIgnoreCase(Connection connection, String name) {
        // A null connection or an empty name gives null without any lookup.
        if (connection != null && !TextUtils.isEmpty(name)) {
            String value = connection.getResponseHeaderField(name);
            // The setting defaults to true; when it is off, only the exact name is tried and its
            // value is returned even if empty.
            if (!DownloadSettings.obtainGlobal().optBoolean("fix_get_http_resp_head_ignore_case", true)) {
                return value;
            }
            // For "Content-Length" the order is "Content-Length", then "content-length", then
            // "CONTENT-LENGTH". The last lookup is returned whatever it holds, null included.
            if (TextUtils.isEmpty(value)) {
                value = connection.getResponseHeaderField(name.toLowerCase());
            }
            return TextUtils.isEmpty(value) ? connection.getResponseHeaderField(name.toUpperCase()) : value;
        }
        return null;
    }

    /**
     * preferred不为空时返回preferred，否则返回fallback
     */
    public static String pickNonEmpty(String fallback, String preferred) {
        // The fallback comes first in the argument list: ("a", "b") gives "b", ("a", "") gives
        // "a", and two empty values give null even if one of them is "".
        if (TextUtils.isEmpty(fallback) && TextUtils.isEmpty(preferred)) {
            return null;
        }
        return !TextUtils.isEmpty(preferred) ? preferred : fallback;
    }

    /**
     * 从错误中构造错误信息
     *
     * @param throwable 异常
     * @param extra     附加信息
     * @return 异常信息
     */
    public static String buildErrorMessage(Throwable throwable, String extra) {
        // getThrowableMessage uses toString(), so the class name is kept: "CopyFile" with new
        // IOException("x") gives "CopyFile-java.io.IOException: x". A null extra adds no prefix,
        // while "" adds a bare "-".
        if (extra == null) {
            return getThrowableMessage(throwable);
        }
        return extra + "-" + getThrowableMessage(throwable);
    }

    /**
     * 删除ins_desc文件，并从保存目录向上逐级删除与配置子目录同名的空目录
     */
    public static void deleteDownloadDirIfNeeded(DownloadInfo info) {
        if (info == null) {
            return;
        }
        // Settings are read per task id, so the same download_dir config that built the
        // sub-directory through getDownloadSubDir is used to undo it.
        DownloadSettings settings = DownloadSettings.obtain(info.getId());
        JSONObject dirConfig = settings.optJSONObject("download_dir");
        if (dirConfig != null) {
            // The ins_desc entry names a file inside the save path, which is deleted before the
            // directories.
            String insDesc = dirConfig.optString("ins_desc");
            if (!TextUtils.isEmpty(insDesc)) {
                deleteFile(info.getSavePath(), insDesc);
            }
            String name = info.getTitle();
            // The sub-directory name is rebuilt with getDownloadSubDir, using getName() when
            // getTitle() is empty.
            String subDir = getDownloadSubDir(TextUtils.isEmpty(name) ? info.getName() : name, settings);
            String savePath = info.getSavePath();
            if (!TextUtils.isEmpty(subDir) && !TextUtils.isEmpty(savePath)) {
                File subDirFile = new File(subDir);
                File saveDirFile = new File(savePath);
                // The sub-directory path and the save path are walked upward together while their
                // last names match, deleting each save-path level if empty. For sub-directory
                // "apps/game.apk" under "/sdcard/Download/apps/game.apk", it tries
                // ".../apps/game.apk" and then ".../apps", and stops when the sub-directory runs
                // out of parents.
                for (; subDirFile != null && saveDirFile != null && saveDirFile.isDirectory()
                        && TextUtils.equals(subDirFile.getName(), saveDirFile.getName());
                     subDirFile = subDirFile.getParentFile(), saveDirFile = saveDirFile.getParentFile()) {
                    deleteDirIfEmpty(saveDirFile.getPath());
                }
            }
        }
    }

    /**
     * 源文件复制到目标位置，使用Channel
     * @param source        源文件
     * @param target        目标文件
     * @param preserveFileDate 文件修改时间保持
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void copyFileWithChannel(File source, File target, boolean preserveFileDate) throws IOException {
        // 目录的话抛出异常
        if (target.exists() && target.isDirectory()) {
            // A directory target is refused before any stream is opened, so FileOutputStream is
            // never asked to open a directory.
            throw new IOException("Destination '" + target + "' exists but is a directory");
        }
        // try-with-resources closes all four streams and channels before the lengths are compared
        // below, so the target's length on disk is final.
        try (FileInputStream fis = new FileInputStream(source);
             FileChannel input = fis.getChannel();
             FileOutputStream fos = new FileOutputStream(target);
             FileChannel output = fos.getChannel()) {
            long size = input.size();
            long pos = 0;
            long count = 0;
            while (pos < size) {
                // Each transfer moves at most 31457280 bytes: a 70 MiB file goes across as 30, 30
                // and 10 MiB. A transfer returning 0 stops the loop early, and the length check
                // below then reports the short copy.
                long remain = size - pos;
                // 每次最多传输30M
                count = Math.min(remain, 31457280L);
                long bytes = output.transferFrom(input, pos, count);
                if (bytes == 0) {
                    break;
                }
                pos += bytes;
            }
        }

        // Equal lengths are the only completeness check. On a match the modification time is
        // copied if requested; the result of setLastModified is not checked.
        long srcLen = source.length();
        long dstLen = target.length();
        // 比较源文件和目标文件是否完全复制
        if (srcLen != dstLen) {
            throw new IOException("Failed to copy full contents from '" + source + "' to '" + target + "' Expected length: "
                    + srcLen + " Actual: " + dstLen);
        } else if (preserveFileDate) {
            // 目标文件的修改时间与源文件一致
            target.setLastModified(source.lastModified());
        }
    }

    /**
     * 非下载进程且满足多进程条件时返回true
     */
    public static boolean isMultiProcessDownloadEnabled() {
        // True only when this is not the ":downloader" process, the download service has been
        // started, and the store returned by DownloadStoreFactory.getStore(true) reports it is
        // loaded.
        return !DownloadUtils.isDownloaderProcess()
                && DownloadComponentManager.isServiceStarted()
                && DownloadStoreFactory.getStore(true).isLoaded();
    }

    /**
     * 判断网络是否连接，并且判断是否为Wifi连接
     *
     * @param context 上下文
     * @return 是否是WIFI链接并且可用
     */
    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = getConnectivityManager(context);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Requires the active network to be available and of the Wi-Fi type; any exception
            // gives false.
            return info != null && info.isAvailable() && ConnectivityManager.TYPE_WIFI == info.getType();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * 是否为412或416的响应码异常
     *
     * @param baseException 基本异常信息
     * @return 是否为412或416
     */
    public static boolean isRangeNotSatisfiable(BaseException baseException) {
        // Matches the ResponseCodeExceptions that rethrowAsBaseException builds from "Precondition
        // Failed" and "Requested Range Not Satisfiable" texts.
        if (baseException instanceof ResponseCodeException) {
            ResponseCodeException responseCodeException =
                    (ResponseCodeException) baseException;
            if (responseCodeException.getResponseCode() == 412
                    || responseCodeException.getResponseCode() == 416) {
                return true;
            }
        }
        return false;
    }

    /**
     * 移动文件
     * @param srcFile 源文件
     * @param targetFile 目标文件
     * @return boolean
     * @throws BaseException
     */
    public static boolean moveFile(File srcFile, File targetFile) throws BaseException {
        // A rename is tried first. If it fails, copyFile is used and then the source is deleted,
        // and the returned value is the copy's result.
        Log.e(TAG,"moveFile1: src:" + srcFile.getPath() + " dest:" +targetFile.getPath());
        boolean ret = srcFile.renameTo(targetFile);
        if (!ret) {
            // renameTo 失败，将文件拷贝到新路径后删除源文件
            ret = DownloadUtils.copyFile(srcFile, targetFile);
            // A BaseException thrown by copyFile propagates to the caller before this deletion is
            // reached.
            try {
                Log.e(TAG,"moveFile2: src:" + srcFile.getPath() + " dest:" +targetFile.getPath());
                srcFile.delete();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 下载信息满足条件且网络已连接
     *
     * @param exception   捕获的异常
     * @param downloadInfo 下载的信息
     * @return true: 满足, false：反之
     */
    public static boolean isOnlyWifiAndConnected(BaseException exception, DownloadInfo downloadInfo) {
        // True when the task is limited to Wi-Fi and some network is connected; only downloadInfo
        // and the network state decide the result.
        return downloadInfo != null
                && downloadInfo.isOnlyWifi()
                && DownloadUtils.isNetworkConnected(DownloadComponentManager.getAppContext());
    }

    /**
     * 文件md5校验是否通过
     */
    public static boolean isMd5Valid(File file, String md5) {
        // Status 0 (match) and 2 (empty md5) both pass, so a task without an md5 always validates.
        return isMd5CheckPassed(Md5Checker.checkMd5(md5, file));
    }

    public static boolean isForbiddenError(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String message = getThrowableMessage(throwable);
        // For a ResponseCodeException, status 403 or "403" in the text is enough; for other
        // throwables "403" alone is not. An IOException with text "HTTP 403" is false, and one
        // with "HTTP 403 Forbidden" is true through the "Forbidden" check.
        if (throwable instanceof ResponseCodeException) {
            ResponseCodeException responseCodeException =
                    (ResponseCodeException) throwable;
            if (responseCodeException != null && responseCodeException.getResponseCode() == 403
                    || !TextUtils.isEmpty(message) && message.contains("403")) {
                return true;
            }
        }
        return !TextUtils.isEmpty(message) && message.contains("Forbidden");
    }

    /**
     * 从/proc/pid/cmdline读取进程名
     */
    private static String getProcessNameFromProc() {
        // Fallback used by getProcessName when the ActivityManager lookup finds nothing or fails.
        BufferedReader reader = null;
        String processName;
        try {
            // cmdline holds NUL-separated arguments; ISO-8859-1 maps each byte to one char.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid()
                    + "/cmdline"), "iso-8859-1"));
            StringBuilder builder = new StringBuilder();
            while (true) {
                int read = reader.read();
                // Stops at the first NUL (read returns 0) or at end of file (-1), so only the
                // first argument, the process name, is kept. Any failure closes the reader and
                // returns null.
                if (read <= 0) {
                    break;
                }
                builder.append((char) read);
            }
            if (DownloaderLogger.isDebugEnabled()) {
                DownloaderLogger.debug("Process", "get processName = " + builder.toString());
            }
            processName = builder.toString();
        } catch (Throwable throwable) {
            closeQuietly(reader);
            return null;
        }
        closeQuietly(reader);
        return processName;
    }

    /**
     * 计算字符串的md5
     */
    public static String md5Hex(String value) {
        // Null or empty input and any digest or encoding failure give null; otherwise the result
        // is 32 lowercase hex characters.
        try {
            if (value != null && value.length() != 0) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(value.getBytes("UTF-8"));
                return bytesToHex(digest.digest());
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * A null info gives 0. Only tasks that support resume report bytes; the rest always give 0.
     */
    public static long getDownloadedBytesForTask(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            // 下载信息为空，不查询下载进度
            return 0;
        }
        // Chunks come from the shared data cache keyed by task id.
        List<DownloadChunk> technicalToken = DownloadComponentManager.getDownloadDataCache().getChunks(downloadInfo.getId());
        boolean hasMultipleChunks = downloadInfo.getChunkCount() > 1;
        long result = 0;
        // A multi-chunk task is summed only when the cache holds exactly getChunkCount() chunks: a
        // count of 3 with 2 cached chunks gives 0.
        if (downloadInfo.isResumeSupported()) {
            if (hasMultipleChunks) {
                // 说明支持多线程
                if (technicalToken != null && downloadInfo.getChunkCount() == technicalToken.size()) {
                    result = sumChunkBytes(technicalToken);
                }
            } else {
                // 不支持多线程，直接从DownloadInfo中获取
                result = downloadInfo.getCurBytes();
            }
        }
        return result;
    }

    /**
     * 获取默认的下载保存路径
     */
    public static String getDefaultSavePath() {
        // Order of choice: the configured default directory, then the external locations that fit
        // the storage mode, and last the internal files directory. isValidDirectory creates each
        // candidate if it is missing.
        Context context = DownloadComponentManager.getAppContext();
        File configDir = DownloadServiceHolder.getInstance(context).getDefaultSaveDir();
        if (isValidDirectory(configDir)) {
            return configDir.getAbsolutePath();
        }
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        // Scoped storage applies on API 29+ when the target is above 29, or is 29 without legacy
        // external storage. Example: an API 30 device with target 29 and legacy storage on takes
        // the else branch and prefers the public Download directory.
        if (Build.VERSION.SDK_INT >= 29
                && (targetSdkVersion == 29 && !Environment.isExternalStorageLegacy() || targetSdkVersion > 29)) {
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (isValidDirectory(externalFilesDir)) {
                return externalFilesDir.getAbsolutePath();
            }
        } else {
            // getExternalDownloadDir and getExternalFilesDir can return null, which
            // isValidDirectory rejects, so the next candidate is tried.
            File publicDir = getExternalDownloadDir();
            if (isValidDirectory(publicDir)) {
                return publicDir.getAbsolutePath();
            }
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (isValidDirectory(externalFilesDir)) {
                return externalFilesDir.getAbsolutePath();
            }
        }
        // Internal storage is the final fallback and is returned without checking it.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 外部存储已挂载时返回公共Download目录
     */
    public static File getExternalDownloadDir() {
        // A failing state query leaves "" and so gives null.
        String state = "";
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception ignore) {
        }
        // "mounted" is Environment.MEDIA_MOUNTED; a read-only or absent card gives null.
        if ("mounted".equals(state)) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        return null;
    }

    /**
     * Matched only by text in toString(), case-sensitive; rethrowAsBaseException turns a match
     * into status 412.
     */
    public static boolean isPreconditionFailedError(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String message = getThrowableMessage(throwable);
        return !TextUtils.isEmpty(message) && message.contains("Precondition Failed");
    }

    /**
     * 当前进程名是否为指定进程名，为空时返回true
     */
    public static boolean isCurrentProcess(String processName) {
        // An empty name matches any process. If the current name cannot be found, the result is
        // false.
        if (TextUtils.isEmpty(processName)) {
            return true;
        }
        String currentProcessName = getProcessName(DownloadComponentManager.getAppContext());
        return currentProcessName != null && currentProcessName.equals(processName);
    }

    /**
     * Text-only match, case-sensitive; rethrowAsBaseException turns a match into status 416.
     */
    public static boolean isRangeNotSatisfiableError(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String message = getThrowableMessage(throwable);
        return !TextUtils.isEmpty(message) && message.contains("Requested Range Not Satisfiable");
    }

    /**
     * 将不可打印字符转义为\\uXXXX形式
     */
    public static String escapeNonPrintable(String value) {
        StringBuilder builder = new StringBuilder();
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            // Only printable ASCII from 0x20 to 0x7E is kept; all else, non-ASCII letters
            // included, is escaped per char.
            if (ch > '\u001f' && ch < '\u007f') {
                builder.append(ch);
            } else {
                builder.append(String.format("\\u%04x", Integer.valueOf(ch)));
            }
        }
        return builder.toString();
    }

    /**
     * 是否是NoSpace异常
     * @param throwable throwable
     * @return true or false
     */
    public static boolean isNoSpaceError(Throwable throwable) {
        // Null and any type that is neither a BaseException nor an IOException give false.
        if (throwable == null) {
            return false;
        } else if (throwable instanceof BaseException) {
            int errCode = ((BaseException) throwable).getErrorCode();
            if (errCode == 1006) {
                return true;
            }

            // For these codes the ENOSPC text is needed, and for a BaseException it is searched in
            // getMessage(); any other code except 1006 gives false.
            boolean maybeBecauseOfNoSpace = errCode == 1023
                    || errCode == 1039
                    || errCode == 1040
                    || errCode == 1054
                    || errCode == 1064;
            if (maybeBecauseOfNoSpace) {
                String message = ((BaseException) throwable).getMessage();
                return !TextUtils.isEmpty(message) && message.contains("ENOSPC");
            }
        } else if (throwable instanceof IOException) {
            // For a plain IOException the ENOSPC text is searched in toString();
            // convertIOException relies on this to choose 1006.
            String message = getThrowableMessage(throwable);
            return !TextUtils.isEmpty(message) && message.contains("ENOSPC");
        }
        return false;
    }

    /**
     * 解析Cache-Control中的max-age，失败返回0
     */
    public static long parseMaxAge(String cacheControl) {
        long maxAge = 0L;
        if (TextUtils.isEmpty(cacheControl)) {
            return 0L;
        }
        // The match is case-sensitive and takes the first match: "public, max-age=3600" gives
        // 3600, and "Max-Age=60" gives 0.
        Matcher matcher = Pattern.compile("max-age=([0-9]+)").matcher(cacheControl);
        if (matcher.find()) {
            try {
                // A digit run too long for a long throws here, is printed, and leaves 0.
                maxAge = Long.parseLong(matcher.group(1));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return maxAge;
    }

    /**
     * 目录为空时删除
     */
    private static boolean deleteDirIfEmpty(String path) {
        String tag = TAG;
        Log.w(tag, "deleteDirIfEmpty on thread: " + Thread.currentThread());
        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path);
            // File.delete on a directory fails while it still has entries, so only an empty
            // directory is removed. An empty path, a non-directory or a failed delete gives false.
            if (dir.isDirectory()) {
                if (!dir.delete()) {
                    Log.w(tag, "deleteDirIfEmpty return false");
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为网络相关的错误码
     */
    public static boolean isNetworkError(Throwable throwable) {
        // Only BaseException error codes are checked; other throwables are never network errors
        // here, whatever their type.
        if (!(throwable instanceof BaseException)) {
            return false;
        }
        int errorCode = ((BaseException) throwable).getErrorCode();
        // This list includes the codes convertIOException and rethrowAsBaseException produce for
        // socket, DNS, timeout, SSL and HTTP failures, plus several more; 1023, the generic
        // IOException code, also counts.
        return errorCode == 1055 || errorCode == 1023 || errorCode == 1041 || errorCode == 1022 || errorCode == 1048
                || errorCode == 1056 || errorCode == 1057 || errorCode == 1058 || errorCode == 1059 || errorCode == 1060
                || errorCode == 1061 || errorCode == 1067 || errorCode == 1049 || errorCode == 1047 || errorCode == 1051
                || errorCode == 1004 || errorCode == 1011 || errorCode == 1002 || errorCode == 1013;
    }

    /**
     * 是否非WiFi且连接网络
     */
    public static boolean isNonWifiNetworkConnected() {
        // True for a connected network that is not Wi-Fi, such as mobile data; a null app context
        // gives false.
        Context context = DownloadComponentManager.getAppContext();
        return context != null
                && !isWifiConnected(context)
                && isNetworkConnected(context);
    }

    /**
     * 获取异常的描述信息
     */
    public static String getThrowableMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        try {
            // toString() includes the class name as well as the message, so every text check in
            // this class also sees class names; a null throwable gives "".
            return throwable.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "throwable getMsg error";
        }
    }

    /**
     * 从Content-Disposition中解析文件名
     */
    private static String parseContentDispositionFileName(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        try {
            // The quoted form is tried first: 'attachment; filename="a b.apk"' gives "a b.apk",
            // spaces kept.
            if (attachmentQuotedPattern == null) {
                attachmentQuotedPattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
            }
            Matcher matcher = attachmentQuotedPattern.matcher(contentDisposition);
            if (matcher.find()) {
                return matcher.group(1);
            }
            // The unquoted form takes everything after "=" to the end of the text: 'attachment;
            // filename=a.apk' gives "a.apk". Both patterns need "attachment;" in lowercase, so an
            // "inline" disposition gives null.
            if (attachmentPattern == null) {
                attachmentPattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*(.*)");
            }
            Matcher unquotedMatcher = attachmentPattern.matcher(contentDisposition);
            if (unquotedMatcher.find()) {
                return unquotedMatcher.group(1);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * 是否链接异常
     * @param throwable
     * @return
     */
    public static boolean isConnectionError(Throwable throwable) {
        // Text-only match on "Exception in connect"; rethrowAsBaseException maps a match to 1041.
        if (throwable == null) {
            return false;
        }
        String message = getThrowableMessage(throwable);
        return !TextUtils.isEmpty(message) && message.contains("Exception in connect");
    }

    /**
     * An empty list sums to 0. Used by getDownloadedBytesForTask when the cached chunk count
     * matches the task's.
     */
    public static long sumChunkBytes(List<DownloadChunk> technicalToken) {
        long validCacheCountBytes = 0;
        for (DownloadChunk chunk : technicalToken) {
            validCacheCountBytes += chunk.getDownloadedBytes();
        }
        return validCacheCountBytes;
    }

    /**
     * 往临时文件增加后缀 ".tp"
     *
     * @param targetPath 原始文件名
     * @return 加上后缀".tp"后的文件名
     */
    public static String appendTempSuffix(String targetPath) {
        // "/d/a.apk" gives "/d/a.apk.tp"; an empty path gives null.
        if (TextUtils.isEmpty(targetPath)) {
            return null;
        }
        return String.format("%s.tp", targetPath);
    }

    /**
     * 删除指定目录下的文件
     */
    public static void deleteFile(String dir, String fileName) {
        // Empty parts and missing files are ignored, and the result of delete is not checked.
        if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(fileName)) {
            File file = new File(dir, fileName);
            if (file.exists()) {
                Log.e(TAG, "deleteFile: " + dir + "/" + fileName);
                file.delete();
            }
        }
    }

    /**
     *  当前进程是否是下载进程
     * @return
     */
    public static boolean isDownloaderProcess() {
        // Computed once per process and cached, including a false one caused by a null process
        // name.
        if (isDownloaderProcessCache != null) {
            return isDownloaderProcessCache;
        }
        String processName = getProcessName(DownloadComponentManager.getAppContext());
        // Only an exact "<package>:downloader" name counts.
        if (processName != null && processName.equals(DownloadComponentManager.getAppContext().getPackageName() + ":downloader")) {
            isDownloaderProcessCache = true;
        } else {
            isDownloaderProcessCache = false;
        }
        return isDownloaderProcessCache;
    }

    /**
     * http情况下，是否为chunked传输或length未知
     *
     * @param conn          网络连接
     * @return 是否length未知
     */
    public static boolean isChunkedOrUnknownLength(Connection conn) {
        // A null connection gives false here, although getContentLength would report -1 for it.
        if (conn == null) {
            return false;
        }

        // With flag 1 << 3 set, an exact, case-sensitive "chunked" Transfer-Encoding also counts.
        // That header is read with the given name only, without getHeaderIgnoreCase.
        boolean checkEncoding = FlagUtils.hasFlag(1 << 3);

        if (checkEncoding) {
            return "chunked".equals(conn.getResponseHeaderField("Transfer-Encoding"))
                    || getContentLength(conn) == -1L;
        }
        return getContentLength(conn) == -1L;
    }

    /**
     * 目标文件是否已存在且md5校验通过
     */
    public static boolean isTargetFileValid(DownloadInfo info) {
        // info.isForce() is passed as skipCheck.
        return isTargetFileValid(info, info.isForce(), info.getMd5());
    }

    /**
     * 网络是否已连接
     */
    public static boolean isNetworkConnected(Context context) {
        // A missing manager, no active network, or any exception gives false.
        try {
            ConnectivityManager manager = getConnectivityManager(context);
            if (manager == null) {
                return false;
            }
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return false;
            }
            // Uses isConnected, which is stricter than the isAvailable test in isWifiConnected.
            return activeNetworkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查文件是否存在
     */
    public static boolean fileExists(String dir, String fileName) {
        // Empty parts give false without touching the disk.
        if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(fileName)) {
            return new File(dir, fileName).exists();
        }
        return false;
    }

    /**
     * 是否在主线程
     */
    public static boolean isMainThread() {
        // A thread without a Looper has a null myLooper, so it gives false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static long getAvailableSpace(String path) throws BaseException {
        try {
            StatFs statFs = new StatFs(path);
            long availableBytes;
            // API 18 and later report available bytes directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBytes = statFs.getAvailableBytes();
            } else {
                // Casting to long before multiplying avoids int overflow: 1000000 blocks of 4096
                // bytes is 4096000000, which does not fit in an int.
                availableBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            }
            return availableBytes;
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot stat, and that maps to
            // 1050; every other failure maps to 1052.
            throw new BaseException(1050, e);
        } catch (Throwable throwable) {
            throw new BaseException(1052, throwable);
        }
    }

    /**
     * 获取当前进程名，并缓存
     */
    public static String getProcessName(Context context) {
        // A cached non-empty name is returned at once; a null or empty one starts a fresh lookup.
        String cached = processNameCache;
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        try {
            int myPid = android.os.Process.myPid();
            // "activity" is Context.ACTIVITY_SERVICE. If getRunningAppProcesses returns null, the
            // loop throws, the catch prints it, and the /proc fallback runs.
            ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
            if (activityManager != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                    if (processInfo.pid == myPid) {
                        if (DownloaderLogger.isDebugEnabled()) {
                            DownloaderLogger.debug("Process", "processName = " + processInfo.processName);
                        }
                        return processNameCache = processInfo.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The /proc result is cached even when it is null, but a null is looked up again next time
        // because of the emptiness check above.
        return processNameCache = getProcessNameFromProc();
    }

    /**
     * 距start过去的毫秒数
     * @param start        开始时间毫秒
     * @return 经过的时长
     */
    public static long elapsedSince(long start) {
        // Based on wall-clock time, so a clock change between the two readings skews the result,
        // and a start in the future gives a negative value.
        return System.currentTimeMillis() - start;
    }

    /**
     * 指定路径文件的md5校验是否通过
     */
    public static boolean isMd5Valid(String dir, String fileName, String md5) {
        // Passes for status 0 or 2, like the File overload.
        return isMd5CheckPassed(checkMd5Status(dir, fileName, md5));
    }

    /**
     * Text-only match; rethrowAsBaseException maps a match to 1049, which canRetry never retries.
     */
    public static boolean isNetworkUnavailableError(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String message = getThrowableMessage(throwable);
        return !TextUtils.isEmpty(message) && message.contains("network not available");
    }

    /**
     * 单分片时返回已下载字节数，多分片时返回各分片中最小的有效偏移
     */
    public static long getFirstChunkOffset(DownloadInfo info) {
        // A null info gives -1, unlike the 0 returned for a multi-chunk task with nothing usable.
        if (info == null) {
            return -1L;
        }
        // Chunks come from the same shared data cache that getDownloadedBytesForTask reads.
        List<DownloadChunk> chunks = DownloadComponentManager.getDownloadDataCache().getChunks(info.getId());
        int chunkCount = info.getChunkCount();
        long offset = 0L;
        // A single chunk uses info.getCurBytes(). A multi-chunk task whose list has fewer than two
        // entries, or where no chunk qualifies, gives 0.
        if (chunkCount == 1) {
            offset = info.getCurBytes();
        } else if (chunks != null && chunks.size() > 1) {
            long minOffset = getMinChunkOffset(chunks);
            // -1 from getMinChunkOffset means no chunk qualified, so the offset stays 0.
            if (minOffset >= 0L) {
                offset = minOffset;
            }
        }
        return offset;
    }

    /**
     * 是否为SSL错误
     */
    public static boolean isSslError(BaseException exception) {
        if (exception == null) {
            return false;
        }
        // Only the direct cause is checked for SSLHandshakeException; a handshake failure nested
        // deeper counts only if the code is 1011.
        return exception.getErrorCode() == 1011
                || exception.getCause() != null && exception.getCause() instanceof SSLHandshakeException;
    }

    /**
     * Example: chunks (cur 300, end 999), (cur 1500, end 1999) and (cur 2100, end 1999) give 300.
     * The third is past its end and is skipped; a chunk with end 0 and cur 5000 would count but
     * not win.
     */
    private static long getMinChunkOffset(List<DownloadChunk> chunks) {
        long minOffset = -1L;
        if (chunks != null && !chunks.isEmpty()) {
            for (DownloadChunk chunk : chunks) {
                // A chunk counts when getCurOffset() is not past getEndOffset(), or when getEndOffset() is 0. The
                // smallest getCurOffset() among these wins, and -1 means none qualified.
                if (chunk != null && (chunk.getCurOffset() <= chunk.getEndOffset() || chunk.getEndOffset() == 0L)
                        && (minOffset == -1L || minOffset > chunk.getCurOffset())) {
                    minOffset = chunk.getCurOffset();
                }
            }
        }
        return minOffset;
    }

    /**
     * 以Mb的形式打印文件大小
     *
     * @param bytes 文件字节数
     * @return 文件大小
     */
    public static double bytesToMb(long bytes) {
        // 1048576 bytes per MB: 5242880 gives 5.0, and the fraction is kept.
        return bytes / (1024.0 * 1024.0);
    }

    /**
     * md5校验状态码是否为通过（0：匹配，2：md5为空）
     */
    public static boolean isMd5CheckPassed(int status) {
        // Per getTTMd5CheckDescription, 0 is "md5 match" and 2 is "md5 empty", so a missing
        // expected md5 is treated as a pass.
        return status == 0 || status == 2;
    }
    /**
     * Whether tasks run in a separate ":downloader" process. That mode is on once the
     * independent download service has been started.
     */
    public static boolean isMultiProcess() {
        // Every process of the app gives the same answer, based on whether the service has been
        // started.
        return DownloadComponentManager.isServiceStarted();
    }

    /** The process that runs the downloads: ":downloader" in multi-process mode, else the main one. */
    public static boolean isDownloadProcess() {
        return isMultiProcess() ? isDownloaderProcess() : isMainProcess();
    }

    /** Data calls go to the download process's store when this process is not that process. */
    public static boolean useRemoteStore() {
        // In multi-process mode the main process gives true and ":downloader" gives false; in
        // single-process mode every process gives false.
        return isMultiProcess() && !isDownloaderProcess();
    }

    /** Chunks are written to this process's database only when it owns the data. */
    public static boolean needSaveChunksToDb() {
        return !useRemoteStore();
    }

    /**
     * Targets DownloadHandleService explicitly.
     */
    public static void startDownloadService(Context context) {
        try {
            // Any failure to start the service is printed and ignored, so the caller cannot tell
            // whether it started.
            context.startService(new Intent(context, DownloadHandleService.class));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** A finished task whose target file is still on disk. */
    public static boolean checkDownloadedFile(int status, String savePath, String name) {
        // Status -3 alone is not enough; the target file must also exist, and empty path parts
        // give false.
        return status == -3 && fileExists(savePath, name);
    }

    /** Deep copies, so the copies can be stored under another process's records. */
    public static List<DownloadChunk> copyChunks(List<DownloadChunk> chunks) {
        // Null entries are dropped, and the input list itself is never modified.
        List<DownloadChunk> copies = new ArrayList<>();
        for (DownloadChunk chunk : chunks) {
            if (chunk != null) {
                // Each copy goes through its own parcel, which the finally block recycles even
                // when reading it back throws.
                android.os.Parcel parcel = android.os.Parcel.obtain();
                try {
                    chunk.writeToParcel(parcel, 0);
                    // The position is rewound after writing so that CREATOR reads from the start
                    // of what writeToParcel wrote.
                    parcel.setDataPosition(0);
                    copies.add(DownloadChunk.CREATOR.createFromParcel(parcel));
                } finally {
                    parcel.recycle();
                }
            }
        }
        return copies;
    }

    /** Completes a download whose data was written under the target name: only the md5 is checked. */
    public static void saveFile(DownloadInfo info, DownloadErrorListener listener) {
        // No file is moved or deleted here. The listener must be non-null, as it is called without
        // a check.
        int checkStatus = checkMd5Status(info.getSavePath(), info.getName(), info.getMd5());
        // The status is recorded on info before either callback runs, so a listener can read it.
        info.setTtMd5CheckStatus(checkStatus);
        if (isMd5CheckPassed(checkStatus)) {
            // Passes for status 0 or 2; any other status reports 1034 with the description text,
            // and the file is left on disk.
            listener.onComplete();
        } else {
            listener.onError(new BaseException(1034, getTTMd5CheckDescription(checkStatus)));
        }
    }
}
