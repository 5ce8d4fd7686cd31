package com.dortabex.center.business.otto;

/**
 * The device panel must be redrawn.
 */
public class RefreshDeviceViewUIEvent extends BaseEvent {
}
