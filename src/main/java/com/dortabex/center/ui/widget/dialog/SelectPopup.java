package com.dortabex.center.ui.widget.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.bean.BaseItemBean;

import java.util.List;

/**
 * A list of choices below an anchor view; the current one is marked. Picking one closes the popup
 * and reports the item and its position.
 */
public class SelectPopup extends PopupWindow {
    private final Activity activity;
    private final LinearLayout itemLayout;
    private final TextView bottomText;
    private OnItemSelectListener listener;

    /** The dismiss listener may be null. */
    public SelectPopup(Activity activity, OnDismissListener dismissListener) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_select, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        itemLayout = (LinearLayout) getContentView().findViewById(R.id.ll_select_items);
        bottomText = (TextView) getContentView().findViewById(R.id.tv_select_bottom);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setOnDismissListener(dismissListener);
    }

    public void setItems(List<BaseItemBean> items, int selected) {
        itemLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final BaseItemBean item = items.get(i);
            final int position = i;
            View row = LayoutInflater.from(activity).inflate(R.layout.item_select_popup, itemLayout, false);
            ((ImageView) row.findViewById(R.id.iv_select_item)).setImageResource(item.getItemImg());
            ((TextView) row.findViewById(R.id.tv_select_item)).setText(item.getItemName());
            row.setSelected(i == selected);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onItemSelect(item, position);
                    }
                }
            });
            itemLayout.addView(row);
        }
    }

    public void setBottomText(String text) {
        bottomText.setText(text);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void showBelow(View anchor) {
        showAsDropDown(anchor);
    }
}
