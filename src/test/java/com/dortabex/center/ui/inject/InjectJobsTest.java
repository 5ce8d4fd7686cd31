package com.dortabex.center.ui.inject;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.stub.InjectorStandIn;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.service.InjectService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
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

    @Before
    public void setUp() throws Exception {
        // no controller, as at a process start (an earlier test of this JVM may have left one)
        AppState.deviceAddress = "";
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
        Robolectric.buildService(InjectService.class).create().startCommand(0, 1);
        await(() -> SocketClient.isConnect && SocketClient.injectVersion == 312
                && injector.received("Client_PkgName#").size() > 0);
    }

    @After
    public void tearDown() throws Exception {
        injector.stop();
        await(() -> !SocketClient.isConnect);
    }

    /** Runs the main looper, letting its clock follow, until condition holds (20 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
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
        await(() -> smallKeyView() != null);

        injector.gameStopped();
        await(() -> smallKeyView() == null);
        assertEquals("", AppState.userToken);
    }

    @Test
    public void rotationToPortraitReachesTheInjector() throws Exception {
        AppState.isFirstLaunch = false;
        // the poll may have sent the start's portrait already: wait for one after the turn
        final int sent = injector.received("currRotation#0").size();
        AppState.screenWidth = 1;
        WindowManager wm = (WindowManager) ZApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        await(() -> AppState.screenWidth == 0 && injector.received("currRotation#0").size() > sent);
    }

    private static JsonObject last(InjectorStandIn injector, String action) {
        java.util.List<JsonObject> list = injector.received(action);
        return list.get(list.size() - 1);
    }

    private static Object smallKeyView() throws Exception {
        Field field = FloatWindow.class.getDeclaredField("smallKeyView");
        field.setAccessible(true);
        return field.get(FloatWindow.getInstance());
    }
}
