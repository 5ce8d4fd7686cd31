package com.dortabex.center.business.otto;

/**
 * The controller's device information (name, firmware, mode) changed.
 */
public class BleINFChangeEvent extends BaseEvent {
}
