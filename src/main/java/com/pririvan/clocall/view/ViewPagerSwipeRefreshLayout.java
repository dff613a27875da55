/*
 * Decides, gesture by gesture, whether a drag may start pull-to-refresh. On down it records the
 * start point. A move wider than the touch slop and more horizontal than vertical marks the
 * gesture as the pager's, and interception stops until up or cancel clears the flag.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh inside a ViewPager page: a drag that is mostly sideways is left to the pager
 * instead of starting a refresh.
 */
public class ViewPagerSwipeRefreshLayout extends SwipeRefreshLayout {

    private final int mTouchSlop;
    private float mStartX;
    private float mStartY;
    private boolean mPagerDragging;

    public ViewPagerSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mStartY = ev.getY();
                mPagerDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is marked sideways it stays so, even if it later turns vertical,
                // so a refresh never starts mid-swipe.
                if (mPagerDragging) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - mStartX);
                float dy = Math.abs(ev.getY() - mStartY);
                // With a slop of 24 px, dx 30 and dy 10 count as sideways; dx 20 and dy 5 fall
                // under the slop and go on to SwipeRefreshLayout.
                if (dx > mTouchSlop && dx > dy) {
                    mPagerDragging = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPagerDragging = false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
