package com.dortabex.center.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.dortabex.center.R;
import com.dortabex.center.Screens;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.stub.ApiServer;
import com.dortabex.center.ui.fragment.ActivateTutorialFragment;
import com.dortabex.center.ui.fragment.AddGameFragment;
import com.dortabex.center.ui.fragment.BluetoothPairFragment;
import com.dortabex.center.ui.fragment.ConnectFragment;
import com.dortabex.center.ui.fragment.DfuUpdateFragment;
import com.dortabex.center.ui.fragment.FirstConnectFragment;
import com.dortabex.center.ui.fragment.GameSearchFragment;
import com.dortabex.center.ui.fragment.GattConnectFragment;
import com.dortabex.center.ui.fragment.JoystickDevListFragment;
import com.dortabex.center.ui.fragment.LanguageFragment;
import com.dortabex.center.ui.fragment.MappingFragment;
import com.dortabex.center.ui.fragment.ModeFragment;
import com.dortabex.center.ui.fragment.PageNavigator;
import com.dortabex.center.ui.fragment.SettingFragment;
import com.dortabex.center.ui.fragment.ThemeSettingFragment;
import com.dortabex.center.ui.fragment.UpgradeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.dortabex.center.ui.gatt.GattTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-3: the splash's three paths, the main screen's tabs and device panel, and every page id
 * in SubActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void grantBluetooth() {
        // Granted at install on a device (targetSdk 28).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
    }

    private static Intent awaitStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void firstLaunchShowsGuideAndNoticeAndWithoutStorageOpensAppSettingsElseTheControllerList() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = splash.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Storage permission is not granted: the last page's button sends the user to the app
        // settings instead of going on.
        View lastPage = (View) pager.getAdapter().instantiateItem(new android.widget.FrameLayout(splash), 2);
        lastPage.findViewById(R.id.tv_splash_tips).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(splash).getNextStartedActivity().getAction());
        assertFalse(splash.isFinishing());
        // With it, the button opens the list of controllers from "handlelist", as a first connect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lastPage.findViewById(R.id.tv_splash_tips).performClick();
        Intent next = awaitStarted(splash);
        // The server comes up only now: an ad from the splash's activation would be fetched on the
        // AsyncTask thread and wait there on a main looper that no later test runs.
        String closed = System.getProperty(ServerConfig.SERVER_PROPERTY);
        ApiServer server = new ApiServer(0);
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        try {
            SubActivity list = screens.show(Robolectric.buildActivity(SubActivity.class, next));
            assertTrue(list.getCurrentFragment() instanceof FirstConnectFragment);
            RecyclerView grid = list.findViewById(R.id.rvBaseRecycler);
            View skip = list.findViewById(R.id.tv_skip_connect);
            await(() -> skip.getVisibility() == View.VISIBLE && grid.getAdapter().getItemCount() == 4);
            grid.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent pair = awaitStarted(list);
            assertEquals(4118, pair.getIntExtra("fragment_type", 0));
            assertTrue(pair.getBundleExtra("args").getBoolean("firstConnect"));
            // row 3 of the list holds the BLE pads: their page scans and connects over GATT
            grid.findViewHolderForAdapterPosition(2).itemView.performClick();
            Intent scan = awaitStarted(list);
            assertEquals(4161, scan.getIntExtra("fragment_type", 0));
            // linked and Back in the key tester: the scan page hands 8196 back, and the list goes on
            shadowOf(list).receiveResult(scan, 8196, null);
            assertEquals(MainActivity.class.getName(), awaitStarted(list).getComponent().getClassName());
            skip.performClick();
            assertEquals(MainActivity.class.getName(), awaitStarted(list).getComponent().getClassName());
        } finally {
            server.stop();
            System.setProperty(ServerConfig.SERVER_PROPERTY, closed);
        }
    }

    @Test
    public void laterLaunchShowsDefaultImageThenMain() throws Exception {
        SettingsStore.getInstance().putBoolean("first_enter", false);
        SettingsStore.getInstance().putString("splash_img_path", "");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.tv_skip).getVisibility());
        assertEquals(MainActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cachedAdShowsCountdownAndSkipLeads() throws Exception {
        SettingsStore.getInstance().putBoolean("first_enter", false);
        String url = "http://127.0.0.1/ad.png";
        SettingsStore.getInstance().putString("splash_img_path", url);
        File dir = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "picturePath"), "pic");
        dir.mkdirs();
        new File(dir, com.dortabex.center.common.view.HashUtils.hash(url)).createNewFile();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View skip = splash.findViewById(R.id.tv_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(MainActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
    }

    @Test
    public void mainShowsGamesThenSettingsTogglesDevicePanelAndLeavesOnSecondBack() {
        SettingsStore.getInstance().putBoolean("first_enter", false);
        MainActivity main = screens.show(Robolectric.buildActivity(MainActivity.class));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabContent) instanceof MappingFragment);

        main.findViewById(R.id.rl_setting).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabContent) instanceof SettingFragment);

        main.findViewById(R.id.ll_index_device).performClick();
        PopupWindow panel = ReflectionHelpers.getField(main, "popupWindow");
        assertTrue(panel.isShowing());
        main.findViewById(R.id.ll_index_device).performClick();
        assertFalse(panel.isShowing());

        pressBack(main);
        assertEquals(main.getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void everyPageIdOpensInSubActivity() {
        Object[][] pages = {{4117, JoystickDevListFragment.class}, {4118, BluetoothPairFragment.class},
                {4161, GattConnectFragment.class}, {4163, MappingFragment.class}, {4168, ModeFragment.class},
                {4169, AddGameFragment.class}, {4170, GameSearchFragment.class}, {4176, ThemeSettingFragment.class},
                {4177, LanguageFragment.class}, {4180, ActivateTutorialFragment.class},
                {4182, FirstConnectFragment.class}, {4183, DfuUpdateFragment.class},
                {4184, ConnectFragment.class}, {4185, UpgradeFragment.class}};
        // The firmware page is opened for a connected controller (PageNavigator.showFirmwareUpdate).
        Bundle args = new Bundle();
        args.putString("handleName", "BETOP AX1");
        for (Object[] page : pages) {
            Intent intent = PageNavigator.createIntent(RuntimeEnvironment.getApplication(), (Integer) page[0], args);
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            SubActivity sub = screens.show(Robolectric.buildActivity(SubActivity.class, intent));
            assertEquals(page[1], sub.getCurrentFragment().getClass());
        }
    }
}
