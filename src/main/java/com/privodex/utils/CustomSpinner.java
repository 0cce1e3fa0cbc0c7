package com.privodex.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import unnamed.OnSpinnerClosedListener;

/**
 * Spinner that reports when its choice list closes. The list is a popup window, so the spinner's
 * window loses focus while it is open and gets it back when it closes.
 */
public class CustomSpinner extends AppCompatSpinner {

	private OnSpinnerClosedListener onSpinnerClosedListener;
	private boolean opened = false;

	public CustomSpinner(Context context) {
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnSpinnerClosedListener(OnSpinnerClosedListener onSpinnerClosedListener) {
		this.onSpinnerClosedListener = onSpinnerClosedListener;
	}

	@Override
	public boolean performClick() {
		opened = true;
		return super.performClick();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (opened && hasWindowFocus) {
			opened = false;
			if (onSpinnerClosedListener != null) {
				onSpinnerClosedListener.onSpinnerClosed();
			}
		}
	}
}
