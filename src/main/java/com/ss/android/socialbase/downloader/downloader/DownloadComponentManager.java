/*
 * Holds the process-wide download components in static fields: executors, data cache, ID lookup,
 * engine, HTTP services, listeners and settings. Most getters build a default lazily with
 * double-checked locking on the class monitor. Most setters, and applySettings when it is driven
 * by a DownloadConfig, replace a component only when given a non-null value. initComponents runs
 * once: it applies the config, fills any still-empty component, clamps the concurrent task count,
 * registers a connectivity receiver and starts the download service in a way that depends on
 * process mode. Network calls try an ordered list of library numbers, report timings to
 * MonitorReporter when monitoring is on, and rethrow the last failure when no library yields a
 * response.
 */
package com.ss.android.socialbase.downloader.downloader;

import sdk.download.lib.base.core.constants.DownloadConstants;
import sdk.download.lib.base.core.constants.SyncStatus;
import downloader.aidl.depend.DownloadListener;
import sdk.download.lib.base.core.depend.DownloadRequestFactory;
import downloader.aidl.depend.ProcessProgressListener;
import downloader.aidl.depend.ProgressListener;
import downloader.aidl.depend.NotificationClickHandler;
import sdk.download.lib.base.core.depend.SettingsProvider;
import sdk.download.lib.base.core.depend.StatusListener;
import sdk.download.lib.base.core.init.DownloaderInitializer;
import app.downloader.log.DownloaderLogger;
import sdk.download.lib.base.core.monitor.DownloadEventListener;
import sdk.download.lib.base.core.monitor.MonitorListener;
import sdk.download.lib.base.core.monitor.MonitorReporter;
import sdk.download.lib.base.core.network.DnsResolver;
import sdk.download.lib.base.core.network.DownloadHeadHttpService;
import sdk.download.lib.base.core.network.DownloadHttpService;
import sdk.download.core.common.base.setting.DownloadSettings;
import downloader.watchdog.NamedThreadFactory;
import downloader.ipc.DownloadUtils;
import downloader.network.Connection;
import sdk.download.core.engine.common.network.Response2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.impls.AbsDownloadEngine;
import com.ss.android.socialbase.downloader.impls.DefaultDownloadCache;
import com.ss.android.socialbase.downloader.impls.DefaultDownloadHttpService;
import com.ss.android.socialbase.downloader.impls.DefaultDownloadIdLookup;
import com.ss.android.socialbase.downloader.impls.DefaultDownloadProcessHelper;
import com.ss.android.socialbase.downloader.impls.DefaultDownloadEngine;
import com.ss.android.socialbase.downloader.impls.DownloadHandleService;
import com.ss.android.socialbase.downloader.impls.NetworkQualityRetryPolicy;
import com.ss.android.socialbase.downloader.impls.OkHttpConnectionFactory;
import com.ss.android.socialbase.downloader.impls.PrimaryServiceProxy;
import com.ss.android.socialbase.downloader.impls.ProcessStarter;
import com.ss.android.socialbase.downloader.impls.SecondaryServiceProxy;
import com.ss.android.socialbase.downloader.impls.SingleConnectionPolicy;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.model.KeyValuePair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONObject;

/**
 * 下载组件管理中心
 * 负责管理下载相关的各种组件，包括线程池、数据缓存、网络服务等
 * 所有成员均为静态，提供全局访问
 */
public class DownloadComponentManager {

    // 默认线程池大小：CPU核心数 + 1
    private static final int defaultPoolSize = Runtime.getRuntime()
            .availableProcessors() + 1;

    // 最大线程池大小：CPU核心数 * 2 + 1
    private static final int maxPoolSize =
            Runtime.getRuntime().availableProcessors() * 2 + 1;

    // 混合线程池核心线程数
    private static final int cpuCorePoolSize = defaultPoolSize;
    
    // 数据库线程池核心线程数
    private static final int dbPoolSize = cpuCorePoolSize;
    
    // 最大同时下载任务数
    private static int maxConcurrentTasks;
    
    // 默认缓冲区大小：8KB
    private static int bufferSize = 8192;

    /**
     * Set once by initContext to the application context. The connectivity receiver, the service
     * start and the multi-process Intent all read it through this field.
     */
    private static volatile Context appContext;
    /**
     * The component slots below are volatile so that the double-checked getters publish fully
     * constructed instances. Each slot stays null until a setter, applySettings, initComponents or
     * its own getter fills it.
     */
    private static volatile DownloadDao downloadDataCache;
    private static volatile DownloadIdLookup downloadIdLookup;
    /**
     * When nothing else was supplied, initComponents and getDownloadDbService fill this slot with
     * SingleConnectionPolicy.
     */
    private static volatile ChunkCountCalculator downloadDbService;
    private static volatile AbsDownloadEngine downloadService;
    private static volatile DownloadEventHandler downloadStatusTracker;
    private static volatile DownloadProcessHelper downloadProcessHelper;
    /**
     * The network helper defaults to PrimaryServiceProxy and the file helper to
     * SecondaryServiceProxy, both in initComponents and in their getters.
     */
    private static volatile IDownloadServiceProxy downloadNetworkHelper;
    private static volatile IDownloadServiceProxy downloadFileHelper;

    /**
     * Their getters build the cpu, mix, chunk and db executors on demand. Primary and secondary
     * fall back to the mix executor, and default falls back to the cpu executor. The dispatcher
     * executor has no fallback and only matters if it is set before the HTTP client is built.
     */
    private static volatile ExecutorService cpuExecutor;      // CPU密集型任务线程池
    private static volatile ExecutorService primaryExecutor;  // 主要任务执行器
    private static volatile ExecutorService secondaryExecutor; // 次要任务执行器
    private static volatile ExecutorService defaultExecutor;  // 默认任务执行器
    private static volatile ExecutorService chunkExecutor;    // 分块下载执行器
    private static volatile ExecutorService dbExecutor;       // 数据库操作执行器
    private static volatile ExecutorService mixExecutor;      // 混合任务执行器
    private static volatile ExecutorService dispatcherExecutor; // OkHttp分发器使用的执行器
    /**
     * doDownloadConnection uses this service for library 1. No default is ever created, so library
     * 1 GETs throw code 1022 until a service is set.
     */
    private static volatile DownloadHttpService primaryHttpService;
    /**
     * executeHeadWithFactory uses this service for library 1 HEAD requests. It has no default, so
     * library 1 fails with code 1022 while it is unset.
     */
    private static volatile DownloadHeadHttpService secondaryConnectionFactory;
    /**
     * The GET service for every library number except 1. getHttpConnectionFactory creates it
     * lazily as DefaultDownloadHttpService.
     */
    private static volatile DownloadHttpService httpConnectionFactory;
    /**
     * The HEAD service for every library number except 1. getFallbackHttpService creates it lazily
     * as OkHttpConnectionFactory.
     */
    private static volatile DownloadHeadHttpService fallbackHttpService;
    
    // 通知管理器
    private static volatile NotificationManager2 downloadSettings;
    
    // 自动启动服务标志
    private static boolean notAutoBootServiceFlag = false;
    
    // 是否启用自动启动服务
    private static boolean autoBootEnabled = true;
    
    // 服务启动状态标志
    private static volatile boolean serviceStarted = false;
    
    // 组件初始化状态
    private static volatile boolean componentInitialized = false;
    
    // 下载请求工厂，用于创建下载请求
    private static volatile DownloadRequestFactory downloadRequestFactory;
    
    // 下载事件监听器
    private static DownloadEventListener downloadEventListener;
    
    // 下载通知监听器
    private static volatile MonitorListener downloadNotifyListener;
    
    // HTTP客户端实例（单例）
    private static volatile OkHttpClient httpClient = null;
    
    // 下载监听器列表
    private static final List<DownloadListener> downloadMonitors = new ArrayList<>();
    
    // 主要HTTP服务是否已就绪
    private static boolean primaryHttpServiceReady = false;
    
    // 重试次数配置
    private static int retryCount;
    
    // 默认网络请求处理器
    private static RequestHandler defaultRequestHandler;
    
