package com.ss.android.socialbase.appdownloader.view;

import android.app.Activity;
import android.os.Bundle;

import com.ss.android.socialbase.appdownloader.UnknownSourceInstallQueue;

/** The screen shown while the user allows installs from this app; the install queue holds it. */
public class JumpUnknownSourceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnknownSourceInstallQueue.getInstance().setActivity(this);
    }
}
