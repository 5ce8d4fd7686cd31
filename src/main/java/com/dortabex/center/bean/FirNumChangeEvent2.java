package com.dortabex.center.bean;

import com.dortabex.center.business.otto.BaseEvent;

/**
 * The device panel read the controller's firmware number again.
 */
public class FirNumChangeEvent2 extends BaseEvent {
}
