/*
 * A dialpad key adapted for touch exploration: lifting a finger over the key clicks it, and
 * resting long enough switches to a long-hover description and a long click. onHoverEvent posts
 * longHoverRunnable on enter and acts on exit. setLongHovered swaps the content description, and
 * setContentDescription defers changes made during a long hover. Every pressed change, including
 * the brief press behind accessibility clicks, goes to the optional listener.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

public class DialpadKeyButton extends FrameLayout {

    /**
     * Computed once when the class loads, as twice the system long-press timeout. For example, a
     * 500 ms timeout gives 1000 ms.
     */
    private static final int longHoverDelay = 2 * ViewConfiguration.getLongPressTimeout();
    /**
     * Holds the area inside the padding. It stays empty until onSizeChanged runs, and an empty
     * rectangle contains no point, so an exit before the first layout triggers nothing.
     */
    private RectF hitRect = new RectF();
    private OnPressedChangedListener pressedListener;
    private AccessibilityManager accessibilityManager;

    private boolean wasLongClickable;
    private boolean wasClickable;

    private boolean longHovered;

    private Runnable longHoverRunnable;
    private CharSequence longHoverDescription;
    private CharSequence originalDescription;

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAccessibility(context);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.initAccessibility(context);
    }

    private void clearLongHover() {
        if (null != longHoverRunnable) {
            removeCallbacks(longHoverRunnable);
        }
        setLongHovered(false);
    }

    private void initAccessibility(Context context) {
        accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    private void performAccessibilityPress() {
        // A key that is already pressed is skipped. The true-then-false pair lets the pressed
        // listener see a whole press.
        if (isPressed()) {
            return;
        }
        setPressed(true);
        /** 发送手势点击消息 */
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        setPressed(false);
    }

    private void setLongHovered(boolean longHovered) {
        if (this.longHovered != longHovered) {
            this.longHovered = longHovered;
            if (longHovered) {
                // The current description is saved so it can be restored when the long hover ends.
                originalDescription = getContentDescription();
                super.setContentDescription(longHoverDescription);
            } else {
                super.setContentDescription(originalDescription);
            }
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Unless both accessibility and touch exploration are on, hovering gets only the default
        // handling.
        if (!accessibilityManager.isEnabled() || !accessibilityManager.isTouchExplorationEnabled()) {
            return super.onHoverEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                wasClickable = isClickable();
                wasLongClickable = isLongClickable();
                if (wasLongClickable && null != longHoverDescription) {
                    // The runnable is built once and reused. It is posted only for a
                    // long-clickable key that has a long-hover description.
                    if (longHoverRunnable == null) {
                        longHoverRunnable = new Runnable() {
                            @Override
                            public void run() {
                                setLongHovered(true);
                                announceForAccessibility(longHoverDescription);
                            }
                        };
                    }
                    postDelayed(longHoverRunnable, longHoverDelay);
                }
                // Click and long click stay off while hovering, and the flags saved above are
                // restored on exit.
                setClickable(false);
                setLongClickable(false);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                // Only an exit inside the padded area counts as a tap, and an active long hover
                // turns that tap into a long click.
                if (hitRect.contains(event.getX(), event.getY())) {
                    if (longHovered) {
                        performLongClick();
                    } else {
                        performAccessibilityPress();
                    }
                }
                // This cancels any pending runnable and restores the saved description before the
                // clickable flags come back.
                clearLongHover();
                setClickable(wasClickable);
                setLongClickable(wasLongClickable);
                break;
        }
        return super.onHoverEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        hitRect.left = getPaddingLeft();
        hitRect.right = w - getPaddingRight();
        hitRect.top = getPaddingTop();
        hitRect.bottom = h - getPaddingBottom();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            performAccessibilityPress();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // During a long hover, a new description only replaces the saved one, and it appears when
        // the hover ends.
        if (longHovered) {
            originalDescription = contentDescription;
        } else {
            super.setContentDescription(contentDescription);
        }
    }

    public void setLongHoverContentDescription(CharSequence longHoverContentDescription) {
        longHoverDescription = longHoverContentDescription;
        if (longHovered) {
            super.setContentDescription(longHoverContentDescription);
        }
    }

    public void setOnPressedListener(OnPressedChangedListener listener) {
        pressedListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {

        super.setPressed(pressed);
        if (null != pressedListener) {
            pressedListener.onPressedChanged(this, pressed);
        }
    }

    public interface OnPressedChangedListener {
        void onPressedChanged(View view, boolean pressed);
    }
}
