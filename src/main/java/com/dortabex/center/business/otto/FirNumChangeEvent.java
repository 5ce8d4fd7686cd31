package com.dortabex.center.business.otto;

/**
 * The controller's firmware number was read.
 */
public class FirNumChangeEvent extends BaseEvent {
}
