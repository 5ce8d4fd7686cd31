/*
 * Keeps a single lazily built Otto Bus and wraps post, register and unregister around it, ignoring
 * null arguments. post hands delivery to ZApplication.runOnMainThread, while register and
 * unregister act on the calling thread.
 */
package com.dortabex.center.business.otto;

import com.squareup.otto.Bus;
import com.dortabex.center.application.ZApplication;

public class BusProvider {
    private static Bus BUS;

    private BusProvider() {
    }

    /**
     * Checks BUS again under the class lock, so first callers that race here create only one Bus.
     */
    public static Bus getBus() {
        if (BUS == null) {
            synchronized (BusProvider.class) {
                if (BUS == null) {
                    BUS = new Bus();
                }
            }
        }
        return BUS;
    }

    public static void post(BaseEvent event) {
        if (event == null) {
            return;
        }
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                getBus().post(event);
            }
        });
    }

    public static void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        getBus().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        getBus().unregister(subscriber);
    }
}
