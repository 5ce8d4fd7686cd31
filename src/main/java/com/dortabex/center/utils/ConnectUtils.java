package com.dortabex.center.utils;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.ui.gatt.GattManager2;

/**
 * GATT 自动重连：延时后检查已连接的手柄，未建立 GATT 链路时重新连接。
 */
public class ConnectUtils {

    private static final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            GattManager2.getInstance().checkConnection();
        }
    };

    /**
     * A later call replaces a pending one, so a burst of calls leads to one check.
     */
    public static void reconnectDelayed(long delayMillis) {
        ZApplication.cancelTask(checkTask);
        ZApplication.runDelayed(checkTask, delayMillis);
    }

    public static void notifyAutoConnect(long delayMillis) {
        reconnectDelayed(delayMillis);
    }
}
