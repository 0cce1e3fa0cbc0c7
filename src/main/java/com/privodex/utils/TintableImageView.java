package com.privodex.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose colour follows its state: the colour list given as android:tint is applied
 * as a colour filter for the current drawable state (pressed, enabled, selected ...) each time the
 * state changes. Without a tint the image is drawn as it is.
 */
public class TintableImageView extends ImageView {

	private ColorStateList tint;

	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.tint }, defStyle, 0);
		tint = a.getColorStateList(0);
		a.recycle();
		updateTintColor();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		updateTintColor();
	}

	private void updateTintColor() {
		if (tint != null) {
			setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()));
		}
	}
}
