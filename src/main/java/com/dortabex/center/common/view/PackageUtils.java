package com.dortabex.center.common.view;

import android.content.Context;

import com.dortabex.center.utils.AppUtils;

/**
 * Facts about this app's package.
 */
public class PackageUtils {

    /** The app's versionCode, as AppUtils reads it. */
    public static int getVersionCode(Context context) {
        return AppUtils.getVersionCode(context);
    }
}
