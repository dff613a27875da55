package com.facebook.rebound.ui;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Utility static methods for managing {@link android.view.View} layouts.
 */
public abstract class OooO00o {

  /**
   * Every helper below delegates here, so a change here changes all the preset sizes.
   */
  public static final FrameLayout.LayoutParams OooO00o(int width, int height) {
    return new FrameLayout.LayoutParams(width, height);
  }

  /**
   * Converts dp to pixels for the display density, truncating toward zero: 1.5 dp at density 2.0
   * gives 3 px, and 0.3 dp at density 1.5 gives 0.
   */
  public static final int OooO0o(float dp, Resources resources) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
  }
  
  /**
   * Fills the parent in both directions.
   */
  public static final FrameLayout.LayoutParams OooO0O0() {
    return OooO00o(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }
  
  public static final FrameLayout.LayoutParams OooO0OO() {
    return OooO00o(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
  
  public static final FrameLayout.LayoutParams OooO0Oo() {
    return OooO00o(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }
  
  public static final FrameLayout.LayoutParams OooO0o0() {
    return OooO00o(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
