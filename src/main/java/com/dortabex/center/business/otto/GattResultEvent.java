package com.dortabex.center.business.otto;

/**
 * A packet received from the controller over GATT.
 */
public class GattResultEvent extends BaseEvent {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
