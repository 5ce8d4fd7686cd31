package com.dortabex.center.business.otto;

/**
 * The side menu button of a page was tapped.
 */
public class DrawLayoutEvent extends BaseEvent {
}
