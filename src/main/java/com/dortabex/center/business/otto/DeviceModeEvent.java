package com.dortabex.center.business.otto;

/**
 * The controller reported its mode.
 */
public class DeviceModeEvent extends BaseEvent {
}
