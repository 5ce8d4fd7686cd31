package com.dortabex.center.utils;

import android.os.Build;

/**
 * Facts about the phone's system build that change how the app behaves.
 */
public class AppVersionUtils {

    /** The system's UI build, written at the top of the log files. */
    public static String getUiVersion() {
        return Build.DISPLAY;
    }

    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.BRAND);
    }

    /** Builds whose floating windows need TYPE_PRIORITY_PHONE before Android O. */
    public static boolean requiresPriorityPhoneType() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
