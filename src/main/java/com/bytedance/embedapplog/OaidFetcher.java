/*
 * Supplies an OAID map to callers by loading the saved record and then asking the device provider
 * for a fresh ID in one background task. requestOaid schedules that task at most once per instance
 * through initStarted. initOaid holds the lock while it loads, queries, saves and publishes
 * cachedOaid and apiMap, then opens initLatch and notifies the static listener. getOaid starts the
 * task and, while no map is known yet, blocks on the latch up to its timeout. cachedOaid and
 * listener are static, so a listener set later is given the last known ID straight away.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the persisted OAID, then queries the provider once on a background thread. getOaid can
 * wait for that query to end.
 */
public final class OaidFetcher {

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Counted down in initOaid's finally block even if loading or the query threw, so getOaid
     * waiters resume when the first query ends.
     */
    private final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Static, so the last known ID is shared by all instances and replayed by setListener.
     */
    private static String cachedOaid;
    /**
     * Null until a saved or fresh record has been published, and getOaid only waits while it is
     * null.
     */
    private Map<String, String> apiMap;
    @Nullable
    private static OaidListener listener;
    /**
     * Set only from a timed result and passed into each saved model, so it keeps its previous
     * value, or null, when the provider returns a plain result.
     */
    private Long lastRequestTime;
    private final Context context;

    /**
     * 是否在机器支持获取 OAID
     */
    private boolean supported;

    private static final String classTag = OaidFetcher.class.getSimpleName() + "#";
    public static final String logTag = classTag;

    private OaidStore oaidStore;

