package com.privodex.activities.swipefragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListFragment whose list sits inside a SwipeRefreshLayout (pull down to reload). The subclass
 * sets the colours and the refresh listener once its list exists and clears the spinner itself.
 */
public class SwipeListFragment extends ListFragment {

    /**
     * Whether the list shows rows. While false (an empty state in front of the list) a pull
     * anywhere refreshes; while true, only with the list scrolled to its top.
     */
    protected boolean hasItems = true;

    private SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listContent = super.onCreateView(inflater, container, savedInstanceState);

        swipeLayout = new SwipeRefreshLayout(inflater.getContext()) {
            @Override
            public boolean canChildScrollUp() {
                if (!hasItems) {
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

    public void setColorSchemeResources(int... colorResIds) {
        swipeLayout.setColorSchemeResources(colorResIds);
    }
}
