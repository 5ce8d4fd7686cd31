package com.dortabex.center.ui.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dortabex.center.ui.gatt.GattUuids;
import com.dortabex.center.utils.LogUtils2;

import java.util.UUID;

/**
 * BD3 系列 OTA（bootloader）链路：连接设备、打开 OTA 特征值的通知，写入 bootloader 指令；
 * 设备应答以 ACTION_DATA_AVAILABLE 广播，断开以 ACTION_GATT_DISCONNECTED 广播。
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_OTA_READY = "com.example.bluetooth.le.ACTION_OTA_READY";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** Bootloader service and its command characteristic. */
    public static final UUID OTA_SERVICE = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");
    public static final UUID OTA_CHARACTERISTIC = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");

    private static BluetoothGatt gatt;
    private static Context appContext;
    public static BluetoothGattCharacteristic otaCharacteristic;

    private static final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                otaCharacteristic = null;
                appContext.sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED).setPackage(appContext.getPackageName()));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(OTA_SERVICE);
            if (service == null) {
                LogUtils2.logError("BluetoothLeService", "no OTA service");
                return;
            }
            otaCharacteristic = service.getCharacteristic(OTA_CHARACTERISTIC);
            g.setCharacteristicNotification(otaCharacteristic, true);
            BluetoothGattDescriptor descriptor = otaCharacteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
                // the link takes one operation at a time: ready once the descriptor is written
                return;
            }
            appContext.sendBroadcast(new Intent(ACTION_OTA_READY).setPackage(appContext.getPackageName()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appContext.sendBroadcast(new Intent(ACTION_OTA_READY).setPackage(appContext.getPackageName()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            appContext.sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).setPackage(appContext.getPackageName())
                    .putExtra(EXTRA_DATA, characteristic.getValue()));
        }
    };

    public static void connect(Context context, String address) {
        appContext = context.getApplicationContext();
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && address != null) {
            gatt = adapter.getRemoteDevice(address).connectGatt(appContext, false, callback);
        }
    }

    public static void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        writeCharacteristicWithFlag(characteristic, value, false);
    }

    /**
     * @param noResponse true for the last command (exit bootloader), which the device does not
     *                   answer before it restarts
     */
    public static void writeCharacteristicWithFlag(BluetoothGattCharacteristic characteristic, byte[] value, boolean noResponse) {
        if (gatt == null || characteristic == null) {
            return;
        }
        characteristic.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
