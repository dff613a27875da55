/*
 * Shows the call log in a list filled by a cursor loader, and overlays a dialpad child fragment
 * that the floating button opens and the back key closes with a slide-out animation. A local
 * broadcast reports log changes. When the fragment is visible it restarts loader 2 at once.
 * Otherwise it sets a flag that onResume consumes to reload then. Each loaded cursor is swapped
 * into the adapter and toggles the empty-state text. The receiver is registered in initData and
 * unregistered in onDestroyView.
 */
package com.pririvan.clocall.ui.main.callLog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pririvan.clocall.R
import com.pririvan.clocall.animation.AnimInterpolators
import com.pririvan.clocall.animation.SimpleAnimationListener
import com.pririvan.clocall.database.CallLogLoader
import com.pririvan.clocall.ext.gone
import com.pririvan.clocall.ext.visible
import com.pririvan.clocall.ui.adapter.CallLogAdapter
import com.pririvan.clocall.ui.base.BackHandledFragment
import com.pririvan.clocall.ui.main.MainActivity
import com.pririvan.clocall.util.Logger

class CallLogFragment : BackHandledFragment(), LoaderManager.LoaderCallbacks<Cursor>,
    View.OnClickListener {
    private val mAdapter by lazy { CallLogAdapter(mContext) }
    private var mDialpadFragment: DialpadFragment? = null
    /**
     * Set when a change broadcast arrives while the fragment is not visible, so the reload is
     * deferred to onResume instead of being lost.
     */
    private var sIsNeedRestart = false
    private val mCallLogChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.log("CallLogFragment, CallLogChangeReceiver isVisible: $isVisible")
            if (isVisible) {
                // Loader id 2 matches the id used in initData and onResume, so the same loader is
                // restarted rather than a second one created.
                LoaderManager.getInstance(this@CallLogFragment)
                    .restartLoader(2, null, this@CallLogFragment)
            } else {
                sIsNeedRestart = true
            }
        }
    }

    /******************************  收起拨号盘  */
    private val mSlideOutListener = object : SimpleAnimationListener() {
        // The dialpad is hidden only after the slide-out ends, so it stays on screen while it
        // animates. commitAllowingStateLoss lets this run even after state has been saved.
        override fun onAnimationEnd(animation: Animation?) {
            with(childFragmentManager.beginTransaction()) {
                mDialpadFragment?.run {
                    hide(this)
                }
                commitAllowingStateLoss()
            }
        }
    }

    /******************************  弹出拨号盘  */
    private fun showDialFragment() {
        with(childFragmentManager.beginTransaction()) {
            // The first open creates and adds the dialpad under the tag "DialpadFragment". Later
            // opens only show the instance kept in mDialpadFragment.
            if (mDialpadFragment == null) {
                mDialpadFragment = DialpadFragment().also {
                    add(R.id.dialtacts_container, it, "DialpadFragment")
                }
            } else {
                show(mDialpadFragment!!)
            }
            commitAllowingStateLoss()
        }
    }

    /***************************  拨号盘点击回退键 */
    fun hideDialFragment() {
        // Does nothing when no dialpad exists or it is already hidden, so a second back press
        // cannot start a second animation.
        mDialpadFragment?.takeIf { !it.isHidden }?.let {
            AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_out_bottom).apply {
                interpolator = AnimInterpolators.interpolator
                setAnimationListener(mSlideOutListener)
            }.let { animation ->
                mDialpadFragment?.run {
                    clearDialpad()
                    view?.startAnimation(animation)
                }
            }
        }
    }

    override fun layoutId() = R.layout.fragment_call_log

    override fun initData() {
        IntentFilter().run {
            addAction("com.pririvan.totalk.call_log")
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mCallLogChangeReceiver, this)
        }
        LoaderManager.getInstance(this@CallLogFragment).initLoader(2, null, this@CallLogFragment)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.title_tv).text = getString(R.string.call_log)
        requireView().findViewById<ListView>(R.id.list_call_log).adapter = mAdapter
        requireView().findViewById<ImageButton>(R.id.fab_dial).setOnClickListener(this)
    }

    override fun onBackPressed(): Boolean {
        return if (mDialpadFragment != null) {
            // Back is consumed only when the host is MainActivity, its pager is on position 1 and
            // the dialpad is showing. Any other case falls through to the base handling.
            mContext.takeIf { it is MainActivity && it.curViewPagerPos == 1 && !mDialpadFragment!!.isHidden }?.let {
                hideDialFragment()
                true
            } ?: super.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.fab_dial -> {   /***************************** 弹出拨号盘 */
                showDialFragment()
            }
            else -> {
            }
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CallLogLoader(mContext)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in initData, so the receiver does not outlive the view.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCallLogChangeReceiver)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Logger.log("CallLogFragment, onLoaderReset:")
        // Drops the adapter's cursor when the loader resets, so the list no longer reads from the
        // old data.
        mAdapter.swapCursor(null)
    }

    override fun onResume() {
        super.onResume()
        if (sIsNeedRestart) {
            // The flag is cleared before restarting, so any number of broadcasts missed while
            // hidden cause one reload.
            sIsNeedRestart = false
            LoaderManager.getInstance(this@CallLogFragment).restartLoader(2, null, this@CallLogFragment)
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // A null or closed cursor is not given to the adapter, and the empty text is shown
        // instead. A cursor with 0 rows is swapped in and also shows the empty text, while one
        // with 5 rows hides it.
        if (data != null && !data.isClosed) {
            mAdapter.swapCursor(data)
            if (data.count == 0) {
                requireView().findViewById<TextView>(R.id.text_empty).visible()
            } else {
                requireView().findViewById<TextView>(R.id.text_empty).gone()
            }
        } else {
            requireView().findViewById<TextView>(R.id.text_empty).visible()
        }
    }
}
