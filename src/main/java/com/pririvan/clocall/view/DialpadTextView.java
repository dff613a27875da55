/*
 * A text view sized and drawn by the tight pixel bounds of its text. onMeasure stores the text and
 * its glyph bounds, and draw paints the text so the bounds' top-left corner falls at the origin,
 * with no background or padding.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class DialpadTextView extends TextView {

    private Rect textBounds;
    private String text;

    public DialpadTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        textBounds = new Rect();
    }

    @Override
    public void draw(Canvas canvas) {

        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // text is set only in onMeasure, so drawing depends on a prior measure. For example,
        // bounds with top -30 put the baseline at y = 30.
        canvas.drawText(text, -textBounds.left, -textBounds.top, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        text = getText().toString();

        int width;
        int height;

        TextPaint textPaint = getPaint();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        width = resolveSize(textBounds.width(), widthMeasureSpec);
        height = resolveSize(textBounds.height(), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
