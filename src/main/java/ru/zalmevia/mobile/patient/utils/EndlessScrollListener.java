/*
 * Requests further pages for a RecyclerView as the user nears the end of a LinearLayoutManager
 * list. The loading flag blocks repeated requests until the item count grows past the count
 * recorded at the last growth. Subclasses supply onLoadMore, and resetState restarts paging when
 * the list is replaced.
 */
package ru.zalmevia.mobile.patient.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 10;
    private int currentPage = 0;
    private int previousItemCount = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int itemCount = layoutManager.getItemCount();
        // A smaller count means the data was replaced. Paging restarts from startingPageIndex, and
        // an empty list sets loading again so that the next growth is accepted.
        if (itemCount < previousItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousItemCount = itemCount;
            if (itemCount == 0) {
                this.loading = true;
            }
        }
        if (loading && itemCount > previousItemCount) {
            loading = false;
            previousItemCount = itemCount;
        }
        // Example: with 20 items and item 12 the last visible, 12 + 10 > 20, so page 1 is
        // requested. Loading then stays true until the count passes 20.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > itemCount) {
            currentPage++;
            onLoadMore(currentPage, itemCount);
            loading = true;
        }
    }

    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousItemCount = 0;
        this.loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
