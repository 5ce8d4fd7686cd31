/*
 * Tracks which external handle is current and keeps AppState and DeviceInfo in step with it.
 * refreshInputDevice asks BluetoothUtils for a device and compares its name with
 * AppState.handleName. Only a changed name resets game state and either tears down for no device
 * or sets up the new one. On disconnect, subClass returns to 0; on connect, resetDeviceSubClass
 * sets defaults from the handle type and name. setSubClass later overwrites those defaults when a
 * subclass value arrives, and both paths notify SocketClient of the connection.
 */
package com.dortabex.center.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.bean.BetopDeviceInfo;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.business.otto.SubClassChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.DeviceConnectNotifier;
import com.dortabex.center.keepalive.service.AlivePlayService;
import com.dortabex.center.ui.activity.TipsActivity;
import com.dortabex.center.ui.gatt.GattManager;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.ui.inject.SocketClient;

/**选择输入设备*/
public class InputDeviceUtils {

    //设置当前选中的手柄
    public static void refreshInputDevice(Context context) {
        // Any exception here is only logged, so callers never see a failure.
        try {
            // Empty strings stand for no device, so a vanished device counts as a name change to
            // the empty string.
            String newHandleName = "";
            String newHandleAdd = "";
            BetopDeviceInfo device = BluetoothUtils.findBetopDevice();
            if (device != null) {
                newHandleName = device.getDeviceName();
                newHandleAdd = device.getAddress();
                // The handle type is updated on every call that finds a device, even when the name
                // is unchanged. When no device is found, it keeps its old value.
                setOtherDeviceClass(device.getOtherDeviceClass());
            }
            // AppState.handleName holds the device name, not newHandleAdd. Change handling runs
            // only when the name differs.
            if (!newHandleName.equals(AppState.handleName)) {
                LogUtils2.logInfo("InputDeviceUtils old handleName=" + AppState.handleName + ", " + "new handleName=" + newHandleName);
                LogUtils2.writeToLogFile("dev change, old=" + AppState.handleName + ", new=" + newHandleName);
                AppState.handleName = newHandleName;
                // The tip is shown only for an E1 name with direct mode enabled and the handle
                // marked connected.
                if (AppState.handleName.contains("E1") && AppUtils.isDirectModeEnabled() && AppState.isHandleConnected) {
                    TipsActivity.start(context, context.getResources().getText(R.string.unsupport_Tek).toString());
                }
                // Projection, in-game state, the game package and floating windows are reset on
                // any name change, including a switch from one handle straight to another.
                AppState.isProjectionOn = false;
                BusProvider.post(new DeviceChangeEvent());
                AppState.isInGame = false;
                AppState.gamePackage = "";
                FloatWindow.getInstance().dismissAllWindows();
                // No handle: the version and subClass are cleared, and virtual_toggle (default on)
                // decides whether the socket hears of a virtual connection or a disconnect.
                if (TextUtils.isEmpty(AppState.handleName)) {
                    AppState.versionMajor = "00";
                    DeviceInfo.subClass = 0;
                    if (AppState.keepAliveFailed) {
                        stopAlivePlayService(context);
                    }
                    if(SettingsStore.getInstance().getBoolean("virtual_toggle", true)){
                        SocketClient.getInstance().notifyJavaVirtualConnected();
                    }else{
                        SocketClient.getInstance().notifyJavaDeviceDisconnect();
                    }
                } else {
                    // This relies on handleType having been set above by setOtherDeviceClass,
                    // since the defaults depend on it.
                    InputDeviceUtils.resetDeviceSubClass();
                    if (!BluetoothUtils.isBetopBfmName()) {
                        // The address check is skipped for names that isBetopBfmName accepts.
                        GattManager2.getInstance().isSupportedAddress(newHandleAdd);
                    }
                    DeviceConnectNotifier.notifyConnected(context);
                    SettingsStore.getInstance().putString("lastDeviceName", AppState.handleName);
                    SocketClient.getInstance().notifyJavaDeviceConnected();
                    if (AppState.keepAliveFailed) {
                        startAlivePlayService(context);
                    }
                }
            }
            // Runs on every call, whether or not the name changed.
            GattManager.getInstance().setCurrentDevice(AppState.handleName);
        } catch (Exception err) {
            LogUtils2.logError("InputDeviceUtils refreshInputDevice err = " + err);
        }
    }

    // 设置外接手柄的类型
    public static void setOtherDeviceClass(int type) {
        AppState.handleType = type;
    }

    //连接新手柄时，重置设备子类型和支持的按键
    public static void resetDeviceSubClass() {
        // Type 3 keeps subClass 0 with its own key mask. G1 or H1 names get subClass 1, and every
        // other handle gets 11.
        DeviceInfo.subClass = 0;
        if(AppState.handleType == 3) {
            DeviceInfo.supportKeys = 0x3F7FF;
        }  else if (BluetoothUtils.isG1Name() || BluetoothUtils.isH1Name()) {
            DeviceInfo.subClass = 1;
            DeviceInfo.supportKeys = 0xB0F0;
        } else {
            DeviceInfo.subClass = 11;
            DeviceInfo.supportKeys = 0x3FFFF;
        }
    }

    /**
     * Ignored when no handle is named. If the subClass matches the current one, nothing changes,
     * even when supportKeys differs. For example, a call with (11, x) on an 11 device leaves the
     * old mask in place.
     */
    public static void setSubClass(int subClass, int supportKeys) {
        if (!TextUtils.isEmpty(AppState.handleName)) {
            if (DeviceInfo.subClass != subClass) {
                DeviceInfo.subClass = subClass;
                DeviceInfo.supportKeys = supportKeys;
                BusProvider.post(new SubClassChangeEvent());
                AppState.isInGame = false;
                AppState.screenRotation = 0;
                FloatWindow.getInstance().dismissAllWindows();
                SocketClient.getInstance().notifyJavaDeviceConnected();
                return;
            }
            return;
        }
    }

    /**
     * 停止Service
     *
     * @param context 上下文
     */
    private static void stopAlivePlayService(Context context) {
        Intent stopService = new Intent(context, AlivePlayService.class);
        context.stopService(stopService);
    }

    /**
     * 启动Service
     *
     * @param context 上下文
     */
    private static void startAlivePlayService(Context context) {
        Intent startService = new Intent(context, AlivePlayService.class);
        // From Android O onward, the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startService);
        } else {
            context.startService(startService);
        }
    }

}
