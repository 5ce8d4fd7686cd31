package com.dortabex.center.ui.tools;

import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;

import com.dortabex.center.R;
import com.dortabex.center.ui.fragment.MappingFragment;
import com.dortabex.center.ui.fragment.SettingFragment;

/**
 * The tabs of MainActivity in order: index 0 my games, index 1 settings. BottomTabView switches
 * between them by index.
 */
public enum MainTab {
    GAMES(R.string.tab_games, R.layout.tab_indicator, MappingFragment.class),
    SETTING(R.string.tab_setting, R.layout.tab_indicator, SettingFragment.class);

    private final int resName;
    private final int layoutId;
    private final Class<?> clz;

    MainTab(@StringRes int resName, @LayoutRes int layoutId, Class<?> clz) {
        this.resName = resName;
        this.layoutId = layoutId;
        this.clz = clz;
    }

    @StringRes
    public int getResName() {
        return resName;
    }

    @LayoutRes
    public int getLayoutId() {
        return layoutId;
    }

    public Class<?> getClz() {
        return clz;
    }
}
