/*
 * A list-row widget that inflates a fixed child layout (two left icons, a left label, a right
 * icon, a right label, and top and bottom divider lines) and configures it from XML attributes.
 * The constructor must inflate before looking up children, then reads the styled attributes and
 * feeds them through the same public setters callers use later. Icons with no resource are hidden.
 * Label sizes default to 16sp on the left and 14sp on the right. The row is made focusable and
 * clickable, with a selector background.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.pririvan.clocall.R;

public class HorizontalView extends RelativeLayout {

	private ImageView leftIcon, leftIcon2, rightIcon;
	private TextView leftText, rightText;
	private View dividerTop, dividerBottom;

	public HorizontalView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing true attaches the inflated children directly under this layout, which is why the
		// findViewById calls on this view find them.
		inflater.inflate(R.layout.view_horizontal_view, this, true);
		leftIcon = (ImageView) findViewById(R.id.img_left);
		leftIcon2 = (ImageView) findViewById(R.id.img2_left);
		leftText = (TextView) findViewById(R.id.text_left);
		rightIcon = (ImageView) findViewById(R.id.img_right);
		rightText = (TextView) findViewById(R.id.text_right);

		dividerTop = findViewById(R.id.divider_top);
		dividerBottom = findViewById(R.id.divider_bottom);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HorizontalView);

		if (a == null) {
			throw new RuntimeException("HorizontalView get TypedArray is null.");
		}

		// Attribute indices within R.styleable.HorizontalView
		this.setLeftIcon(a.getResourceId(1, -1));
		// The -1 default for an absent attribute is not positive, so applyIcon hides that icon.
		this.setLeftIcon2(a.getResourceId(2, -1));
		this.setRightIcon(a.getResourceId(6, -1));
		this.setTextLeft(a.getText(3));
		this.setTextRight(a.getText(7));
		// A missing divider attribute falls back to 0, which hides both dividers.
		this.setDividerType(a.getInt(0, 0));

		int leftColor = a.getColor(4,
				ContextCompat.getColor(getContext(), R.color.black));
		// getDimension returns pixels, so the fallback is converted too. For example, 16sp at a
		// scaledDensity of 2.0 gives 32.5, which truncates to 32 px.
		float leftSize = a.getDimension(5, spToPx(getContext(), 16));
		int rightColor = a.getColor(8,
				ContextCompat.getColor(getContext(), R.color.text_detail));
		float rightSize = a.getDimension(9, spToPx(getContext(), 14));

		// The size goes on the Paint because it is already in pixels; TextView.setTextSize(float)
		// would read it as sp and scale it again.
		leftText.getPaint().setTextSize(leftSize);
		leftText.setTextColor(leftColor);
		rightText.getPaint().setTextSize(rightSize);
		rightText.setTextColor(rightColor);

		// Recycling must come after every attribute read, since the TypedArray may not be used
		// afterwards.
		a.recycle();

		initView();
	}

	private void initView() {
		this.setFocusable(true);
		this.setClickable(true);
		this.setBackgroundResource(R.drawable.list_selector);
	}

	public final String getTextLeft() {
		return leftText.getText().toString();
	}

	public final void setLeftIcon(int resource) {
		applyIcon(leftIcon, resource);
	}

	public final void setLeftIcon2(int resource) {
		applyIcon2(leftIcon2, resource);
	}

	public final void setLeftImgTint(@ColorRes int resId) {
		// Wrapping one color in a ColorStateList applies the same tint in every drawable state.
		leftIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(resId)));
	}

	public final void setLeftTextColor(int redId) {
		leftText.setTextColor(getResources().getColor(redId));
	}

	public final void setLeftTextSize(int size) {
		// Here the size is taken as sp, unlike the pixel values set in the constructor.
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public final void setRightIcon(int resource) {
		applyIcon(rightIcon, resource);
	}

	public final void setRightTextColor(int redId) {
		rightText.setTextColor(getResources().getColor(redId));
	}

	public final void setRightTextSize(int size) {
		rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public final void setTextLeft(int strRes) {
		// Resolves the string resource and delegates, so both overloads end in the same setText.
		this.setTextLeft(getContext().getResources().getText(strRes));
	}

	public final void setTextLeft(CharSequence str) {
		leftText.setText(str);
	}

	public final void setTextRight(int strRes) {
		this.setTextRight(getContext().getResources().getText(strRes));
	}

	public final void setTextRight(CharSequence str) {
		rightText.setText(str);
	}

	private void applyIcon(ImageView view, int resource) {
		// Zero or the -1 attribute default counts as no icon. GONE rather than INVISIBLE frees the
		// icon's layout space.
		if (resource > 0) {
			view.setVisibility(View.VISIBLE);
			view.setImageResource(resource);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void applyIcon2(ImageView view, int resource) {
		if (resource > 0) {
			view.setVisibility(View.VISIBLE);
			view.setImageResource(resource);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private int spToPx(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 14sp at 1.5 gives 21.0, then
		// 21.5, then 21.
		return (int) (spValue * fontScale + 0.5f);
	}

	// 0: no dividers, 1: top only, 2: bottom only, other: both
	private void setDividerType(int type) {
		// There is no default case, so these initial values are what every type outside 0 to 2
		// keeps.
		int visibilityTop = View.VISIBLE;
		int visibilityBottom = View.VISIBLE;
		switch (type) {
			case 0:
				visibilityTop = View.GONE;
				visibilityBottom = View.GONE;
				break;
			case 1:
				visibilityTop = View.VISIBLE;
				visibilityBottom = View.GONE;
				break;
			case 2:
				visibilityTop = View.GONE;
				visibilityBottom = View.VISIBLE;
				break;
		}
		dividerTop.setVisibility(visibilityTop);
		dividerBottom.setVisibility(visibilityBottom);
	}
}
