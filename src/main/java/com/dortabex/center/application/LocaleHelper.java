package com.dortabex.center.application;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.LanguageChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;

import java.util.Locale;

/**
 * The app's language: 1 Chinese, 2 English. Until the user picks one, the system language
 * decides (Chinese for zh, English otherwise).
 */
public class LocaleHelper {

    public static final int LANGUAGE_CHINESE = 1;
    public static final int LANGUAGE_ENGLISH = 2;
    private static final String KEY_LANGUAGE = "app_language";

    public static int getLanguageCode(Context context) {
        int code = SettingsStore.getInstance().getInt(KEY_LANGUAGE, 0);
        if (code == LANGUAGE_CHINESE || code == LANGUAGE_ENGLISH) {
            return code;
        }
        return "zh".equals(Locale.getDefault().getLanguage()) ? LANGUAGE_CHINESE : LANGUAGE_ENGLISH;
    }

    /** Stores the choice and tells the open screens, which recreate themselves in it. */
    public static void setLanguage(Context context, int code) {
        SettingsStore.getInstance().putInt(KEY_LANGUAGE, code);
        BusProvider.post(new LanguageChangeEvent());
    }

    /**
     * A context whose resources use the chosen language. The application's own resources (toasts,
     * texts read through the application context) are switched as well.
     */
    public static Context wrapContext(Context context) {
        Locale locale = getLanguageCode(context) == LANGUAGE_CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        Context app = ZApplication.getAppContext();
        if (app != null) {
            Resources res = app.getResources();
            Configuration appConfig = new Configuration(res.getConfiguration());
            appConfig.setLocale(locale);
            res.updateConfiguration(appConfig, res.getDisplayMetrics());
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
