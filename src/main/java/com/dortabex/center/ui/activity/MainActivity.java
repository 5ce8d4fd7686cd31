/*
 * Main screen: hosts tab fragments behind a custom bottom tab bar, and one of its tabs opens a
 * full-screen device panel instead of switching pages. Creation requests storage permission, reads
 * launch extras (start tab, Bluetooth reset flag), initializes the game and Bluetooth helpers once
 * per process, and may schedule a delayed reconnect to the last device. Resume applies a requested
 * tab switch, re-asks for missing permissions and posts a pending dialog event. Otto subscribers
 * handle update checks, theme and language changes and the return from the add-game page. Two
 * overlay hints are shown on first use, and their dismissal is persisted in settings.
 */
package com.dortabex.center.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.application.AppState;
import com.dortabex.center.bean.UpdateInfo;
import com.dortabex.center.business.bluetooth.BluetoothHelper;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.business.device.StatisticsHelper;
import com.dortabex.center.business.device.UpdateManager;
import com.dortabex.center.business.otto.AddGamePageBackEvent;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.CheckUpdateVersion;
import com.dortabex.center.business.otto.LanguageChangeEvent;
import com.dortabex.center.business.otto.ShowDialogEvent;
import com.dortabex.center.business.otto.ThemeChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.PackageUtils;
import com.dortabex.center.ui.fragment.base.BaseFragmentActivity;
import com.dortabex.center.ui.service.UpdateDownService;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.ui.tools.MainTab;
import com.dortabex.center.ui.widget.BottomTabView;
import com.dortabex.center.ui.widget.DeviceView2;
import com.dortabex.center.ui.widget.InterceptFrameLayout;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.ConnectUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.PermissionUtil;
import com.dortabex.center.utils.ToastUtils;

import java.lang.reflect.Field;

public class MainActivity extends BaseFragmentActivity {
    /**
     * Created in checkStoragePermission during onCreate; onResume, onRequestPermissionsResult and
     * onActivityResult all dereference it, so it must exist before any of them run.
     */
    private PermissionUtil mPermissionUtil;
    /**
     * Assigned in initTabs; the delayed tab switch in onResume and the fragment lookup in
     * onActivityResult rely on it.
     */
    private FragmentTabHost mTabHost;
    private InterceptFrameLayout mContent;

    private MainTab[] mTabs;

    // 蓝牙状态广播
    private BluetoothStateBroadcastReceive mReceiver;

    /**
     * First-enter hint overlay; like mLookRt it gets its click listener from
     * findViewAttachOnclick, so taps arrive in onClick.
     */
    private View mLookRl;
    private LinearLayout mLookRt;

