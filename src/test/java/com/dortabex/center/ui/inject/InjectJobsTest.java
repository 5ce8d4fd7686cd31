package com.dortabex.center.ui.inject;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.bean.PackageBean;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.stub.InjectorStandIn;
import com.dortabex.center.ui.activity.PreviewPictureActivity;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.service.InjectService;
import com.dortabex.center.ui.widget.dialog.ActionFairDialog;
import com.dortabex.center.ui.widget.dialog.WareDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.time.Duration;

import static com.dortabex.center.ui.gatt.GattTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The injector jobs, from InjectService's start, with the injector and API server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class InjectJobsTest {

    static final String GAME = "com.example.racer";

    @Rule
    public ServerRule rule = new ServerRule();
    private InjectorStandIn injector;
    private InjectService service;

    @Before
    public void setUp() throws Exception {
        // no controller, as at a process start (an earlier test of this JVM may have left one)
        AppState.handleName = "";
        AppState.handleType = 0;
        InjectGameManager.mappingLoaded = false;
        InjectGameManager.uninstalledPackages.clear();
        GattManager2.deviceMode = 0;
        DeviceInfo.subClass = 0;
        // granted at install on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        injector = new InjectorStandIn(InjectorStandIn.PORT, 312);
        // the game is installed and in my games
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        shadowOf(ZApplication.getAppContext().getPackageManager()).installPackage(info);
        InjectGameManager.getInstance().getMineGame().getInfos().put(GAME, info.applicationInfo);
        MineGameManager.getInstance().refreshGames(false, null);
        service = Robolectric.buildService(InjectService.class).create().startCommand(0, 1).get();
        await(() -> SocketClient.isConnect && SocketClient.injectVersion == 312
                && injector.received("Client_PkgName#").size() > 0);
    }

    @After
    public void tearDown() throws Exception {
        injector.stop();
        await(() -> !SocketClient.isConnect);
    }

    /** Lets fake time pass in steps, giving the service's handler thread real time to keep pace. */
    static void pass(int seconds, int step) throws InterruptedException {
        for (int s = 0; s < seconds; s += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(step));
            Thread.sleep(30);
        }
    }

    @Test
    public void linkHandshakeReportsTheVirtualDevice() throws Exception {
        assertEquals(1, injector.received("verify#Joyu").size());
        assertEquals("3.1.2", SocketClient.injectVersionName);
        // no controller and the virtual toggle on: the virtual device, as version 312 allows
        await(() -> injector.received("subClass#3VIRTUAL_DEVICE").size() > 0);
        assertTrue(SocketClient.getInstance().isConnect());
    }

    @Test
    public void gameListReachesTheInjectorGzipped() throws Exception {
        await(() -> MineGameManager.getInstance().findGame(GAME) != null);
        injector.send("set_game");
        await(() -> !injector.received("set_game").isEmpty()
                && InjectorStandIn.games(last(injector, "set_game")).contains(GAME));
        // version 312 is not "new": the list goes as a gzip string
        assertTrue(last(injector, "set_game").get("games").isJsonPrimitive());
    }

    @Test
    public void gameStartSendsTheServerTemplateAndShowsTheSmallKeys() throws Exception {
        injector.gameStarted(GAME);
        // no stored template: an empty one first, then the server's keymapExkey template
        await(() -> {
            for (JsonObject msg : injector.received("set_key")) {
                if (InjectorStandIn.template(msg).has("normalKeyList")) {
                    return true;
                }
            }
            return false;
        });
        // the virtual device skips the mode switch but gets the game's mouse speed (default 50)
        assertEquals(1, injector.received("mouseSpeed#50.0").size());
        await(() -> window("smallKeyView") != null);

        injector.gameStopped();
        await(() -> window("smallKeyView") == null);
        assertEquals("", AppState.gamePackage);
    }

    @Test
    public void gestureRockerSizeReachesTheInjectorScaledOnce() throws Exception {
        float scaleY = InjectGameManager.scaleY;
        InjectGameManager.scaleY = 2f;
        try {
            InjectKeyManager.getInstance().sendTemplate(new Gson().fromJson("{\"packageName\":\"" + GAME + "\","
                    + "\"normalKeyList\":[{\"keyName\":\"A\",\"multiFunctionKeyList\":[{\"keyMode\":3,\"gestureProp\":"
                    + "{\"gestureList\":[{\"type\":2,\"rockerSize\":100,\"posList2\":[{\"x\":1,\"y\":1},"
                    + "{\"x\":2,\"y\":2,\"action\":1}]}]}}]}]}", KeyMappingData.KeyTemplate.class));
            await(() -> !injector.received("set_key").isEmpty()
                    && InjectorStandIn.template(last(injector, "set_key")).toString().contains("\"rockerSize\":200"));
        } finally {
            InjectGameManager.scaleY = scaleY;
        }
    }

    @Test
    public void editWindowOpensTheScreenshotCompareThatAsksForACapture() throws Exception {
        injector.gameStarted(GAME);
        injector.send("code|108|1");  // the start key: the edit window
        await(() -> window("adapterView") != null);
        window("adapterView").findViewById(R.id.tv_image_compare).performClick();
        View panel = window("imageCompareView");
        await(() -> panel.isAttachedToWindow() && ((ImageView) panel.findViewById(R.id.iv_sample)).getDrawable() != null);
        panel.findViewById(R.id.tv_start_compare).performClick();
        await(() -> !injector.received("requestShot=1").isEmpty());
        PreviewPictureActivity consent = Robolectric.buildActivity(PreviewPictureActivity.class,
                awaitStarted(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class)).create().get();
        assertEquals(18, shadowOf(consent).getNextStartedActivityForResult().requestCode);
        panel.findViewById(R.id.tv_compare_cancel).performClick();
        assertNull(window("imageCompareView"));
        injector.gameStopped();
        await(() -> window("adapterView") == null);
    }

    @Test
    public void rotationToPortraitReachesTheInjector() throws Exception {
        AppState.isFirstLaunch = false;
        // the poll may have sent the start's portrait already: wait for one after the turn
        final int sent = injector.received("currRotation#0").size();
        AppState.screenRotation = 1;
        WindowManager wm = (WindowManager) ZApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        await(() -> AppState.screenRotation == 0 && injector.received("currRotation#0").size() > sent);
    }

    @Test
    public void startLoadsTheCloudGameListInTheForeground() throws Exception {
        await(() -> InjectGameManager.mappingLoaded);
        assertTrue(!rule.server.calls("mapping").isEmpty());
        assertEquals(Arrays.asList(GAME, "com.example.shooter"), InjectGameManager.cloudPackageNames);
        // of the cloud games, the one not installed here
        List<String> missing = new ArrayList<>();
        for (PackageBean bean : InjectGameManager.uninstalledPackages) {
            missing.add(bean.getPackname());
        }
        assertEquals(Collections.singletonList("com.example.shooter"), missing);

        assertEquals(10086, shadowOf(service).getLastForegroundNotificationId());
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(nm.getNotificationChannel(channel) != null);
    }

    @Test
    public void firstLaunchRetriesActivationThenRechecksTheGameList() throws Exception {
        SettingsStore.getInstance().putString("key_device_id", "");
        AppState.isFirstLaunch = true;
        Robolectric.buildService(InjectService.class).create();
        AppState.isFirstLaunch = false;
        // no server at first: the tries at 3 and 8 s fail
        String server = System.getProperty(ServerConfig.SERVER_PROPERTY);
        System.setProperty(ServerConfig.SERVER_PROPERTY, "http://127.0.0.1:1/");
        pass(10, 1);
        assertEquals("", SettingsStore.getInstance().getString("key_device_id", ""));
        System.setProperty(ServerConfig.SERVER_PROPERTY, server);
        await(() -> SettingsStore.getInstance().getString("key_device_id", "").startsWith("DEV"));

        // with an id the tries stop; the loaded game list is checked again after 5 minutes
        pass(10, 1);
        final int activations = rule.server.calls("activate").size();
        final int checks = rule.server.calls("mapping").size();
        pass(300, 5);
        await(() -> rule.server.calls("mapping").size() > checks);
        assertEquals(activations, rule.server.calls("activate").size());
    }

    @Test
    public void missingInjectorBringsTheWareThenTheFailDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pass(3, 1); // the connected injector's version is noted
        injector.stop();
        ActivityController<WareDialog> ware = Robolectric.buildActivity(WareDialog.class,
                awaitStarted(app, WareDialog.class)).setup();
        try {
            // still no injector two minutes on, the prompt on top: activation failed
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(app, WareDialog.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(top));
            pass(125, 5);
            awaitStarted(app, ActionFairDialog.class);
            // the injector is back: the prompt closes
            injector = new InjectorStandIn(InjectorStandIn.PORT, 312);
            await(() -> ware.get().isFinishing());
        } finally {
            ware.destroy();
        }
    }

    private static Intent awaitStarted(Application app, Class<?> activity) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = activity.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void injectorMessagesShowTheTipsAndTheCursor() throws Exception {
        injector.send("toast#Press A to jump");
        await(() -> window("handleTipsView") != null && window("handleTipsView").isAttachedToWindow()
                && "Press A to jump".equals(((TextView) window("handleTipsView")).getText().toString()));
        await(() -> window("handleTipsView") == null);

        injector.send("showMouse#{\"x\":10,\"y\":20}");
        await(() -> window("mouseView") != null && !injector.received("showMouse").isEmpty());
        assertEquals(20f, window("mouseView").getY(), 0f);
        // the virtual device has no mouse: a tip says so
        assertTrue(window("handleTipsView") != null);
        injector.send("move_mouse#{\"x\":30,\"y\":40}");
        await(() -> window("mouseView").getX() == 30f);
        closeMouse(() -> injector.send("closeMouse"));
    }

    @Test
    public void huaweiTakesTheCursorMessagesOverUdp() throws Exception {
        // Huawei on Android 10+: the app asks for the mouse messages over UDP as well
        ShadowBuild.setManufacturer("HUAWEI");
        injector.send("version:312");
        await(() -> !injector.received("udp_start").isEmpty());
        try (DatagramSocket udp = new DatagramSocket()) {
            await(() -> {
                udp.send(datagram("showMouse#{\"x\":5,\"y\":6}"));
                return window("mouseView") != null;
            });
            closeMouse(() -> udp.send(datagram("closeMouse")));
        }
    }

    private static DatagramPacket datagram(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new DatagramPacket(bytes, bytes.length, InetAddress.getLocalHost(), 6668);
    }

    private interface Send {
        void run() throws Exception;
    }

    /** Sends a closeMouse; the cursor goes, the app confirms it to the injector, the tips time out. */
    private void closeMouse(Send send) throws Exception {
        final int sent = injector.received("closeMouse").size();
        send.run();
        await(() -> window("mouseView") == null && injector.received("closeMouse").size() > sent
                && window("handleTipsView") == null);
    }

    private static JsonObject last(InjectorStandIn injector, String action) {
        java.util.List<JsonObject> list = injector.received(action);
        return list.get(list.size() - 1);
    }

    /** One of FloatWindow's floating windows, null while it is not shown. */
    private static View window(String name) throws Exception {
        Field field = FloatWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(FloatWindow.getInstance());
    }
}
