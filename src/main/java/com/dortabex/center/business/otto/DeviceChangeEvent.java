package com.dortabex.center.business.otto;

/**
 * The connected controller changed.
 */
public class DeviceChangeEvent extends BaseEvent {
}
