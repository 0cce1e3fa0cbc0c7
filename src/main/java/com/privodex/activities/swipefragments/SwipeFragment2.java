package com.privodex.activities.swipefragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The home list's base: a ListFragment whose list sits inside a SwipeRefreshLayout (pull down to
 * reload). The static flags are shared by every instance and written by the home list:
 * a pull is refused while {@link #isLoading} is set or while a banner pager is being dragged
 * ({@link #refreshAllowed} false); without results a pull anywhere refreshes, with results only
 * from the top of the list.
 */
public class SwipeFragment2 extends ListFragment {

    public static boolean isLoading = false;
    public static boolean refreshAllowed = true;
    public static boolean hasResults = false;

    private SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listContent = super.onCreateView(inflater, container, savedInstanceState);

        swipeLayout = new SwipeRefreshLayout(inflater.getContext()) {
            @Override
            public boolean canChildScrollUp() {
                // Returning true keeps the pull for the child, so no refresh starts.
                if (isLoading || !refreshAllowed) {
                    return true;
                }
                if (!hasResults) {
                    return false;
                }
                ListView listView = getListView();
                return listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
            }
        };
        swipeLayout.addView(listContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return swipeLayout;
    }

    /** The refresh layout around the list, e.g. to move its spinner below the banners. */
    public SwipeRefreshLayout getSwipeLayout() {
        return swipeLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        swipeLayout.setRefreshing(refreshing);
    }

    public void setColorSchemeResources(int... colorResIds) {
        swipeLayout.setColorSchemeResources(colorResIds);
    }
}
