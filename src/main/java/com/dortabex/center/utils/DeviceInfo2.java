package com.dortabex.center.utils;

import android.os.Build;

/**
 * The phone's brand, model and system, under the names the screens use. The server keys the
 * activation tutorial by "brand-model".
 */
public class DeviceInfo2 {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceName() {
        return getBrand();
    }

    public static String getAndroidType() {
        return getBrand();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getFactoryId() {
        return getModel();
    }

    public static String getModelName() {
        return getModel();
    }

    public static String getBrandModel() {
        return getModel();
    }

    public static String getDeviceType() {
        return getModel();
    }

    /** The system (ROM) maker. */
    public static String getSystemName() {
        return Build.MANUFACTURER;
    }

    /** The system (ROM) build. */
    public static String getSystemVersion() {
        return Build.DISPLAY;
    }

    /** Phones with fewer than four cores get more time before the injector counts as lost. */
    public static boolean isSlowDevice() {
        return Runtime.getRuntime().availableProcessors() < 4;
    }
}
