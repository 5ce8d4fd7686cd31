/*
 * Routes Bluetooth broadcasts by action. ACL connect and disconnect and adapter state changes are
 * reposted on the event bus as BtStateChangedEvent. A connect also notifies the single static
 * listener and schedules recording of the stored handle name. A disconnect, or the adapter turning
 * off, resets the floating window's small key views. A GATT disconnect during a firmware upgrade
 * resets the stored OTA values. Input-profile connection changes refresh the input devices after a
 * delay, and pairing requests from supported device names get a fixed PIN. Any exception is
 * printed and swallowed.
 */
package com.dortabex.center.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.device.StatisticsHelper;
import com.dortabex.center.business.otto.BtStateChangedEvent;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.ui.activity.FirmwareUpdateActivity;
import com.dortabex.center.ui.gatt.PreferenceStore;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.InputDeviceUtils;
import com.dortabex.center.utils.LogUtils2;

/**
 * 蓝牙连接状态变化receiver
 */

public class BlueToothChangeReceiver extends BroadcastReceiver {

    /**
     * ACL连接成功回调接口
     */
    public interface AclConnectListener {
        void onAclConnected();
    }

    /**
     * Only one listener is held at a time: each setListener call replaces the previous one, and
     * passing null clears it.
     */
    private static AclConnectListener listener;

    public static void setListener(AclConnectListener listener) {
        BlueToothChangeReceiver.listener = listener;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        if (intent != null) {
            try {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // When the intent has no EXTRA_STATE, subscribers receive
                    // BluetoothAdapter.ERROR as the state.
                    int zstate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    BusProvider.post(new BtStateChangedEvent(zstate));
                    if (listener != null) {
                        listener.onAclConnected();
                    }

                    reconnectSavedDevice();

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    int zstate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    BusProvider.post(new BtStateChangedEvent(zstate));
                    FloatWindow.getInstance().resetSmallKeyViews();
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int zstate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    BusProvider.post(new BtStateChangedEvent(zstate));
                    // Only the TURNING_OFF step resets the key views; the later OFF broadcast is
                    // only posted to the bus.
                    if (zstate == BluetoothAdapter.STATE_TURNING_OFF) {
                        FloatWindow.getInstance().resetSmallKeyViews();
                    }
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // The OTA preferences are reset only while the upgrade flag is set, so a GATT
                    // disconnect outside an upgrade leaves them untouched.
                    if (FirmwareUpdateActivity.mFileupgradeStarted) {
                        PreferenceStore.putString(context, "PREF_OTA_FILE_ONE_NAME", "Default");
                        PreferenceStore.putString(context, "PREF_OTA_FILE_TWO_PATH", "Default");
                        PreferenceStore.putString(context, "PREF_OTA_FILE_TWO_NAME", "Default");
                        PreferenceStore.putString(context, "PREF_BOOTLOADER_STATE", "Default");
                        PreferenceStore.putInt(context, "PREF_PROGRAM_ROW_NO", 0);
                    }
                } else if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED"
                        .equals(action)) {
                    // The fallback 0 equals BluetoothProfile.STATE_DISCONNECTED, so an intent
                    // without the extra is treated as a disconnect and still triggers the refresh
                    // below.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE);
                    LogUtils2.logInfo("BlueToothChangeReceiver device=" + bluetoothDevice + ", state=" + stateName(
                            state));
                    // CONNECTING and DISCONNECTING states are only logged; the refresh runs only
                    // once the connection has settled.
                    if (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothProfile.STATE_CONNECTED) {
                        ZApplication.runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputDeviceUtils.refreshInputDevice(context);
                            }
                        }, 200L);
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    // 检测到配对请求时，如果是支持的手柄且尚未配对，直接输入0000
                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = btDevice.getName();
                    LogUtils2.logInfo("BlueToothChangeReceiver device=" + btDevice + ", bondState=" + btDevice.getBondState());
                    if (BluetoothUtils.isBetopDeviceName(deviceName)) {
                        // Devices that are already bonded are skipped, so the PIN is supplied only
                        // while pairing is in progress.
                        if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            BluetoothUtils.setBluetoothPin(btDevice.getClass(), btDevice, "0000");
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 延时后在后台处理已保存的设备地址
     */
    public static void reconnectSavedDevice() {
        // The task waits 8000 ms, then moves the work to the high-priority task runner.
        // AppState.handleName is read when the task runs, not when it is scheduled, so a value set
        // during the wait is the one recorded; a null or empty name is skipped.
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
            	ZApplication.runTaskHigh(new Runnable() {
					@Override
					public void run() {
						String addr = AppState.handleName;
	                    if (!TextUtils.isEmpty(addr)) {
	                        StatisticsHelper.recordHandler(addr);
	                    }
					}
				});
            }
        }, 8000);

    }

    /**
     * 连接状态名称
     */
    private String stateName(int state) {
        // The caller passes a BluetoothProfile state, but the BluetoothAdapter constants share its
        // values (0 to 3), so the labels match; any other value gives an empty string.
        switch (state) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothAdapter.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
        }
        return "";
    }
}
