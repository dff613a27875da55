package com.pririvan.clocall.ui.base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: sets the layout from layoutId(), applies the window flags, then
 * runs initView() and initData() in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int layoutId();

    public void initView() {
    }

    public void initData(@Nullable Bundle savedInstanceState) {
    }

    /** System UI visibility flags for the window; 0 leaves the window as the theme sets it. */
    public int windowFlag() {
        return 0;
    }

    /** Whether the status bar draws dark icons over a light bar. */
    public boolean setStatusBarColorWithDarkText() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flags = windowFlag();
        if (setStatusBarColorWithDarkText()) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (flags != 0) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        setContentView(layoutId());
        initView();
        initData(savedInstanceState);
    }

    /** The action bar's up arrow goes back. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
