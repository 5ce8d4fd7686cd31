package com.dortabex.center.business.otto;

/**
 * The controller's battery level, in percent.
 */
public class BatteryEvent extends BaseEvent {

    private final int battery;

    public BatteryEvent(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }
}
