package com.pririvan.clocall;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * The application. It owns the view models that live as long as the app (the call client's
 * DmClientViewMode) and registers ActivityTracker for the activity callbacks. Java callers reach
 * it through {@code App.Companion}, Kotlin callers through {@code App.context} and
 * {@code App.instance()}.
 */
public class App extends Application implements ViewModelStoreOwner {

    public static final AppCompanion Companion = new AppCompanion();

    public static Context context;

    private static App sInstance;

    private final ViewModelStore mViewModelStore = new ViewModelStore();
    private ViewModelProvider mAppViewModelProvider;

    public static App instance() {
        return sInstance;
    }

    /** Set from attach, so that components made before onCreate (manifest receivers) find it. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return mViewModelStore;
    }

    public ViewModelProvider getAppViewModelProvider() {
        if (mAppViewModelProvider == null) {
            mAppViewModelProvider = new ViewModelProvider(this,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(this));
        }
        return mAppViewModelProvider;
    }

    public static final class AppCompanion {

        private AppCompanion() {
        }

        public App getInstance() {
            return sInstance;
        }

        public Context getContext() {
            return context;
        }

        public Context getAppContext() {
            return context;
        }
    }
}
