package com.bytedance.embedapplog;

import java.util.ArrayList;

/**
 * Holds the events added before the engine exists; each launch hands them on to it.
 */
final class PendingEvents {
    private static final ArrayList<Event> events = new ArrayList<Event>();

    static synchronized void add(Event event) {
        events.add(event);
    }

    static void flush() {
        ArrayList<Event> copy;
        synchronized (PendingEvents.class) {
            copy = new ArrayList<Event>(events);
            events.clear();
        }
        for (Event event : copy) {
            WorkerManager.addEvent(event);
        }
    }
}
