/*
 * Wraps an inflated image button in a frame and sends that button's clicks to a single listener,
 * with the frame reported as the clicked view. The constructor inflates the layout, puts an
 * optional drawable from styleable index 0 on the button, and routes the button's clicks through
 * onClick.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.pririvan.clocall.R;

public class CallControlButton extends FrameLayout implements View.OnClickListener {

    private ImageButton imageButton;
    private View.OnClickListener clickListener;

    public CallControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflation must come first, because imageButton is found among the inflated children and
        // setImageDrawable below uses it.
        LayoutInflater.from(context).inflate(R.layout.view_call_control, this, true);
        imageButton = findViewById(R.id.image_call_control);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CallControlButton);
        if (typedArray == null) {
            throw new RuntimeException("FabCallControl get TypedArray is null.");
        }

        Drawable image = typedArray.getDrawable(0);
        if (image != null) {
            setImageDrawable(image);
        }

        typedArray.recycle();

        imageButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (null != clickListener) {
            clickListener.onClick(this);
        }
    }

    public void setImageDrawable(Drawable drawable) {
        imageButton.setImageDrawable(drawable);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {

        if (!isClickable()) {
            setClickable(true);
        }

        this.clickListener = l;
    }
}
