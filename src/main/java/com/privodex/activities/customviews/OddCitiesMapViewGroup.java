package com.privodex.activities.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import unnamed.OddCitiesMapCallback;
import unnamed.OddCitiesMapListener;

/**
 * Frame around the map of the odd-cities screen, with the pin drawn over its centre. It watches the
 * touches on their way to the map without taking them: the first move past the touch slop is the
 * start of a drag, and lifting the finger after a drag is its end, so a plain tap is neither. The
 * search key asks for the place to be searched again.
 */
public class OddCitiesMapViewGroup extends FrameLayout {

	private OddCitiesMapListener listener;
	private OddCitiesMapCallback callback;
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean dragging = false;

	public OddCitiesMapViewGroup(Context context) {
		this(context, null);
	}

	public OddCitiesMapViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OddCitiesMapViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Focusable so that the search key reaches it when no other view holds the focus.
		setFocusable(true);
	}

	public void setListeners(OddCitiesMapListener listener, OddCitiesMapCallback callback) {
		this.listener = listener;
		this.callback = callback;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
					dragging = true;
					if (listener != null) {
						listener.onMapDragStarted();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					if (listener != null) {
						listener.onMapDragEnded();
					}
				}
				break;
			default:
				break;
		}
		// The map underneath still gets every touch and moves as usual.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && callback != null) {
			callback.onLocationSearchRequested();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
