package com.dortabex.center.business.otto;

/**
 * The app's theme was changed.
 */
public class ThemeChangeEvent extends BaseEvent {
}
