/*
 * Lists the device types from a HandleInfo passed in the arguments, using the same two-column grid
 * as FirstConnectFragment but with no network request. init splits the secrows into grid entries
 * and held-back beans, bindView lays out the grid, and loadData only shows the content. The host
 * activity closes when a DeviceChangeEvent arrives while a handle name is set, or when request
 * 4100 returns 8196.
 */
package com.dortabex.center.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.HandleInfo;
import com.dortabex.center.bean.SecrowsBean;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.ui.adapter.GridSpacingItemDecoration;
import com.dortabex.center.ui.adapter.SecrowsAdapter;
import com.dortabex.center.ui.fragment.base.BaseRecyclerFragment;

import java.util.ArrayList;
import java.util.List;

public class JoystickDevListFragment extends BaseRecyclerFragment {
    private HandleInfo handleInfo;
    private HandleInfo gattInfo;//gatt
    private List<SecrowsBean> secrows=new ArrayList<>();
    /**
     * Held-back beans passed to SecrowsAdapter apart from the grid list; gattSecrowsBean is never
     * assigned in this class, so it stays null.
     */
    private SecrowsBean item2SecrowsBean;
    private SecrowsBean ax2SecrowsBean;
    private SecrowsBean gattSecrowsBean;
    private boolean isCheck=false;
    private SecrowsAdapter adapter;
    public JoystickDevListFragment() {
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return buildAdapter();
    }

    @Override
    public void init() {
        Bundle data = getArguments();
        try {
            if (data != null) {
                isCheck=data.getBoolean("check");
                handleInfo= (HandleInfo) data.getSerializable("data");
                gattInfo= (HandleInfo) data.getSerializable("datagatt");
                if(handleInfo!=null){
                    // Same split as FirstConnectFragment: the axl2_blue bean and the axlx1 bean
                    // are held back, with the last match winning, and every other bean goes into
                    // the grid. Unlike there, no tags or first-connect flags are set.
                    for(SecrowsBean bean:handleInfo.getSecrows()){
                        if(!bean.getTypename().contains(getString(R.string.axl2_blue))){
                            if(!bean.getTypename().contains(getString(R.string.axlx1))){
                                secrows.add(bean);
                            }
                            if(bean.getTypename().contains(getString(R.string.axlx1))){
                                ax2SecrowsBean=bean;
                            }
                        }else{
                            item2SecrowsBean=bean;
                        }
                    }
                }
            }
            // The blank footer bean is added even without arguments, so the grid then shows just
            // the footer.
            secrows.add(secrows.size(),new SecrowsBean());
            dataList=secrows;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        titleBarByRes(R.string.connect_handle);
        // Pull-to-refresh is turned off because the list comes only from the arguments.
        setPullEnabled(false);
        GridLayoutManager gridLayoutManager=new GridLayoutManager(getActivity(),2,GridLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The last position spans both columns and the others span one; a null or empty
                // list gives 2.
                int _count=2;
                if(dataList!=null&&dataList.size()>=1){
                    if(position==dataList.size()-1)
                        return _count;
                }
                else
                    return _count;
                return 1;
            }
        });
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2,
                getResources().getDimensionPixelSize(R.dimen.px18),
                getResources().getDimensionPixelSize(R.dimen.px18),
                getResources().getDimensionPixelSize(R.dimen.px48),
                getResources().getDimensionPixelSize(R.dimen.px50)));
        recyclerView.setPadding(getResources().getDimensionPixelSize(R.dimen.px18), 0, getResources().getDimensionPixelSize(R.dimen.px18), 0);
    }

    public static JoystickDevListFragment newInstance() {
         return new JoystickDevListFragment();
    }
    @Override
    protected void loadData() {
        super.loadData();
        // dataList stays null only if init threw before it was assigned, and then the content view
        // is not shown.
        if (dataList == null) {
            return;
        }
        showContent();
    }
    protected SecrowsAdapter buildAdapter() {
        // The adapter is also kept in a field.
        return   adapter = new SecrowsAdapter(getActivity(), dataList, ax2SecrowsBean, item2SecrowsBean, gattSecrowsBean);
    }

    @Subscribe
    public void refreshDeviceChange(DeviceChangeEvent event) {
        final FragmentActivity activity = getActivity();
        // Events can arrive after the fragment has left its activity, so these are ignored.
        if(activity == null||isDetached()){
            return;
        }
        // A non-empty handle name means a handle is connected, so the list closes.
        if(!TextUtils.isEmpty(AppState.handleName)){
            activity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4100) {
            // Result 8196 for request 4100 closes the list as well, without passing the result on
            // to the host's caller.
            if (resultCode == 8196) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isCheck) {
            ZApplication.isDebugBuild();
        }
    }

    @Override
    protected boolean useFirstHeader() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.joystick_dev_list;
    }
}
