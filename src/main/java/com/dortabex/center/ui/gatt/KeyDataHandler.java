package com.dortabex.center.ui.gatt;

import com.dortabex.center.bean.GamepadBean;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.GattJoystickEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备上报的按键数据 [0x01, keyCode, action]，转为手柄按键事件。
 */
public class KeyDataHandler {

    /**
     * Template key name to the device's name for that key; a name without an entry is the same on
     * both sides.
     */
    public static final Map<String, String> keyNameMap = new HashMap<>();

    public static void handle(byte[] data) {
        if (data == null || data.length < 3) {
            return;
        }
        BusProvider.post(new GattJoystickEvent(new GamepadBean().keyCode(data[1] & 0xFF).action(data[2])));
    }
}
