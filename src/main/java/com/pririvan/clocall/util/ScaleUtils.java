/*
 * Rescales views laid out for a 720×1280 design to fit the current screen. scale() derives
 * horizontal and vertical factors from the display size, stores them in static fields, and walks
 * the view tree. The walk adjusts padding, explicit sizes, margins, text size and compound
 * drawables. Widths and horizontal insets use scaleX, heights and vertical insets use scaleY, and
 * text size follows scaleX. A tag on each view marks it as done, so a second walk leaves it alone.
 */
package com.pririvan.clocall.util;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvan.clocall.App;
import com.pririvan.clocall.R;

public class ScaleUtils {

    // 参考  720  1280
    public static final float DESIGN_WIDTH = 720;
    public static final float DESIGN_HEIGHT = 1280;

    /**
     * This is shared static state: every helper uses whatever scale() set last, and the factors
     * stay at 1, meaning no change, until scale() has run.
     */
    public static float scaleX = 1;
    public static float scaleY = 1;

    /**
     * Values of 4 or less, including zero and negative values, pass through unchanged; larger ones
     * are multiplied and rounded up. For example, 10 with scaleY 1.5 gives 15, and 7 gives
     * ceil(10.5) = 11.
     */
    public static int scaleHeight(int height) {
        int h = height;
        if (h > 4) {
            h = (int) Math.ceil(scaleY * h);
        }
        return h;
    }

    public static int scaleWidth(int width) {
        int w = width;
        if (w > 4) {
            w = (int) Math.ceil(scaleX * w);
        }
        return w;
    }

    public static Drawable scaleDrawable(Drawable drawable) {
        // Bounds are computed from the intrinsic size, which setBounds does not change, so scaling
        // the same drawable again starts from its original size and does not compound.
        drawable.setBounds(0, 0, ScaleUtils.scaleWidth(drawable.getIntrinsicWidth()), ScaleUtils.scaleHeight(drawable.getIntrinsicHeight()));
        return drawable;
    }

    public static void scaleText(TextView textView) {
        if (textView != null) {
            scaleViewSize(textView);

            Object obj = textView.getTag(R.id.is_scale_font_tag);
            // Text size is skipped only when is_scale_font_tag holds Boolean TRUE; nothing in this
            // class sets that tag.
            if (!(obj instanceof Boolean) || !(Boolean) obj) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scaleX);
            }

            Drawable[] drawables = textView.getCompoundDrawables();
            Drawable leftDrawable = drawables[0];
            Drawable topDrawable = drawables[1];
            Drawable rightDrawable = drawables[2];
            Drawable bottomDrawable = drawables[3];
            applyScaledDrawables(textView, leftDrawable, topDrawable, rightDrawable, bottomDrawable);

            textView.setCompoundDrawablePadding(scaleWidth(textView.getCompoundDrawablePadding()));

        }
    }

    /**
     * The walk is depth first: a nested group's descendants are scaled before the group itself.
     * The group passed to scale() is never scaled, only its descendants.
     */
    private static void scaleChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View childAt = group.getChildAt(i);
            if (childAt instanceof ViewGroup) {
                scaleChildren((ViewGroup) childAt);
            }
            scaleView(childAt);
        }
    }

    private static void scaleView(View view) {
        // A view tagged TRUE is skipped. The tag is set only after scaling, so repeated scale()
        // calls do not enlarge a view twice. Calling scaleText or scaleViewSize directly does not
        // set this tag.
        Object obj = view.getTag(R.id.is_scale_size_tag);
        if (obj instanceof Boolean) {
            Boolean flag = (Boolean) obj;
            boolean isScalesize = flag.equals(Boolean.TRUE);
            if (isScalesize) {
                return;
            }
        }
        if (view instanceof TextView) {
            scaleText((TextView) view);
        } else {
            scaleViewSize(view);
        }

        view.setTag(R.id.is_scale_size_tag, Boolean.TRUE);
    }

    private static void applyScaledDrawables(TextView textView, Drawable leftDrawable, Drawable topDrawable, Drawable rightDrawable, Drawable bottomDrawable) {
        if (leftDrawable != null) {
            scaleDrawable(leftDrawable);
        }
        if (rightDrawable != null) {
            scaleDrawable(rightDrawable);
        }
        if (topDrawable != null) {
            scaleDrawable(topDrawable);
        }
        if (bottomDrawable != null) {
            scaleDrawable(bottomDrawable);
        }
        // Passing the drawables back applies their new bounds, because setCompoundDrawables uses
        // the bounds as they are already set.
        textView.setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
    }

    public static void scale(View contentView) {
        DisplayMetrics displayMetrics = App.Companion.getContext().getResources().getDisplayMetrics();

        // Example: a 1080×1920 display gives scaleX 1.5 and scaleY 1.5, while a 720×1280 display
        // gives 1 for both.
        scaleX = (float) displayMetrics.widthPixels / DESIGN_WIDTH;
        scaleY = (float) displayMetrics.heightPixels / DESIGN_HEIGHT;

        if (contentView != null) {
            if (contentView instanceof ViewGroup) {
                scaleChildren((ViewGroup) contentView);
            } else {
                scaleView(contentView);
            }
        }
    }

    public static void scaleViewSize(View view) {
        if (view == null) {
            return;
        }
        view.setPadding(scaleWidth(view.getPaddingLeft()), scaleHeight(view.getPaddingTop()), scaleWidth(view.getPaddingRight()), scaleHeight(view.getPaddingBottom()));
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            // Only positive explicit sizes are scaled; MATCH_PARENT and WRAP_CONTENT are negative
            // constants and stay unchanged.
            if (layoutParams.width > 0) {
                layoutParams.width = scaleWidth(layoutParams.width);
            }
            if (layoutParams.height > 0) {
                layoutParams.height = scaleHeight(layoutParams.height);
            }

            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams vgLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                int topMargin = scaleHeight(vgLayoutParams.topMargin);
                int leftMargin = scaleWidth(vgLayoutParams.leftMargin);
                int bottomMargin = scaleHeight(vgLayoutParams.bottomMargin);
                int rightMargin = scaleWidth(vgLayoutParams.rightMargin);
                vgLayoutParams.topMargin = topMargin;
                vgLayoutParams.leftMargin = leftMargin;
                vgLayoutParams.bottomMargin = bottomMargin;
                vgLayoutParams.rightMargin = rightMargin;
            }
            // Setting the params again makes the view lay out with the changed sizes and margins.
            view.setLayoutParams(layoutParams);
        }
    }


}
