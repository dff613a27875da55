/*
 * Draws a fixed vertical strip of "#" and A to Z, one equal-height row per letter, and turns the
 * vertical position of a finger on the strip into a letter. dispatchTouchEvent maps the touch y to
 * a row, reports each newly entered row to the listener and keeps it in selectedIndex until the
 * finger lifts. onMeasure sizes the strip from the text size, and onDraw centres each letter in
 * its row.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pririvan.clocall.R;

public class AlphaView extends View {

    /**
     * Holds 27 entries with "#" at index 0, so A is 1 and Z is 26. Touch mapping, drawing and
     * measuring all divide by this length.
     */
    private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
            "V", "W", "X", "Y", "Z"};
    private TextPaint paint;
    /**
     * A value of -1 means no row is held. It is reset on up or cancel, so the next down reports
     * its letter again even if it is the same one.
     */
    private int selectedIndex = -1;
    private OnLetterChangedListener listener;
    private float textSize = 24;

    private int leftPadding;
    private int rightPadding;
    private int topPadding;
    private int bottomPadding;

    public AlphaView(Context context) {
        this(context, null);
    }

    public AlphaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AlphaView);
        if (typedArray == null) {
            throw new RuntimeException("LetterView get TypedArray is null.");
        }
        int attrCount = typedArray.getIndexCount();
        // Only the attribute at styleable index 0 is read, as a pixel size for textSize. The
        // default is 24 when it is absent.
        for (int i = 0; i < attrCount; i++) {
            int textSizeIndex = typedArray.getIndex(i);
            if (textSizeIndex == 0) {
                textSize = typedArray.getDimensionPixelSize(textSizeIndex, 24);
            }
        }
        typedArray.recycle();

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        paint.setColor(Color.parseColor("#565656"));

        // Padding is read only once here, so onMeasure keeps these values if padding is changed
        // later.
        leftPadding = getPaddingLeft();
        rightPadding = getPaddingRight();
        topPadding = getPaddingTop();
        bottomPadding = getPaddingBottom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        float y = event.getY();
        int lastSelectedIndex = selectedIndex;
        // The row is the touch's fraction of the height times 27, truncated. With a height of 540,
        // y = 100 gives 100 / 540 * 27 = 5, which is "E".
        int curIndex = (int) (y / getHeight() * letters.length);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundColor(getResources().getColor(R.color.alpha_view_bg));
                // The listener fires only when the row has changed and lies within 0..26, so
                // dragging inside one row or past the ends reports nothing.
                if (lastSelectedIndex != curIndex && curIndex >= 0 && curIndex < letters.length) {
                    if (null != listener) {
                        listener.onLetterChanged(letters[curIndex]);
                    }

                    selectedIndex = curIndex;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastSelectedIndex != curIndex && curIndex >= 0 && curIndex < letters.length) {
                    if (null != listener) {
                        listener.onLetterChanged(letters[curIndex]);
                    }
                    selectedIndex = curIndex;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(getResources().getColor(android.R.color.transparent));
                selectedIndex = -1;
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float xPos;
        float yPos;
        float itemWidth = getWidth();
        // Integer division by 27 gives 20 px rows for a height of 540. The baseline sits five
        // sixths down its row, so "A" (i = 1) is drawn at y = 36.67.
        float itemHeight = getHeight() / letters.length;

        for (int i = 0; i < letters.length; i++) {
            xPos = itemWidth / 2.0f - paint.measureText(letters[i]) / 2.0f;
            yPos = i * itemHeight + itemHeight * 5 / 6;
            canvas.drawText(letters[i], xPos, yPos, paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With textSize 24 and no padding, this requests 34 px wide and (24 + 8) * 27 = 864 px
        // high, then fits both to the parent's spec.
        int maxWidth = (int) textSize + 10 + leftPadding + rightPadding;
        int height = ((int) textSize + 8) * letters.length + topPadding + bottomPadding;

        int width = resolveSizeAndState(maxWidth, widthMeasureSpec, 0);
        height = resolveSizeAndState(height, heightMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    public void setOnAlphaChangedListener(OnLetterChangedListener listener) {
        if (null != listener) {
            this.listener = listener;
        }
    }

    public interface OnLetterChangedListener {
        void onLetterChanged(String alpha);
    }
}
