package com.dortabex.center.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.business.bluetooth.BluetoothHelper;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.ui.activity.CheckHandlerActivity;
import com.dortabex.center.ui.fragment.base.BaseFragment;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 连接手柄: the controllers connected now, each opening the key tester, and the system Bluetooth
 * settings for connecting another one.
 */
public class ConnectFragment extends BaseFragment {
    private ViewGroup deviceList;
    private TextView stateText;

    public static ConnectFragment newInstance() {
        return new ConnectFragment();
    }

    @Override
    protected boolean useFirstHeader() {
        return true;
    }

    @Override
    protected boolean shouldLoadDelayed() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_connect;
    }

    @Override
    public void bindView(View view) {
        titleBarByRes(R.string.connect_title);
        deviceList = findView(R.id.ll_devices);
        stateText = findView(R.id.tv_connect_state);
        findViewAttachOnclick(R.id.btn_bt_settings);
        showDevices();
    }

    private void showDevices() {
        deviceList.removeAllViews();
        List<BluetoothDevice> devices = BluetoothHelper.getInstance().getConnectedDevices();
        int count = 0;
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                TextView row = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.item_connect_device, deviceList, false);
                row.setText(device.getName() == null ? device.getAddress() : device.getName());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), CheckHandlerActivity.class));
                    }
                });
                deviceList.addView(row);
                count++;
            }
        }
        stateText.setText(getString(count == 0 ? R.string.connect_none : R.string.connect_select));
    }

    @Subscribe
    public void refreshDevices(DeviceChangeEvent event) {
        if (deviceList != null) {
            showDevices();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_bt_settings) {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }
}
