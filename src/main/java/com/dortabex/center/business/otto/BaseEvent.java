package com.dortabex.center.business.otto;

/**
 * Base of every event posted through BusProvider.
 */
public class BaseEvent {
}