    // DNS解析器
    private static volatile DnsResolver dnsResolver;
    
    // 系统DNS解析器（单例）
    private static volatile DnsResolver systemDns;

    // 网络变化接收器及其注册状态
    private static volatile ConnectivityReceiver connectivityReceiver;
    /**
     * Stops the receiver from being registered twice. It turns true only after a successful
     * register and false only after a successful unregister.
     */
    private static boolean receiverRegistered = false;

    /**
     * No instances are made; all state lives in static fields.
     */
    private DownloadComponentManager() {
    }

    /**
     * 获取下载请求工厂
     */
    public static DownloadRequestFactory getDownloadRequestFactory() {
        // Null until setDownloadRequestFactory or a config supplies a factory; no default is
        // created.
        return downloadRequestFactory;
    }

    /**
     * 获取下载监听器列表
     */
    public static List<DownloadListener> getDownloadMonitors() {
        // Returns the shared list itself, not a copy. addDownloadMonitors writes to it while
        // holding the list's own monitor.
        return downloadMonitors;
    }

    /**
     * 获取下载ID查找器，使用双重检查锁定（DCL）保证线程安全
     * @return DownloadIdLookup 实例
     */
    public static DownloadIdLookup getDownloadIdLookup() {
        // The unlocked first check skips the lock once the field is set. The second check under
        // the class lock keeps racing threads from each creating a default. The volatile field
        // lets readers see the finished object.
        if (downloadIdLookup == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadIdLookup == null) {
                    // 默认使用内置实现
                    downloadIdLookup = new DefaultDownloadIdLookup();
                }
            }
        }
        // Never null on this path, because no code here stores null into the field.
        return downloadIdLookup;
    }

    /**
     * 获取下载服务，使用双重检查锁定（DCL）保证线程安全
     * @return AbsDownloadEngine 实例
     */
    public static AbsDownloadEngine getDownloadService() {
        // Same double-checked pattern; the default engine is DefaultDownloadEngine, matching
        // initComponents.
        if (downloadService == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadService == null) {
                    // 默认使用内置实现
                    downloadService = new DefaultDownloadEngine();
                }
            }
        }
        return downloadService;
    }

    /**
     * 获取网络重试次数
     */
    public static int getRetryCount() {
        // Stays 0 unless a config supplied a non-zero value, which can also be negative.
        return retryCount;
    }

    /**
     * 检查是否启用自动启动服务
     */
    public static boolean isAutoBootEnabled() {
        // Starts true, but applySettings overwrites it with config.isAutoBootEnabled() for every
        // non-null config, not only when the config changed it.
        return autoBootEnabled;
    }

    /**
     * 获取下载设置JSON
     * @return JSON配置对象，未设置提供者时返回默认对象
     */
    @NonNull
    public static JSONObject getSettingsJson() {
        // With no provider, or a provider returning null, the shared DEFAULT_SETTINGS object is
        // returned and applySettingsJson is skipped. Otherwise getSettings is called again below,
        // so a provider that builds a new object per call hands back a different instance than the
        // one checked.
        if (downloadSettingsProvider == null || downloadSettingsProvider.getSettings() == null) {
            return DownloadConstants.DEFAULT_SETTINGS;
        }
        JSONObject settings = downloadSettingsProvider.getSettings();
        // Runs on every call, but it only writes kllkValue while that value is still empty, so
        // repeated calls are cheap.
        applySettingsJson(settings);
        return settings;
    }

    /**
     * 获取下载缓冲区大小（线程安全）
     */
    public static synchronized int getBufferSize() {
        // Synchronized on the class monitor, which is also held when applySettings writes
        // bufferSize through initComponents or applyComponents. The default is 8192, and only
        // config values above 1024 replace it.
        return bufferSize;
    }

    /**
     * 获取下载数据库服务，使用DCL保证线程安全
     * @return ChunkCountCalculator 实例
     */
    public static ChunkCountCalculator getDownloadDbService() {
        // The default is SingleConnectionPolicy, the same one initComponents installs.
        if (downloadDbService == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadDbService == null) {
                    // 默认使用内置实现
                    downloadDbService = new SingleConnectionPolicy();
                }
            }
        }
        return downloadDbService;
    }

    /**
     * 获取下载状态处理器，使用DCL保证线程安全
     * @return DownloadEventHandler 实例
     */
    public static DownloadEventHandler getDownloadStatusTracker() {
        // The default tracker is NetworkQualityRetryPolicy, the same one initComponents installs.
        if (downloadStatusTracker == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadStatusTracker == null) {
                    // 默认使用内置实现
                    downloadStatusTracker = new NetworkQualityRetryPolicy();
                }
            }
        }
        return downloadStatusTracker;
    }

    /**
     * 获取下载进程辅助类，使用DCL保证线程安全
     * @return DownloadProcessHelper 实例
     */
    public static DownloadProcessHelper getDownloadProcessHelper() {
        // The default is DefaultDownloadProcessHelper, the same one initComponents installs.
        if (downloadProcessHelper == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadProcessHelper == null) {
                    // 默认使用内置实现
                    downloadProcessHelper = new DefaultDownloadProcessHelper();
                }
            }
        }
        return downloadProcessHelper;
    }

    /**
     * 获取应用上下文（线程安全）
     */
    public static synchronized Context getAppContext() {
        // Null until initContext receives a non-null context. Callers such as
        // startMultiProcessService use the result without a null check.
        return appContext;
    }


    /**
     * 获取下载事件监听器
     * 如果未设置，返回一个空实现，避免NPE
     */
    @NonNull
    public static DownloadEventListener getDownloadEventListener() {
        // Not locked, so two threads may each build a no-op listener; both do nothing, so which
        // one is kept does not change behaviour. Passing null to setDownloadEventListener makes
        // the next call build a fresh no-op.
        if (downloadEventListener == null) {
            downloadEventListener = new DownloadEventListener() {
                @Override
                public void onEvent(int code, String category, JSONObject eventData) {
                    // 空实现
                }

                @Override
                public void onError(int code, String category, JSONObject errorData) {
                    // 空实现
                }
            };
        }
        return downloadEventListener;
    }

    /**
     * 检查主要HTTP服务是否已就绪
     */
    public static synchronized boolean isPrimaryHttpServiceReady() {
        // True only after setPrimaryHttpService ran while a primary service was present.
        return primaryHttpServiceReady;
    }

    /**
     * 获取默认请求处理器
     */
    public static RequestHandler getDefaultRequestHandler() {
        return defaultRequestHandler;
    }

    /**
     * 检查组件是否已初始化
     */
    public static boolean isComponentInitialized() {
        // Volatile and read without a lock. initComponents sets it as its last step, after the
        // defaults and the service start.
        return componentInitialized;
    }

    /**
     * 根据DownloadInfo中的URL和保存路径查找下载ID
     * @param downloadInfo 下载信息
     * @return 下载ID，如果downloadInfo为null则返回0
     */
    public static int getDownloadIdFromInfo(DownloadInfo downloadInfo) {
        // A null info yields 0, the same value lookupDownloadId returns when no lookup exists.
        if (downloadInfo == null) {
            return 0;
        }
        // Delegates with the task's URL and save path, so two infos with equal URL and path map to
        // the same ID.
        return lookupDownloadId(downloadInfo.getUrl(),
                downloadInfo.getSavePath());
    }

    /**
     * 注册网络变化接收器
     * 监听系统网络状态变化
     */
    private static void registerConnectivityReceiver() {
        // The receiver object is created once and reused, so unregisterConnectivityReceiver
        // removes the same instance that was registered.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        if (receiverRegistered) {
            return;
        }
        // Needs appContext. If it is still null, the resulting exception is caught by the
        // Throwable handler and receiverRegistered stays false, so a later call tries again.
        try {
            IntentFilter networkFilter = new IntentFilter();
            // Listens only for the platform's connectivity-change broadcast.
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(connectivityReceiver, networkFilter);
            receiverRegistered = true;
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * 根据URL和保存路径查找下载ID
     * @param url 下载URL
     * @param path 保存路径
     * @return 下载ID，如果查找器为null则返回0
     */
    public static int lookupDownloadId(String url, String path) {
        // getDownloadIdLookup never returns null, so this call always reaches the lookup's
        // getDownloadId.
        DownloadIdLookup lookup = getDownloadIdLookup();
        return lookup == null ? 0 : lookup.getDownloadId(url, path);
    }

    /**
     * 执行下载请求（简化版）
     * @param useGivenNetLib 为false时只使用1号网络库
     * @param taskId 任务ID
     * @param url 下载URL
     * @param headers 请求头列表
     * @return Response2 实例
     */
    public static Response2 executeDownload(boolean useGivenNetLib, int taskId,
                                                         String url, List<KeyValuePair> headers) throws Exception {
        // With no host IP the type is decided by useGivenNetLib. False forces type 2, which tries
        // library 1 only. True keeps type 0, whose order {1,0} tries library 1 then library 0.
        // Monitoring is off and no info is passed.
        return executeDownloadWithHostIp(useGivenNetLib, taskId, url, null, headers, 0, false, null);
    }

    /**
     * 依次尝试可用网络库进行HEAD请求
     *
     * @param downloadUrl 下载URL
     * @param headers 请求头列表
     * @param netLibType 网络库类型
     * @param enableMonitor 是否启用监控
     * @param downloadInfo 下载信息
     * @return Connection 响应
     * @throws Exception 所有网络库都失败时抛出最后一个异常
     */
    public static Connection tryDownloadAcrossNetLibs(String downloadUrl, List<KeyValuePair> headers,
                                                                   int netLibType, boolean enableMonitor,
                                                                   DownloadInfo downloadInfo) throws Exception {
        // For example, type 3 gives {0,1}: the HEAD goes to the fallback service first and to the
        // secondary factory only if that throws or returns null.
        int[] netLibOrder = getNetLibOrder(netLibType);
        Exception lastException = null;
        // A null response moves on to the next library without recording an exception. A later
        // failure replaces an earlier one, so only the last failure is kept.
        for (int i : netLibOrder) {
            try {
                Connection response = executeHeadWithFactory(downloadUrl, headers,
                        i, enableMonitor, downloadInfo);
                if (response != null) {
                    return response;
                }
            } catch (Exception e) {
                lastException = e;
            }
        }
        // Null comes back only when every library returned null without throwing. If any library
        // threw, its exception is rethrown, even when a later library returned null.
        if (lastException != null) {
            throw lastException;
        }
        return null;
    }

    /**
     * 执行HEAD请求（简化版）
     * @param url 请求URL
     * @param headers 请求头列表
     * @return Connection 实例
     */
    public static Connection executeHeadRequest(String url, List<KeyValuePair> headers) throws Exception {
        // Type 0 maps to {1,0}, so the secondary factory is tried first. If it is unset, its
        // code-1022 exception is caught and the lazily built OkHttpConnectionFactory is tried
        // next.
        return tryDownloadAcrossNetLibs(url, headers, 0, false, null);
    }

    /**
     * 根据网络库类型获取尝试顺序
     * @param netLibType 网络库类型
     * @return 网络库尝试顺序数组
     */
    private static int[] getNetLibOrder(int netLibType) {
        // Maps a type to the library numbers tried in order. Any value other than 1, 2 or 3,
        // including 0 and negatives, gives {1,0}.
        switch (netLibType) {
            case 1:  // 仅使用0号网络库
                return new int[]{0};
            case 2:  // 仅使用1号网络库
                return new int[]{1};
            case 3:  // 先0号，失败后1号
                return new int[]{0, 1};
            default:  // 先1号，失败后0号
                return new int[]{1, 0};
        }
    }

    /**
     * 使用指定网络库建立下载连接
     * @param taskId 任务ID
     * @param url 下载URL
     * @param hostIp 主机IP
     * @param headers 请求头列表
     * @param netLibType 网络库编号（1=主要HTTP服务，其他=默认HTTP服务）
     * @param enableMonitor 是否启用监控
     * @param downloadInfo 下载信息
     * @return Response2 实例
     * @throws BaseException 对应的HTTP服务不存在时抛出异常
     */
    private static Response2 doDownloadConnection(int taskId, String url, String hostIp,
                                                               List<KeyValuePair> headers, int netLibType,
                                                               boolean enableMonitor, DownloadInfo downloadInfo)
            throws BaseException, IOException {
        // Library 1 needs the primary service, which has no default. Every other number uses the
        // lazily created default GET service.
        DownloadHttpService httpService = null;
        if (netLibType == 1) {
            httpService = getPrimaryHttpService();
        } else {
            httpService = getHttpConnectionFactory();
        }
        // Code 1022 marks a missing service. The callers' retry loops catch it like any other
        // exception, so the next library in the order is still tried.
        if (httpService == null) {
            throw new BaseException(1022, new IOException(
                    "httpService not exist, netLib = " + netLibType));
        }
        Response2 connection = null;
        // Stays 0 when monitoring is off; it is read only in the monitoring branch.
        long startTime = 0;
        IOException exception = null;
        try {
            // 监控开始时间
            if (enableMonitor) {
                startTime = System.currentTimeMillis();
            }
            // The connection is opened for this task ID with the caller's headers; a null result
            // is passed on as is.
            connection = httpService.downloadWithConnection(taskId, url, headers);
        } catch (IOException e) {
            // Kept so the finally block can include the failure in the report. The same exception
            // is then rethrown unchanged.
            exception = e;
            throw e;
        } finally {
            // 上报监控数据
            if (enableMonitor) {
                // Reports on success and on IOException alike. A failure that is not an
                // IOException still reaches this report, with both connection and exception null,
                // before it propagates.
                MonitorReporter.report(connection, url, hostIp, System.currentTimeMillis() - startTime,
                        "get", netLibType, exception, downloadInfo);
            }
        }
        return connection;
    }

    /**
     * 执行下载连接（完整版）
     * @param useGivenNetLib 为false且没有主机IP时只使用1号网络库
     * @param taskId 任务ID
     * @param downloadUrl 下载URL
     * @param hostIp 主机IP
     * @param hostIpHeaders 请求头列表
     * @param netLibType 网络库类型
     * @param enableMonitor 是否启用监控
     * @param downloadInfo 下载信息
     * @return Response2 实例
     */
    public static Response2 executeDownloadWithHostIp(boolean useGivenNetLib, int taskId,
                                                                   String downloadUrl, String hostIp, List<KeyValuePair> hostIpHeaders,
                                                                   int netLibType, boolean enableMonitor, DownloadInfo downloadInfo)
            throws Exception {
        // 如果有主机IP，添加特殊请求头并只使用0号网络库
        if (!TextUtils.isEmpty(hostIp)) {
            // A null header list is replaced by a new one. A non-null list is changed in place, so
            // the caller's list gains the host IP header, and reusing that list adds the header
            // again.
            if (hostIpHeaders == null) {
                hostIpHeaders = new ArrayList<>();
            }
            // The host IP is sent to the HTTP layer as an extra request header under this fixed
            // name.
            hostIpHeaders.add(new KeyValuePair("ss_d_request_host_ip_114",
                    hostIp));
            // Type 1 maps to {0}, so requests with a host IP use only the default GET service,
            // never the primary one.
            netLibType = 1;
        } else {
            // 没有主机IP时
            if (!useGivenNetLib) {
                // 只使用1号网络库
                netLibType = 2;
            }
        }
        // Example: with no host IP, useGivenNetLib true and type 3, the order is {0,1}. With
        // useGivenNetLib false the type becomes 2, the order is {1}, and an unset primary service
        // ends in the code-1022 exception.
        int[] netLibOrder = getNetLibOrder(netLibType);
        Exception exception = null;
        // Same failover rule as the HEAD loop: null responses are skipped silently, and only the
        // last exception survives.
        for (int i : netLibOrder) {
            try {
                Response2 response = doDownloadConnection(taskId, downloadUrl, hostIp,
                        hostIpHeaders, i, enableMonitor, downloadInfo);
                if (response != null) {
                    return response;
                }
            } catch (Exception e) {
                exception = e;
            }
        }
        // Null is returned only when every tried library returned null without throwing.
        if (exception != null) {
            throw exception;
        }
        return null;
    }

    /**
     * 初始化上下文（线程安全）
     */
    public static synchronized void initContext(Context context) {
        // The first non-null context wins; later calls change nothing, and the initializer runs
        // once. The application context is stored, so the passed-in short-lived context is not
        // held.
        if (null != context && null == appContext) {
            appContext = context.getApplicationContext();
            // The initializer receives the stored application context, not the argument itself.
            DownloaderInitializer.getInstance().init(appContext);
        }
    }

    /**
     * 取消注册网络变化接收器（线程安全）
     */
    static synchronized void unregisterConnectivityReceiver() {
        try {
            // These checks make calls before registration, or repeated calls, do nothing. If
            // unregisterReceiver throws, the exception is printed and the flag stays true.
            if (receiverRegistered && connectivityReceiver != null && appContext != null) {
                appContext.unregisterReceiver(connectivityReceiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ========== 监听器管理相关字段 ==========
    /**
     * 状态变化监听器列表
     */
    private static final List<StatusListener> statusListeners = new ArrayList<>();
    
    /**
     * 进度变化监听器列表
     */
    private static final List<ProgressListener> progressListeners =
            new ArrayList<>();

    /**
     * 通知状态同步事件给所有状态监听器
     * <p>
     * 同步成功后会清空监听器列表。
     * </p>
     *
     * @param status 同步状态枚举，表示同步的开始或成功
     */
    public static void notifySyncStatus(SyncStatus status) {
        // Callbacks run while the list's monitor is held. A listener that adds or removes status
        // listeners from inside its callback reaches the list on the same thread, and changing it
        // during this for-each ends in ConcurrentModificationException.
        synchronized (statusListeners) {
            for (StatusListener listener : statusListeners) {
                if (listener != null) {
                    // 根据状态类型调用相应的监听器方法
                    if (status == SyncStatus.SYNC_START) {
                        listener.onSyncStart();
                    } else if (status == SyncStatus.SYNC_SUCCESS) {
                        listener.onSyncSuccess();
                    }
                }
            }
            // 同步成功后清空所有监听器，避免重复通知
            if (status == SyncStatus.SYNC_SUCCESS) {
                // Each registration therefore sees at most one success; a listener must register
                // again to hear about later syncs.
                statusListeners.clear();
            }
        }
    }

    // ========== 配置设置相关字段 ==========
    /**
     * 下载任务代理
     */
    private static volatile DownloadProxy downloadProxy;
    
    /**
     * 下载设置提供者，提供JSON格式的下载配置
     */
    private static volatile SettingsProvider downloadSettingsProvider;
    /**
     * 设置下载事件监听器
     * @param listener 下载事件监听器
     */
    public static void setDownloadEventListener(DownloadEventListener listener) {
        // Accepts null; getDownloadEventListener then supplies a no-op listener.
        downloadEventListener = listener;
    }

    /**
     * 设置下载通知监听器
     * @param listener 下载通知监听器
     */
    private static void setDownloadNotifyListener(MonitorListener listener) {
        // A null listener leaves the previous one in place.
        if (listener != null) {
            downloadNotifyListener = listener;
        }
    }

    /**
     * 设置下载设置提供者
     * <p>
     * 设置后刷新下载设置，并应用提供者给出的配置。
     * </p>
     *
     * @param provider 下载设置提供者
     */
    public static void setDownloadSettingsProvider(SettingsProvider provider) {
        // The provider is stored before DownloadSettings.refresh() and before its JSON is applied.
        // A null provider is stored and then fails when getSettings is called on it.
        downloadSettingsProvider = provider;
        DownloadSettings.refresh();
        applySettingsJson(provider.getSettings());
    }

    /**
     * 设置下载请求工厂
     *
     * @param requestable 下载请求工厂，为null时忽略
     */
    public static void setDownloadRequestFactory(DownloadRequestFactory requestable) {
        // A null factory keeps the one already set.
        if (requestable != null) {
            downloadRequestFactory = requestable;
        }
    }

    /**
     * 设置主要HTTP服务
     * <p>
     * 会同时更新HTTP服务就绪状态标志。
     * </p>
     *
     * @param http HTTP服务实例，为null时保留原值
     */
    public static void setPrimaryHttpService(DownloadHttpService http) {
        // A null argument keeps the old service, and the flag is recomputed from the field, so
        // after a real service has been set, a null call leaves the flag true.
        if (http != null) {
            primaryHttpService = http;
        }
        // 更新HTTP服务就绪状态
        primaryHttpServiceReady = primaryHttpService != null;
    }

    /**
     * 设置下载状态跟踪器
     * @param wrapper 状态跟踪器
     */
    private static void setDownloadStatusTracker(DownloadEventHandler wrapper) {
        // A null tracker keeps the current one, default or configured.
        if (wrapper != null) {
            downloadStatusTracker = wrapper;
        }
    }

    /**
     * 添加待处理任务监听器（线程安全）
     *
     * @param task 待添加的监听器，为null时忽略
     */
    public static void addPendingTask(ProcessProgressListener task) {
        // Null entries are never added, so readers of the pending list need not skip nulls.
        if (task == null) {
            return;
        }
        // Locks on the list object. The field is assigned only at its declaration, so every caller
        // locks the same object.
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * 添加状态监听器
     * <p>
     * 已存在的监听器不会重复添加。
     * </p>
     *
     * @param listener 状态监听器
     */
    public static void addStatusListener(StatusListener listener) {
        // contains uses equals, so a listener equal to one already present is not added again.
        synchronized (statusListeners) {
            if (listener != null && !statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
        }
    }

    // ========== 核心初始化方法 ==========
    
    /**
     * 初始化下载组件
     * <p>
     * 负责：
     * <ul>
     *   <li>避免重复初始化</li>
     *   <li>应用自定义配置（如果提供）</li>
     *   <li>为未设置的组件创建默认实现</li>
     *   <li>注册网络监听器</li>
     *   <li>启动下载服务</li>
     * </ul>
     * </p>
     *
     * @param config 下载配置对象，可以为null（使用默认配置或已设置的组件）
     */
    static synchronized void initComponents(DownloadConfig config) {
        // 如果已经初始化过，直接返回
        if (componentInitialized) {
            // A second call, even with a different config, returns here without applying it.
            // applyComponents is the path for applying a later config.
            DownloaderLogger.debug("DownloadComponentManager",
                    "component has init");
            return;
        }

        // Captured before applySettings so the service start below can tell whether this config is
        // what turned serviceStarted on.
        boolean previousServiceStarted = serviceStarted;
        // 应用配置（如果提供）
        applySettings(config);

        // 只有在对应的组件未被设置时才使用默认实现
        if (downloadDataCache == null) {
            // The defaults filled here match those the lazy getters would create; filling them now
            // lets later reads skip the lock.
            downloadDataCache = new DefaultDownloadCache();
        }
        if (downloadNetworkHelper == null) {
            downloadNetworkHelper = new PrimaryServiceProxy();
        }
        if (downloadFileHelper == null) {
            downloadFileHelper = new SecondaryServiceProxy();
        }
        if (downloadIdLookup == null) {
            downloadIdLookup = new DefaultDownloadIdLookup();
        }
        if (downloadService == null) {
            downloadService = new DefaultDownloadEngine();
        }
        if (downloadDbService == null) {
            downloadDbService = new SingleConnectionPolicy();
        }
        if (downloadStatusTracker == null) {
            downloadStatusTracker = new NetworkQualityRetryPolicy();
        }
        if (downloadProcessHelper == null) {
            downloadProcessHelper = new DefaultDownloadProcessHelper();
        }

        // Example with 8 cores: defaultPoolSize is 9. A count of 0 or 20 becomes 9, while 4 stays
        // 4. A configured -3 was never stored, so the field stays 0 and also becomes 9.
        if (maxConcurrentTasks <= 0 || maxConcurrentTasks > defaultPoolSize) {
            maxConcurrentTasks = defaultPoolSize;
        }

        // 注册网络状态监听器
        registerConnectivityReceiver();

        // 启动下载服务
        if (serviceStarted && !previousServiceStarted && !DownloadUtils.isMainProcess()) {
            // The first branch runs when this config just switched serviceStarted on and this is
            // not the main process. In multi-process mode the service is started from the default
            // executor instead of the calling thread. Otherwise it starts directly on the calling
            // thread.
            ProcessStarter.getInstance(true).start();
        } else if (DownloadUtils.isMultiProcess()) {
            // 在后台线程启动服务
            ExecutorService executor = getDefaultExecutor();
            if (executor != null) {
                // The context is read again inside the task, and the service is skipped if the
                // context is still missing.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getAppContext();
                        if (context != null) {
                            DownloadUtils.startDownloadService(context);
                        }
                    }
                });
            }
        } else {
            // Without initContext, or a config carrying a context, no service is started and the
            // method still marks itself initialized.
            Context context = getAppContext();
            if (context != null) {
                DownloadUtils.startDownloadService(context);
            }
        }
        // 标记初始化完成
        componentInitialized = true;
    }

    /**
     * 设置数据库服务
     * @param wrapper 数据库服务
     */
    private static void setDbExecutorService(ChunkCountCalculator wrapper) {
        // A null service keeps the current one.
        if (wrapper != null) {
            downloadDbService = wrapper;
        }
    }

    /**
     * 设置下载数据缓存
     * @param cache 数据缓存
     */
    private static void setDownloadDataCache(DownloadDao cache) {
        // A null cache keeps the current one.
        if (cache != null) {
            downloadDataCache = cache;
        }
    }

    // ========== 通知设置相关方法 ==========
    /**
     * 设置通知管理器（线程安全）
     * <p>
     * 如果数据缓存是DefaultDownloadCache类型，还会启动同步功能。
     * </p>
     *
     * @param settings 通知管理器，为null时忽略
     */
    public static synchronized void setDownloadSettings(NotificationManager2 settings) {
        // Sync starts on every non-null call while the cache is a DefaultDownloadCache. During
        // initComponents, applySettings runs before the default cache is filled, so unless the
        // config also supplied a cache, no sync starts from that call.
        if (settings != null) {
            downloadSettings = settings;
            // 如果数据缓存是DefaultDownloadCache类型，启动同步功能
            if (downloadDataCache instanceof DefaultDownloadCache) {
                ((DefaultDownloadCache) downloadDataCache)
                        .startSync();
            }
        }
    }

    /**
     * 设置下载ID查找器
     * @param lookup 下载ID查找器
     */
    private static void setDownloadIdLookup(DownloadIdLookup lookup) {
        // A null lookup keeps the current one.
        if (lookup != null) {
            downloadIdLookup = lookup;
        }
    }

    /**
     * 通知所有进度监听器下载进度更新
     * @param task 下载任务
     * @param status 状态码
     */
    public static void notifyDownloadStatus(DownloadTask task,
                                            int status) {
        // Calls onProgressUpdate on every non-null listener while the list's monitor is held, so a
        // slow listener delays other notifiers.
        synchronized (progressListeners) {
            for (ProgressListener listener : progressListeners) {
                if (listener != null) {
                    listener.onProgressUpdate(task, status);
                }
            }
        }
    }

    /**
     * 添加下载监听器
     * 只有在监听器列表为空时才添加
     * @param monitors 下载监听器列表
     */
    private static void addDownloadMonitors(List<DownloadListener> monitors) {
        // Only the first non-empty batch is kept. Later configs' monitors are ignored while the
        // list has entries.
        if (downloadMonitors.isEmpty()) {
            synchronized (downloadMonitors) {
                downloadMonitors.addAll(monitors);
            }
        }
    }

    /**
     * 在默认执行器中异步执行任务
     * @param runnable 要执行的任务
     */
    public static void executeAsync(Runnable runnable) {
        // silent is false, so the task is always queued on the default executor and never runs on
        // the calling thread.
        executeOnDefaultExecutor(runnable, false);
    }

    /**
     * 设置1号网络库使用的HEAD请求服务
     *
     * @param factory HEAD请求服务，为null时忽略
     */
    public static void setSecondaryConnectionFactory(DownloadHeadHttpService factory) {
        // A null factory keeps the current one; library 1 HEAD requests fail until one is set.
        if (factory != null) {
            secondaryConnectionFactory = factory;
        }
    }

    /**
     * 在CPU执行器中执行任务
     * <p>
     * 如果silent为true且isMultiProcess()为false，直接在当前线程执行。
     * 否则提交到CPU执行器执行。
     * </p>
     *
     * @param command 要执行的任务，为null时忽略
     * @param silent  是否允许在当前线程直接执行
     */
    public static void executeOnCpuExecutor(Runnable command, boolean silent) {
        // A null command is dropped without error.
        if (command == null) {
            return;
        }
        // Inline execution needs both silent and single-process mode. In multi-process mode every
        // command is queued.
        if (silent && !DownloadUtils.isMultiProcess()) {
            command.run();
        } else {
            getCpuExecutor().execute(command);
        }
    }

    /**
     * 设置分块下载执行器
     *
     * @param executor 执行器服务，为null时忽略
     */
    public static void setChunkExecutor(ExecutorService executor) {
        // A null executor keeps the current one, which getChunkExecutor builds when needed.
        if (executor != null) {
            chunkExecutor = executor;
        }
    }

    /**
     * 设置无自动启动服务标志
     * <p>
     * 作为“switch_not_auto_boot_service”设置的默认值。
     * </p>
     *
     * @param flag 是否禁用自动启动服务，true表示禁用
     */
    public static void setNotAutoBootServiceFlag(boolean flag) {
        // isNotAutoBootServiceSwitchOn uses this flag only when the settings hold no value of
        // their own.
        notAutoBootServiceFlag = flag;
    }

    /**
     * 使用指定网络库执行HEAD请求
     * @param url 请求URL
     * @param headers 请求头列表
     * @param netLibType 网络库编号（1=备用HEAD服务，其他=默认HEAD服务）
     * @param enableMonitor 是否启用监控
     * @param downloadInfo 下载信息
     * @return Connection 响应
     * @throws BaseException 对应的HTTP服务不存在时抛出异常
     */
    private static Connection executeHeadWithFactory(
            final String url, final List<KeyValuePair> headers,
            final int netLibType,
            final boolean enableMonitor, final DownloadInfo downloadInfo) throws BaseException, IOException {
        DownloadHeadHttpService connectionFactory = null;
        // Library 1 uses the secondary factory, which has no default. Any other number uses the
        // lazily built fallback service.
        if (netLibType == 1) {
            connectionFactory = getSecondaryConnectionFactory();
        } else {
            connectionFactory = getFallbackHttpService();
        }
        if (connectionFactory == null) {
            throw new BaseException(1022, new IOException(
                    "httpService not exist, netLib = " + netLibType));
        }
        Connection response = null;
        long startTime = 0;
        IOException exception = null;
        try {
            // 监控开始时间
            if (enableMonitor) {
                startTime = System.currentTimeMillis();
            }
            response = connectionFactory.getHeadConnection(url, headers);
        } catch (IOException e) {
            exception = e;
            throw e;
        } finally {
            // 上报监控数据
            if (enableMonitor) {
                // HEAD reports carry no host IP and the method tag "head", unlike the GET path.
                MonitorReporter.report(response, url, null, System.currentTimeMillis() - startTime,
                        "head", netLibType, exception, downloadInfo);
            }
        }
        return response;
    }

    /**
     * 启动多进程下载服务（线程安全）
     * <p>
     * 向DownloadHandleService发送多进程通知，失败时恢复启动标志。
     * </p>
     */
    public static synchronized void startMultiProcessService() {
        // The flag is set before the service calls so that a repeated call returns early. It is
        // reset on any failure so that a later call can try again.
        if (serviceStarted) {
            return;
        }
        serviceStarted = true;
        try {
            // Needs initContext first. Without a context the Intent or the startService call
            // fails, and the handler below catches it and resets the flag.
            Intent intent = new Intent(getAppContext(), DownloadHandleService.class);

            // The action tells DownloadHandleService that this is a multi-process notification.
            intent.setAction("com.ss.android.downloader.action.MULTI_PROCESS_NOTIFY");
            getAppContext().startService(intent);

            // Outside the main process the process starter also runs, as in the first branch of
            // initComponents.
            if (!DownloadUtils.isMainProcess()) {
                ProcessStarter.getInstance(true).start();
            }
        } catch (Throwable e) {
            serviceStarted = false;
            e.printStackTrace();
        }
    }

    /**
     * Counts of zero or less are ignored, and initComponents later clamps the stored value to the
     * range 1 to defaultPoolSize.
     */
    private static void setMaxConcurrentTasks(int count) {
        if (count > 0) {
            maxConcurrentTasks = count;
        }
    }

    // ========== 监听器管理方法 ==========
    /**
     * 移除状态监听器
     *
     * @param listener 要移除的状态监听器
     */
    public static void removeStatusListener(StatusListener listener) {
        // Removal also goes by equals, matching the duplicate check in addStatusListener.
        synchronized (statusListeners) {
            if (listener != null && statusListeners.contains(listener)) {
                statusListeners.remove(listener);
            }
        }
    }

    /**
     * 应用下载组件配置（线程安全）
     *
     * @param config 下载配置对象，如果为null则不应用任何配置
     */
    static synchronized void applyComponents(DownloadConfig config) {
        // Unlike initComponents, this runs on every call and does not fill defaults, register the
        // receiver or start the service.
        applySettings(config);
    }

    /**
     * 通知所有进度监听器下载状态变化
     */
    public static void notifyProgressListeners(DownloadTask task,
                                               int status) {
        // Same locking pattern as notifyDownloadStatus, but it calls onStatusChanged.
        synchronized (progressListeners) {
            for (ProgressListener listener : progressListeners) {
                if (listener != null) {
                    listener.onStatusChanged(task, status);
                }
            }
        }
    }

    /**
     * 在数据库执行器中执行任务
     * <p>
     * 如果isMultiProcess()为false，直接在当前线程执行。
     * </p>
     *
     * @param command 要执行的任务，为null时忽略
     */
    public static void executeOnDbExecutor(Runnable command) {
        if (command == null) {
            return;
        }
        // In single-process mode the command runs on the calling thread, and no db thread is
        // created.
        if (!DownloadUtils.isMultiProcess()) {
            command.run();
        } else {
            getDbExecutor().execute(command);
        }
    }

    /**
     * 在默认执行器中执行任务
     * <p>
     * 如果silent为true且isMultiProcess()为false，直接在当前线程执行。
     * </p>
     *
     * @param command 要执行的任务，为null时忽略
     * @param silent  是否允许在当前线程直接执行
     */
    public static void executeOnDefaultExecutor(Runnable command, boolean silent) {
        if (command == null) {
            return;
        }
        // Same rule as executeOnCpuExecutor, but commands are queued on the default executor,
        // which is the cpu executor unless one was set.
        if (silent && !DownloadUtils.isMultiProcess()) {
            command.run();
        } else {
            getDefaultExecutor().execute(command);
        }
    }

    /**
     * 设置是否自动启动下载服务
     * @param flag 是否自动启动
     */
    private static void setAutoBootEnabled(boolean flag) {
        // Called by applySettings with the config's value.
        autoBootEnabled = flag;
    }

    /**
     * 设置OkHttp分发器使用的执行器
     * @param dispatcher 执行器
     */
    public static void setDispatcherExecutor(ExecutorService dispatcher) {
        // Must be set before getHttpClient first builds the shared client, because that client is
        // built once.
        if (dispatcher != null) {
            dispatcherExecutor = dispatcher;
        }
    }

    /**
     * 应用下载组件配置到下载中心
     * <p>
     * 将配置中非空的组件应用到下载中心，未设置的组件保持当前值。
     * </p>
     *
     * @param config 下载配置对象，如果为null则不应用任何配置
     */
    private static void applySettings(DownloadConfig config) {
        // A null config changes nothing. In a non-null config, null fields and zero counts are
        // skipped, while the auto-boot flag is always copied.
        if (config != null) {
            // 设置应用上下文
            if (config.getContext() != null) {
                // initContext ignores this context if one is already stored.
                initContext(config.getContext());
            }
            // 设置数据缓存
            if (config.getDownloadDataCache() != null) {
                setDownloadDataCache(config.getDownloadDataCache());
            }
            // 设置下载ID查找器
            if (config.getDownloadIdLookup() != null) {
                setDownloadIdLookup(config.getDownloadIdLookup());
            }
            // 设置数据库服务
            if (config.getDownloadDbService() != null) {
                setDbExecutorService(config.getDownloadDbService());
            }
            // 设置下载请求工厂
            if (config.getDownloadRequestFactory() != null) {
                setDownloadRequestFactory(config.getDownloadRequestFactory());
            }
            // 设置最大同时下载任务数
            if (config.getMaxConcurrentTasks() != 0) {
                // Zero means unset. Negative values get here but setMaxConcurrentTasks drops them.
                setMaxConcurrentTasks(config.getMaxConcurrentTasks());
            }
            // 设置主要HTTP服务
            if (config.getPrimaryHttpService() != null) {
                setPrimaryHttpService(config.getPrimaryHttpService());
            }
            // 设置备用HEAD请求服务
            if (config.getSecondaryConnectionFactory() != null) {
                setSecondaryConnectionFactory(config.getSecondaryConnectionFactory());
            }
            // 设置通知管理器
            if (config.getDownloadSettings() != null) {
                // At this point initComponents has not yet filled the default cache, so the sync
                // start in setDownloadSettings depends on a cache set earlier.
                setDownloadSettings(config.getDownloadSettings());
            }
            // 设置CPU线程池
            if (config.getCpuExecutor() != null) {
                setCpuExecutor(config.getCpuExecutor());
            }
            // 设置默认线程池
            if (config.getDefaultExecutor() != null) {
                setDefaultExecutor(config.getDefaultExecutor());
            }
            // 设置混合线程池
            if (config.getMixExecutor() != null) {
                setMixExecutor(config.getMixExecutor());
            }
            // 设置次要线程池
            if (config.getSecondaryExecutor() != null) {
                setSecondaryExecutor(config.getSecondaryExecutor());
            }
            // 设置主要线程池
            if (config.getPrimaryExecutor() != null) {
                setPrimaryExecutor(config.getPrimaryExecutor());
            }
            // 设置数据库操作线程池
            if (config.getDbExecutor() != null) {
                setDbExecutor(config.getDbExecutor());
            }
            // 设置分块线程池
            if (config.getChunkExecutor() != null) {
                setChunkExecutor(config.getChunkExecutor());
            }
            // 设置分发线程池
            if (config.getDispatcherExecutor() != null) {
                setDispatcherExecutor(config.getDispatcherExecutor());
            }
            // 添加下载监听器
            if (!config.getDownloadMonitors().isEmpty()) {
                // The config must return a non-null list here, since isEmpty is called on it
                // directly.
                addDownloadMonitors(config.getDownloadMonitors());
            }
            // 设置下载任务代理
            if (config.getDownloadProxy() != null) {
                downloadProxy = config.getDownloadProxy();
            }
            // 设置缓冲区大小
            if (config.getBufferSize() > 1024) {
                // Example: 512 keeps the current 8192, while 16384 replaces it. Both callers of
                // applySettings hold the class monitor, the same one getBufferSize uses.
                bufferSize = config.getBufferSize();
            }
            // 设置状态跟踪器
            if (config.getDownloadStatusTracker() != null) {
                setDownloadStatusTracker(config.getDownloadStatusTracker());
            }
            // 设置服务启动状态
            if (config.isServiceStarted()) {
                // A config can only switch this flag on, never off. initComponents compares it
                // with the value it saw before.
                serviceStarted = true;
            }
            // 设置重试次数
            if (config.getRetryCount() != 0) {
                // Zero means unset; any other value, negatives included, is stored.
                retryCount = config.getRetryCount();
            }
            // 设置下载设置提供者
            if (config.getDownloadSettingsProvider() != null) {
                // Through the setter, the settings are refreshed and their JSON applied right
                // away.
                setDownloadSettingsProvider(config.getDownloadSettingsProvider());
            }
            // 设置 DNS 解析器
            if (config.getDnsResolver() != null) {
                dnsResolver = config.getDnsResolver();
            }
            // 设置是否自动启动
            setAutoBootEnabled(config.isAutoBootEnabled());
            // 设置通知监听器
            if (config.getNotificationClickHandler() != null) {
                // Stored without a setter; getDefaultNotificationClickHandler returns it.
                defaultNotificationClickHandler = config.getNotificationClickHandler();
            }
            if (config.getDownloadNotifyListener() != null) {
                // A null listener keeps the current one.
                setDownloadNotifyListener(config.getDownloadNotifyListener());
            }
        }
    }

    /**
     * 设置CPU执行器
     * @param executor 执行器服务
     */
    private static void setCpuExecutor(ExecutorService executor) {
        // A null executor keeps the current one, which getCpuExecutor builds when needed.
        if (executor != null) {
            cpuExecutor = executor;
        }
    }

    /**
     * 创建HTTP客户端构建器
     * 配置超时、重定向等参数
     * @return OkHttpClient.Builder 实例
     */
    public static OkHttpClient.Builder createHttpClientBuilder() {
        // Each call returns a new builder, so callers can adjust it without affecting the shared
        // client. Timeouts are 30 seconds each, and only HTTP/1.1 is offered.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true) // 连接失败重试
                .followRedirects(true) // 跟随重定向
                .protocols(Collections.singletonList(Protocol.HTTP_1_1));
        if (dispatcherExecutor != null) {
            // The dispatcher wraps the supplied executor; without one, OkHttp's own dispatcher
            // pool is used.
            builder.dispatcher(new Dispatcher(dispatcherExecutor));
        }
        return builder;
    }

    /**
     * 获取分块下载执行器，使用DCL保证线程安全
     *
     * @return 分块下载执行器实例
     */
    public static ExecutorService getChunkExecutor() {
        if (chunkExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (chunkExecutor == null) {
                    // Example with 8 cores: maxPoolSize is 17 threads. The unbounded queue makes
                    // extra tasks wait rather than be rejected, so the pool never grows past its
                    // core size.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                            maxPoolSize,
                            maxPoolSize,
                            15L, // 15秒空闲时间
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), // 使用无界队列
                            new NamedThreadFactory(
                                    "DownloadThreadPool-chunk-fixed"
                                    , true)
                    );
                    try {
                        // Lets idle core threads exit after 15 seconds. A failure here is only
                        // printed, and the pool is still stored.
                        executor.allowCoreThreadTimeOut(true);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                    chunkExecutor = executor;
                }
            }
        }
        return chunkExecutor;
    }

    /**
     * 获取数据库操作执行器，使用DCL保证线程安全
     *
     * @return 数据库操作执行器实例
     */
    public static ExecutorService getDbExecutor() {
        if (dbExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (dbExecutor == null) {
                    // Sized by dbPoolSize, which equals cores + 1, for example 9 on 8 cores.
                    // Unbounded queue, and threads time out after 15 seconds.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                            dbPoolSize,
                            dbPoolSize,
                            15L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory(
                                    "DownloadThreadPool-db-fixed"
                                    , true)
                    );
                    try {
                        executor.allowCoreThreadTimeOut(true);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                    dbExecutor = executor;
                }
            }
        }
        return dbExecutor;
    }

    /**
     * 获取HTTP客户端
     * 使用单例模式，延迟初始化
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (DownloadComponentManager.class) {
                if (httpClient == null) {
                    // Built once from createHttpClientBuilder; setting a dispatcher executor
                    // afterwards does not change this client.
                    httpClient = createHttpClientBuilder().build();
                }
            }
        }
        return httpClient;
    }

    /**
     * 获取系统默认DNS解析器，使用DCL保证线程安全
     */
    public static DnsResolver getSystemDns() {
        if (systemDns == null) {
            synchronized (DownloadComponentManager.class) {
                if (systemDns == null) {
                    // Delegates to OkHttp's system resolver, which throws UnknownHostException for
                    // names it cannot resolve.
                    systemDns = new DnsResolver() {
                        @Override
                        public List<InetAddress> lookup(String host) throws UnknownHostException {
                            return Dns.SYSTEM.lookup(host);
                        }
                    };
                }
            }
        }
        return systemDns;
    }

    /**
     * 获取自定义 DNS 解析器
     */
    public static DnsResolver getDnsResolver() {
        // Null unless a config supplied one; no fallback to getSystemDns is made here.
        return dnsResolver;
    }

    /**
     * 获取通知管理器（线程安全）
     *
     * @return 通知管理器，如果未设置则返回null
     */
    public static synchronized NotificationManager2 getDownloadSettings() {
        // Shares the class monitor with setDownloadSettings, so readers see the latest stored
        // manager.
        return downloadSettings;
    }

    /**
     * 获取下载数据缓存，使用DCL保证线程安全
     * <p>
     * 如果未初始化，会创建一个新的实例。
     * </p>
     *
     * @return DownloadDao 实例
     */
    public static DownloadDao getDownloadDataCache() {
        if (downloadDataCache == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadDataCache == null) {
                    // A cache created here is the DefaultDownloadCache type that
                    // setDownloadSettings checks before starting sync.
                    downloadDataCache = new DefaultDownloadCache();
                }
            }
        }
        return downloadDataCache;
    }

    /**
     * 获取下载服务代理，使用DCL保证线程安全
     * <p>
     * 如果未初始化，会创建一个新的实例。
     * </p>
     *
     * @return IDownloadServiceProxy 实例
     */
    public static IDownloadServiceProxy getDownloadNetworkHelper() {
        if (downloadNetworkHelper == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadNetworkHelper == null) {
                    // Same default as initComponents, so either path yields a PrimaryServiceProxy.
                    downloadNetworkHelper = new PrimaryServiceProxy();
                }
            }
        }
        return downloadNetworkHelper;
    }

    /**
     * 获取另一个下载服务代理，使用DCL保证线程安全
     * <p>
     * 如果未初始化，会创建一个新的实例。
     * </p>
     *
     * @return IDownloadServiceProxy 实例
     */
    public static IDownloadServiceProxy getDownloadFileHelper() {
        if (downloadFileHelper == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadFileHelper == null) {
                    // Same default as initComponents, so either path yields a
                    // SecondaryServiceProxy.
                    downloadFileHelper = new SecondaryServiceProxy();
                }
            }
        }
        return downloadFileHelper;
    }

    /**
     * 获取混合任务执行器，使用DCL保证线程安全
     * <p>
     * 如果未初始化，会创建一个新的线程池。
     * </p>
     *
     * @return 混合任务执行器实例
     */
    public static ExecutorService getMixExecutor() {
        if (mixExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (mixExecutor == null) {
                    // Sized by cpuCorePoolSize, which is cores + 1. This pool also serves as the
                    // primary and secondary executors when those are unset.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                            cpuCorePoolSize,
                            cpuCorePoolSize,
                            15L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory(
                                    "DownloadThreadPool-mix-fixed"
                                    , true)
                    );
                    try {
                        executor.allowCoreThreadTimeOut(true);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                    mixExecutor = executor;
                }
            }
        }
        return mixExecutor;
    }

    /**
     * 应用JSON格式的设置配置
     * <p>
     * 在尚未设置时，从设置中读取kllk值并保存其大写形式。
     * </p>
     *
     * @param settings JSON格式的设置对象，可以为null
     */
    private static void applySettingsJson(JSONObject settings) {
        if (settings != null) {
            // Only the first non-empty value from any settings object is kept. optString returns
            // an empty string for a missing key, so the next settings object gets another try.
            if (TextUtils.isEmpty(DownloadConstants.kllkValue)) {
                // 从设置中获取kllk值
                DownloadConstants.kllkValue = settings.optString("kllk");
                if (!TextUtils.isEmpty(DownloadConstants.kllkValue)) {
                    // 将kllk值转换为大写格式
                    DownloadConstants.kllkUpper =
                            DownloadConstants.kllkValue.toUpperCase();
                }
            }
        }
    }

    /**
     * 设置默认任务执行器
     * @param executor 执行器
     */
    private static void setDefaultExecutor(ExecutorService executor) {
        // A null executor keeps the current one; getDefaultExecutor then falls back to the cpu
        // executor.
        if (executor != null) {
            defaultExecutor = executor;
        }
    }

    /**
     * 待处理任务监听器列表
     */
    private static volatile List<ProcessProgressListener> pendingTasks =
            new ArrayList<>();

    /**
     * 获取待处理任务监听器列表
     *
     * @return 待处理任务监听器列表
     */
    public static List<ProcessProgressListener> getDownloadPendingTasks() {
        // Locking covers only the return, so callers get the live list and must lock on it
        // themselves while iterating.
        synchronized (pendingTasks) {
            return pendingTasks;
        }
    }

    /**
     * 设置混合任务执行器
     * @param executor 执行器
     */
    private static void setMixExecutor(ExecutorService executor) {
        // A null executor keeps the current one, which getMixExecutor builds when needed.
        if (executor != null) {
            mixExecutor = executor;
        }
    }

    /**
     * 获取1号网络库使用的HEAD请求服务
     * @return HEAD请求服务
     */
    public static DownloadHeadHttpService getSecondaryConnectionFactory() {
        // Null unless set; library 1 HEAD requests depend on it.
        return secondaryConnectionFactory;
    }

    /**
     * 获取默认HEAD请求服务，使用DCL保证线程安全
     * @return DownloadHeadHttpService 实例
     */
    public static DownloadHeadHttpService getFallbackHttpService() {
        if (fallbackHttpService == null) {
            synchronized (DownloadComponentManager.class) {
                if (fallbackHttpService == null) {
                    // 默认使用内置实现
                    fallbackHttpService = new OkHttpConnectionFactory();
                }
            }
        }
        return fallbackHttpService;
    }

    /**
     * 设置主要任务执行器
     * @param executor 执行器
     */
    private static void setPrimaryExecutor(ExecutorService executor) {
        if (executor != null) {
            primaryExecutor = executor;
        }
    }

    /**
     * 设置次要任务执行器
     * @param executor 执行器
     */
    private static void setSecondaryExecutor(ExecutorService executor) {
        if (executor != null) {
            secondaryExecutor = executor;
        }
    }

    /**
     * 获取主要任务执行器
     * 如果未设置，则使用混合任务执行器
     * @return 主要任务执行器
     */
    public static ExecutorService getPrimaryExecutor() {
        // Without a primary executor the mix pool is returned, so primary and secondary work share
        // those threads.
        return primaryExecutor != null ? primaryExecutor : getMixExecutor();
    }

    /**
     * 获取默认任务执行器
     * 如果未设置，则使用CPU执行器
     * @return 默认任务执行器
     */
    public static ExecutorService getDefaultExecutor() {
        // Without a default executor the cpu pool is used, which executeAsync and the
        // multi-process start in initComponents rely on.
        return defaultExecutor != null ? defaultExecutor : getCpuExecutor();
    }

    /**
     * 获取下载任务代理（线程安全）
     *
     * @return 下载任务代理，如果未设置则返回null
     */
    public static synchronized DownloadProxy getDownloadProxy() {
        // Null unless a config supplied a proxy; it shares the class monitor with applySettings.
        return downloadProxy;
    }

    /**
     * 获取CPU执行器，使用DCL保证线程安全
     * <p>
     * 如果未初始化，会创建一个新的线程池。
     * </p>
     *
     * @return CPU执行器实例
     */
    public static ExecutorService getCpuExecutor() {
        if (cpuExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (cpuExecutor == null) {
                    // Sized by defaultPoolSize, which is cores + 1, for example 9 on 8 cores. Idle
                    // threads exit after 15 seconds.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                            defaultPoolSize,
                            defaultPoolSize,
                            15L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory(
                                    "DownloadThreadPool-cpu-fixed"
                                    , true)
                    );
                    try {
                        executor.allowCoreThreadTimeOut(true);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                    cpuExecutor = executor;
                }
            }
        }
        return cpuExecutor;
    }

    /**
     * 检查服务是否已启动（线程安全）
     *
     * @return 如果服务已启动返回true，否则返回false
     */
    public static synchronized boolean isServiceStarted() {
        // Shares the class monitor with startMultiProcessService, which sets and resets this flag.
        return serviceStarted;
    }

    /**
     * 设置数据库操作执行器
     * @param executor 执行器服务
     */
    private static void setDbExecutor(ExecutorService executor) {
        // A null executor keeps the current one, which getDbExecutor builds when needed.
        if (executor != null) {
            dbExecutor = executor;
        }
    }

    /**
     * 获取默认HTTP服务，使用DCL保证线程安全
     * 如果未初始化，会创建默认的实现
     * @return DownloadHttpService 实例
     */
    public static DownloadHttpService getHttpConnectionFactory() {
        if (httpConnectionFactory == null) {
            synchronized (DownloadComponentManager.class) {
                if (httpConnectionFactory == null) {
                    // 创建默认的HTTP服务实现
                    httpConnectionFactory = new DefaultDownloadHttpService();
                }
            }
        }
        return httpConnectionFactory;
    }

    /**
     * 检查是否启用了无自动启动服务开关
     * <p>
     * 从下载设置中读取配置，未配置时使用notAutoBootServiceFlag。
     * </p>
     *
     * @return 如果启用了无自动启动服务开关返回true，否则返回false
     */
    public static boolean isNotAutoBootServiceSwitchOn() {
        // A stored value above 0 turns the switch on. When no value is stored, the flag gives 1 or
        // 0, so true turns it on.
        return DownloadSettings.getInstance()
                .getInt("switch_not_auto_boot_service", notAutoBootServiceFlag ? 1 : 0) > 0;
    }

    /**
     * 获取下载通知监听器
     * @return 下载通知监听器
     */
    public static MonitorListener getDownloadNotifyListener() {
        // Null unless a config supplied a non-null listener.
        return downloadNotifyListener;
    }

    /**
     * 获取次要任务执行器
     * 如果未设置，则使用混合任务执行器
     * @return 次要任务执行器
     */
    public static ExecutorService getSecondaryExecutor() {
        // Without a secondary executor the same mix pool used by getPrimaryExecutor is returned.
        return secondaryExecutor != null ? secondaryExecutor : getMixExecutor();
    }

    /**
     * 获取主要HTTP服务
     *
     * @return 主要HTTP服务实例，如果未设置则返回null
     */
    public static DownloadHttpService getPrimaryHttpService() {
        // Stays null unless set. doDownloadConnection then throws code 1022 for library 1.
        return primaryHttpService;
    }

    /**
     * 设置默认请求处理器（不做任何处理）
     * @param handler 请求处理器
     */
    public static void setDefaultRequestHandler(RequestHandler handler) {
    }
    // Bit switches read by FlagUtils; no caller sets any, so every switch is off.
    private static volatile int downloadFlag;

    // Handler for notification clicks of tasks that bring none, from the config.
    private static volatile NotificationClickHandler defaultNotificationClickHandler;

    public static int getDownloadFlag() {
        return downloadFlag;
    }

    /**
     * Null unless a config supplied a handler.
     */
    public static NotificationClickHandler getDefaultNotificationClickHandler() {
        return defaultNotificationClickHandler;
    }

    /**
     * Waits (up to the cache's limit) for the download database to be loaded and tells whether
     * it was.
     */
    public static boolean isEmpty() {
        // getDownloadDataCache builds the default cache when none is set, so this works even
        // before initComponents.
        return getDownloadDataCache().isEmpty();
    }
}
