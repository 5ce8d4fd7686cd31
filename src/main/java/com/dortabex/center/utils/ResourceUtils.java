package com.dortabex.center.utils;

import android.content.Context;

import com.dortabex.center.application.ZApplication;

/**
 * 资源工具类，提供mipmap资源查找功能。
 */
public class ResourceUtils {
    /**
     * 根据资源名称获取mipmap资源ID
     *
     * @param name mipmap资源名称
     * @return 资源ID，未找到返回0
     */
    public static int getMipmapResId(String name) {
        Context context = ZApplication.getAppContext();
        // name is the bare entry name, such as category_default, looked up in the app's own
        // package.
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    /** The string with that id, in the app's language (as KeyTemplateUtils.getString). */
    public static String getString(int resId) {
        return KeyTemplateUtils.getString(resId);
    }
}