    /**
     * Device panel popup; null until first shown and again after the panel's own close listener
     * dismisses it.
     */
    private PopupWindow popupWindow;
    /**
     * Set when the first-enter hint is dismissed; the next onResume posts one ShowDialogEvent and
     * clears it.
     */
    private boolean isShowDialogOnResume;
    /**
     * Filled by checkUpdate and read later by the update dialog's button handler, so it must be
     * non-null before showUpdateDialog runs.
     */
    private UpdateInfo mInfo;
    private BottomTabView mBottomTabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Runs first so mPermissionUtil exists before onResume and before any permission result
        // arrives.
        checkStoragePermission();
        // tabIndex and intentSrvcIndex read here are consumed by onResume's delayed tab switch.
        readIntentExtras(getIntent());
        initDeviceState();
        BluetoothHelper.getInstance().init(ZApplication.getAppContext());
        // Static flag other code can read to see that the main screen has been created; nothing
        // here resets it.
        appStarted = true;
        GattManager2.getInstance().checkConnection();
        AppState.isHandleConnected = true;
    }

    private void initDeviceState() {
        // 仅在进程内首次进入时初始化
        if (firstLaunch) {
            firstLaunch = false;

            MineGameManager.getInstance().init(getApplicationContext());

            // The guard keeps an already initialized helper from being initialized again.
            if (!BluetoothHelper.getInstance().isInitialized()) {
                BluetoothHelper.getInstance().init(getApplicationContext());
            }
        }


        Log.i("TESTX", "MainActivity" + ":device name = " + AppState.handleName);
        // AppState.handleName must not be null here; an empty value means there is no device to
        // reconnect. The reconnect runs after 2000 ms.
        if (!AppState.handleName.isEmpty() && BluetoothUtils.isAutoReconnectDevice(AppState.handleName)) {
            ConnectUtils.reconnectDelayed(2000L);
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    @Override
    protected <V> V findViewAttachOnclick(int resId) {
        return super.findViewAttachOnclick(resId);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        mLookRl = findViewAttachOnclick(R.id.look_rl);
        initTabs();
        mLookRt = findViewAttachOnclick(R.id.look_rt);

        // The key defaults to true, so on a fresh install the hint is shown and the startup update
        // check is skipped; after hideFirstEnterHint stores false, later creations call
        // checkUpdate(false) when checkUpdateOnStart is set.
        boolean isShowFirstEnter = SettingsStore.getInstance().getBoolean("first_enter", true);
        if (isShowFirstEnter) {
            mLookRl.setVisibility(View.VISIBLE);
        }
        // 升级检测
        if (checkUpdateOnStart && !isShowFirstEnter)
            checkUpdate(false);
    }


    /**
     * True when the launching intent asks for a specific tab; onResume switches to tabIndex once
     * and then clears it.
     */
    private boolean intentSrvcIndex;

    private int tabIndex = 0;//第一个显示的tab

    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // With no extras at all the previous values stay; with a bundle lacking a key, the
            // defaults (tab 0, false, false) overwrite them.
            if (bundle != null) {
                tabIndex = bundle.getInt("index", 0);
                intentSrvcIndex = bundle.getBoolean("isindex", false);

                AppState.resetBle = bundle.getBoolean("resetBle", false);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() is not replaced, but the new extras are stored in fields and onResume, which
        // follows, applies the tab switch.
        readIntentExtras(intent);
    }

    public static boolean appStarted;


    /**
     * False means the next onResume only re-arms the flag instead of asking for the next
     * permission. It is cleared whenever a permission request is in flight, so the resume that
     * follows the system dialog does not prompt again. Only a later resume, for example coming
     * back from another screen, asks again.
     */
    private boolean isResum = false;

    @Override
    public void onResume() {
        super.onResume();

        // Floating overlays from the in-game window are removed whenever this screen becomes
        // visible.
        FloatWindow.getInstance().dismissGuide();
        FloatWindow.getInstance().dismissSmallKeys();
        if (intentSrvcIndex) {
            // The switch runs 300 ms later. Failures are caught, and the flag is only cleared when
            // setCurrentTab succeeds.
            ZApplication.runDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTabHost.setCurrentTab(tabIndex);
                        intentSrvcIndex = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300L);
        }

        if (isResum) {
            mPermissionUtil.requestNextPermission();
        } else {
            isResum = true;
        }
        if (isShowDialogOnResume) {
            isShowDialogOnResume = false;
            BusProvider.post(new ShowDialogEvent());
        }
    }

    private void checkStoragePermission() {
        // A single request for external storage write access, using request code 102; its message
        // strings come from KeyTemplateUtils.
        PermissionUtil.PermissionRequest[] appPermissions = new PermissionUtil.PermissionRequest[1];
        appPermissions[0] = new PermissionUtil.PermissionRequest(
                KeyTemplateUtils.getString(R.string.storage_space),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                KeyTemplateUtils.getString(R.string.read_storage_space),
                102, false, true, true);
        mPermissionUtil = new PermissionUtil(this, appPermissions);

        // Sets isResum to false so the resume right after the system dialog does not re-request.
        if (!mPermissionUtil.areAllGranted()) {
            isResum = false;
            mPermissionUtil.requestNextPermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Sets isResum to false so the resume caused by the permission dialog closing does not
        // trigger another request.
        isResum = false;
        mPermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 103 && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_main;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // transitionPending is a static one-shot flag set elsewhere; it is cleared after every
        // startActivity call, so only the next launch slides in.
        if (transitionPending) {
            overridePendingTransition(R.anim.slide_in,
                    R.anim.slide_no);
        }
        transitionPending = false;
    }


    private void initTabs() {
        mContent = (InterceptFrameLayout) findView(R.id.navigation_content);
        mTabHost = (FragmentTabHost) findViewById(R.id.mineTabHost);
        //第二个参数是fragment的容器的id
        mTabHost.setup(this, getSupportFragmentManager(), R.id.tabContent);
        mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);//隐藏分割线

        // One tab per MainTab constant in declaration order. Each tag is the tab's localized
        // title, which is also the tag onActivityResult uses to find the current fragment.
        mTabs = MainTab.values();
        for (MainTab tab : mTabs) {
            TabHost.TabSpec spec = mTabHost.newTabSpec(getString(tab.getResName()));
            //tab自定义的布局View
            View v = LayoutInflater.from(MainActivity.this).inflate(tab.getLayoutId(), null);
            TextView textView = (TextView) v.findViewById(R.id.tvTabTitle);
            textView.setText(getString(tab.getResName()));
            spec.setIndicator(v);
            mTabHost.addTab(spec, tab.getClz(), null);
        }
        try {
            // An index from the intent that is out of range for the tabs is caught here instead of
            // crashing startup.
            mTabHost.setCurrentTab(tabIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mBottomTabView = (BottomTabView) findViewById(R.id.bottomTabView);
        mBottomTabView.setOnTabClickListener(new BottomTabView.OnTabClickListener() {
            @Override
            public void onTabClick(int number) {
                // Index 2 only toggles the device popup and leaves tabIndex and the visible tab
                // unchanged. For example, tapping 1 shows tab 1, while tapping 2 then keeps tab 1
                // on screen under the panel.
                if (number != 2) {
                    tabIndex = number;
                    mTabHost.setCurrentTab(tabIndex);
                } else {
                    //需要显示popwindow
                    toggleDevicePopup();
                }
            }
        });
    }

    @Override
    protected void initBeforeSetContentView() {
        super.initBeforeSetContentView();
        // Translucent status is set only from API 19 upward, before the content view is inflated.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 12345 re-checks permissions and asks for the next missing one; 4112 is the code the
        // Bluetooth receiver uses for its enable request.
        if (12345 == requestCode) {
            if (!mPermissionUtil.areAllGranted()) {
                mPermissionUtil.requestNextPermission();
            }
        } else if (4112 == requestCode) {
            BluetoothHelper.getInstance().onBluetoothEnableResult();
        }

        // Every result, whatever its code, is forwarded to the fragment of the current tab, found
        // by the tab's tag.
        String tag = mTabHost.getCurrentTabTag();
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    private long lastBackPressTime = 0;
    private final int resultCode = 1052;
    /**
     * Window for a second back press to count as confirmation.
     */
    private long backPressIntervalMs = 1500;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // A second press within 1500 ms falls through to the default back handling;
                // otherwise a toast is shown, the time is stored and the key is consumed. Example:
                // presses at t and t+1200 ms exit, while a press at t+2000 ms shows the toast
                // again. Because lastBackPressTime starts at 0, the first press always shows the
                // toast.
                if (System.currentTimeMillis() - lastBackPressTime <= backPressIntervalMs) {
                } else {
                    ToastUtils.showToastRes(R.string.back_again);
                    lastBackPressTime = System.currentTimeMillis();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }


    // 页面尚未收到触摸事件
    private boolean isClick = true;

    @Override
    protected void onDestroy() {
        if (isClick) {
            StatisticsHelper.reportDeviceJump();
        }
        // Dismissing here keeps the popup from outliving the activity window it is attached to.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Setting the field to null after unregistering keeps a later path from unregistering the
        // same receiver twice.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // For a PC-type handle a command is sent over GATT before teardown.
        if (BluetoothUtils.isPcHandle(AppState.handleName)) {
            GattManager2.getInstance().sendH5Command("7312", "2002");
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.look_rl://首次进入提示
                hideFirstEnterHint();
                break;
            case R.id.look_rt://首次添加游戏提示
                hideAddGameHint();
                break;
        }
    }

    private void hideFirstEnterHint() {
        // The persisted false keeps the hint hidden on later launches and lets bindViews run the
        // startup update check.
        isShowDialogOnResume = true;
        mLookRl.setVisibility(View.GONE);
        SettingsStore.getInstance().putBoolean("first_enter", false);
    }

    private void hideAddGameHint() {
        mLookRt.setVisibility(View.GONE);
        SettingsStore.getInstance().putBoolean("add_game_first_enter", false);
    }

    /**
     * Its activity field must be set before a broadcast arrives, or onReceive will hit a null
     * reference. When Bluetooth turns off, it asks the user to enable it with code 4112, which
     * reaches BluetoothHelper through onActivityResult. It then unregisters itself, so each
     * registration prompts at most once. Other states are ignored, and a missing extra reads as 0,
     * which is not STATE_OFF.
     */
    public class BluetoothStateBroadcastReceive extends BroadcastReceiver {
        MainActivity activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BluetoothAdapter.ACTION_STATE_CHANGED).equals(intent.getAction())) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (blueState == BluetoothAdapter.STATE_OFF) {
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableBtIntent,
                            4112);
                    if (activity.mReceiver != null) {
                        activity.unregisterReceiver(activity.mReceiver);
                        activity.mReceiver = null;
                    }
                    AppState.resetBle = false;
                }
            }
        }
    }

    private int currentVersionCode;
    private int latestVersionCode;


    public void checkUpdate(boolean isFromSetting) {
        // isFromSetting only controls the toasts: a manual check reports "latest version", while
        // the startup check stays silent unless an update exists.
        currentVersionCode = PackageUtils.getVersionCode(this);
        mInfo = UpdateManager.getInstance().getUpdateInfo();
        if (mInfo == null) {
            if (isFromSetting) {
                ToastUtils.showToast(getString(R.string.last_version));
            }

            return;
        } else {
            latestVersionCode = mInfo.getAppver();
            // Example: installed code 12 with a latest code of 15 shows the dialog; a latest code
            // of 12 shows only a toast, and only when the check came from settings.
            if (latestVersionCode <= currentVersionCode) {
                if (isFromSetting) {
                    ToastUtils.showToast(getString(R.string.last_version));
                }
            } else {
                showUpdateDialog();
            }
        }
    }

    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.update_title);
        builder.setMessage(mInfo.getMsg());
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Tries the Play Store app first and falls back to the web page. If neither
                    // resolves, the app downloads the APK itself.
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    intent.setPackage("com.android.vending"); // 找到市场的包名
                    if (intent.resolveActivity(getPackageManager()) != null) { // 如果有市场应用
                        startActivity(intent);
                    } else { // 浏览器打开
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else if (mInfo.getUrl() != null) { // 应用内下载
                            // The in-app download service receives the URL and the size from the
                            // update info.
                            startService(new Intent(MainActivity.this, UpdateDownService.class)
                                    .putExtra("url", mInfo.getUrl()).putExtra("size", mInfo.getSize()));
                        }
                    }
                } catch (android.content.ActivityNotFoundException anfe) {
                }
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancle, null);
        builder.show();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Any Throwable from state saving is printed and swallowed, so the activity keeps
            // running.
            super.onSaveInstanceState(outState);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        isClick = false;
        return super.dispatchTouchEvent(event);
    }

    @Subscribe
    public void checkUpdateFromOtto(CheckUpdateVersion event) {
        // Checks triggered through the bus behave like a check from settings and always give
        // feedback.
        checkUpdate(true);
    }

    @Subscribe
    public void refreshThemeSetting(final ThemeChangeEvent evnet) {
        // recreate() rebuilds the activity and its tabs; the static firstLaunch keeps the one-time
        // init from running again.
        initTabs();
        recreate();
    }

    @Subscribe
    public void refreshLanguageSetting(final LanguageChangeEvent event) {
        initTabs();
        recreate();
    }

    @Subscribe
    public void addGameBack(final AddGamePageBackEvent event) {
        boolean isFirstEnter = SettingsStore.getInstance().getBoolean("add_game_first_enter", true);
        // The add-game hint appears only when games exist and its flag has not been cleared; it
        // replaces the first-enter hint.
        if (AppState.gameInfoList != null && AppState.gameInfoList.size() > 0 && isFirstEnter) {// 首次添加游戏
            mLookRt.setVisibility(View.VISIBLE);
            mLookRl.setVisibility(View.GONE);
        }
    }

    public static boolean transitionPending;
    public static boolean checkUpdateOnStart = true;
    /**
     * Static, so it survives activity recreation for the lifetime of the process.
     */
    private static boolean firstLaunch = true;

    public void toggleDevicePopup() {

        try {
            // When already showing, this path dismisses the popup but leaves the field set; only
            // the panel's close listener sets it to null.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return;
            }
            // A new panel view and popup are built on every open, so no state carries over between
            // openings.
            DeviceView2 mDeviceView = new DeviceView2(MainActivity.this, getWindow().getDecorView());
            popupWindow = new PopupWindow(mDeviceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Must run before showAtLocation so the window is laid out over the full screen.
            setLayoutInScreen(popupWindow);
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            mDeviceView.setCloseListener(new DeviceView2.OnClosePanelListener() {
                @Override
                public void onClosePanel(View v) {
                    try {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 让popupWindow显示在状态栏之上
     */
    public void setLayoutInScreen(PopupWindow window) {
        // On API 21 and above, the popup's private mLayoutInScreen field is set through
        // reflection. If the field is missing or not accessible, the error is printed and the
        // popup shows with default layout.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Field mLayoutInScreen = PopupWindow.class
                        .getDeclaredField("mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(window, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
