/*
 * Holds a static enabled switch, set through setEnabled, and the day counter that SessionEvent
 * stores as its date.
 */
package com.bytedance.embedapplog;

public class StartupFlags {
    private static boolean enabled;
    private static long lastSyncTime;
    private static long lastCheckTime;

    /** Days since the epoch. */
    public static long currentDay(){
        // Integer division truncates, so 86,399,999 ms is day 0 and 86,400,000 ms is day 1. Days
        // roll over at UTC midnight, not local midnight.
        return System.currentTimeMillis() / 86400000;
    }
    public static void setEnabled(boolean ena){
        enabled=ena;
    }
}
