package com.brirotro.edu.utils;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pages a ListView: when the last rows come into view, onLoadMore asks for the next page, once per
 * growth of the list. A list that shrinks (a refresh) starts again from the first page. The swipe
 * layout, when given, can only be pulled while the list stands at its top.
 */
public abstract class EndlessListViewScrollListener implements AbsListView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final ListView listView;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessListViewScrollListener(ListView listView, SwipeRefreshLayout swipeRefreshLayout) {
        this.listView = listView;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    /** Asks for the given page; totalItemsCount is the number of rows shown now. */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(firstVisibleItem == 0
                    && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0));
        }
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 1;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
