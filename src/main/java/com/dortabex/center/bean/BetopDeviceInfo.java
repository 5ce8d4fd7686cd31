package com.dortabex.center.bean;

/**
 * 已连接的品牌手柄：蓝牙名称与地址
 */
public class BetopDeviceInfo {
    private String deviceName;
    private String address;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Handle type kept in AppState.handleType: 2 for the PC keyboard placeholder (keyboard mode),
     * 0 for a brand gamepad.
     */
    public int getOtherDeviceClass() {
        return "BETOP PC KEYBOARD".equals(deviceName) ? 2 : 0;
    }
}
