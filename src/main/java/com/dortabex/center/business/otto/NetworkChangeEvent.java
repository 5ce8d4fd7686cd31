package com.dortabex.center.business.otto;

/**
 * The network connection changed.
 */
public class NetworkChangeEvent extends BaseEvent {
}
