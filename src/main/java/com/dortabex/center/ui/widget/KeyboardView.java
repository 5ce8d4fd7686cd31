package com.dortabex.center.ui.widget;

import android.content.Context;

import com.dortabex.center.R;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.bean.KeyMappingData.CopyNormalKey;
import com.dortabex.center.bean.KeyMappingData.KeyTemplate;
import com.dortabex.center.bean.KeyMappingData.MultiFunctionKey;
import com.dortabex.center.ui.inject.KeyMappingManager;

import java.util.Map;

/**
 * Edit window of a keyboard/mouse template (known controller mode). It works as KeyAdapterView
 * over KeyMappingManager's stores and uploads the user's template with act userKeyMouseKey. Copy
 * keys are set in KeyboardSettingCopyView and mouse wheel keys (Key_Mouse_Pageup/down) in
 * KeyboardSettingWheelView.
 */
public class KeyboardView extends KeyAdapterView {

    public KeyboardView(Context context, String packageName) {
        super(context, packageName);
    }

    @Override
    protected Map<String, KeyTemplate> lastTemplates() {
        return KeyMappingManager.lastTemplates;
    }

    @Override
    protected Map<String, KeyMappingData> recommendMappings() {
        return KeyMappingManager.recommendMappings;
    }

    @Override
    protected Map<String, KeyMappingData> customMappings() {
        return KeyMappingManager.userMappings;
    }

    @Override
    protected void store(KeyTemplate keyTemplate, KeyMappingData user) {
        KeyMappingManager manager = KeyMappingManager.getInstance();
        manager.setCurrentTemplate(keyTemplate);
        manager.sendKeyTemplate(keyTemplate);
        manager.uploadMapping(false, packageName, user.getGameId(), user.getGameName(),
                KeyMappingManager.gson.toJson(user), null);
    }

    @Override
    protected KeySettingView createSettingView(String label, CopyNormalKey key) {
        if (!(key instanceof MultiFunctionKey)) {
            return new KeyboardSettingCopyView(getContext(), label, null, key, R.drawable.small_key_copy_bg,
                    R.drawable.small_key_copy_bg, false);
        }
        if (label != null && label.startsWith("Key_Mouse_Page")) {
            return new KeyboardSettingWheelView(getContext(), label, null, (MultiFunctionKey) key,
                    R.drawable.small_key_bg, R.drawable.small_key_bg, true);
        }
        return new KeySettingView(getContext(), label, null, key, R.drawable.small_key_bg,
                R.drawable.small_key_copy_bg, true, false) {
            @Override
            void hideUnusedViews(String keyName) {
            }
        };
    }
}
