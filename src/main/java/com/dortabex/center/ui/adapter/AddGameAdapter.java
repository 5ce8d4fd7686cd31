package com.dortabex.center.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dortabex.center.bean.GeneralBean;
import com.dortabex.center.common.bean.CommonItemType;

import java.util.List;

/**
 * Shows a list of CommonItemType rows; the renderer builds each row by its recItemType and fills
 * it.
 */
public class AddGameAdapter extends RecyclerView.Adapter<AddGameViewHolder> {
    private final List<CommonItemType> items;
    private AddGameItemRenderer itemRenderer;

    public AddGameAdapter(Activity activity, List items) {
        this.items = items;
    }

    public void setItemRenderer(AddGameItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getRecItemType();
    }

    @Override
    public AddGameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = itemRenderer.createItemView(viewType, parent);
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new AddGameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AddGameViewHolder holder, int position) {
        CommonItemType item = items.get(position);
        itemRenderer.onItemAttached(holder, item, position);
        // A GeneralBean row (the header) carries no data to fill.
        if (!(item instanceof GeneralBean)) {
            itemRenderer.onBindItem(holder, item, position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null || itemRenderer == null ? 0 : items.size();
    }
}
