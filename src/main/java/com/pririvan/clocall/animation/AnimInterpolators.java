package com.pririvan.clocall.animation;

import android.view.animation.Interpolator;

/**
 * The curve of the dial pad sliding away.
 */
public class AnimInterpolators {

    public static final Interpolator interpolator = AnimUtils.EASE_IN;

    private AnimInterpolators() {
    }
}