    /**
     * 是否已经在初始化基本数据结构
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);

    private IdProvider idProvider;

    OaidFetcher(Context context) {
        this.context = context;
        idProvider = OaidProviderFactory.create(context);
        // A null provider leaves supported false, so getOaid returns null without ever starting a
        // query.
        if (idProvider != null) {
            this.supported = idProvider.isSupported(context);
        } else {
            supported = false;
        }
        oaidStore = new OaidStore(context);
    }

    /**
     * Skips empty keys and null values, and a JSONException is printed rather than thrown, so the
     * caller carries on.
     */
    static void putSafely(JSONObject json, String key, Object value) {
        try {
            if (!TextUtils.isEmpty(key) && value != null) {
                json.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pair's first value is null when there is no provider or no result, and the boxed
     * tracking flag is null in the same cases.
     */
    @NonNull
    @WorkerThread
    private Pair<String, Boolean> fetchIdInfo(Context context) {
        IdProvider.IdResult idResult = null;
        if (idProvider != null) {
            idResult = idProvider.fetchId(context);
        }
        String id = null;
        Boolean isLimited = null;
        if (idResult != null) {
            id = idResult.id;
            isLimited = idResult.trackingLimited;
            if (idResult instanceof IdHelper.TimedIdResult) {
                lastRequestTime = ((IdHelper.TimedIdResult) idResult).huaweiVersion;
            }
        }
        return new Pair<>(id, isLimited);
    }

    @AnyThread
    static void setListener(@Nullable OaidListener listener) {
        OaidFetcher.listener = listener;
        if (cachedOaid != null) {
            notifyListener(new OaidListener.OaidResult(cachedOaid));
        }
    }

    private static void notifyListener(@Nullable OaidListener.OaidResult result) {
        if (result != null && listener != null) {
            listener.onResult(result);
        }
    }

    private static void runOnQueryThread(Runnable action) {
        ExecutorUtil.execute(logTag + "-query", action);
    }

    /**
     * Puts the entry only when both key and value are non-null, and otherwise leaves the map
     * unchanged.
     */
    static <K, V> void putIfNotNull(Map<K, V> map, K key, V value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
    }

    /**
     * The lock is held for the whole load-and-fetch, and getOaid callers waiting for it resume
     * once it ends.
     */
    private void initOaid() {
        TraceLogger.trace(logTag, "Oaid#initOaid");
        try {
            lock.lock();
            TraceLogger.trace(logTag, "Oaid#initOaid exec");

            // The saved record is published before the provider call, so getOaid calls made while
            // the query runs can return it without waiting.
            OaidModel fetchModel = oaidStore.load();
            TraceLogger.trace(logTag, "Oaid#initOaid fetch=" + fetchModel);
            if (fetchModel != null) {
                cachedOaid = fetchModel.id;
                apiMap = fetchModel.getApiMap();
            }

            // The timing covers the provider call alone and is stored as requestCost in the new
            // model.
            long quickTime = SystemClock.elapsedRealtime();
            Pair<String, Boolean> pair = fetchIdInfo(context);
            long requestCost = SystemClock.elapsedRealtime() - quickTime;
            OaidModel oaidModel = null;
            // A new record is built and saved only when the provider gave an ID; otherwise the
            // loaded record, if any, stays in effect.
            if (pair.first != null) {
                // The counter continues from the saved record: a saved count of 2 gives 3, while
                // no saved record, or a saved count of 0 or below, gives 1.
                int failCount = -1;
                String requestId = null;
                if (fetchModel != null) {
                    requestId = fetchModel.requestId;
                    failCount = fetchModel.failCount + 1;
                }
                // The saved request ID is carried over, and a random UUID is made only when none
                // was saved.
                if (TextUtils.isEmpty(requestId)) {
                    requestId = UUID.randomUUID().toString();
                }
                if (failCount <= 0) {
                    failCount = 1;
                }
                oaidModel = new OaidModel(pair.first, requestId, pair.second, requestCost, System.currentTimeMillis(), failCount, lastRequestTime);
                oaidStore.save(oaidModel);
            }
            if (oaidModel != null) {
                cachedOaid = oaidModel.id;
                apiMap = oaidModel.getApiMap();
            }
            TraceLogger.trace(logTag, "Oaid#initOaid oaidModel=" + oaidModel);
        } finally {
            // The cached ID is passed on even when it is still null, because the notification runs
            // whether or not an ID was found.
            lock.unlock();
            initLatch.countDown();
            notifyListener(new OaidListener.OaidResult(cachedOaid));
        }
    }

    /**
     * 获取 OAID 数据，尚未初始化完成时最多等待给定的超时时间
     *
     * @param timeoutMillis 获取数据超时时间
     * @return OAID 数据，不支持时返回 null
     */
    @Nullable
    @WorkerThread
    public Map<String, String> getOaid(long timeoutMillis) {
        // Unsupported devices get null and never schedule a query.
        if (!supported) {
            return null;
        }
        requestOaid();
        TraceLogger.traceDebug(logTag, "Oaid#getOaid timeoutMills=" + timeoutMillis);
        // This waits only while nothing is loaded, until the first query has ended. The lock is
        // released at once. On timeout or interrupt, the current apiMap is returned, possibly null.
        if (apiMap == null) {
            boolean locked = false;
            try {
                long quickTime = SystemClock.elapsedRealtime();
                // Both parts must succeed for locked to be true. tryLock does not wait, so a lock
                // held elsewhere just yields false and apiMap is returned as it is.
                locked = initLatch.await(timeoutMillis, TimeUnit.MILLISECONDS) && lock.tryLock();
                TraceLogger.trace(logTag, "Oaid#getOaid locked=" + locked + ", took " + (SystemClock.elapsedRealtime() - quickTime) + " ms");
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (locked) {
                    lock.unlock();
                }
            }
        }
        TraceLogger.traceDebug(logTag, "Oaid#getOaid return apiMap=" + apiMap);
        return apiMap;
    }

    public void requestOaid() {
        // compareAndSet lets only the first caller schedule initOaid, even when calls race, and
        // the flag is never reset.
        if (initStarted.compareAndSet(false, true)) {
            runOnQueryThread(new Runnable() {
                @Override
                public void run() {
                    initOaid();
                }
            });
        }
    }
}
