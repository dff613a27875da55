/*
 * Coordinates event batching on a worker thread and scheduled network tasks on a second thread.
 * Events enter a shared pending list through addEvent, and a delayed worker message drains it in
 * processEvents. In the main process that method sorts the events by time, passes them through
 * SessionManager, stores them, and schedules registration and upload. Other processes instead
 * broadcast the events as strings to Collector. init creates the worker thread, whose launch
 * message loads the header and then starts the network thread with its repeating tasks. Each task
 * message, when handled, reposts itself with the task's next delay.
 */
package com.bytedance.embedapplog;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bytedance.embedapplog.collector.Collector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WorkerManager implements Handler.Callback, Comparator<Event> {

    private static final int MSG_SEND_EVENT = 4;
    private static final int MSG_SEND_CUSTOM_EVENT = 5;
    private static final int MSG_CREATE_N_HANDLER = 2;
    private static final int MSG_LAUNCH = 1;
    private static final int MSG_INTERVAL_TASK = 6;
    private static final int MSG_SEND_TIME_EVENT = 7;

    /**
     * Filled from caller threads and drained on the worker thread or by flush, so adds and drains
     * lock on it.
     */
    private final ArrayList<Event> pending = new ArrayList<Event>(32);
    private EventStore packer;
    private Config settings;
    private SessionManager rules;
    private Handler workerHandler;
    private Handler netHandler;
    public Application application;
    private HeaderManager headerSource;
    private AbConfigTask abTask;
    /**
     * Set by requestConfig, so processEvents makes at most one automatic AC request.
     */
    private boolean configRequested;
    private static WorkerManager instance;

    private WorkerManager() {
    }

    public static SessionManager getRules() {
        if (instance != null) {
            return instance.rules;
        } else {
            TeaLog.printError(null);
            return null;
        }
    }

    /**
     * Drains pending events on the calling thread instead of posting to the worker.
     */
    public static void flush() {
        WorkerManager wm = instance;
        if (wm != null) {
            wm.processEvents(null);
        }
    }

    public static void addEvent(Event event) {
        WorkerManager wm = instance;
        if (wm == null) {
            TeaLog.warn("Init comes First!", null);
            PendingEvents.add(event);
            return;
        }
        // A zero timestamp is only logged, and the event is still queued.
        if (event.localTimeMs == 0) {
            TeaLog.printError(null);
        }
        if (event instanceof SessionEvent) {
            ((SessionEvent) event).appId = wm.settings.getAppId();
        }
        int size;
        synchronized (wm.pending) {
            size = wm.pending.size();
            wm.pending.add(event);
        }
        // The timer is reset only when the list held 0, 10, 20… events before this add. The first
        // event is processed after 500 ms, and the eleventh restarts a 250 ms wait.
        int t = size % 10;
        if (t == 0 && wm.workerHandler != null) {
            wm.workerHandler.removeMessages(MSG_SEND_EVENT);
            wm.workerHandler.sendEmptyMessageDelayed(MSG_SEND_EVENT, size == 0 ? 500 : 250);
        }
    }

    public static WorkerManager getInstance() {
        if (instance == null) {
            synchronized (WorkerManager.class) {
                if (instance == null) {
                    instance = new WorkerManager();
                }
            }
        }
        return instance;
    }

    public static void sendEvents(String[] events) {
        if (instance == null) {
            TeaLog.printError(new RuntimeException("Init comes First!"));
        } else {
            // Any queued plain send is replaced by a custom send, which drains pending events too.
            // The strings are dropped if the worker thread is absent.
            final Handler workerHandler = instance.workerHandler;
            if (workerHandler != null) {
                workerHandler.removeMessages(MSG_SEND_EVENT);
                workerHandler.obtainMessage(MSG_SEND_CUSTOM_EVENT, events).sendToTarget();
            }
        }
    }

    private void processEvents(String[] stringEvents) {
        final ArrayList<Event> cache;
        synchronized (pending) {
            // Copy then clear under the lock, so new events can arrive while this batch is
            // handled.
            cache = (ArrayList<Event>) pending.clone();
            pending.clear();
        }
        if (stringEvents != null) {
            cache.ensureCapacity(cache.size() + stringEvents.length);
            for (String event : stringEvents) {
                cache.add(Event.fromString(event));
            }
        }
        final boolean immediately = settings.sendImmediately(cache);
        if (cache.size() > 0) {
            if (settings.isMainProcess()) {
                // Batches of 100 or fewer that need no immediate send go back to pending to wait
                // for a later trigger.
                if (immediately || cache.size() > 100) {
                    // Sorted by localTimeMs ascending through compare, so SessionManager sees
                    // events in time order.
                    Collections.sort(cache, this);
                    int tmpSize = cache.size();
                    ArrayList<Event> tempEvents = new ArrayList<Event>(tmpSize);
                    boolean sessionUpdated = false;
                    boolean playModel = false;
                    for (Event e : cache) {
                        // When handleEvent returns true, the events gathered so far are saved as
                        // one group and fresh registration and upload tasks are posted.
                        if (rules.handleEvent(e, tempEvents)) {
                            packer.saveEvents(tempEvents);
                            tempEvents = new ArrayList<Event>(tmpSize);
                            packAndSend();
                        }
                        // Only the last AbEvent in the batch decides playModel.
                        if (e instanceof AbEvent) {
                            sessionUpdated = true;
                            playModel = SessionManager.isPlayEvent(e);
                        }
                    }
                    // A play event cancels the pending time event. Otherwise a time event is
                    // scheduled after the configured delay.
                    if (sessionUpdated) {
                        if (playModel) {
                            workerHandler.removeMessages(MSG_SEND_TIME_EVENT);
                        } else {
                            final long sendDelay = settings.getTimeEventDelay();
                            workerHandler.sendEmptyMessageDelayed(MSG_SEND_TIME_EVENT, sendDelay);
                        }
                    }
                    // Saves the events collected after the last flush point.
                    packer.saveEvents(tempEvents);
                    if (!configRequested && rules.hasUi() && netHandler != null && AppLog.isAcConfigEnabled()) {
                        requestConfig();
                    }
                } else {
                    synchronized (pending) {
                        pending.addAll(cache);
                    }
                }
            } else {
                final Intent sendIntent = new Intent(application, Collector.class);
                int size = cache.size();
                String[] tmp = new String[size];
                int length = 0;
                for (int i = 0; i < size; i++) {
                    tmp[i] = cache.get(i).toBasicString();
                    length += tmp[i].length();
                }
                // A total of 307200 characters or more is logged but still broadcast, and a failed
                // broadcast loses the batch.
                if (length >= 300 * 1024) {
                    TeaLog.printError(null);
                }
                sendIntent.putExtra("EMBED_K_DATA", tmp);
                try {
                    application.sendBroadcast(sendIntent);
                } catch (Exception e) {
                    TeaLog.printError(e);
                }
            }
        }
    }

    public static String getTag() {
        return getRules().sessionId;
    }

    /**
     * Creates and posts the A/B task once while enabled, and stops and forgets it when disabled.
     * It runs on the network thread after the initial task setup and after each task message.
     */
    private void updateAbTask() {
        if (settings.isAbConfigEnabled()) {
            if (abTask == null) {
                abTask = new AbConfigTask(application, headerSource, settings);
                netHandler.obtainMessage(MSG_INTERVAL_TASK, abTask).sendToTarget();
            }
        } else if (abTask != null) {
            abTask.stop();
            abTask = null;
        }
    }

    private void packAndSend() {
        if (TeaLog.logEnabled) {
            TeaLog.debug("packAndSend once, " + rules.sessionId + ", hadUI:" + rules.hasUi(), null);
        }
        if (netHandler != null) {
            // The message comes from workerHandler, but sending it through netHandler makes
            // netHandler its target, so it is handled on the network thread.
            netHandler.sendMessage(workerHandler.obtainMessage(MSG_INTERVAL_TASK, new RegisterRetryTask(application, headerSource, packer)));
            netHandler.sendMessage(workerHandler.obtainMessage(MSG_INTERVAL_TASK, new GatedSendTask(application, packer, settings, headerSource)));
        }
    }

    /**
     * Compares the sign of the difference instead of casting it to int, which would overflow for
     * gaps beyond int range.
     */
    public int compareEvents(Event event1, Event event2) {
        long gap = event1.localTimeMs - event2.localTimeMs;
        if (gap < 0) {
            return -1;
        } else if (gap > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Sets every field used by the handlers, then starts the worker thread with MSG_LAUNCH as its
     * first message.
     */
    public void init(Application app, Config config, HeaderManager headerSource, ActivityCallbacks lifecycleCallbacks) {
        application = app;
        packer = new EventStore(app, headerSource, config);
        settings = config;
        this.headerSource = headerSource;
        rules = new SessionManager(headerSource, config);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        HandlerThread workerThread = new HandlerThread("bd_tracker_w");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
        workerHandler.sendEmptyMessage(MSG_LAUNCH);
        StartupFlags.setEnabled(config.getAppId() != 0);
    }

    /**
     * Marks the config as requested even when the network thread is not up yet and false is
     * returned.
     */
    public boolean requestConfig() {
        configRequested = true;
        AcConfigTask configTask = new AcConfigTask(application, headerSource);
        if (netHandler != null) {
            netHandler.obtainMessage(MSG_INTERVAL_TASK, configTask).sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public int compare(Event event1, Event event2) {
        return compareEvents(event1, event2);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LAUNCH: {
                TeaLog.debugEnabled = settings.isLogCollectEnabled();
                // When the header fails to load, launch is retried after 1000 ms. The network
                // thread starts only after a successful load in the main process.
                if (headerSource.loadHeader()) {
                    if (settings.isMainProcess()) {
                        HandlerThread nThread = new HandlerThread("bd_tracker_n");
                        nThread.start();
                        netHandler = new Handler(nThread.getLooper(), this);
                        netHandler.sendEmptyMessage(MSG_CREATE_N_HANDLER);
                        // Events queued before the network thread existed get a send in 1000 ms.
                        if (pending.size() > 0) {
                            workerHandler.removeMessages(MSG_SEND_EVENT);
                            workerHandler.sendEmptyMessageDelayed(MSG_SEND_EVENT, 1000);
                        }
                        TeaLog.info("net|worker start", null);
                    }
                } else {
                    workerHandler.removeMessages(MSG_LAUNCH);
                    workerHandler.sendEmptyMessageDelayed(MSG_LAUNCH, 1000);
                }
                // Called on every launch attempt, including failed header loads.
                PendingEvents.flush();
                break;
            }
            case MSG_CREATE_N_HANDLER: {
                // Initial repeating tasks, each posted with its own first delay, and the A/B task
                // is added afterwards by updateAbTask.
                ArrayList<TaskBase> tasks = new ArrayList<TaskBase>(4);
                tasks.add(new RegisterTask(application, headerSource, rules));
                tasks.add(new ProfileTask(application, headerSource, settings));
                tasks.add(new DeviceRegisterTask(application, headerSource, packer));
                tasks.add(new EventSendTask(application, packer, settings, headerSource));
                for (TaskBase task : tasks) {
                    long nextDelay = task.getNextDelay();
                    // tasks due ten days or more ahead are not scheduled
                    if (nextDelay < 864000000L) {
                        netHandler.sendMessageDelayed(workerHandler.obtainMessage(MSG_INTERVAL_TASK, task), nextDelay);
                    }
                }
                updateAbTask();
                break;
            }
            case MSG_SEND_EVENT: {
                processEvents(null);
                break;
            }
            case MSG_SEND_CUSTOM_EVENT: {
                processEvents((String[]) msg.obj);
                break;
            }
            case MSG_SEND_TIME_EVENT: {
                synchronized (pending) {
                    // The time event from SessionManager is processed together with whatever is
                    // pending.
                    pending.add(SessionManager.getTimeEvent());
                }
                processEvents(null);
                break;
            }
            case MSG_INTERVAL_TASK: {
                TaskBase task = (TaskBase) msg.obj;
                // A stopped task's message is not reposted, which ends its schedule.
                if (!task.isStopped()) {
                    long nextDelay = task.getNextDelay();
                    if (nextDelay < 864000000L) {
                        netHandler.sendMessageDelayed(workerHandler.obtainMessage(MSG_INTERVAL_TASK, task), nextDelay);
                    }
                    updateAbTask();
                }
                break;
            }
            default: {
                TeaLog.printError(null);
                break;
            }
        }
        // Every message is reported handled, including unknown ones, which are only logged.
        return true;
    }
}
