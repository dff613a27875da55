package com.pririvan.clocall;

import android.app.Application;
import android.content.Context;

/**
 * The application. Java callers reach it through {@code App.Companion}.
 */
public class App extends Application {

    public static final AppCompanion Companion = new AppCompanion();

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static final class AppCompanion {
        private AppCompanion() {
        }

        public App getInstance() {
            return instance;
        }

        public Context getContext() {
            return instance;
        }

        public Context getAppContext() {
            return instance.getApplicationContext();
        }
    }
}
