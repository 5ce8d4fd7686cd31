package com.dortabex.center.ui.gatt;

import android.os.Looper;

import com.dortabex.center.application.AppState;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Advances the main looper in 50 ms steps (the GATT delays, timers and animations run on it)
 * while the send and transfer threads run, until the condition holds.
 */
public final class GattTestSupport {

    private GattTestSupport() {
    }

    /** No controller linked, as at a process start (an earlier test of this JVM may have left one). */
    public static void noControllerYet() {
        AppState.handleName = "";
        GattManager2.firmwareNumber = "";
        GattManager2.serialNumber = "";
        GattManager2.deviceMode = 0;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
