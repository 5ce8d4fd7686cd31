package com.dortabex.center.business.otto;

/**
 * A screen capture is ready.
 */
public class ScreenCAPEvent extends BaseEvent {
}
