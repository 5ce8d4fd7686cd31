package com.dortabex.center.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.dortabex.center.common.bean.CommonItemType;

/**
 * Builds and fills the rows of an AddGameAdapter, by the row's recItemType.
 */
public abstract class AddGameItemRenderer {

    public abstract View createItemView(int itemType, ViewGroup parent);

    /** Called when a row is bound, before onBindItem. */
    public abstract void onItemAttached(AddGameViewHolder holder, CommonItemType data, int position);

    /** Fills a data row; not called for a GeneralBean row such as the header. */
    public abstract void onBindItem(AddGameViewHolder holder, CommonItemType data, int position);
}
