package com.dortabex.center.business.otto;

/**
 * A USB device or host link was connected (true) or disconnected (false).
 */
public class USBEvents extends BaseEvent {

    private final boolean connect;

    public USBEvents(boolean connect) {
        this.connect = connect;
    }

    public boolean isConnect() {
        return connect;
    }
}
