package com.pririvan.clocall.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Round avatar: a photo when one is set, otherwise a coloured disc with a letter of the name. The
 * disc colour follows the row position, so neighbouring rows differ.
 */
public class CircleTextImageView extends AppCompatImageView {

    private static final int[] COLORS = {
            0xFF1E6FD9, 0xFF12A150, 0xFFE8710A, 0xFF9334E6, 0xFFD93025, 0xFF00897B};

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";

    public CircleTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows the first character of the name on a disc coloured by the row position. */
    public void setLetter(String name, int position) {
        mCirclePaint.setColor(COLORS[Math.abs(position) % COLORS.length]);
        setImageDrawable(null);
        setText(name.substring(0, 1).toUpperCase());
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null || TextUtils.isEmpty(mText)) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, Math.min(cx, cy), mCirclePaint);
        mTextPaint.setTextSize(Math.min(cx, cy));
        canvas.drawText(mText, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
