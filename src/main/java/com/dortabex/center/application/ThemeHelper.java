package com.dortabex.center.application;

import com.dortabex.center.R;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.ThemeChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;

/**
 * The app's colour theme: 257 red, 258 white and red, 259 white and blue, 260 white and pink.
 */
public class ThemeHelper {

    public static final int THEME_RED = 257;
    public static final int THEME_WHITE_RED = 258;
    public static final int THEME_WHITE_BLUE = 259;
    public static final int THEME_WHITE_PINK = 260;
    private static final String KEY_THEME = "app_theme";

    public static int getDefaultTheme() {
        return SettingsStore.getInstance().getInt(KEY_THEME, THEME_RED);
    }

    /** The style for Activity.setTheme. */
    public static int getDefaultThemeStyle() {
        switch (getDefaultTheme()) {
            case THEME_WHITE_RED:
                return R.style.AppTheme_WhiteRed;
            case THEME_WHITE_BLUE:
                return R.style.AppTheme_WhiteBlue;
            case THEME_WHITE_PINK:
                return R.style.AppTheme_WhitePink;
            default:
                return R.style.AppTheme_Red;
        }
    }

    /** Stores the theme and tells the open screens, which recreate themselves in it. */
    public static void setTheme(int theme) {
        SettingsStore.getInstance().putInt(KEY_THEME, theme);
        BusProvider.post(new ThemeChangeEvent());
    }
}
