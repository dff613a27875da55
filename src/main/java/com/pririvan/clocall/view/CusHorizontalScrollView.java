/*
 * A horizontal scroller that claims each touch gesture from its parent at the start. It hands the
 * gesture back once the drag turns clearly vertical, so an enclosing vertical scroller can still
 * scroll.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import androidx.annotation.RequiresApi;

public class CusHorizontalScrollView extends HorizontalScrollView {

    private float downY;
    private float downX;

    public CusHorizontalScrollView(Context context) {
        super(context);
    }

    public CusHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CusHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CusHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Each down records the start point and blocks parent interception for the new gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
            downY = ev.getY();
            downX = ev.getX();
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Vertical travel must exceed horizontal travel by more than 50 px. For example, dx 10
            // with dy 70 releases the gesture, while dx 30 with dy 70 does not. Once released, the
            // block is not renewed until the next down.
            float y = ev.getY();
            float x = ev.getX();
            // mostly vertical drag: let the parent take the gesture
            if (Math.abs(x - downX) + 50 < Math.abs(y - downY)) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
