package com.dortabex.center.ui.fragment.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Passes a RecyclerView's scroll events on, and reports the first visible position each time the
 * list comes to rest.
 */
public class OnRecyclerViewScrollImpl extends RecyclerView.OnScrollListener {
    private OnScrollStateListener listener;

    public void setListener(OnScrollStateListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (listener == null) {
            return;
        }
        listener.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE
                && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            listener.onScrollIdle(recyclerView, first);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (listener != null) {
            listener.onScrolled(recyclerView, dx, dy);
        }
    }

    public interface OnScrollStateListener {
        void onScrollStateChanged(RecyclerView recyclerView, int newState);

        void onScrolled(RecyclerView recyclerView, int dx, int dy);

        void onScrollIdle(RecyclerView recyclerView, int first);
    }
}
