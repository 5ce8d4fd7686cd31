package com.dortabex.center.business.otto;

/**
 * The virtual controller switch changed.
 */
public class VirtualToggleChangeEvent extends BaseEvent {
}
