/*
 * Shows a controller key-test screen: it picks a layout for the connected controller by its name,
 * maps key codes to the widgets in that layout, and highlights those widgets as input arrives.
 * Input comes from three paths that all read keyViewMap: Android key events, joystick motion
 * events, and GattJoystickEvent posts from the Otto bus. The name comes from AppState.handleName
 * or the intent extra. refreshDeviceName re-inflates only when that name changes, while
 * subClassChange re-inflates every time it is called. onResume and onPause bracket the screen:
 * they send the switch state to GattManager2 and, in dir mode, toggle native/PVM mode and
 * auto-connect.
 */
package com.dortabex.center.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.input.InputManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.bean.GamepadBean;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.BtStateChangedEvent;
import com.dortabex.center.business.otto.FirNumChangeEvent;
import com.dortabex.center.business.otto.GattJoystickEvent;
import com.dortabex.center.business.otto.SubClassChangeEvent;
import com.dortabex.center.ui.fragment.base.BaseFragmentActivity;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.widget.JoystickDpadDiffView;
import com.dortabex.center.ui.widget.JoystickDpadH1View;
import com.dortabex.center.ui.widget.JoystickDpadT1View;
import com.dortabex.center.ui.widget.JoystickDpadView;
import com.dortabex.center.ui.widget.JoystickTextView;
import com.dortabex.center.ui.widget.JoystickView;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.ControllerNameMapper;
import com.dortabex.center.utils.DeviceInfo2;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;

/**
 * 键位检测
 */
@SuppressLint("NewApi")
public class CheckHandlerActivity extends BaseFragmentActivity implements InputManager.InputDeviceListener ,View.OnClickListener {

    /**
     * Registered in initBeforeSetContentView and unregistered in onDestroy; kept in a field so the
     * same instance can be unregistered.
     */
    private InputManager inputManager;
    private GattManager2 gattManager;
    private TextView deviceNameView,dfuVersionText, androidVersionText, phoneOsText, appVersionText,
            mappingVersionText, sysVersionText;
    private RelativeLayout progressLayout, contentLayout;
    private String intentDeviceName;
    /**
     * Name the current layout was built for. It starts empty, so the first non-empty name always
     * differs from it and triggers inflation.
     */
    private String currentDeviceName = "";
    // 按键映射
    private SparseArray<Object> keyViewMap = new SparseArray<>();

