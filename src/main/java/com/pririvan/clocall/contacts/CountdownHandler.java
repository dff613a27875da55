/*
 * Runs a 60-second countdown on a pair of TextViews by sending itself delayed MSG_COUNTDOWN
 * messages. The caller sends the first message. Each message lowers the count; above zero, the
 * countdown text is shown, the resend view is hidden and the message is reposted after one second.
 * At zero, the two views swap visibility and reset restores 60.
 */
package com.pririvan.clocall.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pririvan.clocall.R;

public class CountdownHandler extends Handler {
    public static final int MSG_COUNTDOWN = 1;
    private static final int DEFAULT_COUNTDOWN = 60;
    private Context context;
    private TextView countdownView;
    private TextView resendView;
    /**
     * Starts at 60, so the first message shows 59 and the sixtieth brings it to 0.
     */
    private int remainingSeconds = DEFAULT_COUNTDOWN;

    public CountdownHandler(Context context, TextView countdownTextView, TextView resendButtonView) {
        this.context = context;
        this.countdownView = countdownTextView;
        this.resendView = resendButtonView;
    }

    /**
     * Restores 60 and drops any pending tick, which stops a running countdown.
     */
    public void reset() {
        remainingSeconds = DEFAULT_COUNTDOWN;
        if (this.hasMessages(MSG_COUNTDOWN)) {
            this.removeMessages(MSG_COUNTDOWN);
        }
    }

    /**
     * Returns true while ticking should continue; visibility is changed only when it differs, and
     * the text comes from R.string.countdown with the seconds as its argument.
     */
    private boolean updateCountdown(int remainingSeconds) {
        if (remainingSeconds > 0) {
            if (this.countdownView.getVisibility() != View.VISIBLE) {
                this.countdownView.setVisibility(View.VISIBLE);
            }
            if (this.resendView.getVisibility() == View.VISIBLE) {
                this.resendView.setVisibility(View.INVISIBLE);
            }
            this.countdownView.setText(this.context.getString(R.string.countdown, remainingSeconds));
            return true;
        } else {
            if (this.countdownView.getVisibility() == View.VISIBLE) {
                this.countdownView.setVisibility(View.INVISIBLE);
            }
            if (this.resendView.getVisibility() != View.VISIBLE) {
                this.resendView.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_COUNTDOWN) {
            // Decremented before display, so the text never shows 60 itself.
            this.remainingSeconds--;
            if (this.updateCountdown(this.remainingSeconds)) {
                this.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000L);
            } else {
                this.reset();
            }
        }
    }
}
