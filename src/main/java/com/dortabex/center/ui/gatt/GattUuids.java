/*
 * Holds full 128-bit GATT UUID strings in the Bluetooth base-UUID form, with a static map from
 * several of them to readable names.
 */
package com.dortabex.center.ui.gatt;

import java.util.HashMap;

/**
 * 蓝牙 GATT UUID 与名称对照
 */
public class GattUuids {
    private static HashMap<String, String> uuidNames = new HashMap<>();
    /**
     * These public constants are also used as keys in the name map, so changing one changes its
     * lookup too.
     */
    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        uuidNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        uuidNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }


}
