package com.dortabex.center.ui.widget;

import android.content.Context;

import com.dortabex.center.bean.KeyMappingData.KeyTemplate;

/**
 * The small key overlay of a keyboard/mouse template.
 */
public class SmallKeyBoardView extends SmallKeyView {

    public SmallKeyBoardView(Context context, KeyTemplate template) {
        super(context, template);
    }

    public void updateTemplate(KeyTemplate template) {
        showTemplate(template);
    }
}
