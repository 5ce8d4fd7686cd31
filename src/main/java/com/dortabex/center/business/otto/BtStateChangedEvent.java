package com.dortabex.center.business.otto;

/**
 * The Bluetooth adapter's state (BluetoothAdapter.STATE_*).
 */
public class BtStateChangedEvent extends BaseEvent {

    private final int state;

    public BtStateChangedEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
