package com.dortabex.center.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;

import com.dortabex.center.application.ZApplication;

/**
 * 刘海屏工具：悬浮窗参数、刘海尺寸、游戏是否声明使用刘海区域。华为的接口在 NotchUtils2。
 */
public class NotchUtils {

    /** 悬浮窗可以铺到刘海区域 */
    public static void applyNotch(WindowManager.LayoutParams lp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        NotchUtils2.addNotchFlag(lp);
    }

    /** 刘海高度（横屏时占去的宽度），取不到时为 0 */
    public static int getNotchSize() {
        int[] size = NotchUtils2.getNotchSize();
        return size != null && size.length > 1 ? size[1] : 0;
    }

    /** 游戏在清单中声明了 android.notch_support，即画面铺满刘海区域 */
    public static boolean isNotchPackage(String packageName) {
        try {
            ApplicationInfo info = ZApplication.getAppContext().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("android.notch_support", false);
        } catch (Exception e) {
            return false;
        }
    }
}
