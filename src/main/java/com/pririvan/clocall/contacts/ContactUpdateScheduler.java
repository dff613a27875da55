/*
 * Runs contact work off the caller's thread on one shared cached thread pool. updateContacts
 * submits a ContactUpdateTask, and runWithCallback submits a CompanyContactsSyncTask with the
 * given callback.
 */
package com.pririvan.clocall.contacts;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//更新联系人任务
public class ContactUpdateScheduler {
    /**
     * A cached pool starts threads on demand, so submitted tasks may run in parallel;
     * ContactUpdateTask serializes itself with its own static lock.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ContactUpdateScheduler() {
    }

    public static void updateContacts(Context context) {
        // 开始更新
        EXECUTOR.execute(new ContactUpdateTask(context));
    }

    public static void runWithCallback(Context context, TaskCallback callback) {
        EXECUTOR.execute(new CompanyContactsSyncTask(context, callback));
    }

}
