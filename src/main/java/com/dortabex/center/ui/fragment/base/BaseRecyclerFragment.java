/*
 * Adds pull-to-refresh and paging to BaseListFragment. A refresh sets page back to 1 and calls
 * loadData. When it is not loading and paging is still allowed, the scroll listener asks the
 * LoadMoreAdapter whether it can load more. If so, it marks loading and either handles the offline
 * case through loadMore or shows the loading footer, then increments page and calls loadData 500
 * ms later. Subclasses fetch the current page in loadData, calling super so that loading is set.
 */
package com.dortabex.center.ui.fragment.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.network.NetworkUtils;
import com.dortabex.center.common.widget.MultiStateView;
import com.dortabex.center.ui.adapter.base.LoadMoreAdapter;
import com.dortabex.center.ui.widget.PullFreshHeader;
import com.dortabex.center.utils.ToastUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * RecyclerView的Fragment的基类.
 * 因为RecyclerView在使用数据源的时候是没有适配器Adapter的.
 * 所以不用ListAdapter做类型参数.
 * 而是一个普通的数据T.
 * 以及对应的RecyclerViewAdapter
 * 配置了上拉加载更多，已经在滑动的终止位置的监听事件，以及数据源及适配器
 */
public abstract class BaseRecyclerFragment<T, A extends RecyclerView.Adapter> extends BaseListFragment implements OnRecyclerViewScrollImpl.OnScrollStateListener, PullFreshHelper.OnRefreshListener {
    /**
     * Starts at 1 and is reset to 1 on refresh; paging increments it just before loadData, so
     * loadData reads the page to fetch.
     */
    protected int page = 1;//当前的页数
    /**
     * Blocks further paging while set; loadData and onScrollStateChanged set it, and loadMore
     * clears it.
     */
    protected boolean loading;//是否正在加载
    private boolean hasMore = true;//是否允许加载更多
    protected PullFreshHelper pullFreshHelper;//拉动刷新助手
    private OnRecyclerViewScrollImpl scrollListener;//统一的监听器
    /**
     * Updated in onScrollIdle: true when first is 0.
     */
    protected boolean atTop = true;//是否在顶部
    protected boolean stopped;

    /**
     * 创建对应的RecyclerViewAdapter
     *
     * @return 适配器
     */
    @Override
    protected abstract A createAdapter();

