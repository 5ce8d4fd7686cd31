/*
 * Walks the user through a set of readiness steps before a game package is launched: overlay
 * permission, USB debugging, mapping activation, choosing an activation way, and switching the
 * controller's GATT mode by cycling Bluetooth off and on. The launch extras set `type`, and
 * refreshStep turns it into a set of visible CheckConnectView rows. checkAdbAndPermissions runs
 * again on resume, on the two bus events and inside some steps, and it reads the shared fields
 * `type`, `permissionGranted`, `bluetoothToggling`, `switchType` and `tag`. When the conditions
 * for the current type hold, it launches `pkg`, sends the open and start reports and usually
 * finishes. The Bluetooth cycle runs through startBluetoothToggle, the inner receiver and
 * onActivityResult, which share request code 4112.
 */
package com.dortabex.center.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.bean.PhoneCourseBean;
import com.dortabex.center.bean.ResultDataItem;
import com.dortabex.center.business.bluetooth.BluetoothHelper;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.DeviceModeEvent;
import com.dortabex.center.business.otto.InjectStatusEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.CryptoUtils;
import com.dortabex.center.ui.fragment.base.BaseFragmentActivity;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.tools.ToolsHelper;
import com.dortabex.center.ui.widget.CheckConnectView;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.BackgroundBlur;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.DeviceInfo2;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.LogUtils2;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as a dialog over the previous activity, whose window is blurred into bg_layout. The
 * View.OnClickListener implementation is empty, because each row sets its own listener.
 */
