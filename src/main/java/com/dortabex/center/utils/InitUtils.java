/*
 * About 200 ms after being asked, checks whether any attached USB device reports device class 17
 * and passes the answer to GattManager2.setProjectionScreen. Each scheduleUsbDetect call cancels
 * the pending check before posting a new one. A burst of calls therefore ends in a single scan
 * after the last call.
 */
package com.dortabex.center.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.ui.gatt.GattManager2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * USB 设备初始化检测
 */
public class InitUtils {

    /**
     * Holds the most recently posted check so the next call can cancel it. It stays set after the
     * check has run.
     */
    public static Runnable usbDetectTask;
    public static boolean usbDetectFlag;

    public static void scheduleUsbDetect() {
        // 取消之前排队的任务
        if (usbDetectTask != null) {
            ZApplication.cancelTask(usbDetectTask);
        }

        usbDetectTask = new Runnable() {
            @Override
            public void run() {
                Context ctx = ZApplication.getAppContext();

                UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                // A null or empty device list reports false through the call at the end.
                if (deviceList != null && deviceList.size() != 0) {
                    boolean hasUsbCamera = false;
                    Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, UsbDevice> next = iterator.next();
                        String key = next.getKey();
                        UsbDevice value = next.getValue();
                        LogUtils2.logInfo("detectUsbDeviceWithUsbManager: key=" + key + "\n" + "value=" + value);
                        // The scan stops at the first class-17 device. Devices before it are
                        // logged, and devices after it are not visited.
                        if (value.getDeviceClass() == 17) {
                            hasUsbCamera = true;
                            break;
                        }
                    }
                    GattManager2.getInstance().setProjectionScreen(hasUsbCamera, false);
                    return;
                }
                GattManager2.getInstance().setProjectionScreen(false, false);
            }
        };
        ZApplication.runDelayed(usbDetectTask, 200);
    }
}
