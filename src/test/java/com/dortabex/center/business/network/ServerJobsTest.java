package com.dortabex.center.business.network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;

import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.FirmwareBean;
import com.dortabex.center.business.device.FirmwareManager;
import com.dortabex.center.business.device.GameTimeReporter;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.receiver.NetworkChangeReceiver;
import com.dortabex.center.ui.gatt.GattManager2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls of the app's own code reaching the API server stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void activationOnNetworkChangeStoresTheDeviceId() throws Exception {
        SettingsStore.getInstance().putString("key_device_id", "");
        new NetworkChangeReceiver().onReceive(ZApplication.getAppContext(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerRule.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SettingsStore.getInstance().getString("key_device_id", "").startsWith("DEV");
            }
        });
        // the token carried the 14 device fields
        assertEquals(14, rule.server.calls("activate").get(0).params.size());
    }

    /** Waits until no gameTime request runs, with its replies handled on the main looper. */
    private static void gameTimeSettled() throws Exception {
        final Map<String, ?> running = ReflectionHelpers.getStaticField(ApiConfig.class, "RUNNING");
        ServerRule.await(() -> {
            synchronized (running) {
                return !running.containsKey("gameTime");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameTimeEndReportClosesTheLogItsStartOpened() throws Exception {
        GameTimeReporter reporter = GameTimeReporter.getInstance();
        reporter.report("com.example.racer", true);
        gameTimeSettled();
        // the first session's end report finds no server
        String server = System.getProperty(ServerConfig.SERVER_PROPERTY);
        System.setProperty(ServerConfig.SERVER_PROPERTY, "http://127.0.0.1:1/");
        reporter.report("com.example.racer", false);
        gameTimeSettled();
        System.setProperty(ServerConfig.SERVER_PROPERTY, server);
        // the next start's reply comes from the cache first, then from the server
        reporter.report("com.example.racer", true);
        gameTimeSettled();
        String opened = ReflectionHelpers.getField(reporter, "lastLogId");
        assertTrue(!TextUtils.isEmpty(opened));
        reporter.report("com.example.racer", false);
        gameTimeSettled();
        assertEquals(opened, rule.server.calls("gameTime").get(2).params.get(2));
    }

    @Test
    public void firmwareCheckOffersOnlyANewerBuild() throws Exception {
        final List<String> outcomes = new ArrayList<>();
        FirmwareManager.CheckCallback cb = new FirmwareManager.CheckCallback() {
            @Override
            public void onNoUpdate() {
                outcomes.add("none");
            }

            @Override
            public void onUpdateAvailable(FirmwareBean item) {
                outcomes.add(item.getFirmwareNum() + " " + item.getDownPath().endsWith("/files/firmware/e1.zip"));
            }
        };
        GattManager2.rawVersion = null;
        // the server's g1 build is 12: the device runs 0x0A, then 0x0C, then 0x0D
        for (String deviceNumber : new String[]{"0A", "0C", "0D"}) {
            GattManager2.firmwareNumber = deviceNumber;
            final int expected = outcomes.size() + 1;
            FirmwareManager.checkUpgrade("g1", false, cb);
            ServerRule.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return outcomes.size() == expected;
                }
            });
        }
        assertEquals("[12 true, none, none]", outcomes.toString());
        assertEquals(32, SettingsStore.getInstance().getInt("handlegradid", 0));
    }
}
