package com.dortabex.center.business.otto;

/**
 * The USB state changed.
 */
public class USBEvent extends BaseEvent {
}
