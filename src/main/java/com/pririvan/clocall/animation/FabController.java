/*
 * Wraps a container view and its image button. changeIcon and setVisible take effect at once, and
 * scaleIn and scaleOut animate the container through AnimUtils with its 200 ms duration.
 */
package com.pririvan.clocall.animation;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

/**
 * Drives a floating action button: its icon, and showing it by scaling in or out.
 */
public class FabController {

    private final View mFabContainer;
    private final ImageButton mFabButton;

    public FabController(Activity activity, View fabContainer, ImageButton fabButton) {
        mFabContainer = fabContainer;
        mFabButton = fabButton;
    }

    public void changeIcon(Drawable icon, String description) {
        // The drawable is compared by reference, so the same object is not set again, while the
        // description is updated every time.
        if (mFabButton.getDrawable() != icon) {
            mFabButton.setImageDrawable(icon);
        }
        mFabButton.setContentDescription(description);
    }

    public void setVisible(boolean visible) {
        // INVISIBLE keeps the container's space in the layout, unlike the GONE that scaleOut
        // leaves behind.
        mFabContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void scaleIn(int delayMs) {
        AnimUtils.scaleIn(mFabContainer, AnimUtils.DURATION_SHORT, delayMs);
    }

    public void scaleOut() {
        AnimUtils.scaleOut(mFabContainer, AnimUtils.DURATION_SHORT);
    }
}
