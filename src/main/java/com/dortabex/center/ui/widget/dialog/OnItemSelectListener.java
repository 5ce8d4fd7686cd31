package com.dortabex.center.ui.widget.dialog;

import com.dortabex.center.bean.BaseItemBean;

public interface OnItemSelectListener {
    void onItemSelect(BaseItemBean item, int position);
}
