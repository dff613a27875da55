/*
 * Uploads stored event packs on a repeating schedule. At most once per batch interval, a run first
 * hands the launch event and an OAID-bearing header to the EventStore. It then takes all packs,
 * sends each to the URL list, and reports successes and failures back to the store. The run counts
 * as successful, and the schedule restarts from now, only when every pack got status 200.
 */
package com.bytedance.embedapplog;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

class EventSendTask extends TaskBase {

    /**
     * Static and shared, so getInterval's clamped value in its one slot is seen by every instance,
     * subclasses included.
     */
    private final static long[] intervals = {60000};
    private final EventStore packer;
    private final Config settings;
    private final HeaderManager headerSource;
    private long lastSuccessTime;
    private long lastConfigTime;

    EventSendTask(Context ctx, EventStore packer, Config settings, HeaderManager headerSource) {
        super(ctx);
        this.packer = packer;
        this.settings = settings;
        this.headerSource = headerSource;
    }

    @Override
    long getInterval() {
        long interval = settings.getBatchEventInterval();
        // Clamped to (0, 60000]: 30000 stays, while 0, negatives or 120000 become 60000.
        if (interval > 60000 || interval <= 0) {
            interval = 60000;
        }
        intervals[0] = interval;
        return lastSuccessTime + interval;
    }

    @Override
    long[] getIntervals() {
        return intervals;
    }

    @Override
    public boolean run() {
        // Uses the raw configured interval, not the clamped one, so a zero or negative setting
        // refreshes the launch on every run.
        if (System.currentTimeMillis() > lastConfigTime + settings.getBatchEventInterval()) {
            JSONObject oaidHeader = headerSource.getHeaderWithOaid();
            SessionManager sm = WorkerManager.getRules();
            if (sm != null && oaidHeader != null) {
                Launch launch = sm.getLaunchEvent();
                if (launch != null) {
                    packer.setLaunch(oaidHeader, launch, sm.hasUi());
                    lastConfigTime = System.currentTimeMillis();
                }
            }
        }
        ArrayList<Pack> packs = packer.getEvents();
        ArrayList<Pack> success = new ArrayList<Pack>(packs.size());
        ArrayList<Pack> error = new ArrayList<Pack>(packs.size());
        String[] urls = UrlBuilder.getUrls(context, headerSource.getHeaderIfLoaded());
        for (Pack pack : packs) {
            int sendCode = NetworkClient.sendData(urls, pack.data, settings);
            if (sendCode == 200) {
                success.add(pack);
            } else {
                // The non-200 code is kept on the pack before it joins the error list.
                pack.fail = sendCode;
                error.add(pack);
            }
        }
        // Skipped when there were no packs, so the store is not called for nothing.
        if (success.size() > 0 || error.size() > 0) {
            packer.updateEvents(success, error);
        }
        TeaLog.info(getTag() + success.size() + " " + packs.size(), null);
        // An empty batch also counts as success, since 0 equals 0.
        if (success.size() == packs.size()) {
            lastSuccessTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    @Override
    boolean isRepeat() {
        return true;
    }

    @Override
    String getTag() {
        return "s";
    }
}
