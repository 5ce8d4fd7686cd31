package com.dortabex.center.business.otto;

/**
 * The user's key templates were saved or deleted.
 */
public class MyKeyEvent extends BaseEvent {
}
