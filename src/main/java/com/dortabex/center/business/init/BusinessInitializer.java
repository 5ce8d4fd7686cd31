package com.dortabex.center.business.init;

import android.content.Context;

import com.dortabex.center.business.device.FirmwareManager;
import com.dortabex.center.business.device.MineGameManager;

/**
 * Sets up the device-side managers once Bluetooth is ready: the firmware folder and the game list.
 */
public class BusinessInitializer {

    private static final BusinessInitializer instance = new BusinessInitializer();

    public static BusinessInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        FirmwareManager.getInstance().init(context);
        MineGameManager.getInstance().init(context);
    }
}
