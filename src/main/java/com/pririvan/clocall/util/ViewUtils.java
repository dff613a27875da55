/*
 * Provides view helpers. One applies a shared oval outline provider and an elevation to give views
 * a round, raised look on Android 5.0 and later. The other shrinks a TextView's text to fit its
 * current width.
 */
package com.pririvan.clocall.util;

import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import com.pririvan.clocall.R;

public class ViewUtils {

    /**
     * Created once in the static block and shared by every view; it stays null below API 21, where
     * applyOutlineAndElevation never uses it.
     */
    private static ViewOutlineProvider ovalOutline;

    static {
        // android 5.0 一下版本没有效果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ovalOutline = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The oval is computed from the view's size each time the outline is
                        // requested, so one instance fits views of any size.
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    }
                }
            };
        } else {
            ovalOutline = null;
        }
    }

    private ViewUtils() {

    }

    /**
     * 根据View的宽度，动态调整文字大小（不超过View，不小于最小值）
     * <p>
     * 注意，需要在 UI 渲染完成之后 ：findViewById 之后。
     * 如果在 findViewById 直接调用，会返回宽度 0 .
     */
    public static void fitTextSize(TextView textView, int maxTextSize, int minTextSize) {
        Paint p = textView.getPaint();
        int desireWidth = textView.getWidth();
        // A width of 0 means the view is gone or not laid out yet, so the text size is left
        // unchanged.
        if (desireWidth == 0) {
            // GONE
            return;
        }

        float textSize = maxTextSize;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Example: a width of 200 and text measuring 250 at maximum size 40 give a ratio of 0.8
        // and a size of 32, or 36 if the minimum is 36. Text that already fits gives a ratio above
        // 1 and keeps the maximum size.
        float ratio = desireWidth / p.measureText(textView.getText().toString());

        if (ratio <= 1.0f) {
            // 不小于最小值
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minTextSize, textSize * ratio));
        }
    }

    /**
     * 设置View 圆形 轮廓 和 阴影
     */
    public static void applyOutlineAndElevation(View view, Resources resources) {

        // android 5.0 一下版本没有效果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setOutlineProvider(ovalOutline);
            // The dimension is read in pixels and applied as translationZ, so the shadow takes the
            // shape of the oval outline.
            float elevation = resources.getDimensionPixelSize(R.dimen.fab_translation_z);
            view.setTranslationZ(elevation);
        }

    }


}
