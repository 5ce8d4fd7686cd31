/*
 * Resolves the app's channel string and keeps it in a static cache. getChannel calls
 * getChannelFromApk only while the cache is empty. That lookup tries ChannelUtils, then the
 * "zy_channel" manifest meta-data, then a fixed default. Because the default is non-empty, the
 * cache is filled on the first call and later calls return it without another lookup.
 */
package com.dortabex.center.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.common.view.ChannelUtils;

public class ChannelManager {

    /** 缓存的渠道号 */
    private static String channel = "";

    /** 获取渠道号 */
    public static String getChannel() {
        // isEmpty also covers null, so a null or empty cache triggers a fresh lookup.
        if (TextUtils.isEmpty(channel)) {
            channel = getChannelFromApk();
        }
        return channel;
    }

    /**
     * 依次从 ChannelUtils 和 meta-data 中读取渠道号，都为空时使用默认渠道号
     */
    private static String getChannelFromApk() {
        String channel;
        channel = ChannelUtils.getChannel(ZApplication.getAppContext());
        if (TextUtils.isEmpty(channel)) {
            // Reached when ChannelUtils yields null or "".
            channel = getMetaDataString(ZApplication.getAppContext(), "zy_channel");
        }
        if (TextUtils.isEmpty(channel)) {
            channel = "app_joyu_en";
        }
        return channel;
    }

    /**
     * 获取ApplicationInfo 中的meta-data 字段内容
     */
    public static String getMetaDataString(Context context, String key) {
        String value = "";
        // A null context or an empty key returns "" without touching the PackageManager.
        if (context == null || TextUtils.isEmpty(key)) {
            return value;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    // Bundle.getString returns null when the key is absent, so this method can
                    // return null as well as "". getChannelFromApk handles both through
                    // TextUtils.isEmpty.
                    value = applicationInfo.metaData.getString(key);
                }
            }

        } catch (Throwable throwable) {
            // Any failure, such as NameNotFoundException, is only logged, and the value assigned
            // so far is returned.
            throwable.printStackTrace();
        }

        return value;
    }

}
