package com.dortabex.center.ui.adapter.base;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter with a load-more footer as its last item; the footer shows the state: 34945 loading,
 * 34946 nothing more, 34947 failed (a tap on it retries).
 */
public abstract class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int STATE_LOADING = 34945;
    public static final int STATE_NO_MORE = 34946;
    public static final int STATE_FAILED = 34947;
    private int state = STATE_LOADING;

    /** Rows above the data, which do not count as data. */
    public int getHeaderCount() {
        return 0;
    }

    public boolean canLoadMore() {
        return state != STATE_NO_MORE;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (getItemCount() > 0) {
            notifyItemChanged(getItemCount() - 1);
        }
    }
}
