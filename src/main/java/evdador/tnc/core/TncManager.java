/*
 * Keeps one manager per process that fetches a remote domain config, saves it through
 * TncConfigHelper's config handler, and rewrites URLs with it. In the main process refreshConfig
 * checks elapsed time and network type, startRefresh allows only one run at a time, and
 * performRefresh tries hosts in order until one succeeds. Each outcome reaches handleMessage as
 * 101 (success) or 102 (failure or skipped), which clears the busy flags. Non-main processes
 * instead ask the config handler to fetch at most once an hour.
 */
package evdador.tnc.core;

import app.net.queue.NetResponse;
import app.net.queue.RetryPolicy;
import evdador.sdk.tnc.core.request.JsonRequest;
import evdador.sdk.tnc.core.util.AppStateUtils;
import evdador.sdk.tnc.core.util.NetworkUtils;
import evdador.sdk.tnc.core.util.RefreshHandler;
import evdador.sdk.tnc.core.util.TncLogger;
import evdador.sdk.tnc.core.util.UrlParamBuilder;
import app.talravan.config.StringTransformer;
import app.talravan.config.TncConfigHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.l.e;
import com.bytedance.sdk.openadsdk.l.g;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TncManager implements StringTransformer, RefreshHandler.MessageCallback{
    /**
     * 12 × 3600 × 1000 = 43,200,000 ms (12 hours); with checkWifi true, refreshIfExpired uses a
     * quarter of it, 3 hours.
     */
    private final static long TNC_REFRESH_INTERVAL = 12 * 3600 * 1000L;
    // 两分钟保护期
    private final static long MIN_REQUEST_INTERVAL = 120 * 1000L;

    private static TncManager instance = null;
    private final Context context;
    private volatile boolean forceRefresh = false;

    /**
     * The first refreshIfExpired call clears this and zeroes both timestamps, so that first check
     * passes the time tests.
     */
    private boolean firstRun = true;

    private boolean requesting = false;
    private final boolean mainProcess;
    /**
     * lastRequestTime is set only when startRefresh gets true (a WiFi request); lastRefreshTime is
     * set on 101, by refreshIfStale, and from preferences in restoreRefreshState.
     */
    private long lastRequestTime = 0L;
    private long lastRefreshTime = 0L;
    /**
     * Lets startRefresh admit one refresh at a time; handleMessage clears it.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private volatile boolean initialized = false;

    final RefreshHandler handler =new RefreshHandler(Looper.getMainLooper(), this);

    private TncManager(Context context, boolean mainProcess) {
        this.context = context;
        this.mainProcess = mainProcess;
    }

    /**
     * The first call fixes the application context and the main-process flag; contexts passed
     * later are ignored.
     */
    public synchronized static TncManager getInstance(Context context) {
        if (instance == null) {
            instance = new TncManager(context.getApplicationContext(), AppStateUtils.isMainProcess(context));
            EvdaDorConfig.setUrlInterceptor(instance);
        }
        return instance;
    }

    /**
     * On any failure the response callback recurses with index + 1. Example with hosts {a, b}: a
     * errors, b returns message "success" with a data object, so parseConfig saves it and 101 is
     * sent; if b also failed, index 2 is past the end and 102 is sent.
     */
    private void requestDomain(final int index) {
        final String[] hosts = getDomains();
        if (hosts == null || hosts.length <= index) {
            sendMessage(102);
            return;
        }
        String host = hosts[index];
        if (TextUtils.isEmpty(host)) {
            sendMessage(102);
        } else {
            try {
                String url = buildConfigUrl(host);
                if (TextUtils.isEmpty(url)) {
                    sendMessage(102);
                } else {
                    JSONObject params = new JSONObject();
                    new JsonRequest(0, url, params, new NetResponse.ResponseListener<JSONObject>() {
                        @Override
                        public void onResponse(NetResponse<JSONObject> response) {
                            JSONObject object = response.data;
                            if (object == null) {
                                requestDomain(index + 1);
                            } else {
                                String result = null;
                                try {

                                    // A missing message leaves result null, which counts as a
                                    // failed reply.
                                    result = object.getString("message");
                                } catch (Exception e) {

                                }
                                if (! "success".equals(result)) {
                                    requestDomain(index + 1);
                                } else {
                                    try {
                                        if (parseConfig(object)) {
                                            sendMessage(101);
                                        } else {
                                            requestDomain(index + 1);
                                        }
                                    } catch (Exception e) {
                                        requestDomain(index + 1);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(NetResponse<JSONObject> errResponse) {
                            requestDomain(index + 1);
                        }
                    }).setRetryPolicy(new RetryPolicy().setTimeout(10000).setMaxRetry(0)).build(EvdaDorConfig.getTncClient(context));
                }
            } catch (Throwable t) {
                // A throw while building the URL or request is only logged; no 101 or 102 is sent
                // for it.
                TncLogger.d("AppConfig", "try app config exception: " + t);
            }
        }
    }

    /**
     * A String input must parse and carry message "success"; a JSONObject is taken as already
     * checked; any other type returns false. getJSONObject throws when data is absent, which
     * requestDomain treats as a failure for that host. The refresh time is persisted before the
     * handler saves the data.
     */
    private boolean parseConfig(Object o) throws Exception {
        JSONObject object = null;
        if (o instanceof String) {
            String dataString = (String) o;
            if (TextUtils.isEmpty(dataString))
                return false;

            object = new JSONObject(dataString);
            if (!"success".equals(object.getString("message")))
                return false;
        } else if (o instanceof JSONObject) {
            object = (JSONObject)o;
        }

        if (object == null)
            return false;
        object = object.getJSONObject("data");

        synchronized (this) {
            SharedPreferences.Editor editor = context.getSharedPreferences("ss_app_config", Context.MODE_PRIVATE).edit();
            editor.putLong("last_refresh_time", System.currentTimeMillis()).apply();
        }

        if (TncConfigHelper.getInstance().getConfigHandler() != null) {
            TncConfigHelper.getInstance().getConfigHandler().save(object);
        }
        return true;
    }


    private String buildConfigUrl(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        Address lastKnownLocation = EvdaDorConfig.getDepend().getLastKnownAddress(context);
        UrlParamBuilder builder = new UrlParamBuilder("https://"+host+"/get_domains/v4/");
        // Location fields are added only when both latitude and longitude are present, and city
        // only when the locality is non-empty.
        if (lastKnownLocation != null && lastKnownLocation.hasLatitude() && lastKnownLocation.hasLongitude()) {
            builder.addDouble("latitude", lastKnownLocation.getLatitude());
            builder.addDouble("longitude", lastKnownLocation.getLongitude());
            String locality = lastKnownLocation.getLocality();
            if (!TextUtils.isEmpty(locality)) {
                builder.addString("city", Uri.encode(locality));
            }
        }
        if (forceRefresh) {
            builder.addInt("force", 1);
        }
        try {
            // Below API 21 Build.CPU_ABI is used, otherwise the first SUPPORTED_ABIS entry; if
            // that throws, abi is left out and the URL is still built.
            String sdk = Build.VERSION.SDK_INT < 21 ? Build.CPU_ABI: Build.SUPPORTED_ABIS[0];
            builder.addString("abi", sdk);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        builder.addInt("aid", EvdaDorConfig.getDepend().getAppVersionCode());
        builder.addInt("device_platform", EvdaDorConfig.getDepend().getPlatformType());
        builder.addString("channel", EvdaDorConfig.getDepend().getChannel());
        builder.addInt("version_code", EvdaDorConfig.getDepend().getAppVersionCode());
        builder.addString( "custom_info_1", EvdaDorConfig.getDepend().getUserAgent());
        return builder.toString();
    }

    private void sendMessage(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Does nothing until getInstance has created the singleton.
     */
    public static void onResume(Context context) {
        if (instance != null) {
            // 不管什么时候都尝试刷新，交给TNCManager自己判断是否真的需要刷新（是否超过一定的时间间隔）
            if (AppStateUtils.isMainProcess(context)) {
                instance.refreshConfig(true);
            } else {
                instance.refresh();
            }
        }
    }


    /**
     * Example in the main process: on the first call both timestamps are zeroed, so the time tests
     * pass. On WiFi, startRefresh(true) stamps lastRequestTime and contacts hosts. On cellular it
     * runs only before restoreRefreshState has set initialized, and then with false, which sends
     * 102 without contacting any host. A second WiFi attempt within 120,000 ms of the last request
     * is skipped.
     */
    private void refreshIfExpired(boolean checkWifi) {
        //如果正在请求Domain则无需又重新请求一遍
        if (requesting) {
            return;
        }
        if (firstRun) {
            firstRun = false;
            // 重置刷新时间
            lastRefreshTime = 0;
            lastRequestTime = 0;
        }

        long refreshInterval = checkWifi ? TNC_REFRESH_INTERVAL / 4 : TNC_REFRESH_INTERVAL;
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime > refreshInterval && now - lastRequestTime > MIN_REQUEST_INTERVAL) {
            // 当前是否WiFi网络
            boolean isWiFi = NetworkUtils.isWifi(context);
            // 尚未初始化或是WiFi网络时才刷新
            if (!initialized || isWiFi) {
                startRefresh(isWiFi);
            }
        }
    }

    /**
     * Returns false in every case; the result arrives later as message 101 or 102.
     */
    private boolean requestFirstDomain() {
        String[] hosts = getDomains();
        if (hosts != null && hosts.length != 0) {
            requestDomain(0);
        } else {
            sendMessage(102);
        }
        return false;
    }

    /**
     * Triggers the handler's fetch at most once per 3,600,000 ms (one hour). lastRefreshTime is
     * stamped before fetching, so a failed fetch is not retried within that hour.
     */
    synchronized void refreshIfStale() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime > 3600000L) {
            lastRefreshTime = System.currentTimeMillis();
            try {
                if (TncConfigHelper.getInstance().getConfigHandler() != null) {
                    TncConfigHelper.getInstance().getConfigHandler().fetch();
                }
            } catch (Exception e) {

            }
        }
    }

    public void refresh() {
        refreshConfig(false);
    }

    public synchronized void refreshConfig(boolean checkWifi) {
        if (mainProcess) {
            refreshIfExpired(checkWifi);
        } else {
            // 子进程，如果没有初始化过，主动初始化一次
            if (lastRefreshTime <= 0) {
                try {
                    // 在子线程刷新
                    e.a(new g("evdador tryRefreshConfig") {
                        @Override
                        public void run() {
                            refreshIfStale();
                        }
                    });
                } catch (Throwable e) {

                }
            }
        }
    }

    /**
     * Runs once per instance. A stored time later than now, for example after the clock is set
     * back, is clamped to now, so the next refresh waits one interval and not until the clock
     * passes the stored value.
     */
    public synchronized void restoreRefreshState() {
        if (initialized) {
            return;
        }
        initialized = true;
        SharedPreferences sp = context.getSharedPreferences("ss_app_config", Context.MODE_PRIVATE);

        long refreshTime = sp.getLong("last_refresh_time", 0);
        long now = System.currentTimeMillis();
        if (refreshTime > now) {
            lastRefreshTime = now;
        } else {
            lastRefreshTime = refreshTime;
        }
        if (TncConfigHelper.getInstance().getConfigHandler() != null) {
            TncConfigHelper.getInstance().getConfigHandler().load();
        }
    }

    /**
     * Returns false with no side effects while another refresh holds running. The flag both stamps
     * lastRequestTime and decides in performRefresh whether any host is contacted.
     */
    public boolean startRefresh(final boolean updateRequestTime) {
        TncLogger.d("TNCManager", "doRefresh: updating state " + running.get());

        // 已经有线程在启动了，直接跳出
        if (!running.compareAndSet(false, true)) {
            TncLogger.d("TNCManager", "doRefresh, already running");
            return false;
        }
        if (updateRequestTime) {
            // 当前执行请求的时间
            lastRequestTime = System.currentTimeMillis();
        }

        e.a(new g("evdador doRefresh") {
            @Override
            public void run() {
                performRefresh(updateRequestTime);
            }
        });
        return true;

    }

    /**
     * With false, 102 is sent at once so handleMessage resets the flags the same way it does after
     * a failed request. If requestFirstDomain throws, running is cleared here instead.
     */
    void performRefresh(final boolean updateRequestTime) {
        TncLogger.d("TNCManager", "doRefresh, actual request");
        restoreRefreshState();
        // 标记正在请求
        requesting = true;
        if (! updateRequestTime) {
            // 假装去检测了，走完流程重置变量
            handler.sendEmptyMessage(102);
            return;
        }
        try {
            requestFirstDomain();
        } catch (Exception e) {
            running.set(false);
        }
    }

    /**
     * Never returns null: a null or empty provider list becomes an empty array, which
     * requestFirstDomain answers with 102.
     */
    public String[] getDomains() {
        String[] hosts = EvdaDorConfig.getDepend().getHosts();
        if (hosts != null && hosts.length > 0) {
            return hosts;
        }
        // 空兜底
        return new String[0];
    }

    @Override
    public void handleMessage(Message msg) {
        // Both codes clear requesting and running; 101 also stamps lastRefreshTime. While firstRun
        // is still true, refresh is called again.
        switch (msg.what) {
            // 刷新成功
            case 101:
                requesting = false;
                lastRefreshTime = System.currentTimeMillis();

                TncLogger.d("TNCManager", "doRefresh, succ");
                // 如果是启动后第一次刷新，刷新成功后马上再执行一次刷新
                if (firstRun) {
                    refresh();
                }
                running.set(false);
                break;
            case 102:
                requesting = false;

                if (firstRun) {
                    refresh();
                }
                TncLogger.d("TNCManager", "doRefresh, error");
                running.set(false);
                break;

            default:
                break;
        }
    }

    @Override
    public String transform(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        // 主线程中的调用，只做转换
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return TncConfigHelper.getInstance().transform(url);
            } catch (Throwable e) {

            }
            return url;
        }

        // 子线程中的调用，先加载或刷新配置再转换
        try {
            if (mainProcess) {
                restoreRefreshState();
            } else {
                refreshIfStale();
            }

            return TncConfigHelper.getInstance().transform(url);
        } catch (Throwable e) {

        }
        return url;
    }
}
