package com.dortabex.center.business.otto;

/**
 * The app's language was changed.
 */
public class LanguageChangeEvent extends BaseEvent {
}
