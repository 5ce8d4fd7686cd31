package com.dortabex.center.business.otto;

/**
 * The GATT link to the named controller went up or down.
 */
public class GattStatusChangeEvent extends BaseEvent {

    public final boolean connected;
    public final String name;

    public GattStatusChangeEvent(boolean connected, String name) {
        this.connected = connected;
        this.name = name;
    }
}
