/*
 * Draws a thin horizontal bar whose filled width follows a percentage that animates toward each
 * requested value. The constructors set the bar's paint color, and setProgress drives a
 * ValueAnimator whose frames go through applyAnimatedValue. Each frame updates the shared progress
 * field, schedules a redraw and toggles visibility. onMeasure records the size that onDraw scales
 * the filled rectangle against.
 */
package com.pririvan.clocall.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.pririvan.clocall.R;

public class WebProgressBar extends View {
    public WebProgressBar(Context context) {
        this(context, null);
    }

    private int width = 0;
    /**
     * Holds 6 only until the first onMeasure call replaces it with the measured height.
     */
    private int height = 6;
    /**
     * Current percentage drawn by onDraw, written only by animation frames.
     */
    private int progress = 0;
    private ValueAnimator progressAnimator = null;
    private Paint paint = new Paint();

    public WebProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebProgressBar(Context context,@Nullable AttributeSet attrs,int defStyleAttr){
        this(context,attrs,defStyleAttr,0);
    }

    public WebProgressBar(Context context,@Nullable AttributeSet attrs,int defStyleAttr,int defStyleRes){
        super(context,attrs,defStyleAttr,defStyleRes);
        // Used when no attributes are given, or when the styleable's first attribute is absent
        // from them.
        int color = Color.parseColor("#27ae60");
        if(null == attrs){
            paint.setColor(color);
        }else{
            TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.WebProgressBar);
            // Index 0 is the first attribute of the WebProgressBar styleable; the TypedArray is
            // recycled right after this single read.
            int cr = typedArray.getColor(0,color);
            typedArray.recycle();
            paint.setColor(cr);
        }
    }

    private void applyAnimatedValue(ValueAnimator animatedValue){
        // The cast holds because setProgress builds the animator with ofInt, which yields Integer
        // values.
        progress = (int) animatedValue.getAnimatedValue();
        postInvalidate();
        // Reaching exactly 100 hides the bar; any later frame below 100 makes it visible again.
        if(progress == 100){
            setVisibility(GONE);
        }else{
            setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a width of 1080 and progress 40, the filled width is 1080 × 0.4 = 432 pixels, drawn
        // from the left edge.
        float showProgress = width * (progress/100f);
        canvas.drawRect(0,0,showProgress,height,paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes whatever the spec mode is, so the bar fills what the parent offers.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setProgress(int value){
        // Cancelling first stops the old animator from writing progress alongside the new one.
        if(null != progressAnimator && progressAnimator.isRunning()){
            progressAnimator.cancel();
        }
        // Starts from the current progress, which may be a mid-animation value; going from 30 to
        // 100 animates 30…100 and hides the bar at the end. The value is not clamped to 0–100.
        progressAnimator = ValueAnimator
            .ofInt(progress,value);
        progressAnimator.addUpdateListener(animation -> applyAnimatedValue(animation));

        progressAnimator.setDuration(300);
        progressAnimator.start();
    }
}
