/*
 * Turns incoming events into session records. It decides when a session ends and a new one starts,
 * emits a TerminateEvent for the old session and a Launch for the new one, and stamps each handled
 * event with the session ID and a sequence number. handleEvent is the entry point: it calls
 * startSession when no session exists, when a play event reaches a session without UI, after a
 * pause longer than the configured interval, or when an event predates the session start by over
 * two hours. AbEvents update lastPlayTime, pauseTime and the previous play events, which
 * buildPlaySession uses to report play time. The sequence counter is static and backed up in
 * Config.
 */
package com.bytedance.embedapplog;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class SessionManager {

    private final HeaderManager appInfo;
    private final Config sessionConfig;
    /**
     * Static and shared by all instances, and reloaded from Config each time a session starts.
     */
    private static long eventSeq;

    SessionManager(HeaderManager headerManager, Config config) {
        this.appInfo = headerManager;
        sessionConfig = config;
    }

    public static long nextSeq(Config config) {
        // Each call advances the counter by one. Reaching 2000, for example, saves 3000, which is
        // above every value handed out before the next save at 3000.
        eventSeq++;
        // 每增长 1000 预存一次后续序号
        if (eventSeq % 1000 == 0) {
            config.saveEventSeq(eventSeq + 1000);
        }
        return eventSeq;
    }

    /**
     * launchTime stays -1 for the internal TimeEvent, so such a session gets no Launch and keeps
     * sessionStartTime at -1, and the next handled event starts a session again.
     */
    private synchronized void startSession(Event event, ArrayList<Event> out, boolean hasUI) {
        long launchTime = -1;
        if (!(event instanceof TimeEvent)) {
            launchTime = event.localTimeMs;
        }
        // A session that ran ends here with its terminate record: stopped at the last pause, or
        // else at this event.
        if (sessionStartTime != -1) {
            TerminateEvent terminate = new TerminateEvent();
            terminate.sessionId = sessionId;
            terminate.teaEventIndex = nextSeq(sessionConfig);
            terminate.localTimeMs = terminate.stopTimestamp = pauseTime != 0 ? pauseTime : event.localTimeMs;
            // Example: a session started at 1000 and paused at 5000 gives a stopTimestamp of 5000
            // and a duration of 4000.
            terminate.duration = terminate.stopTimestamp - sessionStartTime;
            out.add(terminate);
        }
        sessionId = UUID.randomUUID().toString();
        // The terminate record above took its number before this reload, and the Launch and later
        // events continue from the value saved in Config.
        eventSeq = sessionConfig.getEventSeq();
        sessionStartTime = launchTime;
        hadUi = hasUI;
        pauseTime = 0;
        if (TeaLog.logEnabled) {
            TeaLog.debug("startSession, " + sessionId + ", hadUi:" + hasUI + " data:" + event, null);
        }
        if (hasUI) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // The month comes from Calendar and is zero-based. The string is only compared for
            // equality with the saved date. December's days 1-9 get a leading zero, as month 1 day
            // 12 and month 11 day 2 would both give "112"; every other day keeps its saved form.
            String today = "" + cal.get(Calendar.YEAR) + cal.get(Calendar.MONTH)
                    + (cal.get(Calendar.MONTH) == Calendar.DECEMBER && day < 10 ? "0" : "") + day;
            // The saved date and number are read from Config only while sessionDate is empty;
            // after that the fields are used.
            if (TextUtils.isEmpty(sessionDate)) {
                sessionDate = sessionConfig.getSessionLastDay();
                sessionNo = sessionConfig.getSessionOrder();
            }
            // Example: a saved date equal to today with number 3 gives session 4, and a different
            // date resets it to 1.
            if (!today.equals(sessionDate)) {
                sessionDate = today;
                sessionNo = 1;
            } else {
                sessionNo++;
            }
            sessionConfig.saveSession(today, sessionNo);
            // send_times in play_session bundles counts from 1 again in each UI session.
            sendTimes = 0;
        }
        if (launchTime != -1) {
            Launch launch = new Launch();
            launch.sessionId = sessionId;
            launch.teaEventIndex = nextSeq(sessionConfig);
            launch.localTimeMs = sessionStartTime;
            launch.versionName = appInfo.getAppVersion();
            launch.versionCode = appInfo.getVersionCode();
            if (sessionConfig.isAbConfigEnabled()) {
                launch.abVersion = AppLog.getAbVersion();
                launch.abSdkVersion = AppLog.getAbSdkVersion();
            }
            out.add(launch);
            // Kept for getLaunchEvent, and it still points to the last Launch after a TimeEvent
            // session that made none.
            launchEvent = launch;
            if (TeaLog.logEnabled) {
                TeaLog.debug("gen launch, " + launch.sessionId + ", hadUi:" + hasUI, null);
            }
        }
    }

    public static boolean isPlayEvent(Event data) {
        if (data instanceof AbEvent) {
            return ((AbEvent) data).isPlay();
        }
        return false;
    }

    String sessionId;
    private String sessionDate;
    private int sessionNo;
    private int sendTimes;
    private volatile boolean hadUi;//是否具备前台能力

    private long sessionStartTime = -1;
    private long pauseTime;
    private long lastPlayTime;
    private AbEvent lastPlayEvent;
    private AbEvent pendingPlayEvent;
    private Launch launchEvent;

    /**
     * The private constructor limits instances to SessionManager, which makes a single one in
     * getTimeEvent.
     */
    static class TimeEvent extends TerminateEvent {
        private TimeEvent() {
        }
    }

    private static TimeEvent timeEvent;

    /**
     * One static instance is reused and its timestamp refreshed on each call, so an earlier holder
     * sees the time change too.
     */
    static TimeEvent getTimeEvent() {
        if (timeEvent == null) {
            timeEvent = new TimeEvent();
        }
        timeEvent.localTimeMs = System.currentTimeMillis();
        return timeEvent;
    }

    boolean isPlaying() {
        return hasUi() && pauseTime == 0;
    }

    /**
     * Returns null unless play sessions are enabled, the session is playing, and more than
     * plusTime ms have passed since lastPlayTime. Example: lastPlayTime 10000, now 25500 and
     * plusTime 0 give current_duration 15 after integer division, and lastPlayTime moves to now.
     */
    synchronized Bundle buildPlaySession(long now, long plusTime) {
        Bundle bundle = null;
        if (sessionConfig.isPlaySessionEnabled() && isPlaying()) {
            if (now - lastPlayTime > plusTime) {
                bundle = new Bundle();
                bundle.putInt("session_no", sessionNo);
                bundle.putInt("send_times", ++sendTimes);
                bundle.putLong("current_duration", (now - lastPlayTime) / 1000);
                bundle.putString("session_start_time", Event.formatTime(sessionStartTime));
                lastPlayTime = now;
            }
        }
        return bundle;
    }

    synchronized Launch getLaunchEvent() {
        return launchEvent;
    }

    /**
     * Returns true when this event started a new session. The checks run before the event is
     * recorded, so it lands in the new session after any TerminateEvent and Launch in out.
     */
    boolean handleEvent(Event inputEvent, ArrayList<Event> out) {
        boolean isTerminate = false;
        boolean isPlay = isPlayEvent(inputEvent);
        boolean isEvent = inputEvent instanceof AbEvent;
        if (sessionStartTime == -1) {
            startSession(inputEvent, out, isPlayEvent(inputEvent));
            isTerminate = true;
        } else if (!hadUi && isPlay) {
            startSession(inputEvent, out, true);
            isTerminate = true;
        } else if (pauseTime != 0
                && inputEvent.localTimeMs
                > (pauseTime + sessionConfig.getSessionInterval())) {
            startSession(inputEvent, out, isPlay);
            isTerminate = true;
        } else if (sessionStartTime > inputEvent.localTimeMs + 2 * 3600 * 1000l) {
            // 事件时间早于会话开始两小时以上时重新开始会话
            startSession(inputEvent, out, isPlay);
            isTerminate = true;
        }
        if (isEvent) {
            AbEvent data = (AbEvent) inputEvent;
            if (data.isPlay()) {
                // A play event resumes the session: a pauseTime of 0 makes isPlaying true again,
                // and lastPlayTime starts the next play_session interval.
                lastPlayTime = inputEvent.localTimeMs;
                pauseTime = 0;
                out.add(inputEvent);
                // 与上一个播放事件结束间隔不足 500ms 时沿用其标签
                if (TextUtils.isEmpty(data.playTag)) {
                    // The finished play event is checked before the pending one. The gap is the
                    // new start minus the previous start and its duration, so a previous event at
                    // 1000 lasting 2000 and a new one at 3400 give 400.
                    if (lastPlayEvent != null
                            && data.localTimeMs - lastPlayEvent.localTimeMs - lastPlayEvent.duration
                            < 500) {
                        data.playTag = lastPlayEvent.sessionTag;
                    } else if (pendingPlayEvent != null
                            && data.localTimeMs - pendingPlayEvent.localTimeMs - pendingPlayEvent.duration
                            < 500) {
                        data.playTag = pendingPlayEvent.sessionTag;
                    }
                }
            } else {
                // Play time up to this event is reported first, because clearing lastPlayTime and
                // setting pauseTime just after would make buildPlaySession return null.
                Bundle bundle = buildPlaySession(inputEvent.localTimeMs, 0);
                if (bundle != null) {
                    AppLog.onEventV3WithBundle("play_session", bundle);
                }
                lastPlayTime = 0;
                pauseTime = data.localTimeMs;
                out.add(inputEvent);
                // A pending event is kept separately, while a non-pending one replaces
                // lastPlayEvent and drops any pending one.
                if (data.isPendingPlay()) {
                    pendingPlayEvent = data;
                } else {
                    lastPlayEvent = data;
                    pendingPlayEvent = null;
                }
            }
        } else if (!(inputEvent instanceof TimeEvent)) {
            out.add(inputEvent);
        }
        fillHeader(inputEvent);
        return isTerminate;
    }

    /**
     * 填充sessionId seq等字段
     *
     * @param event 内部事件
     */
    public void fillHeader(Event event) {
        // Null events are ignored, and each call takes a new number from nextSeq.
        if (event != null) {
            event.userUniqueId = appInfo.getUserUniqueId();
            event.sessionId = sessionId;
            event.teaEventIndex = nextSeq(sessionConfig);
            if (sessionConfig.isAbConfigEnabled()) {
                event.abVersion = AppLog.getAbVersion();
                event.abSdkVersion = AppLog.getAbSdkVersion();
            }
        }
    }

    public boolean hasUi() {
        return hadUi;
    }
}
