package com.dortabex.center.ui.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.bean.SecrowsBean;
import com.dortabex.center.ui.fragment.PageNavigator;
import com.dortabex.center.utils.GlideUtils;

import java.util.List;

/**
 * The controller types of the server's handle list, in a grid. A tap opens the pairing page of
 * that type for result 4100: the BLE page for "gatt" types, the Bluetooth page for the others.
 * The blank bean at the end is the footer, which lists the types held back from the grid.
 */
public class SecrowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private final Activity activity;
    private final List<SecrowsBean> items;
    private final SecrowsBean[] extraItems;

    public SecrowsAdapter(Activity activity, List items, SecrowsBean extra1, SecrowsBean extra2,
                          SecrowsBean extra3) {
        this.activity = activity;
        this.items = items;
        this.extraItems = new SecrowsBean[]{extra1, extra2, extra3};
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getTypename() == null ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_FOOTER ? R.layout.item_secrows_footer : R.layout.item_secrows;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (getItemViewType(position) == TYPE_FOOTER) {
            LinearLayout moreLayout = (LinearLayout) view.findViewById(R.id.ll_secrows_more);
            moreLayout.removeAllViews();
            for (SecrowsBean bean : extraItems) {
                if (bean != null) {
                    View row = LayoutInflater.from(view.getContext()).inflate(R.layout.item_secrows, moreLayout, false);
                    bind(row, bean);
                    moreLayout.addView(row);
                }
            }
        } else {
            bind(view, items.get(position));
        }
    }

    private void bind(View view, final SecrowsBean bean) {
        ((TextView) view.findViewById(R.id.tv_secrows_name)).setText(bean.getTypename());
        GlideUtils.loadImage((ImageView) view.findViewById(R.id.iv_secrows_pic), bean.getPic(), R.mipmap.category_default);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPairPage(bean);
            }
        });
    }

    private void openPairPage(SecrowsBean bean) {
        Bundle args = new Bundle();
        args.putString("id", bean.getId());
        args.putString("typeName", bean.getTypename());
        args.putString("identification", bean.getIdentification());
        args.putBoolean("firstConnect", bean.isFirstConnect());
        if ("gatt".equals(bean.getTypeNameTip())) {
            activity.startActivityForResult(PageNavigator.createIntent(activity, 4161, args), 4100);
        } else {
            PageNavigator.openPageForResult(activity, 4100, args);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
