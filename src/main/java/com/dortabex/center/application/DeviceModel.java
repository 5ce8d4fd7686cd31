package com.dortabex.center.application;

import com.dortabex.center.business.device.FirmwareManager;

/**
 * What a controller's name tells the firmware update: e.g. "BETOP BD3IN" is brand "BETOP",
 * model "BD3IN", firmware type "bdn3"/"newbdn3", and its boot loader advertises "... BD3IN ...BOOT/OTA".
 */
public class DeviceModel {

    /** Model keys in the order FirmwareManager.resolveDeviceType tests them. */
    private static final String[] MODEL_KEYS = {"W1", "BD3NH", "BD3IN", "G1", "H1", "K1", "E1",
            "2585N2", "BTP-H2", "A1N2", "2650NS", "BTP-G2", "BTP-T1", "BD3S"};

    private final String modelCode;
    private final String modelLabel;
    private final String productName;
    private final String brandName;

    public DeviceModel(String handleName) {
        String name = handleName == null ? "" : handleName.trim();
        modelCode = FirmwareManager.getInstance().resolveDeviceType(name);
        String key = "";
        for (String k : MODEL_KEYS) {
            if (name.contains(k)) {
                key = k;
                break;
            }
        }
        productName = key;
        int space = name.indexOf(' ');
        brandName = space > 0 ? name.substring(0, space) : name;
        modelLabel = space > 0 ? name.substring(space + 1).trim() : name;
    }

    /** Firmware type asked of the server, "" when the model has no firmware updates. */
    public String getModelCode() {
        return modelCode;
    }

    /** The name without its brand, e.g. "BD3IN"; reported with the update's outcome. */
    public String getModelLabel() {
        return modelLabel;
    }

    /** The model key that the boot loader's advertised name contains. */
    public String getProductName() {
        return productName;
    }

    /** The brand that the controller's name contains again after the update. */
    public String getBrandName() {
        return brandName;
    }
}
