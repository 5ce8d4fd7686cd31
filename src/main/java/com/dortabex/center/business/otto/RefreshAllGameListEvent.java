package com.dortabex.center.business.otto;

/**
 * The game lists must be read again.
 */
public class RefreshAllGameListEvent extends BaseEvent {
}