public class CheckConnectActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Set just before the developer or USB row opens developer settings. If onResume runs less
     * than 300 ms later, the fallback opener is tried once and the field is reset to 0 so it
     * cannot fire again.
     */
    private long lastSettingsOpenTime;
    /**
     * Selects the GATT mode request in the switch row (1 sends mode 5, 2 sends mode 4). It also
     * selects the mode the type 3 check waits for: deviceMode 1 for switchType 1 and deviceMode 4
     * for switchType 2.
     */
    private int switchType;
    /**
     * With 1, an InjectStatusEvent carrying a disconnect closes the screen, and a type 2 launch
     * leaves it open. With 0, a type 2 launch finishes the activity.
     */
    private int tag;
    /**
     * When 1, picking any activation way moves to step 7 (the combined switch step) instead of
     * step 2.
     */
    private int isH2;

    /**
     * Extras that are not set here come back as 0 or null in onCreate, so switchType, tag and isH2
     * all act as 0.
     */
    public static void start(Context context, String titleHintStr, int type,String pkg) {
        Intent intent = new Intent(context, CheckConnectActivity.class);
        intent.putExtra("titleHintStr", titleHintStr);
        intent.putExtra("type", type);
        intent.putExtra("pkg",pkg);
        context.startActivity(intent);
    }

    /**
     * Same as start, plus the tag extra that controls when the screen closes after a connection
     * change or a type 2 launch.
     */
    public static void startWithTag(Context context, String titleHintStr, int type,String pkg,int tag) {
        Intent intent = new Intent(context, CheckConnectActivity.class);
        intent.putExtra("titleHintStr", titleHintStr);
        intent.putExtra("type", type);
        intent.putExtra("pkg",pkg);
        intent.putExtra("tag",tag);
        context.startActivity(intent);
    }

    /**
     * Adds the two description strings that the switch mode row shows in steps 3 and 7, and the
     * switchType that chooses which GATT mode gets requested.
     */
    public static void startWithSwitch(Context context, String titleHintStr, int type,String desHintStr,String desHintStr2,int switchType,String pkg) {
        Intent intent = new Intent(context, CheckConnectActivity.class);
        intent.putExtra("titleHintStr", titleHintStr);
        intent.putExtra("desHintStr", desHintStr);
        intent.putExtra("desHintStr2", desHintStr2);
        intent.putExtra("switchType",switchType);
        intent.putExtra("type", type);
        intent.putExtra("pkg",pkg);
        context.startActivity(intent);
    }

    /**
     * Same as startWithSwitch, with isH2 added. isH2 redirects activation-way choices to step 7.
     */
    public static void startWithSwitchH2(Context context, String titleHintStr, int type, String desHintStr,
                                         String desHintStr2, int switchType, String pkg, int isH2) {
        Intent intent = new Intent(context, CheckConnectActivity.class);
        intent.putExtra("titleHintStr", titleHintStr);
        intent.putExtra("desHintStr", desHintStr);
        intent.putExtra("desHintStr2", desHintStr2);
        intent.putExtra("switchType", switchType);
        intent.putExtra("type", type);
        intent.putExtra("pkg", pkg);
        intent.putExtra("isH2", isH2);
        context.startActivity(intent);
    }

    private Handler handler = new Handler();

    // Request map
    private Map<String, String> requestKeys = new HashMap<String, String>();

    // Views
    private View bgLayout;
    private TextView titleHint;
    /**
     * Each CheckConnectView is one step row. refreshStep hides them all and then shows only the
     * rows the current step needs.
     */
    private CheckConnectView switchModeLayout;
    private CheckConnectView floatLayout;
    private CheckConnectView developerLayout;
    private CheckConnectView usbLayout;
    private CheckConnectView mappingLayout;
    private CheckConnectView pcLayout;
    private CheckConnectView betopK1Layout;
    private CheckConnectView betopActivatorLayout;

    private String titleHintStr;
    /**
     * Step selector handled by refreshStep. 1 configures the mapping row, 2 is activate, 3 is
     * switch mode, 4 is start game, 5 is choose a way, 6 is float, 7 is the combined switch step.
     * Clicks on the way and mapping rows change it at runtime.
     */
    private int type;
    private String desHintStr;
    private String desHintStr2;
    private String pkg;
    /**
     * -1 until a way row is clicked; then 1 is PC, 2 is activator, 3 is K1. It is passed as the
     * second argument of mappingLayout.showTutorial.
     */
    private int selectedWay = -1;
    /**
     * Result of the last overlay permission check. The switch mode row refuses to act while it is
     * false.
     */
    private boolean permissionGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_connect);
        Intent intent = getIntent();
        titleHintStr = intent.getStringExtra("titleHintStr");
        // All extras must be read before initViews, because initViews ends with refreshStep, which
        // depends on type, switchType, desHintStr and isH2.
        type = intent.getIntExtra("type", 0);
        desHintStr = intent.getStringExtra("desHintStr");
        desHintStr2 = intent.getStringExtra("desHintStr2");
        switchType = intent.getIntExtra("switchType",0);
        pkg = intent.getStringExtra("pkg");
        tag = intent.getIntExtra("tag",0);
        isH2 = intent.getIntExtra("isH2", 0);
        initViews();
        // The tutorial list is cached in AppState for the process, so it is requested only when
        // nothing has been loaded yet.
        if (AppState.phoneCourse == null) {
            loadActivationCourse();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide-out exit animation replaces the default one.
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume this soon after the settings click is treated as the settings screen not having
        // opened, so the fallback opener is tried.
        if (System.currentTimeMillis() - lastSettingsOpenTime < 300) {
            lastSettingsOpenTime = 0;
            ToolsHelper.openDeveloperSettingsFallback(this);
        }
        // The steps are redrawn first, so the row visibility is in place before the permission
        // callback expands, collapses or relabels rows.
        refreshStep();
        // 重新检查权限和开发者模式状态
        checkPermissions();
    }

    /**
     * Fetches the activation tutorial for this device. The device name is built from brand and
     * model: model "XY_Z9" with brand "Brand" becomes "Brand-Z9", and a model without an
     * underscore is used whole.
     */
    private void loadActivationCourse() {
        String deviceName = DeviceInfo2.getModel();
        // Only the second underscore-separated part is kept, so "A_B_C" yields "B".
        if (deviceName.contains("_")) {
            String[] deviceNameArr = deviceName.split("_");
            deviceName = deviceNameArr[1];
        }
        deviceName = DeviceInfo2.getBrand() + "-" + deviceName;
        // Positional parameters: common params, then 3, 1 and the device name, in this order.
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon()
                .add(3)
                .add(1)
                .add(deviceName);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),
                "activationTutorial", params);
        ApiConfig.RequestBuilder builder = new ApiConfig.RequestBuilder();
        // The tag is unique to this activity instance through buildRequestKey. The cache key is
        // the endpoint path alone, so it is shared by every caller of this endpoint.
        builder.setTag(buildRequestKey(HttpUtils.buildUrl("activationTutorial")))
                .setCacheable(true).setForceRefresh(false)
                .setKey(HttpUtils.buildUrl("activationTutorial", ""))
                .setUrl(url).build()
                .execute(new ResponseCallback<ResultDataItem<PhoneCourseBean>>() {
                    @Override
                    public void onSuccess(ResultDataItem<PhoneCourseBean> result, boolean isSuccess) {
                        try {
                            // An exception from a missing result or data is logged, and the
                            // tutorial views keep whatever they already showed.
                            AppState.phoneCourse = result.getData().getRows();
                            // The rows are redrawn now that AppState.phoneCourse is filled. The
                            // mapping tutorial depends on the chosen way, so it is redrawn only
                            // after a way has been picked.
                            floatLayout.showTutorial(1, -1);
                            usbLayout.showTutorial(2, -1);
                            if (selectedWay != -1) {
                                mappingLayout.showTutorial(3, selectedWay);
                            }
                        } catch (Exception ex) {
                            LogUtils2.logError("activationTutorial err=" + ex);
                        }
                    }

                    @Override
                    public void onFailure(ResultDataItem<PhoneCourseBean> data) {
                        // A failed response is only logged as JSON, and the rows keep their
                        // current tutorial state.
                        String json = new Gson().toJson(data);
                        LogUtils2.logDebug("#########result", "" + json);
                    }

                    @Override
                    public void onError(String msg, int code) {
                        LogUtils2.logDebug("#########result", "" + msg);
                        super.onError(msg, code);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onError(int code) {
                        super.onError(code);
                    }
                });
    }

    /**
     * Builds a key from this instance's toString followed by each param after a comma. For
     * example, params ("a", "b") give "<instance>,a,b". The key is recorded in requestKeys with a
     * null value, and a repeated key just overwrites its entry. A null varargs array yields the
     * instance string alone.
     */
    protected String buildRequestKey(String... params) {
        StringBuilder sb = new StringBuilder(this.toString());
        if (params != null) {
            for (String param : params) {
                sb.append(",");
                sb.append(param);
            }
        }
        String key = sb.toString();
        requestKeys.put(key, null);
        return key;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver may already have been unregistered and nulled in onActivityResult, so this
        // null check prevents a second unregister.
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    /**
     * Binds and configures every row once, attaching a click handler to each, and then draws the
     * initial step from the launch type.
     */
    private void initViews() {
        bgLayout = findViewById(R.id.bg_layout);
        findViewById(R.id.iv_close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleHint = findViewById(R.id.title_hint);
        titleHint.setText(titleHintStr + "");
        switchModeLayout = findViewById(R.id.switch_mode_layout);
        // The first two hint lines of this row are filled later, from desHintStr and desHintStr2,
        // by the switch steps.
        switchModeLayout.setHint3(getResources().getText(R.string.float_window_guide).toString())
                .setSwitchText(ZApplication.getAppContext().getResources().getText(R.string.switch_to).toString())
                .setIconBackground(R.mipmap.icon_course_switch);
        switchModeLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                // Without the overlay permission only a toast is shown. Otherwise the row enters
                // switching state 1 until a later check resets it to 0. For switchType 1 or 2, a
                // GATT mode is requested and the Bluetooth cycle starts.
                if (permissionGranted) {
                    switchModeLayout.setSwitchingState(1);
                    switch (switchType) {
                        case 1:
                            setGattMode(5);
                            startBluetoothToggle();
                            break;
                        case 2:
                            setGattMode(4);
                            startBluetoothToggle();
                            break;
                    }
                } else {
                    Toast.makeText(CheckConnectActivity.this, getResources().getText(R.string.floating_switch), Toast
                            .LENGTH_SHORT).show();
                }
            }
        });
        floatLayout = findViewById(R.id.float_layout);
        floatLayout.setHint1(getResources().getText(R.string.float_permiss).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.enable).toString())
                .showTutorial(1, -1)
                .setIconBackground(R.mipmap.icon_course_float);
        floatLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                // Opens the app's detail settings page, passing a null permission list, so the
                // user can grant the overlay permission there.
                ToolsHelper.openAppDetailSettings(CheckConnectActivity.this, (String[]) null);
            }
        });
        developerLayout = findViewById(R.id.developer_layout);
        developerLayout.setHint1(getResources().getText(R.string.developer_options).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.enable).toString())
                .setIconBackground(R.mipmap.app_logo);
        developerLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                // Records the click time for the onResume fallback check.
                lastSettingsOpenTime = System.currentTimeMillis();
                ToolsHelper.openDeveloperSettings(CheckConnectActivity.this, null);
            }
        });
        usbLayout = findViewById(R.id.usb_layout);
        usbLayout.setHint1(getResources().getText(R.string.usb_debug).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.enable).toString())
                .showTutorial(2, -1)
                .setIconBackground(R.mipmap.icon_course_usb);
        usbLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                // The USB debugging toggle lives in developer settings, so this row opens the same
                // screen and uses the same fallback timing.
                lastSettingsOpenTime = System.currentTimeMillis();
                ToolsHelper.openDeveloperSettings(CheckConnectActivity.this, null);
            }
        });
        mappingLayout = findViewById(R.id.mapping_layout);
        mappingLayout.setHint1(getResources().getText(R.string.mapping_activate).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.enable).toString())
                .setIconBackground(R.mipmap.icon_course_mapping);
        mappingLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                // Moves to step 5, where the user picks how mapping will be activated.
                type = 5;
                refreshStep();
            }
        });
        pcLayout = findViewById(R.id.pc_layout);
        pcLayout.setHint1(getResources().getText(R.string.computer_system).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.select_way).toString())
                .setIconBackground(R.mipmap.icon_course_windows);
        pcLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                // Stores the chosen way, switches to step 7 or 2 depending on isH2, and redraws
                // the mapping tutorial for that way.
                selectedWay = 1;
                if (isH2 == 1) {
                    type = 7;
                } else {
                    type = 2;
                }
                refreshStep();
                refreshMappingLayout();
            }
        });
        betopK1Layout = findViewById(R.id.betop_k1_layout);
        betopK1Layout.setHint1(getResources().getText(R.string.betop_k1).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.select_way).toString())
                .setIconBackground(R.mipmap.icon_course_keyboard);
        betopK1Layout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                selectedWay = 3;
                if (isH2 == 1) {
                    type = 7;
                } else {
                    type = 2;
                }
                refreshStep();
                refreshMappingLayout();
            }
        });
        betopActivatorLayout = findViewById(R.id.betop_activator_layout);
        betopActivatorLayout.setHint1(getResources().getText(R.string.betop_activator).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.select_way).toString())
                .setIconBackground(R.mipmap.icon_course_jihuoqi);
        betopActivatorLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                selectedWay = 2;
                if (isH2 == 1) {
                    type = 7;
                } else {
                    type = 2;
                }
                refreshStep();
                refreshMappingLayout();
            }
        });
        // The first draw uses the type from the launch extras. An unknown type leaves every row at
        // its layout-defined visibility.
        refreshStep();
    }

    private void refreshMappingLayout() {
        mappingLayout.showTutorial(3, selectedWay);
    }

    /**
     * Types outside 1 to 7 change no rows. Case 1 only reconfigures the mapping row and does not
     * hide the others. The background is re-applied after every step change.
     */
    private void refreshStep() {
        switch (type) {
            case 1:
                mappingLayout.setHint1(getResources().getText(R.string.mapping_activate).toString())
                        .setHint2Visibility(View.VISIBLE)
                        .setHint2(getResources().getText(R.string.need_peripheral_tip).toString())
                        .setVisibility(View.VISIBLE);
                break;
            case 2:
                showActivateStep();
                break;
            case 3:
                showSwitchModeStep();
                break;
            case 4:
                showStartGameStep();
                break;
            case 5:
                showActivateTypeStep();
                break;
            case 6:
                showFloatStep();
                break;
            case 7:
                showSwitchStep();
                break;
        }
        // Each call can add another one-shot layout listener that blurs the background again.
        applyWindowBackground();
    }

    /**
     * The parameter shadows the `type` field; only the GATT mode value is forwarded here.
     */
    private void setGattMode(int type) {
        GattManager2.getInstance().switchDeviceMode(type);
    }

    /**
     * Uses the activity below this one as the backdrop. If there is none, the background becomes
     * opaque black. Otherwise the blur waits for the next global layout, when bgLayout has its
     * size, and the listener removes itself so each registration blurs once.
     */
    public void applyWindowBackground() {
        final Activity activity = ZApplication.getPenultimateActivity();
        if (bgLayout != null) {
            if (activity == null) {
                bgLayout.setBackgroundColor(0xFF000000);
            } else if (activity.getWindow().getDecorView() != null) {
                this.bgLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bgLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        BackgroundBlur.blurBackground(CheckConnectActivity.this, activity.getWindow().getDecorView(), bgLayout);
                    }
                });
            }
        }
    }

    /**
     * Every step method begins with hideAllLayouts, so only the rows it shows afterwards are
     * visible.
     */
    private void showSwitchModeStep() {
        hideAllLayouts();
        setTitleHint(getResources().getText(R.string.you_need).toString());
        switchModeLayout.setHint1(desHintStr)
                .setHint2(desHintStr2);
        switchModeLayout.setVisibility(View.VISIBLE);
        floatLayout.setVisibility(View.VISIBLE);
    }

    private void showStartGameStep() {
        hideAllLayouts();
        setTitleHint(getResources().getText(R.string.start_game_guide).toString());
        floatLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the float, USB and mapping rows, with the mapping switch and second hint hidden. It
     * then checks permissions at once, which can launch the game immediately if everything is
     * ready.
     */
    private void showActivateStep() {
        hideAllLayouts();
        setTitleHint(getResources().getText(R.string.activate_step).toString());
        floatLayout.setVisibility(View.VISIBLE);
        usbLayout.setVisibility(View.VISIBLE);
        mappingLayout.setHint2Visibility(View.GONE)
                .setSwitchVisibility(View.GONE)
                .setVisibility(View.VISIBLE);
        // When reached from onResume, this check runs again just after refreshStep returns, so
        // both callbacks may fire.
        checkPermissions();
    }

    /**
     * Only the three way rows are shown. Clicking one moves on to step 2 or 7.
     */
    private void showActivateTypeStep() {
        hideAllLayouts();
        setTitleHint(getResources().getText(R.string.activate_type).toString());
        pcLayout.setVisibility(View.VISIBLE);
        betopK1Layout.setVisibility(View.VISIBLE);
        betopActivatorLayout.setVisibility(View.VISIBLE);
    }

    private void showFloatStep() {
        hideAllLayouts();
        setTitleHint(getResources().getText(R.string.you_need).toString());
        floatLayout.setVisibility(View.VISIBLE);
        switchModeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The combination of the activate step and the switch mode row, used for H2 flows. It
     * re-applies the description strings, because the switch row is shared with step 3.
     */
    private void showSwitchStep() {
        hideAllLayouts();
        setTitleHint(getResources().getText(R.string.you_need).toString());
        floatLayout.setVisibility(View.VISIBLE);
        usbLayout.setVisibility(View.VISIBLE);
        mappingLayout.setHint2Visibility(View.GONE)
                .setSwitchVisibility(View.GONE)
                .setVisibility(View.VISIBLE);
        switchModeLayout.setVisibility(View.VISIBLE);
        switchModeLayout.setHint1(desHintStr)
                .setHint2(desHintStr2);
        checkPermissions();
    }

    /**
     * Single entry point for re-checking. It is called from onResume, from the bus subscribers and
     * from the activate and switch steps.
     */
    private void checkPermissions() {
        checkAdbAndPermissions();
    }

    /**
     * All launch decisions live here. The overlay permission callback reads the ADB_ENABLED
     * setting (0 when absent), updates the rows and then tests the conditions for the current
     * type. When they hold, it launches pkg, sends the open report and the start report, and
     * finishes, except in the type 2 case when tag is not 0.
     */
    private void checkAdbAndPermissions() {
        ToolsHelper.checkFloatPermission(this, new ToolsHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                permissionGranted = true;
                // A global setting read through the Secure accessor with a default of 0, so any
                // value above 0 counts as USB debugging on.
                boolean adbEnabled = (android.provider.Settings.Secure.getInt(
                        getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 0) > 0);
                updateFloatLayout(true);
                refreshSwitchStates();
                // Step 4 needs only the overlay permission and a non-empty package. The start
                // report type is 3 with no handle name, 2 when Bluetooth is connected, 1 when the
                // socket is connected, and none is sent if a handle is named but neither
                // connection is up.
                if (4 == type && !TextUtils.isEmpty(pkg)) {
                    AppUtils.launchApp(CheckConnectActivity.this,pkg);
                    reportGameOpen();
                    if (TextUtils.isEmpty(AppState.handleName)) {
                        reportGameStart(CheckConnectActivity.this,3,pkg);
                    } else if (BluetoothUtils.isConnected()) {
                        reportGameStart(CheckConnectActivity.this,2,pkg);
                    } else if (SocketClient.isConnect) {
                        reportGameStart(CheckConnectActivity.this,1,pkg);
                    }
                    finish();
                } else if (2 == type && adbEnabled && SocketClient.isConnect) {
                    if (!TextUtils.isEmpty(pkg)) {
                        if (TextUtils.isEmpty(AppState.handleName)) {
                            reportGameStart(CheckConnectActivity.this,3,pkg);
                        } else if (BluetoothUtils.isConnected()) {
                            reportGameStart(CheckConnectActivity.this,2,pkg);
                        } else if (SocketClient.isConnect) {
                            reportGameStart(CheckConnectActivity.this,1,pkg);
                        }
                        AppUtils.launchApp(CheckConnectActivity.this,pkg);
                        reportGameOpen();
                    }
                    if(tag == 0){
                        finish();
                    }
                } else if (3 == type && !bluetoothToggling && (
                        (1 == switchType && GattManager2.deviceMode == 1 && GattManager2.getInstance().isConnected()) ||
                                (2 == switchType && GattManager2.deviceMode == 4 && GattManager2.getInstance().isConnected()))) {
                    if (switchModeLayout != null) switchModeLayout.setSwitchingState(0);
                    if (TextUtils.isEmpty(AppState.handleName)) {
                        reportGameStart(CheckConnectActivity.this,3,pkg);
                    } else if (BluetoothUtils.isConnected()) {
                        reportGameStart(CheckConnectActivity.this,2,pkg);
                    } else if (SocketClient.isConnect) {
                        reportGameStart(CheckConnectActivity.this,1,pkg);
                    }
                    AppUtils.launchApp(CheckConnectActivity.this,pkg);
                    reportGameOpen();

                    finish();
                } else if (7 == type) {
                    // In step 7 the switch row's spinner is cleared as soon as mode 1 is
                    // connected, even if the launch below still waits for USB debugging or the
                    // socket.
                    if (switchModeLayout != null && !bluetoothToggling && (GattManager2.deviceMode == 1 && GattManager2.getInstance().isConnected())) {
                        switchModeLayout.setSwitchingState(0);
                    }
                    if (adbEnabled && SocketClient.isConnect && !bluetoothToggling &&
                            (GattManager2.deviceMode == 1 && GattManager2.getInstance().isConnected())) {
                        AppUtils.launchApp(CheckConnectActivity.this,pkg);
                        if (TextUtils.isEmpty(AppState.handleName)) {
                            reportGameStart(CheckConnectActivity.this,3,pkg);
                        } else if (BluetoothUtils.isConnected()) {
                            reportGameStart(CheckConnectActivity.this,2,pkg);
                        } else if (SocketClient.isConnect) {
                            reportGameStart(CheckConnectActivity.this,1,pkg);
                        }
                        reportGameOpen();
                        finish();
                    }
                }
                // Runs on every granted path, including after finish has been requested above.
                updateUsbLayout(adbEnabled);
            }

            @Override
            public void onDenied() {
                permissionGranted = false;
                refreshSwitchStates();
                // Types 1, 2 and 5 keep their own row layout. In the other types, the float row is
                // forced visible so the user can grant the permission.
                if (1 != type && 2 != type && 5 != type) {
                    floatLayout.setVisibility(View.VISIBLE);
                }
                updateFloatLayout(false);
                // While the permission is missing, only the float row stays expanded, because
                // updateFloatLayout(false) expands it.
                usbLayout.setExpansion(false);
                mappingLayout.setExpansion(false);
                boolean adbEnabled = (android.provider.Settings.Secure.getInt(getContentResolver(),
                        android.provider.Settings.Global.ADB_ENABLED, 0) > 0);
                updateUsbLayout(adbEnabled);
                // Mirrors the ready conditions from onGranted but never launches. When the type 3
                // condition holds the spinner is cleared, and otherwise type 7 clears it only when
                // mode 1 is connected and no cycle is running.
                if (3 != type || bluetoothToggling || !(
                        (1 == switchType && GattManager2.deviceMode == 1 && GattManager2.getInstance().isConnected()) || (2 == switchType && GattManager2.deviceMode == 4 && GattManager2.getInstance().isConnected()))) {
                    if (7 == type && switchModeLayout != null && !bluetoothToggling &&
                            (GattManager2.deviceMode == 1 && GattManager2.getInstance().isConnected())) {
                        switchModeLayout.setSwitchingState(0);
                    }
                } else {
                    if (switchModeLayout != null)
                        switchModeLayout.setSwitchingState(0);
                }
            }
        });
    }

    /**
     * true gives a collapsed row with switch state 1 and the "enabled" label; false gives an
     * expanded row with state 0 and the "enable" label.
     */
    private void updateFloatLayout(boolean value) {
        floatLayout.setExpansion(!value);
        floatLayout.setSwitchState(value ? 1 : 0);
        floatLayout.setSwitchLabel(value ? getResources().getText(R.string.enabled).toString() : getResources().getText(R.string.enable).toString());
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Only the switch state and label follow USB debugging here; expansion is decided in
     * refreshSwitchStates.
     */
    private void updateUsbLayout(boolean value) {
        usbLayout.setSwitchState((value ? 1 : 0));
        usbLayout.setSwitchLabel(value ? getResources().getText(R.string.enabled).toString()
                : getResources().getText(R.string.enable).toString());
    }

    /**
     * Hides all eight rows; the step methods then show the ones they need.
     */
    public void hideAllLayouts() {
        switchModeLayout.setVisibility(View.GONE);
        floatLayout.setVisibility(View.GONE);
        developerLayout.setVisibility(View.GONE);
        usbLayout.setVisibility(View.GONE);
        mappingLayout.setVisibility(View.GONE);
        pcLayout.setVisibility(View.GONE);
        betopK1Layout.setVisibility(View.GONE);
        betopActivatorLayout.setVisibility(View.GONE);
    }

    /**
     * Also overwrites titleHintStr, so the launch title is replaced by the step title.
     */
    public void setTitleHint(String titleHint) {
        this.titleHintStr = titleHint;
        this.titleHint.setText(titleHint);
    }

    /**
     * For steps 2 and 7 only, at most one row is expanded: the first unmet requirement in the
     * order float, USB, mapping. For example, with the permission granted, USB debugging off and
     * the socket down, the USB row expands and the mapping row stays collapsed. In step 7, a
     * switch mode that is not ready counts as unmet, so the mapping row stays collapsed, but the
     * switch row itself is not expanded.
     */
    private void refreshSwitchStates() {
        if (2 == type || 7 == type) {
            boolean adbEnabled = (android.provider.Settings.Secure.getInt(
                    getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 0) > 0);
            boolean needExpand = false;
            if (permissionGranted) {
                floatLayout.setSwitchingState(0);
                floatLayout.setExpansion(false);
            } else {
                floatLayout.setExpansion(true);
                needExpand = true;
            }
            if (adbEnabled) {
                usbLayout.setSwitchingState(0);
                usbLayout.setExpansion(false);
            } else {
                if (needExpand) {
                    usbLayout.setExpansion(false);
                } else {
                    usbLayout.setExpansion(true);
                    needExpand = true;
                }
            }
            if (7 == type) {
                if (isSwitchModeReady()) {
                    switchModeLayout.setSwitchingState(0);
                } else {
                    if (!needExpand) {
                        needExpand = true;
                    }
                }
            }
            if (SocketClient.isConnect) {
                mappingLayout.setExpansion(false);
            } else {
                if (needExpand) {
                    mappingLayout.setExpansion(false);
                } else {
                    mappingLayout.setExpansion(true);
                }
            }
        }
    }

    /**
     * Any inject status change re-runs the checks, which may launch the game. With tag 1, a
     * disconnect then closes the screen.
     */
    @com.squareup.otto.Subscribe
    public void receiverInjectStatusChange(InjectStatusEvent injectStatusEvent) {
        checkPermissions();
        if(tag == 1 && injectStatusEvent.getDisconnect()){
            finish();
        }
    }


    /**
     * A device mode change is what the step 3 and 7 checks wait for, so they are re-run here.
     */
    @com.squareup.otto.Subscribe
    public void receiverModeChange(DeviceModeEvent deviceModeEvent) {
        checkPermissions();
    }

    /**
     * The flag is raised at once so that every readiness check fails until the receiver sees
     * STATE_ON. The receiver registration and the Bluetooth request run 200 ms later.
     */
    public void startBluetoothToggle() {
        bluetoothToggling = true;
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                registerBluetoothReceiver();
                requestBluetoothEnable();
            }
        }, 200);
    }

    /**
     * True from startBluetoothToggle until the receiver sees Bluetooth turn on. A declined enable
     * request leaves it true.
     */
    private boolean bluetoothToggling;

    /**
     * Includes the type 7 test itself, so it is false in every other step.
     */
    private boolean isSwitchModeReady() {
        return 7 == type && !bluetoothToggling && GattManager2.deviceMode == 1 && GattManager2.getInstance().isConnected();
    }

    /**
     * Non-null exactly while registered. It is cleared either in onActivityResult or in onDestroy.
     */
    private BluetoothStateBroadcastReceive bluetoothReceiver;

    /**
     * Registers at most once per cycle. The receiver acts only on ACTION_STATE_CHANGED; the two
     * extra action strings are filtered but not handled.
     */
    private void registerBluetoothReceiver() {
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothStateBroadcastReceive();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
            intentFilter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");
            registerReceiver(bluetoothReceiver, intentFilter);
        }
    }

    /**
     * Finishes the off-then-on cycle. STATE_OFF asks the user to re-enable Bluetooth with request
     * 4112, and STATE_ON clears bluetoothToggling. Intermediate states and a missing extra
     * (default 0) match no case.
     */
    public class BluetoothStateBroadcastReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        bluetoothToggling = false;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 4112);
                        break;
                }
            }
        }
    }

    /**
     * If Bluetooth is on, it is switched off and the receiver's STATE_OFF branch requests
     * re-enabling. If it is already off, the enable dialog is shown directly, so either path ends
     * with an enable request.
     */
    private void requestBluetoothEnable() {
        BluetoothHelper bluetoothHelper = BluetoothHelper.getInstance();
        boolean isEnable = bluetoothHelper.isBluetoothEnabled();
        if (isEnable) {
            bluetoothHelper.setBluetoothEnabled(false);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 4112);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (4112 == requestCode) {
            // The receiver is dropped only once Bluetooth is on. After a refusal it stays
            // registered, so a later STATE_OFF would prompt again, and onDestroy removes it.
            boolean isEnable = BluetoothHelper.getInstance().isBluetoothEnabled();
            if (isEnable && bluetoothReceiver != null) {
                unregisterReceiver(bluetoothReceiver);
                bluetoothReceiver = null;
            }
        }
    }

    /**
     * 游戏开启打点接口，类型id固定为3
     * */
    private void reportGameOpen() {
        // The user id for this report comes from the "key_account_name" preference and is
        // decrypted before sending. The response is ignored either way.
        String userId = SettingsStore.getInstance().getString("key_account_name", "");
        String decryptUserId = CryptoUtils.decrypt(userId);
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .add(decryptUserId)
                .add(3);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),
                "openGame", params);
        ApiConfig.RequestBuilder builder = new ApiConfig.RequestBuilder();
        builder.setTag("openGame").
                setUrl(url).build()
                .execute(new ResponseCallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult result, boolean isSuccess) {

                    }

                    @Override
                    public void onFailure(BaseResult result) {

                    }
                });
    }

    /**
     * Static, so it uses only the passed context and global state. Parameter order: common params,
     * app version, device id, the connection type chosen by the caller (3, 2 or 1), the decrypted
     * "key_user_id" preference, and the package.
     */
    private static void reportGameStart(Context context,int gameTypeId,String pkgId) {
        String userId = SettingsStore.getInstance().getString("key_user_id", "");
        String decryptUserId = CryptoUtils.decrypt(userId);
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .add(AppUtils.getVersionName(context))
                .add(DeviceInfoUtils.getDeviceId(ZApplication.getAppContext()))
                .add(gameTypeId)
                .add(decryptUserId)
                .add(pkgId);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),
                "gameStart", params);
        ApiConfig.RequestBuilder builder = new ApiConfig.RequestBuilder();
        // The result is not used; success and failure both do nothing.
        builder.setTag("gameStart").
                setUrl(url).build()
                .execute(new ResponseCallback<BaseResult>() {

                    @Override
                    public void onSuccess(BaseResult result, boolean isSuccess) {

                    }

                    @Override
                    public void onFailure(BaseResult result) {

                    }
                });
    }
}
