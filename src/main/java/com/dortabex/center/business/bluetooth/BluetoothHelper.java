package com.dortabex.center.business.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.utils.InputDeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙适配器助手：开关蓝牙，并通过 HID（INPUT_DEVICE）代理取得已连接的手柄。
 */
@SuppressLint("MissingPermission")
public class BluetoothHelper {

    /** BluetoothProfile.HID_HOST, hidden in the SDK. */
    private static final int INPUT_DEVICE = 4;

    private static final BluetoothHelper instance = new BluetoothHelper();

    private boolean initialized;
    private BluetoothProfile hidProxy;

    public static BluetoothHelper getInstance() {
        return instance;
    }

    /**
     * Asks the adapter for the HID host proxy; it arrives through the listener, at once when the
     * service is already bound.
     */
    public void init(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        initialized = true;
        adapter.getProfileProxy(context.getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                hidProxy = proxy;
            }

            @Override
            public void onServiceDisconnected(int profile) {
                hidProxy = null;
            }
        }, INPUT_DEVICE);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * HID devices connected now; empty while Bluetooth is off or the proxy is not bound.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        if (hidProxy == null && isBluetoothEnabled()) {
            init(ZApplication.getAppContext());
        }
        if (hidProxy == null || !isBluetoothEnabled()) {
            return new ArrayList<>();
        }
        return hidProxy.getConnectedDevices();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (enabled) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    /**
     * After the user answered the enable request: with Bluetooth on, the HID proxy is bound again
     * and the connected controller looked up.
     */
    public void onBluetoothEnableResult() {
        if (isBluetoothEnabled()) {
            Context context = ZApplication.getAppContext();
            init(context);
            InputDeviceUtils.refreshInputDevice(context);
        }
    }
}
