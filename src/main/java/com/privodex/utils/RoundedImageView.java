package com.privodex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture inside a circle, for user avatars. The circle is the largest
 * one centred in the view's content area.
 */
public class RoundedImageView extends ImageView {

	private final Path clipPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}
		float radius = Math.min(width, height) / 2f;
		clipPath.reset();
		clipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, Path.Direction.CW);
		int saved = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
