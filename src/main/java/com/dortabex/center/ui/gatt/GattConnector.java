package com.dortabex.center.ui.gatt;

import com.dortabex.center.application.ZApplication;

/**
 * 后台自动连接：InjectService 运行期间每 10 秒检查一次，HID 已连接而 GATT 未连上的手柄会被重新连接。
 */
public class GattConnector {

    private static final long CHECK_INTERVAL = 10000;

    private static final GattConnector instance = new GattConnector();

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            GattManager2.getInstance().checkConnection();
            ZApplication.runDelayed(this, CHECK_INTERVAL);
        }
    };

    public static GattConnector getInstance() {
        return instance;
    }

    public void start() {
        ZApplication.cancelTask(checkTask);
        ZApplication.runDelayed(checkTask, CHECK_INTERVAL);
    }

    public void stop() {
        ZApplication.cancelTask(checkTask);
    }
}
