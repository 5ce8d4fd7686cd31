package com.dortabex.center.business.otto;

/**
 * The controller's projection mode: 1 on, 2 off.
 */
public class ProjectionChangeEvent extends BaseEvent {

    public final int state;

    public ProjectionChangeEvent(int state) {
        this.state = state;
    }
}