    @Override
    protected void initBeforeSetContentView() {
        super.initBeforeSetContentView();
        // Takes the shared GattManager2 and asks for the battery level before any view exists.
        gattManager=GattManager2.getInstance();
        gattManager.queryBattery();
        // 注册设备监听器
        inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        // A null handler delivers the add and remove callbacks on the calling thread's looper,
        // which here is the main thread.
        inputManager.registerInputDeviceListener(this, null);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Fallback name for getDeviceName, read here so it is set before onResume first calls
        // refreshDeviceName.
        intentDeviceName = getIntent().getStringExtra("deviceName");

        progressLayout = (RelativeLayout) findView(R.id.progress_layout);
        contentLayout = (RelativeLayout) findView(R.id.layout);
        phoneOsText = (TextView) findView(R.id.phone_version_os_text);
        androidVersionText = (TextView) findView(R.id.android_version_text);
        sysVersionText = (TextView) findView(R.id.sys_version_text);
        deviceNameView = (TextView) findView(R.id.device_name);
        dfuVersionText = (TextView) findView(R.id.dfu_version_tv);

        mappingVersionText = (TextView) findView(R.id.mapping_version_text);
        appVersionText = (TextView) findView(R.id.app_version_text);
        findViewAttachOnclick(R.id.novice_back);
        // Must run after all the findView calls above, since it writes into those TextViews.
        showVersionInfo();//获取版本号
    }
    private void showVersionInfo(){
        phoneOsText.setText(""+DeviceInfoUtils.getPhoneOsVersion());
        androidVersionText.setText(""+DeviceInfoUtils.getAndroidVersion());
        String sysv = DeviceInfo2.getSystemVersion();
        // Keeps only the second underscore-separated token, so "A_1.2_b" becomes "1.2"; a version
        // without an underscore is shown whole.
        if (sysv.contains("_")){
            sysv = sysv.split("_")[1];
        }
        String b3Version = DeviceInfo2.getSystemName() + "-" + sysv;
        sysVersionText.setText(""+b3Version);
        // Called with a null event to fill the name and firmware fields once at startup; the
        // method does not use its argument.
        refreshDeviceInfo(null);

        mappingVersionText.setText(""+SocketClient.injectVersionName);

        appVersionText.setText(" "+AppUtils.getVersionName(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDeviceName();
        // Paired with sendSwitchState(false) in onPause and onDestroy.
        GattManager2.getInstance().sendSwitchState(true);
        setCheckDirEnabled(true);//设置状态
    }

    /**
     * Does nothing unless BluetoothUtils.isDirModeActive(). True, sent from onResume, turns off
     * native injection and clears AppState.isAutoConnect; false, sent from onPause, sends PVM mode
     * and sets auto-connect again.
     */
    private void setCheckDirEnabled(boolean isEnabled){
        if (BluetoothUtils.isDirModeActive()) {
            LogUtils2.logError("checkDIR " + isEnabled);
            if (isEnabled) {
                //切换原生
                GattManager2.getInstance().sendNativeIsInject(false);
                AppState.isAutoConnect = false;
            } else {
                //切换pvm
                GattManager2.getInstance().sendPvmMode();
                AppState.isAutoConnect = true;
            }
        }
    }
    public String getDeviceName() {
        // The stored controller name takes priority, and the intent's deviceName extra is only the
        // fallback.
        String deviceName = AppState.handleName;
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = intentDeviceName;
        }
        return deviceName;
    }

    /** 设备变化时刷新布局 */
    private void refreshDeviceName() {
        String deviceNameTemp = getDeviceName();
        // With no name, the progress layout stays visible and no key map is built.
        if (TextUtils.isEmpty(deviceNameTemp)) {
            return;
        }
        // The same name keeps the layout and keyViewMap built earlier as they are.
        if (currentDeviceName.equals(deviceNameTemp)) {
            // 不用刷新 设备没有变化
            return;
        }

        currentDeviceName = deviceNameTemp;
        Log.i("TESTXB", "deviceName = " + currentDeviceName);
        // Hidden once a name is known; nothing in this class shows it again.
        progressLayout.setVisibility(View.GONE);



        // 区分设备,添加布局
        inflateLayoutForDevice();
    }

    /**
     * The order of the checks matters because matching is by substring and the first hit wins; for
     * example, a name containing both "BTP-H2" and "G1" gets the H2 layout. T1 matches only the
     * exact name "BTP-T1", while G1 and H1 match anywhere in the name.
     */
    private void inflateLayoutForDevice() {
        // Old widgets are removed and the map is cleared first, so no view from the previous
        // layout can receive input.
        contentLayout.removeAllViews();
        keyViewMap.clear();
        if (currentDeviceName.contains(KeyTemplateUtils.getString(R.string.w1_bfm))) {
            // W1
            inflateW1Layout();
        } else if (currentDeviceName.contains("BTP-H2")) {
            // H2
            inflateH2Layout();
        } else if (currentDeviceName.contains("G1") || currentDeviceName.contains("H1")|| currentDeviceName.equals("BTP-T1")) {
            // 一体机G1,H1,T1
            inflateSingleLayout();
        } else if (currentDeviceName.contains("BD3IN")||currentDeviceName.contains("BD3S")) {
            // BD3IN,BD3S
            inflateBf3Layout();
        } else if (currentDeviceName.contains("BTP-G2")) {
            // G2
            inflateG2Layout();
        } else {
            // 默认布局
            inflateDefaultLayout();
        }
    }
    /**
     * Depends on DeviceInfo.subClass as well as on the name. Subclass 3 picks the alternate layout
     * with a right-hand view under 105; any other value picks the plain layout.
     */
    private void inflateG2Layout() {
        if (DeviceInfo.subClass != 3) {
            LayoutInflater.from(this).inflate(R.layout.check_g2_layout, contentLayout);
        } else {
            LayoutInflater.from(this).inflate(R.layout.check_g2_check_layout, contentLayout);
            //右摇杆
            keyViewMap.put(105, findView(R.id.g2_right));
        }
        //方向键
        Object dpadView = findView(R.id.g2_dpad);
        // The dpad widget is stored under each DPAD code so that key events find it, and so does
        // the hat-axis lookup by KEYCODE_DPAD_DOWN in dispatchGenericMotionEvent.
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_UP, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_LEFT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, dpadView);
        keyViewMap.put(104, findView(R.id.g2_lt));
        keyViewMap.put(102, findView(R.id.g2_lb));
        // g2_rocket is stored under both 106, which dispatchGenericMotionEvent feeds with
        // AXIS_X/AXIS_Y, and -10001.
        keyViewMap.put(106, findView(R.id.g2_rocket));
        keyViewMap.put(-10001, findView(R.id.g2_rocket));
        keyViewMap.put(108, findViewById(R.id.g2_home));
    }
    /** W1 布局 */
    private void inflateW1Layout() {
        // Chosen when the name contains the w1_bfm string resource.
        LayoutInflater.from(this).inflate(R.layout.check_w1_layout, contentLayout);
        // 映射View
        Object dpadView = findView(R.id.w_dpad);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_UP, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_LEFT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_A, findView(R.id.w1_a));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_B, findView(R.id.w1_b));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_X, findView(R.id.w1_x));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_Y, findView(R.id.w1_y));
        // dispatchGenericMotionEvent reads codes 104 and 105 back for the trigger axes on
        // XBOX-named devices, so views under these codes can also react to analog triggers.
        keyViewMap.put(104, findView(R.id.w1_lt));
        keyViewMap.put(102, findView(R.id.w1_lb));
        keyViewMap.put(105, findView(R.id.w1_rt));
        keyViewMap.put(103, findView(R.id.w1_rb));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, findView(R.id.w1_back));

        keyViewMap.put(-10002, findView(R.id.w1_rs));
        keyViewMap.put(-10001, findView(R.id.w1_ls));

        // dispatchGenericMotionEvent gives 106 and 107 the left and right stick axes and casts
        // them straight to JoystickView, so the views stored under these codes must be of that
        // type.
        keyViewMap.put(106, findView(R.id.w_left));
        keyViewMap.put(107, findView(R.id.w_right));
    }


    /** G1,H1,T1 布局 */
    private void inflateSingleLayout() {
        // H1 is tested before the exact "BTP-T1" check, so any name containing H1 gets the H1
        // layout. Other names that reach this method contain G1 and get the G1 layout.
        if (currentDeviceName.contains("H1")) {
            LayoutInflater.from(this).inflate(R.layout.check_h1_layout, contentLayout);
            keyViewMap.put(KeyEvent.KEYCODE_BUTTON_START, findView(R.id.single_start));
        } else if(currentDeviceName.equals("BTP-T1")) {
            LayoutInflater.from(this).inflate(R.layout.check_t1_layout, contentLayout);
            keyViewMap.put(-10001, findView(R.id.single_rocket));
            keyViewMap.put(KeyEvent.KEYCODE_BUTTON_START, findView(R.id.key_start));
        }else{
            LayoutInflater.from(this).inflate(R.layout.check_g1_layout, contentLayout);
        }
        // 映射View
        Object dpadView = findView(R.id.single_dpad);
        // The shared ids used below (single_dpad, single_lb, single_lt, single_rocket) must exist
        // in each of the three layouts, since they are looked up after whichever one was inflated.
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_UP, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_LEFT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, dpadView);
        keyViewMap.put(102, findView(R.id.single_lb));
        keyViewMap.put(104, findView(R.id.single_lt));
        keyViewMap.put(106, findView(R.id.single_rocket));
    }

    private void inflateH2Layout() {
        LayoutInflater.from(this).inflate(R.layout.check_h2_layout, contentLayout);
        // Subclass 11 keeps the right-hand section and swaps the buttons, with START going to
        // single_back and SELECT to single_start. Any other subclass hides right_layout and maps
        // START to single_start.
        if(DeviceInfo.subClass != 11) {
            ((View) findView(R.id.right_layout)).setVisibility(View.GONE);
            keyViewMap.put(KeyEvent.KEYCODE_BUTTON_START, findView(R.id.single_start));
        }else{
            keyViewMap.put(KeyEvent.KEYCODE_BUTTON_START, findView(R.id.single_back));
            keyViewMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, findView(R.id.single_start));
        }
        // 映射View
        Object dpadView = findView(R.id.single_dpad);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_UP, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_LEFT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_A, findView(R.id.key_a));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_B, findView(R.id.key_b));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_X, findView(R.id.key_x));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_Y, findView(R.id.key_y));
        keyViewMap.put(102, findView(R.id.single_lb));
        keyViewMap.put(104, findView(R.id.single_lt));
        keyViewMap.put(105, findView(R.id.single_rt));
        keyViewMap.put(103, findView(R.id.single_rb));
        keyViewMap.put(KeyEvent.KEYCODE_MENU, findView(R.id.h2_home_btn));
        // single_rocket sits under both 106 for stick axes and -10001; right_single_rocket
        // likewise sits under 107 and -10002.
        keyViewMap.put(106, findView(R.id.single_rocket));
        Object rocket  = findView(R.id.single_rocket);
        keyViewMap.put(-10001, rocket);

        keyViewMap.put(107, findView(R.id.right_single_rocket));
        Object rightRocket  = findView(R.id.right_single_rocket);
        keyViewMap.put(-10002, rightRocket);

    }

    /** BD3IN,BD3S 布局 */
    private void inflateBf3Layout() {
        // The BD3 and default layouts map the same codes; they differ only in the layout file and
        // in the view id used for SELECT.
        LayoutInflater.from(this).inflate(R.layout.check_bf3_layout, contentLayout);
        // 映射View
        Object dpadView = findView(R.id.key_dpad);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_UP, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_LEFT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_A, findView(R.id.key_a));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_B, findView(R.id.key_b));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_X, findView(R.id.key_x));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_Y, findView(R.id.key_y));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_L2, findView(R.id.key_lt));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_L1, findView(R.id.key_lb));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_R2, findView(R.id.key_rt));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_R1, findView(R.id.key_rb));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_START, findView(R.id.key_start));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, findView(R.id.key_back));
        // Each stick widget is stored under two codes: 106 or 107 for axis updates, and -10001 or
        // -10002 as well.
        Object l = findView(R.id.rocker_l);
        Object r = findView(R.id.rocker_r);
        keyViewMap.put(106, l);
        keyViewMap.put(107, r);
        // 摇杆按键
        keyViewMap.put(-10002, r);
        keyViewMap.put(-10001, l);
    }
    /** 通用布局 */
    private void inflateDefaultLayout() {
        // Used for any name that none of the earlier substrings matched, for example a name
        // containing XBOX and nothing else from the list.
        LayoutInflater.from(this).inflate(R.layout.check_default_layout, contentLayout);
        // 映射View
        Object dpadView = findView(R.id.key_dpad);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_UP, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_DOWN, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_LEFT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, dpadView);
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_A, findView(R.id.key_a));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_B, findView(R.id.key_b));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_X, findView(R.id.key_x));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_Y, findView(R.id.key_y));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_L2, findView(R.id.key_lt));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_L1, findView(R.id.key_lb));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_R2, findView(R.id.key_rt));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_R1, findView(R.id.key_rb));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_START, findView(R.id.key_start));
        keyViewMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, findView(R.id.key_select));
        Object l = findView(R.id.rocker_l);
        Object r = findView(R.id.rocker_r);
        keyViewMap.put(106, l);
        keyViewMap.put(107, r);
        // 摇杆按键
        keyViewMap.put(-10002, r);
        keyViewMap.put(-10001, l);
    }

    @Override
    protected int getLayoutRes() {
        // Base layout that holds progress_layout and layout; the per-device layouts are inflated
        // into layout.
        return R.layout.check_handle_layout;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        // 设备连接进来,延迟一下再刷新
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDeviceName();
            }
        }, 1000L);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Removal refreshes at once; if no name is found now, the current layout stays as it was.
        refreshDeviceName();
    }

    /**
     * Device changes are ignored; only adds and removes trigger a refresh.
     */
    @Override
    public void onInputDeviceChanged(int deviceId) {

    }
    @Subscribe
    public void WBluetoothStateRefresh(BtStateChangedEvent event) {//监听连接设备是否改变
        // Bluetooth state changes refresh the name after 2000 ms.
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDeviceName();
            }
        }, 2000L);
    }
    @Subscribe
    public void FirNumChange(FirNumChangeEvent event) {//固件版本号的改变
        // The name is refreshed at once; 1000 ms later, the dir-mode and switch-state commands
        // from onResume are sent again.
        refreshDeviceName();
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                setCheckDirEnabled(true);
                GattManager2.getInstance().sendSwitchState(true);
            }
        }, 1000L);
    }
    @Subscribe
    public void refreshDeviceInfo(BleINFChangeEvent event) {
        // Reads only AppState.handleName, not the intent fallback that getDeviceName uses for the
        // layout.
        String name = ControllerNameMapper.getControllerName(AppState.handleName);
        deviceNameView.setText(name);
        //dfu版本
        if(!TextUtils.isEmpty(GattManager2.firmwareNumber)){
            // firmwareNumber is parsed as hexadecimal and shown in decimal; for example, "1A"
            // shows as 26.
            dfuVersionText.setText(""+Integer.valueOf(GattManager2.firmwareNumber, 16));
        }

    }


    @Subscribe
    public void dispatchGattEvent(GattJoystickEvent event) {

        GamepadBean gamepadBean = event.getGamepadBean();
        if (gamepadBean != null) {
            // The bean's key code picks the widget. An unmapped code gives null, which matches no
            // branch and is ignored.
            Object keyView = keyViewMap.get(gamepadBean.getKeyCode());
            if (keyView instanceof JoystickTextView) {
                ((JoystickTextView) keyView).setAction(gamepadBean.getAction());
            } else if (keyView instanceof JoystickDpadView) {
                ((JoystickDpadView) keyView).onKeyAction(gamepadBean.getKeyCode(),gamepadBean.getAction());
            }  else if (keyView instanceof JoystickDpadH1View) {
                ((JoystickDpadH1View) keyView).onKeyAction(gamepadBean.getKeyCode(),gamepadBean.getAction());
            }  else if (keyView instanceof JoystickDpadDiffView) {
                ((JoystickDpadDiffView) keyView).onKeyAction(gamepadBean.getKeyCode(),gamepadBean.getAction());
            }  else if (keyView instanceof JoystickDpadT1View) {
                ((JoystickDpadT1View) keyView).onKeyAction(gamepadBean.getKeyCode(),gamepadBean.getAction());
            } else if (keyView instanceof JoystickView) {
                // For a JoystickView, a motion, when present, moves the stick; a bean without
                // motion is applied as a button action on that widget.
                GamepadBean.Motion motion = gamepadBean.getMotion();
                if (motion != null) {
                    float x = motion.getX();
                    float y = motion.getY();
                    ((JoystickView) keyView).setAxis(x, y);
                } else {
                    ((JoystickView) keyView).setAction(gamepadBean.getAction());
                }
            }
        }
    }
    @Subscribe
    public void subClassChange(SubClassChangeEvent event) {
        // Re-inflates without the name-change check, since the G2 and H2 layouts depend on
        // DeviceInfo.subClass while the name stays the same.
        inflateLayoutForDevice();
    }

    /** 摇杆和垂直移动*/
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        LogUtils2.logInfo("dispatchGenericMotionEvent " + event);
        // Compares the source for equality, so an event whose source carries other bits besides
        // SOURCE_JOYSTICK goes to super instead.
        if (event.getSource() ==   InputDevice.SOURCE_JOYSTICK) {
            // 出现hatX，hatY就说明dpad方向键按下了
            Object dpadView = keyViewMap.get(KeyEvent.KEYCODE_DPAD_DOWN);
            if (dpadView != null) {
                float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
                // 方向位: hatX 1->8, -1->4; hatY 1->1, -1->2
                int dpad = 0;
                // The bits combine: hatX -1 with hatY 1 gives 4 | 1 = 5, and a centred hat gives
                // 0.
                if (hatX == 1) {
                    dpad = 8;
                } else if (hatX == -1) {
                    dpad = 4;
                }
                if (hatY == 1) {
                    dpad = dpad | 1;
                } else if (hatY == -1) {
                    dpad = dpad | 2;
                }
                if (dpadView instanceof JoystickDpadView) {
                    ((JoystickDpadView)dpadView).setDpadState(dpad);
                } else if (dpadView instanceof JoystickDpadH1View) {
                    ((JoystickDpadH1View)dpadView).setDpadState(dpad);
                }else if (dpadView instanceof JoystickDpadDiffView){
                    ((JoystickDpadDiffView)dpadView).setDpadState(dpad);
                } else if (dpadView instanceof JoystickDpadT1View){
                    ((JoystickDpadT1View)dpadView).setDpadState(dpad);
                }
            }

            // Trigger axes are read only for names containing XBOX in any letter case.
            if (currentDeviceName.toUpperCase().contains("XBOX")) {
                // 左扳机,右扳机
                float lt = event.getAxisValue(MotionEvent.AXIS_BRAKE);
                float rt = event.getAxisValue(MotionEvent.AXIS_GAS);
                Object ltView = keyViewMap.get(104);
                Object rtView = keyViewMap.get(105);


                // A value of 0.5 or more counts as pressed, so lt 0.7 sends ACTION_DOWN and 0.3
                // sends ACTION_UP; every motion event sends one of the two again.
                if (ltView instanceof JoystickTextView) {
                    ((JoystickTextView) ltView).setAction(lt >= 0.5F ? KeyEvent.ACTION_DOWN
                            : KeyEvent.ACTION_UP);
                } else if (ltView instanceof JoystickView) {
                    ((JoystickView) ltView).setAction(lt >= 0.5F ? KeyEvent.ACTION_DOWN
                            : KeyEvent.ACTION_UP);
                }
                if (rtView instanceof JoystickTextView) {
                    ((JoystickTextView) rtView).setAction(rt >= 0.5F ? KeyEvent.ACTION_DOWN
                            : KeyEvent.ACTION_UP);
                } else if (rtView instanceof JoystickView) {
                    ((JoystickView) rtView).setAction(rt >= 0.5F ? KeyEvent.ACTION_DOWN
                            : KeyEvent.ACTION_UP);
                }

            }
            // These are direct casts, so whatever sits under 106 and 107 must be a JoystickView;
            // layouts that leave the codes out just skip that stick.
            JoystickView l = (JoystickView) keyViewMap.get(106);
            JoystickView r = (JoystickView) keyViewMap.get(107);
            if (l != null) {
                float lx = event.getAxisValue(MotionEvent.AXIS_X);
                float ly = event.getAxisValue(MotionEvent.AXIS_Y);
                l.setAxis(lx, ly);
            }
            if (r != null) {
                // The right stick reads AXIS_Z and AXIS_RZ.
                float rx = event.getAxisValue(MotionEvent.AXIS_Z);
                float ry = event.getAxisValue(MotionEvent.AXIS_RZ);
                r.setAxis(rx, ry);
            }
            // Joystick-source events are always consumed here, so super never sees them.
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtils2.logInfo("dispatchKeyEvent " + event);
        // Only JoystickTextView and JoystickView targets consume the event. Any other view type,
        // or an unmapped code, falls through to super; that is how BACK, which no layout maps,
        // reaches onKeyDown.
        Object keyView = keyViewMap.get(event.getKeyCode());
        if (keyView instanceof JoystickTextView) {
            ((JoystickTextView) keyView).setAction(event.getAction());
        } else if (keyView instanceof JoystickView) {
            ((JoystickView) keyView).setAction(event.getAction());
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK){
            // Sets result 8196 and finishes, then still passes the key on to super.
            setResult(8196);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch(view.getId()){

            case R.id.novice_back:
                // Uses the same result code as the back key, so the caller sees one outcome for
                // both ways out.
                setResult(8196);
                finish();
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the switch state goes off and, in dir mode, PVM mode is sent and
        // auto-connect is turned back on.
        GattManager2.getInstance().sendSwitchState(false);
        setCheckDirEnabled(false);//设置状态
    }

    @Override
    protected void onDestroy() {
        // 撤销设备监听器
        if (inputManager != null) {
            // Unregistered before super.onDestroy, and switch state false is sent again
            // afterwards.
            inputManager.unregisterInputDeviceListener(this);
        }
        super.onDestroy();
        GattManager2.getInstance().sendSwitchState(false);

    }

}
