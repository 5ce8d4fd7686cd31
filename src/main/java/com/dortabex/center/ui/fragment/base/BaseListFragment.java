/*
 * Binds a RecyclerView with the id rvBaseRecycler from the page_recycler_list layout, giving it a
 * WrapContentLinearLayoutManager, fixed size and the adapter from createAdapter, and throws if
 * that view is missing. Subclasses keep their rows in dataList, which is cleared and set to null
 * on destroy.
 */
package com.dortabex.center.ui.fragment.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortabex.center.R;
import com.dortabex.center.ui.widget.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView的Fragment的基类.
 * 因为RecyclerView在使用数据源的时候是没有适配器Adapter的.
 * 所以不用ListAdapter做类型参数.
 * 而是一个普通的数据T.
 * 以及对应的RecyclerViewAdapter
 */
public abstract class BaseListFragment<T, A extends RecyclerView.Adapter> extends BaseFragment {
    protected RecyclerView recyclerView;
    protected List<T> dataList = new ArrayList<>();

    /**
     * 创建对应的RecyclerViewAdapter
     *
     * @return 适配器
     */
    protected abstract A createAdapter();

    @Override
    public void bindView(View rootView) {
        // findView searches the fragment's rootView, which BaseFragment has assigned before it
        // calls bindView.
        this.recyclerView = findView(R.id.rvBaseRecycler);
        if(null!=recyclerView) {
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this.getActivity()));
            recyclerView.setHasFixedSize(true);
            // createAdapter is called once for each bindView call, and its result is not stored
            // here; it is read back through recyclerView.getAdapter.
            recyclerView.setAdapter(createAdapter());
        }else{
            throw new IllegalArgumentException(getString(R.string.recyclerview_exception));
        }

    }

    @Override protected int getLayoutRes() {
        return R.layout.page_recycler_list;
    }

    public List<T> getDataList() {
        return dataList;
    }

    @Override
    public void onDestroy() {
        if (this.dataList != null) {
            this.dataList.clear();
            // After this, getDataList returns null, so callbacks that arrive after destroy must
            // check for it.
            this.dataList = null;
        }
        super.onDestroy();
    }


}
