package com.dortabex.center.ui.gatt;

/**
 * 写入 7312 的指令标识：帧为 [0x10, 三字节标识, 数据...]，设备以 [0x11/0x12, 同一标识, ...] 应答。
 * Each tag is three ASCII bytes (0x10-0x7F), the range convertResponse can match.
 */
public class GattCommand {
    public static final byte[] ROTATION = tag("ROT");
    public static final byte[] MOUSE_SPEED = tag("MSP");
    public static final byte[] PVM = tag("PVM");
    public static final byte[] DEVICE_MODE = tag("DMD");
    /** The device confirms a mode switch with "11 4D 4F 44" ("MOD"). */
    public static final byte[] SWITCH_MODE = tag("MOD");
    public static final byte[] NATIVE_INJECT = tag("NTV");
    public static final byte[] VIRTUAL_MOUSE = tag("VMS");
    public static final byte[] SWITCH_STATE = tag("SWS");
    public static final byte[] DEAD_ZONE = tag("DZN");
    public static final byte[] KEY_VALUE = tag("KEY");
    public static final byte[] DELAYED_CONFIG = tag("DLY");
    public static final byte[] KEYBOARD_USB = tag("USB");
    public static final byte[] BATTERY = tag("BAT");
    public static final byte[] DEVICE_INFO = tag("INF");
    public static final byte[] PROJECTION = tag("PRJ");
    public static final byte[] FPS_SELECT = tag("FPS");
    public static final byte[] DIR_MOUSE = tag("MOU");
    public static final byte[] DATE = tag("DAT");

    private static byte[] tag(String name) {
        return new byte[]{(byte) name.charAt(0), (byte) name.charAt(1), (byte) name.charAt(2)};
    }
}
