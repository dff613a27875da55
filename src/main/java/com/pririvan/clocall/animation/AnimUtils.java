/*
 * Holds two cubic-bezier curves and two view animations that use them: scaleIn grows a view from
 * zero with the decelerating EASE_OUT, and scaleOut shrinks it with the accelerating EASE_IN and
 * then hides it.
 */
package com.pririvan.clocall.animation;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Shared easing curves and the scale in/out of a view.
 */
public class AnimUtils {

    public static final Interpolator EASE_IN = new PathInterpolator(0.4f, 0f, 1f, 1f);
    public static final Interpolator EASE_OUT = new PathInterpolator(0f, 0f, 0.2f, 1f);

    public static final int DURATION_SHORT = 200;

    private AnimUtils() {
    }

    static void scaleIn(final View view, int durationMs, int startDelayMs) {
        // The scale is zeroed before the view is made visible, so it does not flash at full size.
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setVisibility(View.VISIBLE);
        // Cancelling first stops a running scaleOut, so its end action can't hide the view after
        // this scale-in starts.
        view.animate().cancel();
        view.animate().scaleX(1f).scaleY(1f).setInterpolator(EASE_OUT)
                .setDuration(durationMs).setStartDelay(startDelayMs).start();
    }

    static void scaleOut(final View view, int durationMs) {
        view.animate().cancel();
        // setStartDelay(0) clears a delay that an earlier scaleIn left on the view's animator.
        view.animate().scaleX(0f).scaleY(0f).setInterpolator(EASE_IN).setDuration(durationMs)
                .setStartDelay(0).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }
}
