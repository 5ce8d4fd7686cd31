/*
 * Event with no fields; its type alone is what subscribers receive.
 */
package com.dortabex.center.business.otto;

public class CheckUpdateVersion extends BaseEvent {
    public CheckUpdateVersion() {

    }

}
