package com.dortabex.center.ui.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.dortabex.center.R;
import com.dortabex.center.Screens;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.device.UpdateManager;
import com.dortabex.center.business.network.ServerRule;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.PackageInstallEvent;
import com.dortabex.center.business.otto.USBEvents;
import com.dortabex.center.common.file.StorageDirs;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.FileUtils;
import com.dortabex.center.common.view.HashUtils;
import com.dortabex.center.keepalive.service.AlivePlayService;
import com.dortabex.center.stub.GamepadStandIn;
import com.dortabex.center.stub.InjectorStandIn;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.activity.SplashActivity;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.utils.ChannelManager;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.dortabex.center.ui.gatt.GattTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 (update dialog), 28-30: the in-app update download, the statistics upload, the
 * runtime receivers, USB and the keep-alive audio.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public final Screens screens = new Screens();

    @Rule
    public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onInstall(PackageInstallEvent event) {
        events.add(event.packageName);
    }

    @Subscribe
    public void onUsb(USBEvents event) {
        events.add("usb " + event.isConnect());
    }

    @Before
    public void listen() {
        // Granted at install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BusProvider.register(this);
    }

    @After
    public void close() {
        BusProvider.unregister(this);
        UpdateManager.getInstance().handleUpdate(null);
    }

    /** The next started service of that class, skipping the others. */
    private Intent started(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void updateFromActivationIsOfferedAndStartsTheInAppDownload() throws Exception {
        SettingsStore.getInstance().putBoolean("first_enter", false);
        SettingsStore.getInstance().putString("splash_img_path", "");
        screens.show(Robolectric.buildActivity(SplashActivity.class));
        await(() -> UpdateManager.getInstance().getUpdateInfo() != null);

        screens.show(Robolectric.buildActivity(MainActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2: faster key mapping.", shadowOf(dialog).getMessage().toString());
        // No market or browser app resolves here: the Update button downloads in the app.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = started(UpdateDownService.class);
        assertEquals(rule.server.getBaseUrl() + "files/app/center.apk", download.getStringExtra("url"));
        assertEquals("149", download.getStringExtra("size"));
    }

    @Test
    public void pausedSystemDownloadFallsBackToOkHttpAndInstalls() throws Exception {
        String url = rule.server.getBaseUrl() + "files/app/center.apk";
        Robolectric.buildService(UpdateDownService.class, new Intent(app, UpdateDownService.class)
                .putExtra("url", url).putExtra("size", "149")).create().startCommand(0, 1);
        // The system download pauses before its first byte (as with no network it may use).
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = SettingsStore.getInstance().getLong("download_id", -1L);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_PAUSED);
        app.getContentResolver().notifyChange(UpdateDownService.downloadsUri, null);

        File apk = new File(ZApplication.getExternalStoragePath() + "/Download/demoapp/" + HashUtils.hash(url) + ".apk");
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(149, apk.length());
        assertEquals("android.intent.action.INSTALL_PACKAGE", install[0].getAction());
        assertEquals("com.dortabex.center.fileProvider", install[0].getData().getAuthority());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("1", lastParam("updateGradNum"));
    }

    private String lastParam(String act) {
        List<String> params = rule.server.calls(act).get(0).params;
        return params.get(params.size() - 1);
    }

    @Test
    public void scheduledUploadSendsClicksAndUntouchedMainReportsAJump() throws Exception {
        // The injector's handshake reports the activation, whose events are recorded locally.
        InjectorStandIn injector = new InjectorStandIn(InjectorStandIn.PORT, 312);
        Robolectric.buildService(InjectService.class).create().startCommand(0, 1);
        File dir = StorageDirs.getStatisticsDir();
        await(() -> FileUtils.readDir(dir).contains("active_success"));
        injector.stop();
        await(() -> !SocketClient.isConnect);
        // ZApplication scheduled the upload at start; its alarm's PendingIntent starts the service.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(30 * 60 * 1000L, alarm.interval);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        StatisticsService service = Robolectric.buildService(StatisticsService.class, intent)
                .create().startCommand(0, 1).get();
        await(() -> !dir.exists());
        String channel = ChannelManager.getChannel();
        assertEquals("[\"active\",\"active_connect\",\"" + channel + "\"], [\"active\",\"active_success\",\""
                + channel + "\"]", rule.server.calls("click").get(0).fields.get("cinfo"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        ActivityController<MainActivity> untouched = Robolectric.buildActivity(MainActivity.class);
        screens.show(untouched);
        screens.close(untouched);
        await(() -> rule.server.calls("deviceJump").size() == 1);
    }

    @Test
    public void runtimeReceiversRefreshGamesOnInstallAndWarnOffline() throws Exception {
        AppState.gameInfoList = null;
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.racer")));
        await(() -> AppState.gameInfoList != null);
        assertEquals("[com.example.racer]", events.toString());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> app.getString(R.string.check_network).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void connectedControllerKeepsSilentAudioAndUsbCameraTurnsProjectionOn() throws Exception {
        boolean recording = AppState.keepAliveFailed;
        AppState.keepAliveFailed = true; // as InjectService sets it when the system keeps it alive
        try {
            AppState.handleName = "";
            GamepadStandIn pad = new GamepadStandIn(app, "BETOP BD3IN");
            pad.mode = 4;
            pad.connectHid(app);
            await(() -> GattManager2.deviceMode == 4 && pad.settings.containsKey("PRJ"));

            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                    + "/" + R.raw.silent), new ShadowMediaPlayer.MediaInfo(1000, 0));
            AlivePlayService service = Robolectric.buildService(AlivePlayService.class, started(AlivePlayService.class))
                    .create().startCommand(0, 1).get();
            assertTrue(shadowOf(service).getLastForegroundNotification() != null);
            MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
            await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
            assertTrue(player.isLooping());

            // a device of class 17 (the projection camera) is plugged in
            UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 17, 0, 0, null, null, "1",
                    new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "1";
                        }
                    });
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
            await(() -> pad.settings.get("PRJ")[1] == 1);
            assertArrayEquals(new byte[]{1, 1}, pad.settings.get("PRJ"));
            assertTrue(events.contains("usb true"));
        } finally {
            AppState.keepAliveFailed = recording;
        }
    }
}
