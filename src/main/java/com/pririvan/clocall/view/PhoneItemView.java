/*
 * Builds a vertical row in code: a number text with 16 dp padding above a one-pixel divider, on a
 * list selector background. setPhoneNumber keeps the number and shows it. The row's own click
 * listener passes the stored number to the listener from setOnPhoneItemClickListener, if one is
 * set, so a tap before any number is set passes null.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvan.clocall.R;

/**
 * One phone number row of a contact; a tap hands the number to the listener.
 */
public class PhoneItemView extends LinearLayout {

    private final TextView mNumberView;
    private final View mDivider;
    private String mPhoneNumber;
    private OnPhoneItemClickListener mListener;

    public PhoneItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.list_selector);
        // Converts 16 dp to pixels for this screen, and the cast truncates; for example, 16 dp at
        // density 2.625 gives 42 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        mNumberView = new TextView(context);
        mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mNumberView.setPadding(padding, padding, padding, padding);
        addView(mNumberView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mDivider = new View(context);
        mDivider.setBackgroundResource(R.color.divider);
        // Height 1 is in raw pixels, so the divider stays one pixel thick at every density.
        addView(mDivider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onPhoneItemClick(mPhoneNumber);
            }
        });
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
        mNumberView.setText(phoneNumber);
    }

    public void setPhoneColor(int color) {
        mNumberView.setTextColor(color);
    }

    public void setShowDivider(boolean show) {
        // GONE, unlike INVISIBLE, also frees the divider's pixel of height.
        mDivider.setVisibility(show ? VISIBLE : GONE);
    }

    public void setOnPhoneItemClickListener(OnPhoneItemClickListener listener) {
        mListener = listener;
    }

    public interface OnPhoneItemClickListener {
        void onPhoneItemClick(String number);
    }
}
