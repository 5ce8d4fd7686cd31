package com.dortabex.center.business.otto;

/**
 * The first-use hint of the main screen was closed.
 */
public class ShowDialogEvent extends BaseEvent {
}
