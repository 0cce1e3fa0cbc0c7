package com.privodex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image whose two top corners are rounded and whose bottom edge stays square, for pictures that
 * sit on top of a rounded card. The radius is shared by every instance; the menu adapter sets it
 * from the screen density before rows are drawn.
 */
public class TopRoundedImageView extends ImageView {

	/**
	 * Corner radius in pixels.
	 */
	public static int cornerRadius = 10;

	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();

	public TopRoundedImageView(Context context) {
		super(context);
	}

	public TopRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(0, 0, getWidth(), getHeight());
		float r = cornerRadius;
		// Top-left, top-right, bottom-right, bottom-left, each as an x/y radius pair.
		float[] radii = new float[] { r, r, r, r, 0, 0, 0, 0 };
		clipPath.reset();
		clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
