/*
 * Makes the height follow the width so the drawable keeps its aspect ratio. With a 200 x 100
 * drawable and a 600 px width, the height is forced to exactly 300 px.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AutoScaleWidthImageView extends AppCompatImageView {
    public AutoScaleWidthImageView(Context context) {
        super(context);
    }

    public AutoScaleWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // With no drawable, or a minimum width of zero, no ratio can be formed, so both specs pass
        // through unchanged.
        if (drawable != null && drawable.getMinimumWidth() > 0) {
            int minimumWidth = drawable.getMinimumWidth();
            int minimumHeight = drawable.getMinimumHeight();
            float ratio = (float) minimumHeight / minimumWidth;

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width * ratio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
