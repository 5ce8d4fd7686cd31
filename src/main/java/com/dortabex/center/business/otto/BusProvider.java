package com.dortabex.center.business.otto;

import com.a.a.b;
import com.dortabex.center.application.ZApplication;

/**
 * One shared bus instance, created on the first getBus call.
 */
public class BusProvider {
    private static b BUS;

    private BusProvider() {
    }

    public static b getBus() {
        if (BUS == null) {
            synchronized (BusProvider.class) {
                if (BUS == null) {
                    BUS = new b();
                }
            }
        }
        return BUS;
    }

    /**
     * Null events are ignored. Others go through ZApplication.runOnMainThread before reaching the
     * bus.
     */
    public static void post(BaseEvent event) {
        if (event == null) {
            return;
        }
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                getBus().c(event);
            }
        });
    }

    /**
     * Null subscribers are ignored, here and in unregister.
     */
    public static void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        getBus().a(subscriber);
    }

    public static void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        getBus().b(subscriber);
    }
}
