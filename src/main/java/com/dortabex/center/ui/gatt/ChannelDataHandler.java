package com.dortabex.center.ui.gatt;

import com.dortabex.center.bean.GamepadBean;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.GattJoystickEvent;

/**
 * 设备上报的摇杆通道数据 [0x00, keyCode, x, y]（x、y 为有符号字节，±127 为满行程），转为摇杆事件。
 */
public class ChannelDataHandler {

    public static void handle(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }
        BusProvider.post(new GattJoystickEvent(new GamepadBean().keyCode(data[1] & 0xFF)
                .motion(data[2] / 127f, data[3] / 127f)));
    }
}
