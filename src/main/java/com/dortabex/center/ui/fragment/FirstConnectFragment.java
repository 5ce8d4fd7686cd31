/*
 * Shows a two-column grid of device entries fetched from the "handlelist" endpoint, and leaves for
 * the main screen once a connected device is reported. bindView seeds the list with one blank
 * bean, sets up the grid and starts the title animation. loadData fetches the list, and
 * handlePageResult rebuilds secrows and installs a new adapter. The end of the animation and both
 * Otto subscribers all lead to next(), which either opens the connect dialog or, for an E1 name in
 * direct mode, sets isNext so that onResume opens the main screen. The subscribers do nothing
 * until isFinishTitleAnimation is set.
 */
package com.dortabex.center.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.bean.HandleInfo;
import com.dortabex.center.bean.PageItem;
import com.dortabex.center.bean.SecrowsBean;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.activity.SubActivity;
import com.dortabex.center.ui.activity.TipsActivity;
import com.dortabex.center.ui.adapter.GridSpacingItemDecoration;
import com.dortabex.center.ui.adapter.SecrowsAdapter;
import com.dortabex.center.ui.fragment.base.BaseListFragment;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.ErrorMessageUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FirstConnectFragment extends BaseListFragment {
    /**
     * Backs the grid. After bindView, and after each handlePageResult that does not throw, its
     * last entry is a blank SecrowsBean, shown as the full-width footer cell.
     */
    private List<SecrowsBean> secrows = new ArrayList<>();
    /**
     * First row of the last handlelist result. bleInfoGatt is the fourth row, and is set only when
     * the result holds at least four rows.
     */
    private HandleInfo handleInfo;
    private HandleInfo bleInfoGatt;
    /**
     * These beans are kept out of the grid list and are handed to SecrowsAdapter through separate
     * constructor arguments.
     */
    private SecrowsBean itemSecrowsBean;
    private SecrowsBean itemSecrowsBeanBle;
    private SecrowsBean axlx1SecrowsBean;
    /**
     * Lets the unsupported-device tip in onResume show only once per fragment instance.
     */
    private boolean isFirstTip=true;
    // 標題動畫已結束
    private boolean isFinishTitleAnimation;

    private TextView mTvSkipConnect;

    // 待 onResume 時進入主界面
    private boolean isNext=false;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The first adapter is built the same way as the one handlePageResult installs, but the
        // held-back beans it receives may still be null at this point.
        return buildAdapter();
    }

    public FirstConnectFragment() {
    }

    @Override
    public void bindView(View view) {
        ((SubActivity) getActivity()).setPageTag("FirstConnectDeviceFragment");
        // A blank bean placed before super.bindView gives the grid its footer cell before any data
        // arrives.
        secrows.add(0,new SecrowsBean());
        dataList = secrows;
        super.bindView(view);

        mTvSkipConnect = (TextView) findViewAttachOnclick(R.id.tv_skip_connect);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The last position spans both columns and every other position spans one; a null
                // or empty list gives 2. For example, with 5 entries, positions 0 to 3 fill two
                // rows of two cells, and position 4 takes a full row.
                int _count = 2;
                if (dataList != null && dataList.size() >= 1) {
                    if (position == dataList.size() - 1) return _count;
                } else {
                    return _count;
                }
                return 1;
            }
        });
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, getResources().getDimensionPixelSize(R.dimen.px18), getResources().getDimensionPixelSize(R.dimen.px18), getResources().getDimensionPixelSize(R.dimen.px48), getResources().getDimensionPixelSize(R.dimen.px50)));
        // The side padding matches the spacing value handed to the item decoration just above.
        recyclerView.setPadding(getResources().getDimensionPixelSize(R.dimen.px18), 0, getResources().getDimensionPixelSize(R.dimen.px18), 0);
        setupTitleAnimation();
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The URL is signed over the common parameters; the cache key is built from "handlelist"
        // with an empty id, and setForceRefresh(false) lets a cached result be used.
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon();
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),
                    "handlelist", params);
        new ApiConfig.RequestBuilder()
                .setForceRefresh(false)
                .setKey(HttpUtils.buildUrl("handlelist",""))
                .setCacheDuration(604800000)
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<PageItem<HandleInfo>>() {

                    @Override
                    public void onSuccess(PageItem<HandleInfo> data, boolean isFromCache) {
                        // Cached and fresh data take the same path, because isFromCache is
                        // ignored.
                        handlePageResult(data);
                    }

                    @Override
                    public void onFailure(PageItem<HandleInfo> data) {

                        // secrows is left as it is, so the seeded footer bean stays in the list.
                        showEmpty();
                    }

                    @Override
                    public void onError(String message, int statusCode) {
                        super.onError(message, statusCode);
                        // Beyond what super.onError does, the error is only logged; no empty state
                        // is shown on this path.
                        LogUtils2.logDebug("#########result1", ErrorMessageUtils.getErrorMessage(message) + "");

                    }
                });
    }

    @Subscribe
    public void refreshDeviceChange(DeviceChangeEvent event) {
        // next() runs only when the title animation has ended, the pairing page is not active,
        // DfuUpdateFragment.isFragmentActive is false, and the "first_300" preference is true (true
        // when unset). The handler below uses the same guard; keep the two in step.
        if (isFinishTitleAnimation
                && !BluetoothPairFragment.isActive
                && !DfuUpdateFragment.isFragmentActive
                &&SettingsStore.getAppPrefs().getBoolean("first_300", true)) {
            next();
        }
    }

    @Subscribe
    public void refreshDeviceInfoChange(BleINFChangeEvent event) {
        if (isFinishTitleAnimation
                && !BluetoothPairFragment.isActive
                && !DfuUpdateFragment.isFragmentActive
                &&SettingsStore.getAppPrefs().getBoolean("first_300", true)) {
            next();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, whether or not a device name is known.
        AppState.isHandleConnected = true;
        // The tip appears only for names containing "E1" while direct mode is on, and isFirstTip
        // keeps it from repeating on later resumes.
        if (AppState.handleName.contains("E1") && AppUtils.isDirectModeEnabled() && isFirstTip) {
            isFirstTip = false;
            TipsActivity.start(getActivity(), getResources().getText(R.string.unsupport_Tek).toString());
        }

      // next() only sets isNext for the E1 case, so the move to the main screen waits until the
      // fragment resumes again.
      if (isNext) {
        isNext=false;
        openMainActivity();
     }
    }

    private void next() {
        String deviceAddress = AppState.handleName;
        // With no handle name there is nothing to connect to, so events that arrive before a name
        // is set have no effect.
        if (TextUtils.isEmpty(deviceAddress)) {
            return;
        }

        // An E1 name in direct mode defers to onResume. Any other name opens the dialog only if it
        // contains "AX1" or the second listed string (trailing space included), or if GattManager2
        // has a non-empty firmwareNumber.
        if (deviceAddress.contains("E1") && AppUtils.isDirectModeEnabled()) {
          isNext=true;
        }else {
          if (deviceAddress.contains("AX1") || deviceAddress.contains("BETOP 2585N2 ")
              || !TextUtils.isEmpty(GattManager2.firmwareNumber)) {
            showConnectDialog(deviceAddress);
            ToastUtils.showToast(getResources().getText(R.string.connect_succ).toString());
          }
        }
  }

    private void showConnectDialog(String msg) {
        PageNavigator.openDialog(getActivity(), msg, true);
    }

    public static FirstConnectFragment newInstance() {
        return new FirstConnectFragment();
    }

    /**
     * 首次連接設備
     *
     * @param result
     */
    private void handlePageResult(PageItem<HandleInfo> result) {
        try {
            // The list is cleared first, so an exception further down (for example a null result)
            // leaves it empty, and the old adapter stays in place.
            secrows.clear();
            List<HandleInfo> rows = result.getData().getRows();
            // With an empty rows list, handleInfo keeps the value from an earlier result rather
            // than becoming null.
            if(rows.size()>=1){
                handleInfo = rows.get(0);
               if(rows.size()>=4){
                    bleInfoGatt=rows.get(3);
                }
            }
            if(handleInfo!=null){
                // A bean whose typename contains axl2_blue is held back as itemSecrowsBeanBle. The
                // others are tagged "blue", and of those the axlx1 one is held back while the rest
                // enter the grid. When several beans match, the last one wins.
                for(SecrowsBean bean:handleInfo.getSecrows()){
                    bean.setFirstConnect(true);
                    if(!bean.getTypename().contains(getString(R.string.axl2_blue))){
                        bean.setTypeNameTip("blue");
                        if(!bean.getTypename().contains(getString(R.string.axlx1))){
                           secrows.add(bean);
                        }
                        if(bean.getTypename().contains(getString(R.string.axlx1))){
                            axlx1SecrowsBean=bean;
                        }
                    }else{
                        itemSecrowsBeanBle=bean;
                    }
                }
                if(bleInfoGatt!=null){
                    // Beans from the fourth row are tagged "gatt" but are not marked as
                    // first-connect; the one whose typename contains bf3 is held back, and the
                    // rest join the grid after the "blue" beans.
                    for(SecrowsBean bean:bleInfoGatt.getSecrows()){
                        bean.setTypeNameTip("gatt");
                        if(!bean.getTypename().contains(getString(R.string.bf3))){
                            secrows.add(bean);
                        }
                        if(bean.getTypename().contains(getString(R.string.bf3))){
                            itemSecrowsBean=bean;
                        }
                    }
                }
            }
            // The footer bean goes last, which keeps the full-width span on the final position.
            secrows.add(secrows.size(),new SecrowsBean());
            dataList = secrows;
            // built again, as the held-back beans reach the adapter only through its constructor
            recyclerView.setAdapter(buildAdapter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter gets the held-back beans as they are now; handlePageResult builds it again.
     */
    protected SecrowsAdapter buildAdapter() {
        return new SecrowsAdapter(getActivity(), dataList, axlx1SecrowsBean, itemSecrowsBeanBle, itemSecrowsBean);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // 跳过连接
            case R.id.tv_skip_connect:
                openMainActivity();
                break;
            default:
                break;
        }
    }

    /**
     * 打开主界面
     */
    private void openMainActivity() {
        startActivity(new Intent(getContext(), MainActivity.class));
        // Finishing the host activity keeps back navigation from returning to this screen.
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8196 is the result that GattConnectFragment hands back for request 4100; this screen
        // goes on to the main screen on it, as its skip does.
        if (requestCode == 4100) {
            if (resultCode == 8196) {
                openMainActivity();
            }
        }
    }

    private void setupTitleAnimation() {
        // All four views are captured before the listener runs, which is why the listener can use
        // them.
        View layout = findView(R.id.layout_title);
        View tvTitle = findView(R.id.tv_title);
        View tvPage = findView(R.id.tv_page);
        View warnText = findView(R.id.other_dev_tip);
        layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the layout is measured and animated once; it
                // runs at pre-draw, when widths and positions are known.
                layout.getViewTreeObserver().removeOnPreDrawListener(this);

                View view = (View) layout.getParent();
                int margin = getResources().getDimensionPixelSize(R.dimen.px20);
                // Puts the title at the horizontal centre of the parent and half the parent's
                // height lower. For example, a parent 1080 wide, a title 400 wide and a left of 40
                // give (1080-400)/2-40 = 300.
                int moveXTitle = (view.getWidth() - tvTitle.getWidth()) / 2 - tvTitle.getLeft();
                int moveYTitle = view.getHeight() / 2;
                tvTitle.setTranslationX(moveXTitle);
                tvTitle.setTranslationY(moveYTitle);
                ObjectAnimator alphaAnimatorFrom = ObjectAnimator.ofFloat(tvTitle, "alpha", 0f, 1f);
                ObjectAnimator alphaXAnimatorTo = ObjectAnimator.ofFloat(tvTitle, "translationX", moveXTitle, 0f);
                ObjectAnimator alphaYAnimatorTo = ObjectAnimator.ofFloat(tvTitle, "translationY", moveYTitle, 0f);
                alphaAnimatorFrom.setDuration(1000);
                alphaXAnimatorTo.setDuration(500);
                alphaYAnimatorTo.setDuration(500);
                AnimatorSet animatorSet = new AnimatorSet();
                // The 1000 ms fade-in runs first, then both 500 ms slides run together, so the
                // title reaches its laid-out place after 1500 ms.
                animatorSet.play(alphaAnimatorFrom).before(alphaXAnimatorTo);
                animatorSet.play(alphaAnimatorFrom).before(alphaYAnimatorTo);
                animatorSet.start();
                // The listener is added right after start() but before any frame runs, so it still
                // gets the end callback.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The flag is set before next() so later device events go through. Calling
                        // next() here covers a device that connected while events were still being
                        // ignored.
                        isFinishTitleAnimation = true;
                        next();
                        // The skip link, the grid and the warning text stay hidden until the title
                        // has settled.
                        mTvSkipConnect.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        warnText.setVisibility(View.VISIBLE);
                    }
                });
                int moveXPage = (view.getWidth() - tvPage.getWidth()) / 2 - tvPage.getLeft();
                // The page label starts below the title's start position, offset by the title's
                // height plus the px20 margin, so the two do not overlap during the slide.
                int moveYPage = moveYTitle + tvTitle.getHeight() + margin;
                tvPage.setTranslationX(moveXPage);
                tvPage.setTranslationY(moveYPage);
                ObjectAnimator ObjectAnimatorPageFrom = ObjectAnimator.ofFloat(tvPage, "alpha", 0f, 1f);
                ObjectAnimator ObjectAnimatorPageXTo = ObjectAnimator.ofFloat(tvPage, "translationX", moveXPage, 0f);
                ObjectAnimator ObjectAnimatorPageYTo = ObjectAnimator.ofFloat(tvPage, "translationY", moveYPage, 0f);
                ObjectAnimatorPageFrom.setDuration(1000);
                ObjectAnimatorPageXTo.setDuration(500);
                ObjectAnimatorPageYTo.setDuration(500);
                AnimatorSet animatorPageSet = new AnimatorSet();
                animatorPageSet.play(ObjectAnimatorPageFrom).before(ObjectAnimatorPageXTo);
                animatorPageSet.play(ObjectAnimatorPageFrom).before(ObjectAnimatorPageYTo);
                animatorPageSet.start();
                // Returning false drops this one draw pass, so the first frame drawn already shows
                // the starting translations.
                return false;
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_first_connect;
    }
}
