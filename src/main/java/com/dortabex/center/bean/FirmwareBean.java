package com.dortabex.center.bean;

/**
 * A firmware build the server offers: its number (decimal text), download path and upgrade id.
 */
public class FirmwareBean {
    private String firmwareNum;
    private String downPath;
    private int gradId;
    private String usbFirmwareNum;

    public String getFirmwareNum() {
        return firmwareNum;
    }

    public String getDownPath() {
        return downPath;
    }

    public int getGradId() {
        return gradId;
    }

    public String getUsbFirmwareNum() {
        return usbFirmwareNum;
    }
}
