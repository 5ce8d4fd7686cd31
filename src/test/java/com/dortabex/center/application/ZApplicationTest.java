package com.dortabex.center.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bus delivering on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ZApplicationTest {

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
