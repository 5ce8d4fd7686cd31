package com.dortabex.center.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application's runners (order, threads, cancelling), its activity stack, and the bus
 * delivering on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ZApplicationTest {

    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    private Runnable record(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@bg"));
            }
        };
    }

    @Test
    public void mainThreadRunnersKeepOrderAndCancel() {
        ZApplication.runDelayed(record("late"), 200);
        ZApplication.runDelayed(record("early"), 100);
        Runnable cancelled = record("cancelled");
        ZApplication.runDelayed(cancelled, 50);
        ZApplication.cancelTask(cancelled);
        ZApplication.runOnMainThread(record("now"));
        // On the main thread runOnMainThread runs before it returns.
        assertEquals(Collections.singletonList("now@main"), ran);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(2, ran.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("now@main", "early@main", "late@main"), ran);
    }

    @Test
    public void backgroundRunnersLeaveTheMainThreadAndHopBack() throws Exception {
        final CountDownLatch done = new CountDownLatch(3);
        for (final String name : new String[]{"low1", "low2"}) {
            ZApplication.runTaskLow(new Runnable() {
                @Override
                public void run() {
                    record(name).run();
                    done.countDown();
                }
            });
        }
        ZApplication.runTaskHigh(new Runnable() {
            @Override
            public void run() {
                // From a background thread runOnMainThread posts to the main thread.
                ZApplication.runOnMainThread(record("hop"));
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(ran.contains("low1@bg") && ran.contains("low2@bg"));
        assertTrue(!ran.contains("hop@main"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.contains("hop@main"));
    }

    @Test
    public void activityStackGivesTopAndPenultimate() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        assertSame(first.get(), ZApplication.getTopActivity());
        assertNull(ZApplication.getPenultimateActivity());

        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        assertSame(second.get(), ZApplication.getTopActivity());
        assertSame(first.get(), ZApplication.getPenultimateActivity());

        second.destroy();
        assertSame(first.get(), ZApplication.getTopActivity());
        assertNull(ZApplication.getPenultimateActivity());
    }

    public static class Listener {
        final List<Boolean> onMain = new ArrayList<>();

        @Subscribe
        public void onDeviceChange(DeviceChangeEvent event) {
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        }
    }

    @Test
    public void busPostedFromAnyThreadIsDeliveredOnTheMainThread() throws Exception {
        Listener listener = new Listener();
        BusProvider.register(listener);
        try {
            BusProvider.post(new DeviceChangeEvent());
            assertEquals(1, listener.onMain.size());
            Thread poster = new Thread(new Runnable() {
                @Override
                public void run() {
                    BusProvider.post(new DeviceChangeEvent());
                }
            });
            poster.start();
            poster.join();
            assertEquals(1, listener.onMain.size());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(true, true), listener.onMain);
        } finally {
            BusProvider.unregister(listener);
        }
    }
}
