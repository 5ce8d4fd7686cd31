/*
 * Queries and sets notch behaviour through vendor classes reached only by reflection, so the code
 * compiles and runs on any device. Each query falls back to a default when the class or method is
 * missing: false, {0, 0} or -1. addNotchFlag acts only when the manufacturer string matches and
 * hasNotch reports a notch. getNotchStatus instead reads a Settings.Secure value, which is 0 when
 * unset. Several paths call ToolsHelper.refresh after touching notch state.
 */
package com.dortabex.center.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.ui.tools.ToolsHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 华为刘海屏工具类
 */
public class NotchUtils2 {

    /**
     * This value is passed unchanged to addHwFlags.
     */
    private static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    /**
     * 在有刘海的华为设备上，通过 LayoutParamsEx.addHwFlags 为窗口参数添加刘海标志
     *
     * @param lp 窗口参数
     */
    public static void addNotchFlag(WindowManager.LayoutParams lp) {
        // Both checks must pass. hasNotch itself uses reflection and returns false on any failure.
        if (DeviceInfoUtils.getManufacturer().contains("HUAWEI") && hasNotch(ZApplication.getAppContext())) {
            try {
                Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
                Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
                // The window params are wrapped in the vendor's LayoutParamsEx, and the flag is
                // added through that wrapper.
                Object layoutParamsExObj = con.newInstance(lp);
                Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
                method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // The refresh runs even when the reflection above failed, but only on devices that
            // passed the manufacturer and notch check.
            ToolsHelper.refresh();
        }
    }

    /**
     * 应用是否运行在有刘海的华为手机上（必须是华为才可以调用这个接口）
     * 这里添加了try-catch，避免了非华为手机调用接口可能会出现的异常导致问题
     */
    public static boolean hasNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The class object is passed as the receiver; Method.invoke ignores it for a static
            // method.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
            ToolsHelper.refresh();
        } catch (Throwable e) {
        }
        return ret;
    }

    /**
     * 华为接口获取刘海尺寸，调用失败时返回 {0, 0}
     */
    public static int[] getNotchSize() {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = ZApplication.getAppContext().getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            LogUtils2.logError("test", "getCutoutSizeHwApi meet exception");
        }
        // Unlike in hasNotch, the refresh here runs on both success and failure.
        ToolsHelper.refresh();
        return ret;
    }

    /**
     * 华为获取packageName app的刘海屏模式
     *
     * @param packageName 应用包名
     * @return 刘海屏模式，调用失败返回 -1
     */
    public static int getNotchMode(String packageName) {
        try {
            @SuppressLint("PrivateApi")
            Class<?> clazz = Class.forName("com.huawei.android.app.PackageManagerEx");
            @SuppressLint("PrivateApi")
            Method method = clazz.getMethod("getAppUseNotchMode", String.class);
            // A null receiver means the method is called as a static method.
            Object result = method.invoke(null, packageName);
            return (int) result;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 读取系统设置 display_notch_status，未设置时返回 0
     */
    public static int getNotchStatus() {
        // The value comes from Settings.Secure, and 0 is returned when the key is absent.
        return Settings.Secure.getInt(ZApplication.getAppContext().getContentResolver(),
                "display_notch_status", 0);
    }
}
