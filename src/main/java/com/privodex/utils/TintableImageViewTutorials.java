package com.privodex.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tintable image of the address tutorial. The screen calls drawableStateChanged() itself when
 * it enters the tutorial mode, so the image takes the colour of its current state at once.
 */
public class TintableImageViewTutorials extends TintableImageView {

	public TintableImageViewTutorials(Context context) {
		super(context);
	}

	public TintableImageViewTutorials(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TintableImageViewTutorials(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
	}
}