    @Override
    public void bindView(View rootView) {
        // super.bindView must run first, because it assigns recyclerView, which the scroll
        // listener below needs.
        super.bindView(rootView);
        if (usePullRefresh()) {
            this.pullFreshHelper = new PullFreshHelper(this.rootView);
            this.pullFreshHelper.setRefreshListener(this);
            try{
                if(pullFreshHelper.header!=null) {
                    pullFreshHelper.header.setOnPullFreshListener(new PullFreshHeader.OnPullFreshListener() {
                        @Override public void onFreshStart() {
                            BaseRecyclerFragment.this.onFreshStart();
                        }

                        @Override
                        public void onFreshCancel() {
                            BaseRecyclerFragment.this.onFreshCancel();
                        }

                        @Override
                        public void onFreshEnd() {
                            BaseRecyclerFragment.this.onFreshEnd();
                        }
                    });
                }
                }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Looks up stateView again and shows the loading view over the list instead of in place of
        // it.
        this.stateView = (MultiStateView) findView(R.id.stateView);
        if (stateView != null) {
            stateView.setLoadingViewOverlay(true);
        }
        // The guard keeps a single scroll listener attached even if bindView runs again.
        if (scrollListener == null) {
            scrollListener = new OnRecyclerViewScrollImpl();
            scrollListener.setListener(this);
            recyclerView.addOnScrollListener(scrollListener);
        }
        onReloadData();
    }
    /**
     * 是否使用下拉刷新
     *
     * @return boolean
     */
    protected boolean usePullRefresh() {
        return true;
    }

    @Override
    protected void loadData() {
        // Subclasses that override loadData should call super so that paging stays blocked while
        // their request runs.
        super.loadData();
        loading = true;
    }

    /**
     * 用于使子类获取到最新的更新状态重新加载数据
     */
    public void onReloadData() {

    }

    /**
     * 设置拉动刷新是否可用
     */
    public void setPullEnabled(boolean enabled) {
        if (this.pullFreshHelper == null) {
            return;
        }
        this.pullFreshHelper.setRefreshEnabled(enabled);
    }

    @Override
    protected int getLayoutRes() {
        // The choice follows usePullRefresh, so that flag and the layout always agree.
        if (usePullRefresh()) {
            return R.layout.page_recyler_pull_refresh;
        } else {
            return R.layout.page_recyler_load_more;
        }
    }

    /**
     * 无网络时处理加载失败: 已有数据则提示并标记加载更多失败, 否则显示无网络页面
     */
    protected void loadMore() {
        if (this.getActivity() == null || !this.isAdded()) {
            return;
        }

        // Rows are compared with the adapter's header count. For example, with 1 header and 5 rows
        // there is data, so a toast appears and the footer turns failed; with 1 header and 1 row
        // the list counts as empty and the no-network page is shown.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int headerCount = 0;
        boolean isLoadMoreAdapter = adapter instanceof LoadMoreAdapter;
        if (isLoadMoreAdapter) {
            headerCount = ((LoadMoreAdapter) recyclerView.getAdapter())
                    .getHeaderCount();
        }
        if (this.getDataList().size() > headerCount) {
            ToastUtils.showToastRes(R.string.network_error);
            if (isLoadMoreAdapter) {
                LoadMoreAdapter loadMoreAdapter = ((LoadMoreAdapter) adapter);
                if (loadMoreAdapter.canLoadMore()) {
                    loadMoreAdapter.setState(LoadMoreAdapter.STATE_FAILED);
                }
            }
        } else {
            if (this.pullFreshHelper != null) {
                this.pullFreshHelper.autoRefresh();
            }
            showError(-9996);
        }
        // Cleared on both paths, so the next scroll or footer click can try again.
        this.loading = false;
    }

    @Override protected void showContent() {
        super.showContent();
        this.stopped = true;
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        if (!this.hasMore) {
            page = 1;
            hasMore = true;
            this.loadData();
        } else {
            this.page = 1;
            this.hasMore = true;
            this.loadData();
        }
    }

    @Override
    public void onClick(View v) {

        // super handles retry, empty, back and side-menu clicks; only the footer view llRoot is
        // handled here.
        super.onClick(v);
        final int id = v.getId();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        switch (id) {
            case R.id.llRoot://上拉加载更多
                // The cast assumes that any adapter showing an llRoot footer is a LoadMoreAdapter.
                LoadMoreAdapter loadMoreAdapter = (LoadMoreAdapter) adapter;
                if (loadMoreAdapter.getState() == LoadMoreAdapter.STATE_FAILED) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        loadMoreAdapter.setState(LoadMoreAdapter.STATE_LOADING);
                        loadData();
                        // Scrolling past the last item keeps the loading footer in view while the
                        // retry runs.
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() + 1);
                    } else {
                        loadMoreAdapter.setState(LoadMoreAdapter.STATE_FAILED);
                        loadMore();
                    }
                }
                break;
        }
    }


    @Override
    protected void reload() {
        // After the base reload shows loading and calls loadData, onReloadData lets subclasses
        // refresh their own state.
        super.reload();
        onReloadData();
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Scroll events are ignored while a load is running or when paging is not allowed.
        if (loading || !hasMore) {
            return;
        }
        if (this.recyclerView.getAdapter() instanceof LoadMoreAdapter) {
            LoadMoreAdapter adapter = ((LoadMoreAdapter) this.recyclerView.getAdapter());
            if (adapter.canLoadMore()) {
                // set only where a load starts, so a scroll that starts none leaves paging open
                loading = true;
                if (!NetworkUtils.isNetworkAvailable()) {
                    adapter.setState(LoadMoreAdapter.STATE_FAILED);
                    loadMore();
                } else {
                    adapter.setState(LoadMoreAdapter.STATE_LOADING);
                    ZApplication.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The page is incremented inside the delayed task, just before
                            // loadData reads it.
                            page += 1;
                            loadData();
                        }
                    }, 500);
                }
            }
        }
    }

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    }

    @Override public void onScrollIdle(RecyclerView recyclerView, int first) {
        isAutoLoadDisabled();
        atTop = first == 0;
    }

    /**
     * 开始刷新
     */
    public void onFreshStart() {
    }

    /**
     * 取消刷新
     */
    public void onFreshCancel() {
    }

    public void onFreshEnd() {
    }

    /**
     * 是否自动加载更多
     *
     * @return True 不使用自动加载
     */
    public boolean isAutoLoadDisabled() {
        return false;
    }


    @Override public void onDestroy() {
        // The helper and the scroll listener are released before super clears dataList and cancels
        // requests.
        if (pullFreshHelper != null) {
            pullFreshHelper.release();
            pullFreshHelper = null;
        }
        if (scrollListener != null) {
            this.scrollListener.release();
        }
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        super.onDestroy();
    }
}
