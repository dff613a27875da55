/*
 * Reads the number, the name and the kind of call from the intent in initView. initData then binds
 * NotificationCallService, observes the view model's call state and, on a fresh start, dials or
 * answers. Buttons and toggles forward to the same view model. showState shows the in-call
 * controls for Active or Held and closes the screen on Destroy. The service binder is kept while
 * connected; it shows the notification on connect and cancels it in onDestroy.
 */
package com.pririvan.clocall.ui.dial

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.lorveno.call.CallClient
import com.pririvan.clocall.R
import com.pririvan.clocall.database.ContactDao
import com.pririvan.clocall.ext.getCallViewModel
import com.pririvan.clocall.ext.gone
import com.pririvan.clocall.ext.visible
import com.pririvan.clocall.service.NotificationCallService
import com.pririvan.clocall.ui.base.BaseActivity
import com.pririvan.clocall.util.CallKeys
import com.pririvan.clocall.view.CallControlButton
import com.pririvan.clocall.view.CheckedTextView
import com.pririvan.clocall.view.DialpadView

/**
 * The call screen, for an outgoing call, an incoming one ringing, or one answered from the
 * notification. It shows who and the call's state, answers, hangs up, and while the call is up
 * sends key tones, holds and mutes. The in-call notification stays while it is open.
 */
class CallActivity : BaseActivity() {

    private val mViewModel by lazy { getCallViewModel() }
    private var mNumber: String? = null
    private var mName: String? = null
    /**
     * Null until the service connects and again after it disconnects, so each use goes through ?.
     */
    private var mBinder: NotificationCallService.CallBinder? = null

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mBinder = service as NotificationCallService.CallBinder
            // mName and mNumber are already set here, because BaseActivity runs initView before
            // initData binds the service.
            mBinder?.showCallNotification(mName, mNumber)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mBinder = null
        }
    }

    override fun layoutId() = R.layout.activity_call

    override fun initView() {
        mNumber = intent.getStringExtra(CallKeys.KEY_CALL_NUMBER)
        mName = intent.getStringExtra(CallKeys.KEY_CALL_NAME)
        findViewById<TextView>(R.id.text_name).text = if (mName.isNullOrEmpty()) mNumber else mName
        findViewById<TextView>(R.id.text_number).apply {
            text = mNumber
            // Hidden when there is no name, since the name line then already shows the number, or
            // when the intent says not to show the number.
            visibility = if (mName.isNullOrEmpty() || !intent.getBooleanExtra(CallKeys.KEY_IS_SHOW_NUMBER, true)) View.GONE else View.VISIBLE
        }
        val answerButton = findViewById<CallControlButton>(R.id.answer_btn)
        // An outgoing call, or one answered straight from the notification, leaves nothing to
        // answer on this screen.
        if (intent.getBooleanExtra(CallKeys.KEY_IS_OUT_CALL, false) || intent.getBooleanExtra(CallKeys.KEY_IS_ANSWER, false)) {
            answerButton.gone()
        }
        answerButton.setOnClickListener {
            // The button hides itself first, so a second tap cannot answer again.
            it.gone()
            mViewModel.answerCall()
        }
        findViewById<CallControlButton>(R.id.hangup_btn).setOnClickListener { mViewModel.endCall() }

        val dialpad = findViewById<DialpadView>(R.id.call_dialpad)
        dialpad.setOnDialpadClickListener(object : DialpadView.OnDialpadClickListener {
            override fun onDialpadKeyClick(view: View, digitString: String, digitIndex: Int) {
                mViewModel.sendDtmf(digitString)
            }

            override fun onDialpadKeyLongClick(view: View, digitString: String) {
            }
        })
        findViewById<CheckedTextView>(R.id.keypad_ctv).setOnCheckedChangeListener { _, checked ->
            if (checked) dialpad.visible() else dialpad.gone()
        }
        findViewById<CheckedTextView>(R.id.mute_ctv).setOnCheckedChangeListener { _, checked ->
            mViewModel.setMuted(checked)
        }
        findViewById<CheckedTextView>(R.id.hold_ctv).setOnCheckedChangeListener { _, checked ->
            mViewModel.setHold(checked)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        bindService(Intent(this, NotificationCallService::class.java), mConnection, Context.BIND_AUTO_CREATE)
        mViewModel.mCallState.observe(this, Observer { state -> showState(state) })
        // A recreated activity, after a rotation for instance, already dialed or answered the
        // first time. Only the binding and the observer are set up again.
        if (savedInstanceState != null) {
            return
        }
        if (intent.getBooleanExtra(CallKeys.KEY_IS_OUT_CALL, false)) {
            mViewModel.makeCall(mNumber)
        } else if (intent.getBooleanExtra(CallKeys.KEY_IS_ANSWER, false)) {
            mViewModel.answerCall()
        }
    }

    private fun showState(state: CallClient.CallState?) {
        state ?: return
        findViewById<TextView>(R.id.text_state).text = state.state
        val inCall = state == CallClient.CallState.Active || state == CallClient.CallState.Held
        // INVISIBLE rather than GONE keeps the controls' space, so the layout does not shift when
        // the call connects.
        findViewById<LinearLayout>(R.id.layout_in_call).visibility = if (inCall) View.VISIBLE else View.INVISIBLE
        if (inCall) {
            findViewById<CallControlButton>(R.id.answer_btn).gone()
        }
        if (state == CallClient.CallState.Destroy) {
            finish()
        }
    }

    /** The screen stays until the call ends. */
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        // The notification is cancelled before unbinding, while the binder can still be used.
        mBinder?.cancelNotification()
        unbindService(mConnection)
        super.onDestroy()
    }

    companion object {
        /**
         * Opens the call screen for the number: an outgoing call dials it; an incoming one rings
         * until answered, or is answered at once with isAnswer. The name comes from the company
         * directory for company calls, else from the phone's contacts.
         */
        fun start(context: Context, number: String?, isOutCall: Boolean, isAnswer: Boolean, isCompanyUser: Boolean?) {
            val dao = ContactDao.getInstance(context)
            // A null isCompanyUser, as call() passes, counts as not a company call.
            val company = isCompanyUser == true
            val intent = Intent(context, CallActivity::class.java)
                .putExtra(CallKeys.KEY_CALL_NUMBER, number)
                .putExtra(CallKeys.KEY_CALL_NAME, if (company) dao.getCompanyDisplayName(number) else dao.getLocalName(number))
                .putExtra(CallKeys.KEY_IS_SHOW_NUMBER, !company || dao.isShowCompanyNumber(number) != "N")
                .putExtra(CallKeys.KEY_IS_COMPANY_USER, company)
                .putExtra(CallKeys.KEY_IS_OUT_CALL, isOutCall)
                .putExtra(CallKeys.KEY_IS_ANSWER, isAnswer)
            if (context !is Activity) {
                // Starting an activity from a context that is not an Activity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /** Dials the voicemail number. */
        fun call(context: Context, voiceMail: String) {
            start(context, voiceMail, true, false, null)
        }
    }
}
