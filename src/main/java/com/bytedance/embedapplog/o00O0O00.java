package com.bytedance.embedapplog;

/**
 * The type of the facade hook AppLog.OooO(); nothing here sets or calls it.
 */
public interface o00O0O00 {
}
