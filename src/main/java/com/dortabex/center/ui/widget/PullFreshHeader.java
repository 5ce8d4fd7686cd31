package com.dortabex.center.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortabex.center.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header: tells whether to pull further, release or wait, and reports when a
 * refresh starts, is abandoned or ends.
 */
public class PullFreshHeader extends FrameLayout implements PtrUIHandler {
    private final TextView stateText;
    private OnPullFreshListener listener;
    private boolean refreshing;

    public PullFreshHeader(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_pull_fresh_header, this);
        stateText = (TextView) findViewById(R.id.tv_fresh_state);
    }

    public void setOnPullFreshListener(OnPullFreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Reset without a refresh means the pull was abandoned.
        if (!refreshing && listener != null) {
            listener.onFreshCancel();
        }
        refreshing = false;
        stateText.setText(R.string.pull_to_refresh);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        stateText.setText(R.string.pull_to_refresh);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        refreshing = true;
        stateText.setText(R.string.refreshing);
        if (listener != null) {
            listener.onFreshStart();
        }
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        stateText.setText(R.string.refresh_done);
        if (listener != null) {
            listener.onFreshEnd();
        }
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            stateText.setText(indicator.isOverOffsetToRefresh()
                    ? R.string.release_to_refresh : R.string.pull_to_refresh);
        }
    }

    public interface OnPullFreshListener {
        void onFreshStart();

        void onFreshCancel();

        void onFreshEnd();
    }
}
