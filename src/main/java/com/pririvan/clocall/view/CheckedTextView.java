/*
 * A text view that flips a checked flag on each click and shows each state with its own text color
 * and optional top drawable. performClick toggles the flag, and setChecked applies the look
 * through setCheckDrawable and then tells the listener.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatTextView;

import com.pririvan.clocall.R;

public class CheckedTextView extends AppCompatTextView implements Checkable {

    private boolean mChecked;
    private OnCheckedChangeListener mListener;
    private Drawable mDrawableUnchecked;
    private Drawable mDrawableChecked;
    private int mColorUnchecked = getResources().getColor(android.R.color.white);
    private int mColorChecked = getResources().getColor(R.color.colorAccent);

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckedTextView);
        // Styleable index 0 gives the initial state, 2 the unchecked drawable and 1 the checked
        // drawable. No listener is set yet, so nothing is notified here.
        mChecked = a.getBoolean(0, false);
        mDrawableUnchecked = a.getDrawable(2);
        mDrawableChecked = a.getDrawable(1);
        setCheckDrawable();
        a.recycle();

        setClickable(true);
    }

    private void setCheckDrawable() {
        if (mChecked) {
            setTextColor(mColorChecked);
            // The text color always changes. A state with no drawable of its own keeps whatever
            // top drawable is already shown.
            if (mDrawableChecked != null) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, mDrawableChecked, null, null);
            }
        } else {
            setTextColor(mColorUnchecked);
            if (mDrawableUnchecked != null) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, mDrawableUnchecked, null, null);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means a click listener already sees the new state.
        // The click sound is played here only when no listener handled the click.
        toggle();
        final boolean handled = super.performClick();
        if (!handled) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }
        return handled;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value does nothing, so the listener hears only real changes.
        if (mChecked != checked) {
            mChecked = checked;
            setCheckDrawable();
            if (null != mListener) {
                mListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        mListener = onCheckedChangeListener;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckedTextView checkedTextView, boolean isChecked);
    }
}
