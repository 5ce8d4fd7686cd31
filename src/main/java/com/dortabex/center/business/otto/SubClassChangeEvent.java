package com.dortabex.center.business.otto;

/**
 * The controller's sub class changed.
 */
public class SubClassChangeEvent extends BaseEvent {
}
