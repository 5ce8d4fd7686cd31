package com.dortabex.center.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference帮助类
 */

public abstract class PreferenceHelper {

    /**
     * Set through setContext. Every get and put throws NullPointerException until it is set.
     */
    private Context context;

    public PreferenceHelper() {
    }

    /**
     * Must return the same name on every call, or reads and writes go to different files.
     */
    public abstract String getPrefsName();

    public SharedPreferences getPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(getPrefsName(), 0);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, without reporting
        // failure. Each put uses its own editor, so related values are not saved as one unit.
        editor.apply();
    }


    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * get string preferences
     *
     * @param key          The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue. Throws
     * ClassCastException if there is a preference with this name that
     * is not a String.
     */
    public String getString(String key, String defaultValue) {
        // defaultValue may be null, and is then returned for a missing key.
        return getPreferences().getString(key, defaultValue);
    }

    /**
     * get int preferences
     *
     * @param key          The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue. Throws
     * ClassCastException if there is a preference with this name that
     * is not a int.
     */
    public int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    /**
     * get long preferencese
     *
     * @param key          The name of the preference to retrieve.
     * @param defaultValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue. Throws
     * ClassCastException if there is a preference with this name that
     * is not a long.
     */
    public long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    /**
     * Returns defaultValue when the key is absent. Throws ClassCastException if the key holds a
     * value of another type.
     */
    public float getFloat(String key, float defaultValue) {
        return getPreferences().getFloat(key, defaultValue);
    }
    /**
     * Same rules as getFloat, for booleans.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }


    public void setContext(Context context) {
        this.context = context;
    }


}
