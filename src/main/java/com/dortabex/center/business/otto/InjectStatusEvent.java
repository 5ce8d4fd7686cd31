package com.dortabex.center.business.otto;

/**
 * The link to the injector went up (true) or down (false).
 */
public class InjectStatusEvent extends BaseEvent {

    private final boolean connected;

    public InjectStatusEvent(boolean connected) {
        this.connected = connected;
    }

    /** True when the link went down. */
    public boolean getDisconnect() {
        return !connected;
    }
}
