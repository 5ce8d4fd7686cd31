/*
 * The start's host runner (not a test): runs the app in Robolectric from its launcher activity with
 * the stand-ins and writes screenshots; details in the class comment.
 */
package com.dortabex.center.stub;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dortabex.center.R;
import com.dortabex.center.application.ServerConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (host runner, not a test): runs the app in its host, Robolectric, from the launcher
 * activity of the manifest, with the API server, injector and controller stand-ins running on this
 * machine and ServerConfig pointed at the server. It plays the device: it brings up the activities
 * and services the app starts, and writes a screenshot of each screen to the build dir's screens
 * folder (target/screens). The user's part is the least that the first launch asks for: allow the
 * permissions, the float window and USB debugging, close the notice, tap the last guide page,
 * choose key mapping for the connected controller (or skip the controller list) and, on the main
 * screen, the first-use hint. A second launch follows, as the app is opened again, and then the
 * statistics alarm's upload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static ApiServer server;
    private static InjectorStandIn injector;
    private final File dir = new File(System.getProperty("build.dir", "target"), "screens");
    private int shots;
    private Activity top;

    @BeforeClass
    public static void startStandIns() throws Exception {
        server = new ApiServer(0);
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        injector = new InjectorStandIn(InjectorStandIn.PORT, 312);
    }

    @AfterClass
    public static void stopStandIns() {
        injector.stop();
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dir.mkdirs();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        new GamepadStandIn(app, "BETOP BD3IN").connectHid(app);

        // First launch: guide pages and the notice, then the tutorial.
        launch(app);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        if (notice != null && notice.isShowing()) {
            shot("notice");
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ViewPager guide = top.findViewById(R.id.viewpager);
        if (guide != null && guide.getAdapter() != null) {
            guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
            run(500);
            shot("guide");
            View last = top.findViewById(R.id.tv_splash_tips);
            if (last != null) {
                last.performClick();
            }
        }
        follow();
        // The controller list: the connected controller brings the choice of mode, and key mapping
        // its activation tutorial; with none, its skip button leads to the main screen.
        for (int id : new int[]{R.id.btn_mapping_mode, R.id.tv_skip_connect}) {
            View button = top.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                follow();
            }
        }
        View hint = top.findViewById(R.id.look_rl);
        if (hint != null && hint.getVisibility() == View.VISIBLE) {
            hint.performClick();
        }

        // Opened again: the splash leads to the main screen.
        launch(app);
        follow();
        // Half an hour on, the statistics alarm starts the upload of the events recorded so far.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        run(1500);
        System.out.println("StartApp: " + shots + " screenshots in " + dir.getAbsolutePath());
    }

    /** Starts the launcher activity that the manifest names. */
    private void launch(Application app) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app, found.get(0).activityInfo.name);
        open(intent);
        run(1500);
        shot(top.getClass().getSimpleName());
    }

    /** Brings up what the app starts until it starts nothing more. */
    private void follow() throws Exception {
        for (int quiet = 0; quiet < 4; ) {
            run(1000);
            Intent next = shadowOf(app()).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            if (next == null || !next.getComponent().getPackageName().equals(app().getPackageName())) {
                quiet++;
                continue;
            }
            quiet = 0;
            open(next);
            run(1500);
            shot(top.getClass().getSimpleName());
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        top = Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper for the given time, starting the services the app asks for. */
    @SuppressWarnings("unchecked")
    private void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                if (service.getComponent() == null) {
                    continue;
                }
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                    Robolectric.buildService(cls, service).create().startCommand(0, 1);
                } catch (RuntimeException e) {
                    System.out.println("StartApp: service " + service.getComponent().getShortClassName() + " stopped: " + e);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    private void shot(String name) throws Exception {
        View root = top.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
