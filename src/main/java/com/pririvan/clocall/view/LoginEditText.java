package com.pririvan.clocall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A login form field: an EditText that takes the hint and input type given to this view, and
 * gives its text as a String.
 */
public class LoginEditText extends FrameLayout {

    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType};

    private final EditText mEditText;

    public LoginEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mEditText.setHint(a.getText(0));
        mEditText.setInputType(a.getInt(1, InputType.TYPE_CLASS_TEXT));
        mEditText.setTypeface(Typeface.DEFAULT);
        a.recycle();
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return mEditText.getText().toString().trim();
    }
}
