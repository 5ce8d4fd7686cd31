package com.dortabex.center.ui.gatt;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.bluetooth.BluetoothHelper;

/**
 * GATT 初始化前的准备：确保蓝牙助手已取得 HID 代理，以便查找已连接的手柄。
 */
public class GattSetup {

    public static void setup() {
        if (!BluetoothHelper.getInstance().isInitialized()) {
            BluetoothHelper.getInstance().init(ZApplication.getAppContext());
        }
    }
}
