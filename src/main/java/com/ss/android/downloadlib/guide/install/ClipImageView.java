/*
 * Draws its image clipped to a rounded rectangle the size of the view, with the radius from
 * setRoundRadius; a radius of 0 gives square corners.
 */
package com.ss.android.downloadlib.guide.install;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view clipped to a rounded rectangle. */
public class ClipImageView extends ImageView {
    private final Path path = new Path();
    private float radius;

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRoundRadius(int radius) {
        this.radius = radius;
        // Redraws at once so the new radius shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on each draw, so the clip follows the view's current width and height.
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
