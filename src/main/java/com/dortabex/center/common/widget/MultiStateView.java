package com.dortabex.center.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dortabex.center.R;

/**
 * Shows a page's content (its child in the layout) or one of the state views over it: 0 content,
 * 1 error (tvRetry), 2 no network (tvRetryNet), 3 empty (rlEmpty), 4 loading. The state views are
 * inflated when first shown.
 */
public class MultiStateView extends FrameLayout {
    private static final int[] STATE_LAYOUTS = {0, R.layout.view_state_error, R.layout.view_state_no_net,
            R.layout.view_state_empty, R.layout.view_state_loading};
    private final SparseArray<View> stateViews = new SparseArray<>();
    private View contentView;
    private boolean loadingViewOverlay;

    public MultiStateView(Context context) {
        super(context);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    /** With the overlay on, the content stays visible under the loading view. */
    public void setLoadingViewOverlay(boolean overlay) {
        loadingViewOverlay = overlay;
    }

    public View getViewForState(int state) {
        if (state == 0) {
            return contentView;
        }
        if (state < 0 || state >= STATE_LAYOUTS.length) {
            return null;
        }
        View view = stateViews.get(state);
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(STATE_LAYOUTS[state], this, false);
            view.setVisibility(GONE);
            addView(view);
            stateViews.put(state, view);
        }
        return view;
    }

    public void setViewState(int state) {
        View shown = getViewForState(state);
        for (int i = 1; i < STATE_LAYOUTS.length; i++) {
            View view = stateViews.get(i);
            if (view != null) {
                view.setVisibility(view == shown ? VISIBLE : GONE);
            }
        }
        if (contentView != null) {
            contentView.setVisibility(state == 0 || (state == 4 && loadingViewOverlay) ? VISIBLE : GONE);
        }
    }
}
