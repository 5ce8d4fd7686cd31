package com.dortabex.center.ui.gatt;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.utils.LogUtils2;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * 按 GattConfig 扫描、配对并连接手柄（配对页，以及键盘切换模式后的重连）。
 * One request runs at a time: LE scans for an advertised name containing the request's key, then
 * a bond to the device found (or a GATT reconnect when it is already bonded). The request ends
 * when the HID link reports that controller (setCurrentDevice), on stopConnect, or when it runs
 * out of time or scans.
 */
public class GattManager {

    private static final String TAG = "GattManager";

    private static final GattManager instance = new GattManager();

    private GattConfig config;
    private String key;
    private int scans;
    private int bonds;
    private boolean scanning;
    private BluetoothDevice target;

    public static GattManager getInstance() {
        return instance;
    }

    /**
     * 配对页：扫描名称含 identification 的手柄并配对；connectTimeout 内未连上则回调 onTimeout。
     */
    public void connect(GattConfig config) {
        begin(config, config.identification);
        ZApplication.runDelayed(timeoutTask, config.connectTimeout);
        startScan();
    }

    /**
     * 模式切换后的重连：retryDelay 秒后扫描名称含 recordType 的手柄，最多扫描 maxRetry 次。
     */
    public void start(GattConfig config) {
        begin(config, config.recordType);
        ZApplication.runDelayed(scanTask, config.retryDelay * 1000L);
    }

    /**
     * Ends the request started with this config; a later request is left running.
     */
    public void stopConnect(GattConfig config) {
        if (config != null && config == this.config) {
            finish();
        }
    }

    /**
     * 当前输入设备（名称）变化时调用；是正在连接的手柄则本次连接完成。
     */
    public void setCurrentDevice(String name) {
        if (config != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(key) && name.contains(key)) {
            LogUtils2.logInfo(TAG, "connected: " + name);
            finish();
        }
    }

    private void begin(GattConfig config, String key) {
        finish();
        this.config = config;
        this.key = key;
        scans = 0;
        bonds = 0;
    }

    private void finish() {
        ZApplication.cancelTask(timeoutTask);
        ZApplication.cancelTask(scanTask);
        ZApplication.cancelTask(scanTimeoutTask);
        ZApplication.cancelTask(bondTask);
        stopScan();
        config = null;
        target = null;
    }

    private final Runnable scanTask = this::startScan;

    private void startScan() {
        if (config == null) {
            return;
        }
        scans++;
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            List<ScanFilter> filters = new ArrayList<>();
            BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
            scanning = true;
        } catch (Exception e) {
            // Bluetooth off: the scan ends with its timeout like an empty one.
            LogUtils2.logError(TAG, "startScan " + e);
        }
        ZApplication.runDelayed(scanTimeoutTask, config.scanTimeout);
    }

    /**
     * A pairing request scans again until its connect timeout; a reconnect stops after maxRetry
     * scans.
     */
    private final Runnable scanTimeoutTask = () -> {
        stopScan();
        if (config == null) {
            return;
        }
        if (config.connectListener != null || scans < config.maxRetry) {
            ZApplication.runDelayed(scanTask, config.scanInterval);
        } else {
            finish();
        }
    };

    private void stopScan() {
        if (scanning) {
            scanning = false;
            try {
                BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            } catch (Exception e) {
                LogUtils2.logError(TAG, "stopScan " + e);
            }
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onFound(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onFound(result);
            }
        }
    };

    private void onFound(ScanResult result) {
        if (config == null || target != null || TextUtils.isEmpty(key)) {
            return;
        }
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (TextUtils.isEmpty(name)) {
            name = result.getDevice().getName();
        }
        if (TextUtils.isEmpty(name) || !name.contains(key)) {
            return;
        }
        LogUtils2.logInfo(TAG, "found " + name + " " + result.getDevice().getAddress());
        ZApplication.cancelTask(scanTimeoutTask);
        stopScan();
        target = result.getDevice();
        bond();
    }

    private final Runnable bondTask = this::bond;

    /**
     * A bonded controller only needs its link; otherwise the bond is requested up to retryCount
     * times, commandTimeout seconds apart. The HID host connects once bonded.
     */
    private void bond() {
        if (config == null || target == null) {
            return;
        }
        if (target.getBondState() == BluetoothDevice.BOND_BONDED) {
            GattManager2.getInstance().reconnect(target.getAddress());
            return;
        }
        if (bonds++ < Math.max(1, config.retryCount)) {
            target.createBond();
            ZApplication.runDelayed(bondTask, config.commandTimeout * 1000L);
        }
    }

    private final Runnable timeoutTask = () -> {
        GattConfig timedOut = config;
        finish();
        if (timedOut != null && timedOut.connectListener != null) {
            timedOut.connectListener.onTimeout();
        }
    };
}
