package com.dortabex.center.ui.gatt;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * OTA 升级状态（文件、bootloader 状态、已写行号）保存在默认 SharedPreferences 中。
 */
public class PreferenceStore {

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
