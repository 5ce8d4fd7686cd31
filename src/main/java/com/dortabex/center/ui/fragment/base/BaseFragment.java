/*
 * Builds the fragment's root view once from the subclass layout, wraps it in one of three header
 * layouts with a TitleBar when asked, and keeps it, so later onCreateView calls return the same
 * view. Content binding runs bindView and, by default, a loadData call 200 ms later. When
 * useStateView is true, this waits until the fragment is visible, and setUserVisibleHint then
 * finishes setup for fragments created while hidden. A MultiStateView found by the id stateView
 * switches between loading, content, empty, error and no-network states, and its retry and empty
 * views send clicks back to onClick. The fragment is registered on the event bus from onCreate to
 * onDestroy, records browse time and analytics on resume and pause, and cancels the requests
 * tagged through addRequestKey when destroyed.
 */
package com.dortabex.center.ui.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BrowseTimeData;
import com.dortabex.center.business.device.StatisticsHelper;
import com.dortabex.center.business.network.NetworkUtils;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.DrawLayoutEvent;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.common.widget.MultiStateView;
import com.dortabex.center.ui.widget.TitleBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment的基类
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Null when the layout has no view with the id stateView; each show method then returns
     * without doing anything.
     */
    protected MultiStateView stateView;
    /**
     * 是否显示错误的标志位
     */
    protected boolean showingError;
    /**
     * Fragment的跟View
     */
    protected View rootView;
    /**
     * view的第一次创建
     */
    private boolean viewCreated;
    /**
     * 标题栏
     */
    private TitleBar titleBar;

    /**
     * Only the keys matter, since every value put is null; onDestroy cancels each key (unless
     * shouldCancelOnDestroy is false) and then clears the map.
     */
    private Map<String, String> requestKeys = new HashMap<String, String>();
    /**
     * Passed to StatisticsHelper at page start and end; it is created lazily by setPageName.
     */
    protected BrowseTimeData browseTimeData;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //注册EventBus管理器
        BusProvider.register(this);
        super.onCreate(savedInstanceState);
        // init runs after super.onCreate but before onCreateView, so no view exists yet when it is
        // called.
        init();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutRes = getLayoutRes();
        // A layout of 0 is rejected even when rootView was already built on an earlier call.
        if (0 == layoutRes) {
            throw new IllegalArgumentException(
                    "getLayoutRes() returned 0, which is not allowed. "
                            + "If you don't want to use getLayoutRes() but implement your own view for this fragment manually, "
                            + "then you have to override onCreateView();");
        }
        // rootView is kept after onDestroyView, so returning to the fragment reuses the same view
        // tree and skips header, state view and content setup. The headers are checked in this
        // order: first, then index, then search.
        if (rootView == null) {
            if (useFirstHeader()) {
                LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.head_first, container, false);
                // The content is inflated without a parent and then added to the header's
                // LinearLayout with MATCH_PARENT parameters; the cast assumes the header layout's
                // root is a LinearLayout.
                View temp = inflater.inflate(layoutRes, null);
                parent.addView(temp, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootView = parent;
                titleBar = new TitleBar(rootView, this);
                // Only the first-header variant can apply the default title bar at creation; the
                // other headers leave the title to subclasses.
                if (showTitleBarOnCreate()) {
                    titleBar.applyDefault();
                }
            } else if (useIndexHeader()) {
                LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.head_index, container, false);
                View temp = inflater.inflate(layoutRes, null);
                parent.addView(temp, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootView = parent;
                titleBar = new TitleBar(rootView, false, this);
            } else if (useSearchHeader()) {
                LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.search_headbar_view, container, false);
                View temp = inflater.inflate(layoutRes, null);
                parent.addView(temp, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootView = parent;
                titleBar = new TitleBar(rootView, true, this);
            } else {
                rootView = inflater.inflate(layoutRes, container, false);
            }
            // findView searches rootView, so this must come after rootView is assigned in one of
            // the branches above.
            stateView = (MultiStateView) findView(R.id.stateView);
            if (null != stateView) {
                initStateView();
            }
            // With a state view, binding waits until the fragment is visible. Otherwise
            // setUserVisibleHint later runs setupContent and setupViews when the fragment becomes
            // visible.
            if (useStateView()) {
                // 4: 加载中
                if (stateView != null && stateView.getViewForState(4) != null) {
                    showLoading();
                }
                if (getUserVisibleHint()) {
                    setupContent(rootView);
                }
            } else {
                setupContent(rootView);
            }
        }
        return rootView;
    }

    /**
     * Because onCreateView may return the cached rootView, this runs setupViews again on each view
     * recreation once viewCreated is set; before that, setUserVisibleHint calls setupViews
     * instead.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (viewCreated) {
            setupViews(view);
        }
    }

    /**
     * titleBar is assigned only in the three header branches, so these helpers return null for a
     * plain layout.
     */
    protected TitleBar titleBarByRes(@StringRes int resId) {
        return titleBar == null ? null : titleBar.setTitleRes(resId);
    }

    protected TitleBar titleBarByText(String title) {
        return titleBar == null ? null : titleBar.setTitleText(title);
    }

    protected TitleBar defaultTitleBar() {
        return titleBar == null ? null : titleBar.applyDefault();
    }

    protected TitleBar simpleTitleBar() {
        return titleBar == null ? null : titleBar.applySimple();
    }

    private void setupContent(View rootView) {
        bindView(rootView);
        // Set before the delayed load, so a visibility change during the 200 ms delay goes to
        // reloadIfNeeded instead of binding a second time.
        viewCreated = true;
        // When this is false, nothing loads here and the subclass must call loadData itself.
        if (shouldLoadDelayed()) {
            showLoading();
            ZApplication.runDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            }, 200);
        }
    }

    protected void loadData() {
    }

    public void showSearchIcon(Boolean isShow, View.OnClickListener listener) {
        ImageView ivSearch = (ImageView) ViewUtils.findView(rootView, R.id.ivSearch);
        // This only ever shows the icon; passing false leaves the current visibility and listener
        // unchanged.
        if (ivSearch != null && isShow) {
            ivSearch.setVisibility(View.VISIBLE);
            ivSearch.setOnClickListener(listener);
        }
    }

    protected void init() {
    }

    protected void setPageName(String pageName) {
        if (browseTimeData == null) {
            browseTimeData = new BrowseTimeData();
        }
        browseTimeData.setPageName(pageName);
    }

    /**
     * Pagers may call this before onCreateView. Until rootView exists only the hint is
     * recorded, and onCreateView reads it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && null != this.rootView) {
            // The first time the fragment becomes visible after being created hidden, it binds and
            // sets up its views. Later visibility changes only retry if an error page is showing.
            if (!viewCreated) {
                setupContent(rootView);
                setupViews(rootView);
            } else {
                reloadIfNeeded();
            }
        }
    }

    protected void setupViews(View view) {
    }

    /**
     * The return type is inferred from the assignment, so a wrong target type only fails when the
     * value is used.
     */
    protected <V> V findView(@IdRes int idResId) {
        return ViewUtils.findView(this.rootView, idResId);
    }

    protected <V> V findViewAttachOnclick(@IdRes int idResId) {
        return ViewUtils.findViewAndBindClick(this.rootView, idResId, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // getPageName returns null by default, so the base class records browse time only for
        // subclasses that supply a name.
        if (!TextUtils.isEmpty(getPageName())) {
            stopBrowseRecord();
        }

        MobclickAgent.onPause(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(getPageName())) {
            startBrowseRecord();
        }
        MobclickAgent.onResume(getContext());
    }

    protected String getPageName() {
        return null;
    }

    protected void startBrowseRecord() {
        // A name set earlier through setPageName takes precedence, because getPageName is
        // consulted only when no BrowseTimeData exists yet.
        if (browseTimeData == null) {
            setPageName(getPageName());
        }
        StatisticsHelper.getInstance().onPageStart(getContext(), browseTimeData);
    }

    protected void stopBrowseRecord() {
        StatisticsHelper.getInstance().onPageEnd(getContext(), browseTimeData);
    }

    protected void initStateView() {
    }

    /**
     * With the default of false, content is bound inside onCreateView whether or not the fragment
     * is visible.
     */
    protected boolean useStateView() {
        return false;
    }

    public void handleIntent(Intent intent) {

    }

    /**
     * Called from setupContent with the root view, before viewCreated is set and before any load
     * starts.
     */
    public abstract void bindView(View view);

    public boolean isInterceptBack() {
        return false;
    }

    @LayoutRes
    protected abstract int getLayoutRes();

    protected boolean useFirstHeader() {
        return false;
    }

    protected boolean useSearchHeader() {
        return false;
    }

    /**
     * 是否需要延迟加载页面
     *
     * @return true:延迟加载, false:不在此处加载
     */
    protected boolean shouldLoadDelayed() {
        return true;
    }

    protected boolean showTitleBarOnCreate() {
        return false;
    }

    protected boolean useIndexHeader() {
        return false;
    }

    /**
     * 正在加载
     */
    public void showLoading() {
        if (null == stateView) {
            return;
        }
        // 4: 加载中
        stateView.setViewState(4);
        if (stateView.getViewForState(4) == null) {
            return;
        }
    }

    protected void showContent() {
        if (null == stateView) {
            return;
        }
        // 0: 内容
        stateView.setViewState(0);
        // Clearing the flag stops reloadIfNeeded from reloading a page that already shows content.
        showingError = false;
    }

    protected void showEmpty() {
        if (null == stateView) {
            return;
        }
        showingError = false;
        // 3: 空数据
        stateView.setViewState(3);
        if (null != stateView.getViewForState(3)) {
            View emptyView = ViewUtils.findView(stateView.getViewForState(3),
                    R.id.rlEmpty);
            if (emptyView != null) {
                emptyView.setOnClickListener(this);
            }
        }
    }

    /**
     * @param code 为-9996时显示无网络页面, 否则显示错误页面
     */
    protected void showError(int code) {
        if (null == stateView) {
            return;
        }
        // Set for both the error and no-network states, so that reloadIfNeeded retries when the
        // fragment is shown again while a network is available.
        showingError = true;
        if (code != -9996) {
            // 1: 错误
            stateView.setViewState(1);
            View errorView = stateView.getViewForState(1);
            if (null != errorView && null != errorView.findViewById(R.id.tvRetry)) {
                errorView.findViewById(R.id.tvRetry).setOnClickListener(this);
            }
        } else {
            // 2: 无网络
            stateView.setViewState(2);
            View noNetView = stateView.getViewForState(2);
            if (null != noNetView && null != noNetView.findViewById(R.id.tvRetryNet)) {
                noNetView.findViewById(R.id.tvRetryNet).setOnClickListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; the tagged requests are cancelled before the
        // fragment itself is torn down.
        BusProvider.unregister(this);
        cancelRequests();
        super.onDestroy();
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    /**
     * When this returns false, the keys are dropped without being cancelled.
     */
    protected boolean shouldCancelOnDestroy() {
        return true;
    }

    protected void reload() {
        // The flag is cleared and the loading state shown before loadData, so a fast failure can
        // set the error state again.
        showingError = false;
        showLoading();
        loadData();
    }

    protected String addRequestKey(String... keys) {
        // The key is the fragment's toString followed by each part after a comma; for example, the
        // parts "list" and "2" give "<toString>,list,2". A null array gives just toString, and a
        // repeated key is stored once.
        StringBuilder sb = new StringBuilder(toString());
        if (keys != null) {
            for (String key : keys) {
                sb.append(",").append(key);
            }
        }
        String sbString = sb.toString();
        requestKeys.put(sbString, null);
        return sbString;
    }


    private void cancelRequests() {
        if (this.requestKeys != null) {
            if (shouldCancelOnDestroy()) {
                for (String requestKey : this.requestKeys.keySet()) {
                    ApiConfig.cancelRequest(requestKey);
                }
            }
            this.requestKeys.clear();
        }
    }


    /**
     * Used when the fragment becomes visible again: it reloads only when an error or no-network
     * page is showing and the network is now available.
     */
    protected void reloadIfNeeded() {
        if (showingError && NetworkUtils.isNetworkAvailable()) {
            reload();
        }
    }

    protected void onEmptyClick() {
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after the fragment has been detached are ignored, because
        // onBackPressed needs the activity.
        if (this.getActivity() == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.tvRetry:
                reload();
                break;
            case R.id.rlEmpty:
                onEmptyClick();
                break;
            case R.id.ivBack:
                getActivity().onBackPressed();
                break;
            case R.id.tvRetryNet:
                reload();
                break;
            // Posts a DrawLayoutEvent on the bus for whichever subscriber opens the side menu.
            case R.id.iv_sliding_menu:
                BusProvider.post(new DrawLayoutEvent());
                break;
            default:
                break;
        }
    }

}
