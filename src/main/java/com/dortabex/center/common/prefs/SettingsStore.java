package com.dortabex.center.common.prefs;

import com.dortabex.center.application.ZApplication;

/**
 * The app's one preference store. getPrefs and getAppPrefs are other names for getInstance, so
 * every key is written and read in the same file.
 */
public class SettingsStore extends PreferenceHelper {

    private static final String PREFS_NAME = "dortabex_settings";
    private static SettingsStore instance;

    private SettingsStore() {
        setContext(ZApplication.getAppContext());
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    public static SettingsStore getPrefs() {
        return getInstance();
    }

    public static SettingsStore getAppPrefs() {
        return getInstance();
    }

    @Override
    public String getPrefsName() {
        return PREFS_NAME;
    }

    public String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    /** Stores value under its own type: Integer, Long, Float, Boolean, anything else as text. */
    public void put(String key, Object value) {
        if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            putLong(key, (Long) value);
        } else if (value instanceof Float) {
            putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else {
            putString(key, value == null ? null : String.valueOf(value));
        }
    }
}
