/*
 * Builds FrameLayout layout params from a width and height, with shorthands for the match and wrap
 * pairs, and converts density-independent pixels to pixels using the given resources' display
 * metrics.
 */
package com.facebook.rebound.ui;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Utility static methods for managing {@link android.view.View} layouts.
 */
public abstract class Util {

  public static final FrameLayout.LayoutParams createLayoutParams(int width, int height) {
    return new FrameLayout.LayoutParams(width, height);
  }

  public static final int dpToPx(float dp, Resources resources) {
    // Scales dp by the display density and casts the float result, which truncates toward zero: 10
    // dp at density 1.5 gives 15, while 1.5 dp at density 1.5 gives 2.25 and so 2.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
  }
  
  public static final FrameLayout.LayoutParams createMatchParams() {
    return createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }
  
  public static final FrameLayout.LayoutParams createMatchWrapParams() {
    return createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
  
  public static final FrameLayout.LayoutParams createWrapMatchParams() {
    return createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }
  
  public static final FrameLayout.LayoutParams createWrapParams() {
    return createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
