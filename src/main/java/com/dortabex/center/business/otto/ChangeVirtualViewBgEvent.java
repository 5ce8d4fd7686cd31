package com.dortabex.center.business.otto;

/**
 * The injector asks for another background of the virtual controller view.
 */
public class ChangeVirtualViewBgEvent extends BaseEvent {

    public final String background;
    public final int alpha;

    public ChangeVirtualViewBgEvent(String background, int alpha) {
        this.background = background;
        this.alpha = alpha;
    }
}
