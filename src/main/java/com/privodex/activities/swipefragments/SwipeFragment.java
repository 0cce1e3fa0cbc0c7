package com.privodex.activities.swipefragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListFragment whose list sits inside a SwipeRefreshLayout (pull down to reload). The flag
 * {@link #paused} is shared by every instance: the screens set it while their list shows rows or
 * while they are in the background, and clear it while an empty state covers the list.
 */
public class SwipeFragment extends ListFragment {

    /**
     * True: the list's scroll position decides, a pull refreshes only from the top of the list.
     * False: the list shows nothing, so a pull anywhere refreshes.
     */
    public static boolean paused = true;

    private SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listContent = super.onCreateView(inflater, container, savedInstanceState);

        swipeLayout = new SwipeRefreshLayout(inflater.getContext()) {
            @Override
            public boolean canChildScrollUp() {
                if (!paused) {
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

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        swipeLayout.setRefreshing(refreshing);
    }

    /** The four colours of the refresh spinner, as colour resource ids. */
    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        swipeLayout.setColorSchemeResources(colorRes1, colorRes2, colorRes3, colorRes4);
    }
}
