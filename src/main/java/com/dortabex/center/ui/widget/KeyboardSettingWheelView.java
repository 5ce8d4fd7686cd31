/*
 * Keyboard variant of KeySettingView for a key built from a MultiFunctionKey. Its hideUnusedViews
 * hook hides all seven option views it names: title, hot area, size, wheel, move, copy and delete.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.dortabex.center.bean.KeyMappingData.MultiFunctionKey;

public class KeyboardSettingWheelView extends KeySettingView {
    public KeyboardSettingWheelView(Context context, String keyName, Bitmap cacheView, MultiFunctionKey info,
                                    int defaultResource, int battleResource, boolean mainKeyChoose) {
        // Passes a fixed true to the base constructor ahead of mainKeyChoose.
        super(context, keyName, cacheView, info, defaultResource, battleResource, true, mainKeyChoose);
    }

    @Override
    void hideUnusedViews(String keyName) {
        titleView.setVisibility(GONE);
        hotAreaView.setVisibility(GONE);
        sizeView.setVisibility(GONE);
        wheelView.setVisibility(GONE);
        moveView.setVisibility(GONE);
        copyView.setVisibility(GONE);
        deleteView.setVisibility(GONE);
    }
}
