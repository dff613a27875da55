package com.bytedance.embedapplog.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bytedance.embedapplog.WorkerManager;

/**
 * Takes the events a process that does not log itself broadcasts ("EMBED_K_DATA") and hands them
 * to this process's engine.
 */
public class Collector extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] events = intent.getStringArrayExtra("EMBED_K_DATA");
        if (events != null) {
            WorkerManager.sendEvents(events);
        }
    }
}
