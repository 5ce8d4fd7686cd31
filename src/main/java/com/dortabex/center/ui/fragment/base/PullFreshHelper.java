/*
 * Sets up the PtrClassicFrameLayout with the id flPtrClassic inside a given view. It installs a
 * PullFreshHeader as both header and UI handler, tunes resistance and timings, and forwards each
 * refresh start to a single OnRefreshListener. When the view has no such layout, header stays null
 * and autoRefresh does nothing. release drops all references, after which autoRefresh also does
 * nothing.
 */
package com.dortabex.center.ui.fragment.base;

import android.view.View;

import com.dortabex.center.R;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.widget.PullFreshHeader;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * 下拉刷新&回弹效果
 */
public class PullFreshHelper {
    private PtrClassicFrameLayout frameLayout;
    /**
     * Public so that BaseRecyclerFragment can attach its own listener; it is null when the frame
     * layout is missing or after release.
     */
    public PullFreshHeader header;

    private OnRefreshListener listener;

    public PullFreshHelper(View view) {
        this.frameLayout = ViewUtils.findView(view,R.id.flPtrClassic);
        initPtr();
    }

    private void initPtr() {
        if (null == frameLayout) {
            return;
        }
        header = new PullFreshHeader(this.frameLayout.getContext());
        frameLayout.setHeaderView(header);
        frameLayout.addPtrUIHandler(header);
        // With a ratio of 1.2, the header must be pulled to 1.2 times its height before a refresh
        // starts.
        frameLayout.setResistance(1.7f);
        frameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        // Both durations are in milliseconds: 100 to spring back from a pull that did not trigger
        // a refresh, and 500 to close the header after a refresh.
        frameLayout.setDurationToClose(100);
        frameLayout.setDurationToCloseHeader(500);
        // false makes the refresh start when the finger is released, not as soon as the threshold
        // is crossed.
        frameLayout.setPullToRefresh(false);
        frameLayout.setKeepHeaderWhenRefresh(true);
        frameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Without a listener, the pull still animates but nothing loads.
                if (null != listener) {
                    listener.onRefresh(frame);
                }
            }

            @Override public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may start a refresh only when the content cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    public void setRefreshEnabled(boolean enable) {
        frameLayout.setEnabled(enable);
        frameLayout.disableWhenHorizontalMove(true);
        // Enabling switches to refresh-while-pulling, replacing the release mode set in initPtr;
        // horizontal drags are also ignored from this point on.
        frameLayout.setPullToRefresh(enable);
    }

    public void setRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public PullFreshHelper autoRefresh() {
        if (null == frameLayout) {
            return this;
        }
        frameLayout.autoRefresh();
        return this;
    }

    /**
     * After this, the helper no longer reaches the frame layout or the listener; it does not
     * detach the header that was already added to the layout.
     */
    public void release() {
        listener = null;
        header = null;
        frameLayout = null;
    }

    public interface OnRefreshListener {
        void onRefresh(PtrFrameLayout frame);
    }
}
