/*
 * Animates a RelativeLayout's layout height between zero and the height its content wants, one
 * frame at a time, by rewriting the layout params and requesting layout. When the view has no
 * layout params, no window or a zero height, expand and collapse skip the animation and make the
 * change at once. Both get their length from duration.
 */
package com.privodex.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Height animations that open a view to its wrapped height or close it to nothing, at a speed
 * of one pixel per density unit per millisecond.
 */
public class ViewAnimations {

	public static void expand(final RelativeLayout view) {
		if (view.getLayoutParams() == null) {
			view.setVisibility(View.VISIBLE);
			return;
		}
		// An open view holds either WRAP_CONTENT (-1) or a pixel height, and neither is zero. So
		// only a hidden view or a zero height goes on to expand.
		if (view.getVisibility() == View.VISIBLE && view.getLayoutParams().height != 0) {
			return;
		}
		// UNSPECIFIED specs let the content take whatever size it wants, with no limit from the
		// parent.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = view.getMeasuredHeight();

		view.setVisibility(View.VISIBLE);
		// A view not laid out yet opens at once.
		if (targetHeight == 0 || view.getWindowToken() == null) {
			view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.requestLayout();
			return;
		}
		// Starts from zero so the view, just made visible, does not show at full size before the
		// first frame.
		view.getLayoutParams().height = 0;
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// For a 200 px target, fraction 0.5 gives 100. The last frame switches to
				// WRAP_CONTENT instead of 200, so the view still follows later content changes.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(duration(view, targetHeight));
		view.startAnimation(animation);
	}

	public static void collapse(final RelativeLayout view) {
		if (view.getVisibility() == View.GONE) {
			return;
		}
		final int initialHeight = view.getMeasuredHeight();
		// A view not laid out yet closes at once.
		if (initialHeight == 0 || view.getWindowToken() == null || view.getLayoutParams() == null) {
			view.setVisibility(View.GONE);
			return;
		}

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					// At fraction 0.25 a 200 px view is 200 - 50 = 150. The final frame hides the
					// view instead of setting 0, so the params keep the last small pixel height,
					// which expand resets to 0.
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(duration(view, initialHeight));
		view.startAnimation(animation);
	}

	private static long duration(View view, int height) {
		// Pixels divided by density give density units, one millisecond each, and the cast
		// truncates: 301 px at density 2 runs 150 ms.
		return (long) (height / view.getContext().getResources().getDisplayMetrics().density);
	}
}
