/*
 * Screen helpers for full-screen UI. hasNavigationBar compares the real display size with the
 * usable size. applyImmersiveLayout hides the system bars and stretches a view's layout to the
 * usable width plus the navigation bar height that getNavigationBarHeight reads from system
 * resources.
 */
package com.dortabex.center.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ScreenUtils2 {

    public static boolean hasNavigationBar(Context context) {
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();

        //这个方法在17版本以上开始支持
        if (Build.VERSION.SDK_INT >= 17) {
            d.getRealMetrics(realDisplayMetrics);
        } else {
            return false;
        }

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // Any shortfall of usable size in either direction counts as a bar: a real 1080x2340
        // display against a usable 1080x2214 gives true.
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }


    public static void applyImmersiveLayout(View mainView, Context context) {
        int uiOptions;
        // Below API 19, low profile takes the place of the sticky immersive flag; the layout flags
        // are the same in both sets.
        if (Build.VERSION.SDK_INT < 19) {
            uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);


        mainView.setSystemUiVisibility(uiOptions);

        ViewGroup.LayoutParams layoutParams = mainView.getLayoutParams();
        // The width adds the bar height to the usable width, e.g. 2214 + 126 = 2340, so the view
        // also spans the strip the bar would take; the height stays the usable height. The view
        // must already have layout params, since they are modified in place.
        int width = dm.widthPixels + getNavigationBarHeight(context);
        int height = dm.heightPixels;
        layoutParams.width = width;
        layoutParams.height = height;
        mainView.requestLayout();
    }

    /**
     * 得到底部虚拟键高度
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        //获取NavigationBar配置资源id
        //该配置资源存在时才取高度
        int resourceId = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        // Only the existence of config_showNavigationBar is checked, not its value, so a device
        // whose config says false still gets the dimen height.
        if (resourceId != 0) {
            //获取NavigationBar的高度
            resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
