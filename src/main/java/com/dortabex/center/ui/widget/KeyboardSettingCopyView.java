/*
 * Keyboard variant of KeySettingView for a copied key. It always passes true to the base
 * constructor ahead of mainKeyChoose. Its hideUnusedViews hook hides the title, hot-area, size and
 * delete options, and keeps the wheel option only when neither condition below holds.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.dortabex.center.application.AppState;
import com.dortabex.center.bean.KeyMappingData.CopyNormalKey;
import com.dortabex.center.utils.BluetoothUtils;

public class KeyboardSettingCopyView extends KeySettingView {
    public KeyboardSettingCopyView(Context context, String keyName, Bitmap cacheView, CopyNormalKey info, int defaultResource, int battleResource, boolean mainKeyChoose) {
        super(context, keyName, cacheView, info, defaultResource, battleResource, true, mainKeyChoose);
    }

    @Override
    void hideUnusedViews(String keyName) {
        titleView.setVisibility(GONE);
        hotAreaView.setVisibility(GONE);
        sizeView.setVisibility(GONE);
        deleteView.setVisibility(GONE);
        // The wheel option is also hidden in E1/K1 mode, or when AppState.gamePackage equals this
        // package name.
        if (BluetoothUtils.isE1OrK1Mode() || ("com.tencent.tmgp.sgame").equals(AppState.gamePackage)) {
            wheelView.setVisibility(GONE);
        }
    }
}
