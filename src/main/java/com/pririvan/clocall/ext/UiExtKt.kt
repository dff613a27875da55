/*
 * Android UI extension helpers: Fragment and Activity showProgress/dismissProgress pairs that
 * share one module-level LoadingDialog, a lookup of the app-wide DmClientViewMode, dp/px
 * conversion, and main-thread posting. dismissProgress acts only on the dialog most recently
 * stored by a showProgress call, from any Fragment or Activity.
 */
package com.pririvan.clocall.ext

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.pririvan.clocall.App
import com.pririvan.clocall.R
import com.pririvan.clocall.util.Logger
import com.pririvan.clocall.view.LoadingDialog
import com.pririvan.clocall.viewmode.DmClientViewMode

// Progress dialog shared by the showProgress / dismissProgress extensions
private var mProgress: LoadingDialog? = null

fun Fragment.showProgress(string: String = getString(R.string.requesting), cancelable:Boolean = false) {
    activity?.let { activity->
        if (activity.isFinishing) return
        // A dialog already showing from any Fragment or Activity blocks a new one, so at most one
        // is visible at a time.
        if (mProgress?.isShowing == true) return
        mProgress = LoadingDialog(activity)
        mProgress?.let {
            if(it.isShowing) return
            it.setCancelable(cancelable)
            it.setMessage(string)
            try {
                mProgress!!.show();
            } catch (e: Exception) {
            }
        }
    }
}

fun Fragment.dismissProgress() {
    try {
        activity?.let {
            mProgress?.let {
                if(it.isShowing.not()) return
                it.dismiss()
            }
        }
    }catch (e: Exception) {
        Logger.error("dismissProgress: e: $e")
    }
}

fun AppCompatActivity.showProgress(string: String = getString(R.string.requesting), cancelable:Boolean = false) {
    if (isFinishing) return
    if (mProgress?.isShowing == true) return
    mProgress = LoadingDialog(this)
    mProgress?.let {
        if(it.isShowing) return
        it.setCancelable(cancelable)
        it.setMessage(string)
        it.show()
    }
}

fun AppCompatActivity.dismissProgress() {
    mProgress?.let {
        if(it.isShowing.not()) return
        it.dismiss()
    }
}

fun Activity.getCallViewModel(): DmClientViewMode {
    // Casts the application to App, so any other Application class throws ClassCastException.
    return (this.application as App).appViewModelProvider.get(DmClientViewMode::class.java)
}

fun Context.dp2Px(dpValue:Int): Float {
    // Adds 0.5f for rounding, so 10 dp at density 2.0 gives 20.5f.
    return dpValue * resources.displayMetrics.density + 0.5f
}

fun Context.px2Dp(pxValue:Float): Float {
    // Also adds 0.5f, so 21 px at density 2.0 gives 11.0f.
    return pxValue / resources.displayMetrics.density + 0.5f
}

/**
 * Posts to the main looper, so action runs on the UI thread after delayMillis whatever thread
 * calls this.
 */
fun Context.delay(delayMillis: Long, action: ()-> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({
        action.invoke()
    }, delayMillis)
}

fun Context.runUI(action: ()-> Unit) {
    Handler(Looper.getMainLooper()).post {
        action.invoke()
    }
}
