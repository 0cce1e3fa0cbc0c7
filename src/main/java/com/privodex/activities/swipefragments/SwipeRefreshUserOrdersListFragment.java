package com.privodex.activities.swipefragments;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh layout of the orders screen (a view, despite its name). Its child is not the
 * list itself, so the screen tells it through {@link CanChildScrollUpCallback} whether the orders
 * list is scrolled away from its top. The flag {@link #touchBlocked} is shared and written by the
 * screen.
 */
public class SwipeRefreshUserOrdersListFragment extends SwipeRefreshLayout {

	/**
	 * True: the list's scroll position decides, a pull refreshes only from the top of the list.
	 * False: the empty state is shown, so a pull anywhere refreshes.
	 */
	public static boolean touchBlocked = true;

	public interface CanChildScrollUpCallback {
		boolean canSwipeRefreshChildScrollUp();
	}

	private CanChildScrollUpCallback canChildScrollUpCallback;

	public SwipeRefreshUserOrdersListFragment(Context context) {
		super(context);
	}

	public SwipeRefreshUserOrdersListFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanChildScrollUpCallback(CanChildScrollUpCallback callback) {
		canChildScrollUpCallback = callback;
	}

	@Override
	public boolean canChildScrollUp() {
		if (!touchBlocked) {
			return false;
		}
		if (canChildScrollUpCallback != null) {
			return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
		}
		return super.canChildScrollUp();
	}
}
