package com.dortabex.center.bean;

/**
 * 当前手柄的子类型与支持的按键位掩码（由设备 "PKL" 应答或连接时的默认值给出）
 */
public class DeviceInfo {
    public static int subClass;
    public static int supportKeys;
}
