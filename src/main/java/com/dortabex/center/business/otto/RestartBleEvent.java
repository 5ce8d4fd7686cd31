package com.dortabex.center.business.otto;

/**
 * The Bluetooth link must be restarted.
 */
public class RestartBleEvent extends BaseEvent {
}
