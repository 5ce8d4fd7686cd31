package com.dortabex.center.business.otto;

/**
 * The GATT link is up and its services are found.
 */
public class GattConnectEvent extends BaseEvent {
}
