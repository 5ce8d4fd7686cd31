/*
 * Keeps one shared Bluetooth LE link to a controller: it scans or connects by address, finds the
 * characteristics whose UUID strings contain 7311, 7312, 7313 and 7320, and turns their reads and
 * notifications into app state and bus events. Outgoing commands are short packets placed on a
 * shared queue, and one background thread writes the head packet to 7312 and waits up to 200 ms
 * for onCharacteristicWrite to echo its first byte before it moves on, retries or drops it. The
 * queue drains only after service discovery has enabled 7313 notifications and markReady has set
 * the ready flag, and each new connection clears both the queue and the flag. Incoming values go
 * first to the per-model handling in onGattData and then, by their lead byte, to the channel, key
 * or response parsers, which update version numbers, battery, device mode, dead zone and the
 * on-screen mouse and FPS tips. Some models bypass the queue with unacknowledged direct writes or
 * a separate packet sender.
 */
package com.dortabex.center.ui.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.input.InputManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BetopDeviceInfo;
import com.dortabex.center.bean.DirFunProtocol;
import com.dortabex.center.bean.IKeyBoardTemplate;
import com.dortabex.center.bean.IKeyTemplate;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.business.init.BusinessInitializer;
import com.dortabex.center.business.otto.BatteryEvent;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.DeviceModeEvent;
import com.dortabex.center.business.otto.FirNumChangeEvent;
import com.dortabex.center.business.otto.GattConnectEvent;
import com.dortabex.center.business.otto.GattResultEvent;
import com.dortabex.center.business.otto.GattStatusChangeEvent;
import com.dortabex.center.business.otto.ProjectionChangeEvent;
import com.dortabex.center.business.otto.RestartBleEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.ui.inject.KeyMappingManager;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.service.InjectService;
import com.dortabex.center.ui.widget.dialog.DeviceReadInfoTimeoutDialog;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.GameSocketMessages;
import com.dortabex.center.utils.HexUtils;
import com.dortabex.center.utils.InitUtils;
import com.dortabex.center.utils.InputDeviceUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.PacketSender;
import com.dortabex.center.utils.ToastUtils;
import com.dortabex.center.utils.ZlibUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GATT 通信管理器，负责管理与 Bluetooth 设备的连接、数据发送和接收
 */
@SuppressLint("NewApi")
public class GattManager2 implements InputManager.InputDeviceListener {

    private static final String TAG_GATT_MANAGER = "GattManager";

    /**
     * Created eagerly when the class initialises, so the constructor's send thread is already
     * running by the first time any caller reaches getInstance or another static member.
     */
    private static final GattManager2 instance = new GattManager2();
    public BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    public String deviceAddress;
    public boolean scanning;
    public BluetoothGatt gatt;
    public static final UUID serviceUuid = UUID.fromString(GattUuids.heartRateMeasurementUuid);
    public static boolean statusFlag = false;
    /**
     * Device identity strings filled from device-info responses in convertResponse; the disconnect
     * handler clears firmwareNumber, chipNumber and rawVersion but leaves serialNumber,
     * hardwareNumber and projectNumber at their last values.
     */
    public static String serialNumber = "";
    public static String hardwareNumber;
    public static String chipNumber;
    public static String projectNumber;
    public static String firmwareNumber;
    public static String lastFirmwareNumber;
    public static String rawVersion;
    /**
     * Last battery level parsed from a battery response; reset to 0 on every new connection.
     */
    public static int batteryLevel = 0;
    private static final UUID notifyDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic handles found by UUID substring in setupCharacteristics: 7312 receives every
     * command write, 7311 and 7313 have notifications enabled, and 7320 is read on demand for
     * status; the disconnect handler nulls the first three but not statusCharacteristic.
     */
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic infoCharacteristic;
    public BluetoothGattCharacteristic statusCharacteristic;
    /**
     * Address passed to the latest connect call, nulled on disconnect; also the prefix of the keys
     * written into batteryLevels.
     */
    private String targetAddress;
    private String scannedDeviceName;
    /**
     * True only while the send thread is parked in sendLock.wait; producers notify only when it is
     * set and clear it in the same block, so each park is woken at most once per burst of
     * enqueues.
     */
    private boolean sendIdle;
    /**
     * Cleared before each queued write and set by onWriteComplete; the send thread reads it after
     * its timed wait, so an ack that arrives before the wait begins still counts.
     */
    private boolean writeAcked;
    private boolean connected;
    /**
     * Set when the 7311 characteristic is found; the next descriptor-write callback clears it and
     * starts the 7311 read.
     */
    private boolean infoReadPending;
    /**
     * First byte of the packet in flight; onCharacteristicWrite treats a successful write as the
     * ack only when its first byte equals this value, and onWriteComplete resets it to 0.
     */
    private byte lastCommandId;

    /**
     * Set to CONNECTING by connect and to CONNECTED or DISCONNECTED by the callback; connect and
     * checkConnection branch on it.
     */
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Filled from the UI, callbacks and handler threads and drained only by the send thread, hence
     * a concurrent queue; entries are array references, so a buffer mutated after enqueueing is
     * sent with its new contents.
     */
    private Queue<byte[]> sendQueue = new ConcurrentLinkedQueue<>();
    /**
     * sendLock guards the idle/notify handshake of the send thread; pauseLock guards the
     * per-packet ack wait.
     */
    private final Object sendLock = new Object();
    private final Object pauseLock = new Object();

    /**
     * Last battery percent derived from a T9 notification; -1 means none yet, and queryBattery
     * only replays a value of 0 or more.
     */
    private int batteryPercent = -1;

    /**
     * Set by recordModeSwitchType when the device reports a mode switch; the disconnect handler
     * consumes it to start a fresh scan with the stored record type.
     */
    private boolean pendingModeRecord;
    private String pendingRecordType;

    /**
     * Display version text built either for PC handles from the device-info reply or from the 7320
     * status read; readVersionInfo keeps reading while it is empty or "0.00".
     */
    public static String versionText = "";

    public static int pendingCount = 0;

    /**
     * Controller that handles polling, mode levels, battery and byte encoding for models where
     * BluetoothUtils.usesPcController is true.
     */
    private PcGattController keyModeManager;
    /**
     * Shows the load-failure dialog; scheduled 7 s after service discovery and cancelled by the
     * first project/firmware reply or by a disconnect.
     */
    private final Runnable infoTimeoutTask = () -> {
        DeviceReadInfoTimeoutDialog.show(ZApplication.getAppContext(),
                KeyTemplateUtils.getString(R.string.ble_info_load_failed_tips),
                ZApplication.getAppContext().getResources().getText(R.string.go_tip).toString());
    };
    /**
     * Battery levels keyed by target address plus "1", written by the battery response branch.
     */
    public static HashMap<String,Integer> batteryLevels = new HashMap<>();

    /**
     * Last mode byte reported by the device; 0 after a disconnect.
     */
    public static int deviceMode = 0;

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Runs on a Binder thread; everything inside is wrapped so an exception from a bus
        // subscriber or a null manager does not escape the callback.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    LogUtils2.logInfo(TAG_GATT_MANAGER, "Connected to GATT server.");
                    LogUtils2.writeToLogFile("Connected to GATT server.");
                    deviceAddress = gatt.getDevice().getAddress();
                    connected = true;
                    BusProvider.post(new GattStatusChangeEvent(true,gatt.getDevice().getName()));
                    // Service discovery starts 1 s after the link comes up; it reads the gatt
                    // field, not the callback parameter, so it is skipped if the field has been
                    // cleared in the meantime.
                    ZApplication.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(GattManager2.this.gatt!=null){
                                GattManager2.this.gatt.discoverServices();
                            }
                        }
                    },1000);
                    BusProvider.post(new GattConnectEvent());
                    // A new link starts with ready false and an empty queue, so nothing queued for
                    // an earlier link is written before markReady runs again.
                    batteryLevel = 0;
                    ready = false;
                    sendQueue.clear();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Disconnect resets every per-link value: characteristic handles, version
                    // strings, device mode and the shared AppState version fields, so stale data
                    // from the old device is not shown.
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    LogUtils2.logInfo(TAG_GATT_MANAGER, "Disconnected from GATT server.");
                    LogUtils2.writeToLogFile("Disconnected from GATT server.");
                    AppState.resetBle = false;
                    deviceAddress = "";
                    commandCharacteristic = null;
                    notifyCharacteristic = null;
                    infoCharacteristic = null;
                    connected = false;
                    targetAddress = null;
                    firmwareNumber = "";
                    chipNumber = "";
                    rawVersion = "";
                    deviceMode = 0;
                    AppState.versionMajor = "";
                    AppState.versionPatch = "";
                    // Polling, the info timeout and the urgent T9 sync loop are all stopped here
                    // so none of them keeps writing to a closed link.
                    keyModeManager.stopPolling();
                    BusProvider.post(new FirNumChangeEvent());
                    BusProvider.post(new GattStatusChangeEvent(false,gatt.getDevice().getName()));
                    // Closes the callback's BluetoothGatt so the platform releases the client;
                    // connect creates a new one with autoConnect.
                    gatt.close();
                    cancelInfoTimeout();
                    InjectService.messageHandler.removeCallbacks(urgentSendTask);
                    // 300 ms after teardown, a pending mode record starts a new scan through
                    // GattManager with a 10 s scan timeout, 3 s interval, up to 15 retries and a
                    // retry delay of 5.
                    ZApplication.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingModeRecord) {
                                pendingModeRecord = false;

                                GattConfig gattP = new GattConfig.GattConfigBuilder().setScanTimeout(10000).setScanInterval(3000).
                                        setRecordType(pendingRecordType).setMaxRetry(15).setRetryDelay(5).build();
                                GattManager.getInstance().start(gattP);
                            }
                        }
                    },300);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each successful discovery restarts the info timeout, re-resolves the characteristics
        // and, on T9 devices, restarts the sync handshake before starting the controller's
        // polling.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils2.logDebug(TAG_GATT_MANAGER, "onServicesDiscovered received: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                cancelInfoTimeout();
                scheduleInfoTimeout();
                setupCharacteristics();

                // Clearing lastSyncByte makes the next sync reply re-seed mode0 and mode1 in
                // checkSyncByte; syncBuffer[2] 0 asks for mode index 0, level 0.
                if (BluetoothUtils.isT9() && commandCharacteristic != null) {
                    lastSyncByte = null;
                    syncBuffer[2] = 0;
                    syncData();
                    InjectService.messageHandler.removeCallbacks(urgentSendTask);
                    // Any previous urgent loop is removed first so only one copy posts itself
                    // every 500 ms.
                    InjectService.messageHandler.postDelayed(urgentSendTask, 500);
                }

                keyModeManager.startPolling();
            }
        }

        // Only successful reads reach the parser; a failed read leaves the characteristic's cached
        // value untouched.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        // Notifications from 7311 and 7313 share the same path as reads.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleCharacteristic("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }

        // Any descriptor write completion triggers the pending 7311 read once, so the read is not
        // issued while that notification setup is still in flight.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (infoReadPending) {
                infoReadPending = false;
                readCharacteristic(infoCharacteristic);
            }
        }

        // Ack path for the send thread: only a successful write whose first byte matches
        // lastCommandId wakes it; failed writes return early and the thread's 200 ms wait runs out
        // instead.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            super.onCharacteristicWrite(gatt, characteristic, status);
            if(status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if (characteristic != null)  {
                try {
                    // Reads the first byte as unsigned 0–255 and compares it with the stored byte.
                    int commandId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    byte[] cmdBytes = characteristic.getValue();
                    logBytes(cmdBytes, "onCharacteristicWrite");
                    if(commandId == lastCommandId) {
                        onWriteComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The send thread is started before the packet sender and key-mode controller exist; it only
     * touches the queue and the characteristic until a connection makes ready true.
     */
    private GattManager2() {
        release();
        startSendThread();
        packetSender = new PacketSender();
        packetSender.setListener(packetListener);
        keyModeManager = new PcGattController();
    }

    /**
     * Single consumer of sendQueue. Each loop either parks while not ready or the queue is empty,
     * or peeks the head, writes it, and waits for its ack; a packet is removed only after an ack
     * or after its retries run out.
     */
    private void startSendThread() {
        new Thread(new Runnable() {
            private int failCount = 0;
            private int id = 0;
            private byte[] peek;
            public void run() {
                for (;;) {
                    peek = null;
                    synchronized (sendLock) {
                        // Wait until we are able to send a new command (have we received the ACK
                        // we were waiting for)
                        if (!ready || sendQueue.isEmpty()) {
                            // Marks the thread as parked so the next producer wakes it; after
                            // waking, peek is still null and the loop re-checks ready and the
                            // queue.
                            sendIdle = true;
                            try {
                                sendLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Peeks rather than polls so the same packet can be rewritten on the
                            // next pass if no ack comes.
                            peek = sendQueue.peek();
                        }
                    }
                    // Without a link or 7312 handle nothing can be written, so queued packets are
                    // discarded instead of being sent to the next link.
                    if (gatt == null || commandCharacteristic == null) {
                        sendQueue.clear();
                        continue;
                    }
                    if (peek != null) {
                        writeAcked = false;
                        // Send the next command. We record the characteristic being sent so that
                        // we can resend easily if the write fails
                        lastCommandId = peek[0];
                        // Sets the shared 7312 value; other paths that write 7312 directly also
                        // overwrite this value.
                        commandCharacteristic.setValue(peek);
                        logBytes(peek, "Send");
                        // Acknowledged write; its success arrives later in onCharacteristicWrite
                        // on another thread.
                        writeCharacteristic(commandCharacteristic);
                        // Wait for the correct ACK
                        waitIfPaused(200);
                        // writeAcked is read after the timed wait, so an early ack or a notify
                        // that ended the wait both lead here with the flag set.
                        if (writeAcked) {
                            // All fine. remove the ACK that has completed
                            sendQueue.poll();
                            failCount = 0;
                            id = 0;
                        } else {
                            // Each packet gets three writes: failCount reaches 3 on the third
                            // silent try. id counts packets dropped in a row; trace: three silent
                            // packets give id 1 (drop), 2 (drop), then 3, which clears the whole
                            // queue.
                            failCount++;
                            if (failCount > 2) {
                                //一个指令没有回copy,就丢弃
                                id++;
                                if(id > 2) {//所有指令重发2次, 还没回，就丢弃
                                    sendQueue.clear();
                                    failCount = 0;
                                    id = 0;
                                }
                                else {//下一条
                                    // Drops only the silent head packet and lets the next one try;
                                    // a later ack resets both counters to 0.
                                    sendQueue.poll();
                                    failCount = 0;
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public static GattManager2 getInstance() {
        return instance;
    }

    /**
     * Returns before touching the adapter when the device lacks BLE, so later calls that need
     * bluetoothAdapter find it null.
     */
    public void initBluetooth() {
        LogUtils2.logInfo(TAG_GATT_MANAGER, "init=====");
        GattSetup.setup();
        if (!ZApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }
        bluetoothAdapter = ((BluetoothManager) ZApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BusinessInitializer.getInstance().init(ZApplication.getAppContext());
    }

    /**
     * Schedules the failure dialog only for handle names accepted by the first name check, not
     * exempted by skipsInfoTimeout, and not PC handles.
     */
    private void scheduleInfoTimeout() {
        if (!BluetoothUtils.isBetopDeviceName(AppState.handleName)
                || BluetoothUtils.skipsInfoTimeout() || BluetoothUtils.isPcHandle(AppState.handleName)) {
            return;
        }
        ZApplication.runDelayed(infoTimeoutTask, 7000);
    }

    private void cancelInfoTimeout() {
        ZApplication.cancelTask(infoTimeoutTask);
    }

    private void release() {
    }

    /**
     * Stops any scan and asks the stack to disconnect; cleanup happens later in
     * onConnectionStateChange when the DISCONNECTED state arrives.
     */
    public void disconnect() {
        try {
            if (bluetoothAdapter == null || gatt == null) {
                LogUtils2.logInfo(TAG_GATT_MANAGER, "BluetoothAdapter not initialized");
                return;
            }
            stopScan();
            gatt.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * startScan and stopScan act only on API 18 or later, where the LeScanCallback scanning calls
     * exist.
     */
    public void startScan() {
        if (Build.VERSION.SDK_INT >= 18) {
            setLeScanEnabled(true);
        }
    }

    public void stopScan() {
        if (Build.VERSION.SDK_INT >= 18) {
            setLeScanEnabled(false);
        }
    }

    /**
     * 停止BLE扫描
     */
    public void stopLeScan() {
        // Unlike stopScan, stops only when a scan is flagged as running and swallows errors from
        // the adapter.
        try {
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                if (scanning) {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If Bluetooth is off it launches the system enable request, with FLAG_ACTIVITY_NEW_TASK
     * because the application context has no task, and then starts or stops the scan straight away
     * without waiting for the answer.
     */
    private void setLeScanEnabled(boolean enable) {
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ZApplication.getAppContext().startActivity(enableBtIntent);
        }
        if (enable) {
            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }


    /**
     * Disconnects the current link and connects to the address 200 ms later; if initAdapter fails
     * nothing happens at all.
     */
    public void reconnect(final String address) {
        LogUtils2.logInfo(TAG_GATT_MANAGER, "start=====address：" + address);
        // 先断开当前连接，再延时重新连接
        if (initAdapter()) {
            disconnect();
            // The delay lets the disconnect request reach the stack before connect creates a new
            // client.
            ZApplication.runDelayed(new Runnable() {
                @Override
                public void run() {
                    connect(address);
                }
            }, 200);
        }
    }

    /**
     * 连接扫描监听
     */
    private BluetoothAdapter.LeScanCallback scanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Results arrive on the scan thread; the work is moved to the main thread so scan
                // state and reconnect run there.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    ZApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only addresses with this prefix are considered; the first match
                                // stops the scan before its name is checked.
                                if (device.getAddress().startsWith("80:E4:DA:1")) {
                                    if (scanning) {
                                        bluetoothAdapter.stopLeScan(scanCallback);
                                        scanning = false;
                                    }
                                    scannedDeviceName = device.getName();
                                    // A device with no name passes; a named device passes only if
                                    // its name contains the required substring, otherwise it is
                                    // ignored even though scanning has already stopped.
                                    if (!TextUtils.isEmpty(scannedDeviceName)) {
                                        if (!scannedDeviceName.contains("BETOP")) {
                                            return;
                                        }
                                    }
                                    final String address = device.getAddress();
                                    reconnect(address);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };

    /**
     * Logs a packet: packets whose lead byte is 36, 38 or 40 (the function-data packets built by
     * sendFunData) print as plain numbers, others print bytes 1–3 as characters and the rest as
     * numbers. An empty array logs nothing.
     */
    private void logBytes(byte[] bytes, String prefix) {
            int len = bytes.length;
            int logLen = len;
            if(len > 0) {
                if(bytes[0] == 36 ||
                        bytes[0] == 38 ||
                        bytes[0] == 40) {
                    LogUtils2.logInfo(TAG_GATT_MANAGER, prefix + Arrays.toString(bytes));
                }
                else {
                    Object[] hexvalue = new Object[len];
                    for (int i = 0; i < logLen; i++) {
                        if(i > 0 && i < 4)
                            hexvalue[i] = (char)bytes[i];
                        else
                            hexvalue[i] = bytes[i];
                    }
                    LogUtils2.logInfo(TAG_GATT_MANAGER, prefix + Arrays.toString(hexvalue));
                }
            }
    }

    /**
     * 分发读取到的特征值数据
     *
     * @param action         事件类型
     * @param characteristic 特征值
     */
    private void handleCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        // Every non-empty value goes to onGattData first, then the lead byte picks one parser: 0
        // for channel data, 1 for key data, 17 or 18 for command responses; other lead bytes only
        // reach onGattData.
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            byte[] receiver = data;
            onGattData(characteristic.getUuid().toString(), data);
            if (receiver[0] == 0) {
                ChannelDataHandler.handle(receiver);
                logHexDump(data);
            } else if (receiver[0] == 1) {
                KeyDataHandler.handle(receiver);
                logHexDump(data);
            } else if(data[0] == 17 ||
                    data[0] == 18) {
                convertResponse(data);
            }
        }
    }

    /**
     * Formats each byte as two upper-case hex digits and a space, and only when logging is
     * enabled, so the formatting cost is skipped otherwise.
     */
    private void logHexDump(byte[] data) {
        if(LogUtils2.enabled) {
            StringBuilder sbChar = new StringBuilder(data.length);
            for (byte byteChar : data)
                sbChar.append(String.format("%02X ", byteChar));
            LogUtils2.logInfo("xxx", "convertResponse: " + sbChar.toString());
        }
    }


    /**
     * Creates the BluetoothManager once and refreshes the adapter on every call; returns false
     * when either is unavailable, and reconnect and checkConnection do nothing in that case.
     */
    public boolean initAdapter() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) ZApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtils2.logDebug(TAG_GATT_MANAGER, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtils2.logDebug(TAG_GATT_MANAGER, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Walks the services whose UUID contains 7310 and stores the 7311, 7312, 7313 and 7320
     * characteristics. Matching is by substring of the full UUID string, so the checks are
     * independent and a characteristic can match more than one.
     */
    private void setupCharacteristics() {
        List<BluetoothGattService> listGattService = getServices();
        for (BluetoothGattService ser : listGattService) {
            LogUtils2.logDebug(TAG_GATT_MANAGER, "getUuid:" + ser.getUuid().toString());
            // getServices is read right after onServicesDiscovered, when the service list has been
            // filled.
            if (ser.getUuid().toString().contains("7310")) {
                List list = ser.getCharacteristics();
                Iterator listGattCharacteristic = list.iterator();
                while (listGattCharacteristic.hasNext()) {
                    final BluetoothGattCharacteristic cha = (BluetoothGattCharacteristic) listGattCharacteristic.next();
                    LogUtils2.logDebug(TAG_GATT_MANAGER, "service getUuid:" + cha.getUuid().toString());
                    if (cha.getUuid().toString().contains("7311")) {
                        infoCharacteristic = cha;
                        // The 7311 read follows once its notification descriptor write completes.
                        // The 7313 setup below waits 500 ms before starting.
                        infoReadPending = true;
                        setNotification(cha, true);
                    }
                    // 7320 is only stored here; it is read on demand by sendH5Command and
                    // readVersionInfo.
                    if (cha.getUuid().toString().contains("7320")) {
                        statusCharacteristic = cha;
                    }
                    // 7312 is the command characteristic written by the send thread and the
                    // direct-write paths.
                    if (cha.getUuid().toString().contains("7312")) {
                        commandCharacteristic = cha;
                    }
                    if (cha.getUuid().toString().contains("7313")) {
                        notifyCharacteristic = cha;
                        // 延时开启7313通知，写描述符失败时2秒后重试一次
                        ZApplication.runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checks the link and handle after the delay because a
                                // disconnect in those 500 ms nulls notifyCharacteristic.
                                if (gatt != null && notifyCharacteristic != null) {
                                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    // writeDescriptor returns false when the stack cannot start
                                    // the request, for example while another GATT operation is
                                    // still outstanding.
                                    boolean writeRet = gatt.writeDescriptor(descriptor);
                                    LogUtils2.logDebug(TAG_GATT_MANAGER,"readGattCharacteristic7313---" + writeRet);
                                    if(writeRet==true){
                                        // The send queue is opened only once the 7313 notification
                                        // write has been started, so responses to queued commands
                                        // can be received.
                                        markReady();
                                    }else{
                                        // After 2 s the descriptor write is retried once and
                                        // markReady runs whatever that second result is, so the
                                        // queue is never left closed for this link.
                                        ZApplication.runDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                LogUtils2.logDebug(TAG_GATT_MANAGER,"readGattCharacteristic7313---" + gatt.writeDescriptor(descriptor));
                                                markReady();
                                            }
                                        }, 2000);
                                    }
                                }
                            }
                        }, 500);

                    }

                }
            }
        }
    }

    /**
     * Called from the GATT callback thread; the flag is set under pauseLock before notifyAll so
     * the waiting send thread sees it when it wakes.
     */
    protected void onWriteComplete() {
        // Resets the expected id so a second callback for the same packet cannot ack the next one
        // with a different first byte.
        lastCommandId = 0;
        synchronized (pauseLock) {
            writeAcked = true;
            pauseLock.notifyAll();
        }
    }

    /**
     * Waits on pauseLock for at most the timeout, or without limit when it is negative; the send
     * thread uses 200 ms. Interrupts and other exceptions are only logged.
     */
    protected void waitIfPaused(long timeout) {
        try {
            synchronized (pauseLock) {
                if (timeout < 0) {
                    pauseLock.wait();
                } else {
                    pauseLock.wait(timeout);
                }
            }
        } catch (Exception e) {
            LogUtils2.logInfo(TAG_GATT_MANAGER, "waitIfPaused: " + e);
        }
    }
/*******************************************************************************************
 *                          发送到中心的各种changeState指令                                   *
 ******************************************************************************************/
    public void sendJoystickDirTemplate(KeyMappingData.KeyTemplate template) {
        // Picks the upload format from the device model and the hex firmware number: the custom
        // function-data packets for H2/G2, msgpack blocks for joystick handles from firmware 13
        // (0x0D), joystick pads from 12, and Bd3s, JSON otherwise.
        int firRet = 0;
        try {
            // Parses firmwareNumber as hex, so "0d" gives 13; a null or non-hex value leaves
            // firRet at 0, which selects the JSON path.
            firRet = Integer.parseInt(GattManager2.firmwareNumber,16);
        } catch (Throwable e) {
            LogUtils2.logError(TAG_GATT_MANAGER, "sendKeyBoardInjectNative err" + e);
        }
        if (BluetoothUtils.isBtpH2()
                || BluetoothUtils.isBtpG2()) {
            // H2/G2 use function-data packets regardless of firmware number.
            sendFunData(IKeyTemplate.convert2IKeyTemplateByCustomProtocol(template));
        } else if ((BluetoothUtils.isJoystickHandle() && firRet >= 13)
                || (BluetoothUtils.isJoystickPad() && firRet >= 12)
                || BluetoothUtils.isBd3s()) {
            try {
                LogUtils2.logInfo("sendJoystickDirTemplate msgpack");
                sendBlocks(IKeyTemplate.convert2IKeyTemplateByMsgpack(template));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils2.logInfo("sendJoystickDirTemplate json");
            sendJoystickDirJson(IKeyTemplate.convert2IKeyTemplateByJson(template));
        }
    }

    public void sendKeyBoardTemplate(KeyMappingData.KeyTemplate template) {
        int firRet = 0;
        try {
            firRet = Integer.parseInt(GattManager2.firmwareNumber,16);
        } catch (Throwable e) {
            LogUtils2.logError(TAG_GATT_MANAGER, "sendKeyBoardInjectNative err" + e);
        }
        // Keyboard templates go as msgpack blocks for E1 devices from firmware 3 and K1 names from
        // firmware 17 (0x11); everything else falls back to compressed JSON.
        if ((BluetoothUtils.isE1Device() && firRet >= 3)
                || (BluetoothUtils.isK1Name() && firRet >= 17)) {
            try {
                LogUtils2.logInfo("sendKeyBoardInjectNative msgpack");
                sendBlocks(IKeyBoardTemplate.convert2IKeyTemplateByMsgpack(template));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils2.logInfo("sendKeyBoardInjectNative msgpack");
            sendJoystickDirJson(IKeyBoardTemplate.convert2IKeyTemplateByJson(template));
        }
    }

    /**
     * Compresses the JSON bytes and splits them into data packets of lead byte 22, the two-byte
     * compressed length, and up to 17 bytes of data, then queues a 3-byte trailer of lead byte 24
     * and the same length.
     */
    public void sendJoystickDirJson(String info) {
        LogUtils2.logDebug(TAG_GATT_MANAGER, "sendJoystickDirByJson length: " + info.length());
        LogUtils2.logLongMessage(TAG_GATT_MANAGER, "sendInjectNative original: " + info, 500);
        byte[] array = ZlibUtils.compress(info.getBytes());

        int arrayLen = array.length;
        final int PKG_DATA_SIZE = 17;// 20 - 3(cmd, 2data)
        // Ceiling division; e.g. 40 compressed bytes give 3 packets carrying 17, 17 and 6 bytes.
        int pkgSize = (arrayLen % PKG_DATA_SIZE == 0) ? arrayLen / PKG_DATA_SIZE : (arrayLen / PKG_DATA_SIZE + 1);
        if (pkgSize > 0) {
            int curr = 0;
            // Every packet repeats the total compressed length, big-endian; lengths above 65535
            // keep only their low 16 bits.
            byte[] totalCount = intToTwoBytes(arrayLen);

            byte[] command = null;
            while (curr < pkgSize) {
                int responseSize = 0;
                // Only the last packet is shorter: 40 - 17 * 2 = 6 in the example above.
                if (curr == pkgSize - 1) {
                    //last pkg
                    responseSize = arrayLen - PKG_DATA_SIZE * curr;
                } else {
                    responseSize = PKG_DATA_SIZE;
                }
                // Packet length is data plus the 3 header bytes, at most 20.
                command = new byte[responseSize + 3];
                command[0] = 22;
                command[1] = totalCount[0];
                command[2] = totalCount[1];

                System.arraycopy(array, curr * PKG_DATA_SIZE, command, 3, responseSize);
                sendQueue.offer(command);
                curr++;
            }
            command = new byte[3];
            command[0] = 24;
            command[1] = totalCount[0];
            command[2] = totalCount[1];
            sendQueue.offer(command);


            // Wakes the send thread only if it is parked; a running thread will see the new
            // packets on its next pass.
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * Concatenates the blocks, compresses them, and queues: a header (20, uncompressed length,
     * compressed length, block count), one or more packets of lead byte 22 listing each block's
     * uncompressed size, data packets of lead byte 24 with up to 19 bytes, and a check packet of
     * lead byte 32 repeating the header values.
     */
    public void sendBlocks(List<byte[]> blocks) {
        if(null == blocks) return;
        int blockSize = blocks.size();
        int arrayLen = 0;
        for(byte[] block : blocks) {
            arrayLen += block.length;
        }
        // An empty or all-empty list sends nothing and leaves the thread asleep.
        if(arrayLen > 0) {
            byte[] distArray = new byte[arrayLen];
            int pos = 0;
            for(byte[] block : blocks) {
                System.arraycopy(block, 0, distArray, pos, block.length);
                pos += block.length;
            }
            // Both lengths go out as two big-endian bytes and the block count as one byte, so more
            // than 255 blocks wraps.
            distArray = ZlibUtils.compress(distArray);
            int compressLen = distArray.length;
            LogUtils2.logDebug(TAG_GATT_MANAGER, "block size:" + blocks.size() + ", 压缩前分块总字节数：" + arrayLen + ", 压缩后分块总字节数：" + compressLen);
            //第一包：包头：请求发送数据块 0x14 记录压缩前的的总字节数、记录压缩后的总字节数、记录分包个数
            final int pkgSizeLimit = 20;
            int curr = 0;
            byte[] arrUnCompress = intToTwoBytes(arrayLen);
            byte[] arrCompress = intToTwoBytes(compressLen);

            sendQueue.offer(new byte[]{20, arrUnCompress[0], arrUnCompress[1],
                    arrCompress[0], arrCompress[1], (byte)blockSize});
            int pkgSize = 1;//加上第一包
            //第二包：依次写每个分块在压缩前的字节数
            while (curr < blockSize) {
                // Sizes are packed nine per packet: 2 header bytes plus 9 two-byte sizes fill 20
                // bytes. Trace for 12 blocks: 12 > 9 gives a full packet with sizes 0–8, then 3
                // remain and give an 8-byte packet.
                int unCompressSize = blockSize - curr;
                if(unCompressSize > (pkgSizeLimit - 2) / 2) {
                    //第一个字节是命令字，之后奇数+偶数个字节
                    final int size = pkgSizeLimit - 2;
                    // Full packet: lead byte 22, the total block count, then 18 bytes of sizes;
                    // curr advances once per size.
                    byte[] command = new byte[size + 2];
                    command[0] = 22;
                    command[1] = (byte)blocks.size();
                    for(int i=0; i<size; i+=2) {
                        byte[] arrBlocksSize = intToTwoBytes(blocks.get(curr).length);
                        command[2+i] = arrBlocksSize[0];
                        command[2+i+1] = arrBlocksSize[1];
                        curr += 1;
                    }
                    sendQueue.offer(command);
                    pkgSize += 1;
                } else {
                    //第一个字节是命令字，之后奇数+偶数个字节
                    final int size = unCompressSize * 2;
                    // Last size packet: lead byte 22, block count, and two bytes for each of the
                    // remaining blocks.
                    byte[] command = new byte[size + 2];
                    command[0] = 22;
                    command[1] = (byte)blocks.size();
                    for(int i=0; i<unCompressSize; i++) {
                        byte[] arrBlocksSize = intToTwoBytes(blocks.get(curr).length);
                        command[2+i*2] = arrBlocksSize[0];
                        command[2+i*2+1] = arrBlocksSize[1];
                        curr += 1;
                    }
                    sendQueue.offer(command);
                    pkgSize += 1;
                }
            }

            // Data packets keep 1 byte for the lead, leaving 19 bytes; e.g. 50 compressed bytes
            // give 3 packets of 19, 19 and 12.
            int compressDataSizeLimit = pkgSizeLimit - 1;
            int nCompressPkgSize = (compressLen % compressDataSizeLimit == 0) ?
                    compressLen / compressDataSizeLimit : (compressLen / compressDataSizeLimit + 1);
            if(nCompressPkgSize > 0) {
                curr = 0;
                while (curr < nCompressPkgSize) {
                    int responseSize = 0;
                    if (curr == nCompressPkgSize - 1) {
                        //last pkg
                        responseSize = compressLen - compressDataSizeLimit * curr;
                    } else {
                        responseSize = compressDataSizeLimit;
                    }
                    // Lead byte 24 followed by one slice of the compressed stream, in order.
                    byte[] command = new byte[responseSize + 1];
                    command[0] = 24;
                    System.arraycopy(distArray, curr * compressDataSizeLimit, command, 1, responseSize);
                    sendQueue.offer(command);
                    pkgSize += 1;
                    curr++;
                }

                //校验部分
                sendQueue.offer(new byte[]{32, arrUnCompress[0], arrUnCompress[1], arrCompress[0], arrCompress[1], (byte)blockSize});
                // The logged count adds one for the check packet queued just above, which pkgSize
                // did not count.
                LogUtils2.logDebug(TAG_GATT_MANAGER, "pkgSize:" + (pkgSize + 1));
                synchronized (sendLock) {
                    if (sendIdle) {
                        sendIdle = false;
                        sendLock.notify();
                    }
                }
            }
        }
    }

    /**
     * Queues the function-data protocol: the entry under key 0 supplies the first packet (lead
     * byte 36), the other entries' bytes are streamed in order into 20-byte packets of lead byte
     * 38, and a trailer of lead byte 40 carries DirFunProtocol.totalSize in two big-endian bytes.
     */
    public void sendFunData(Map<Integer, List<DirFunProtocol>> map) {
        if(map == null || map.isEmpty()) return;
        // Only the first protocol object under key 0 is used for the first packet; its bytes
        // follow the lead byte unchanged.
        DirFunProtocol dirFunProtocol = map.get(0).get(0);
        List<Byte> firstList = dirFunProtocol.funData;
        byte[] arr = intToTwoBytes(DirFunProtocol.totalSize);
        byte[] firstPackageData = new byte[1+ firstList.size()];
        firstPackageData[0] = 36;
        for(int i=0; i<firstList.size(); i++) {
            firstPackageData[i+1] = firstList.get(i);
        }
        sendQueue.offer(firstPackageData);

        // Each data packet holds 19 payload bytes after its lead byte; a new buffer is started
        // after each full one because the queued array is kept by reference.
        byte[] dataContent = new byte[20];
        dataContent[0] = 38;
        int pos = 1;
        for(Map.Entry<Integer, List<DirFunProtocol>> entry : map.entrySet()) {
            List<DirFunProtocol> dirFunProtocols = entry.getValue();
            // Key 0 is skipped here because it was already sent in the first packet; null lists
            // are ignored.
            if(entry.getKey().intValue() ==0 || dirFunProtocols == null) continue;
            for(DirFunProtocol functionData : dirFunProtocols) {
                List<Byte> byteList = functionData.funData;
                for(byte b : byteList) {
                    dataContent[pos] = b;
                    if(++pos >= 20) {
                        sendQueue.offer(dataContent);
                        dataContent = new byte[20];
                        dataContent[0] = 38;
                        pos = 1;
                    }
                }
            }
        }
        // A partly filled last packet is trimmed to its used length; pos 1 means only the lead
        // byte, so nothing is queued.
        if(pos >1) { //剩余的
            byte[] arrayVariableLength = new byte[pos];
            System.arraycopy(dataContent, 0, arrayVariableLength, 0, arrayVariableLength.length);
            sendQueue.offer(arrayVariableLength);
        }

        dataContent = new byte[3];
        dataContent[0] = 40;
        dataContent[1] = arr[0];
        dataContent[2] = arr[1];
        sendQueue.offer(dataContent);

        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
    }

    /**
     * 发送屏幕旋转方向到设备
     */
    public void sendCurrentRotation() {
        // Queues the current screen rotation, only while a link exists and direct mode is active;
        // the value is cast to a single byte.
        if (commandCharacteristic == null || gatt == null) {
            return;
        }
        if (BluetoothUtils.isDirModeActive()) {
            // Initialise the config message
            byte rotation = (byte) AppState.screenRotation;
            LogUtils2.logDebug(TAG_GATT_MANAGER, "sendCurrRotation: " + rotation);
            // Command layout used by the config commands: lead byte 16, three command bytes from
            // GattCommand, then the value.
            sendQueue.offer(new byte[]{16, GattCommand.ROTATION[0], GattCommand.ROTATION[1], GattCommand.ROTATION[2], rotation});
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * Reads the per-game mouse speed (default 50) and sends its integer part, only in E1/K1 mode
     * and with a link; e.g. 62.7 is sent as 62.
     */
    public void sendNativeMouse() {
        float speed = SettingsStore.getInstance().getFloat(AppState.gamePackage + "mouse_speed", 50f);
        int mouse = (int)speed;
        if (commandCharacteristic == null || gatt == null) {
            return;
        }
        if (BluetoothUtils.isE1OrK1Mode()) {
            // Initialise the config message
            LogUtils2.logDebug(TAG_GATT_MANAGER, "sendNativeMouse: " + speed);
            sendQueue.offer(new byte[]{16, GattCommand.MOUSE_SPEED[0], GattCommand.MOUSE_SPEED[1], GattCommand.MOUSE_SPEED[2], (byte)mouse});
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * 发送pvm模式
     */
    public void sendPvmMode() {
        // Queues the PVM command with a fixed 0 value; no mode check, only a link check.
        if (commandCharacteristic == null || gatt == null) {
            return;
        }
        // Initialise the config message
        byte tmp = (byte) 0x00;
        LogUtils2.logDebug(TAG_GATT_MANAGER, "sendPVM: ");
        sendQueue.offer(new byte[]{16, GattCommand.PVM[0], GattCommand.PVM[1], GattCommand.PVM[2], tmp});
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
    }

    /**
     * Asks for the device mode; the reply is parsed by checkDeviceMode, which reads the mode from
     * byte 6.
     */
    public void queryDeviceMode() {
        if (commandCharacteristic == null || gatt == null) {
            return;
        }
        byte[] command = {16, GattCommand.DEVICE_MODE[0], GattCommand.DEVICE_MODE[1], GattCommand.DEVICE_MODE[2]};
        LogUtils2.logDebug(TAG_GATT_MANAGER, "getDeviceMode:");
        sendQueue.offer(command);
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
    }

    /**
     * 切换设备模式
     */
    public void switchDeviceMode(int mode) {
        // Sends a mode switch with one payload byte; the mode value is cast to a byte.
        sendDeviceModeCommand(true, mode);
    }

    /**
     * In several commands the fifth byte counts the payload bytes that follow; here 0x01 precedes
     * the mode. The command is queued even without a link, in which case the send thread discards
     * it.
     */
    public void sendDeviceModeCommand(boolean sys,int mode) {
        byte[] command = {16,
                GattCommand.SWITCH_MODE[0], GattCommand.SWITCH_MODE[1], GattCommand.SWITCH_MODE[2], 0x01, (byte) mode};
        LogUtils2.logDebug(TAG_GATT_MANAGER, "switchDeviceMode:" + mode);
        sendQueue.offer(command);
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
    }

    /**
     * 发送模式到设备
     */
    public void sendNativeIsInject(boolean isNativeInject) {
        // Sends 0 when native injection is on and 1 when it is off, only in direct mode; the
        // change is also written to the log file.
        if (commandCharacteristic == null || gatt == null) {
            return;
        }
        if (BluetoothUtils.isDirModeActive()) {
            byte tmp = (byte) 0;
            if (!isNativeInject) {
                tmp = (byte) 1;
            }
            LogUtils2.logInfo(TAG_GATT_MANAGER, "sendNativeIsInject: " + isNativeInject);
            LogUtils2.writeToLogFile("dir write inject=" + isNativeInject);
            sendQueue.offer(new byte[]{16, GattCommand.NATIVE_INJECT[0], GattCommand.NATIVE_INJECT[1], GattCommand.NATIVE_INJECT[2], tmp});
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * 发送模式到设备
     */
    public void sendVMouse(boolean isVirtualMouse) {
        // Sends 1 for virtual mouse on and 0 for off, with no mode check.
        if (commandCharacteristic == null || gatt == null) {
            return;
        }

        byte tmp = (byte) 1;
        if (!isVirtualMouse) {
            tmp = (byte) 0;
        }
        LogUtils2.logInfo(TAG_GATT_MANAGER, "sendVMouse: " + isVirtualMouse);
        sendQueue.offer(new byte[] {16, GattCommand.VIRTUAL_MOUSE[0], GattCommand.VIRTUAL_MOUSE[1], GattCommand.VIRTUAL_MOUSE[2], tmp});
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
    }

    /**
     * 将int数值转换为占两个字节的byte数组，本方法适用于(高位在前，低位在后)的顺序。
     */
    public static byte[] intToTwoBytes(int value) {
        // Big-endian low 16 bits: 300 gives 0x01 and 0x2C; 70000 keeps only 0x11 and 0x70.
        byte[] src = new byte[2];
        src[0] = (byte) ((value >> 8) & 0xFF);
        src[1] = (byte) (value & 0xFF);
        return src;

    }

    /**
     * Skipped entirely in direct mode, and also when switching on while a Dii device is active.
     * Switching on first re-enables 7311 notifications, then queues the switch-state command with
     * payload 1 or 0.
     */
    public void sendSwitchState(boolean isOn) {
        if(BluetoothUtils.isDirModeActive() || (isOn && BluetoothUtils.isDiiDeviceActive())) {
            return;
        }
        if(isOn) {
            setNotification(infoCharacteristic, true);
        }
        if (commandCharacteristic != null) {
            byte[] command = {16, GattCommand.SWITCH_STATE[0], GattCommand.SWITCH_STATE[1], GattCommand.SWITCH_STATE[2], 0x01, (byte) (isOn ? 1 : 0)};
            sendQueue.offer(command);
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * Reuses the switch-state command with payload 2 for game keys and 0 otherwise;
     * checkDeviceMode sends 0 when the device reports a system keyboard.
     */
    public void sendKeyboardMode(boolean gamekey) {
        if (commandCharacteristic != null) {
            byte key = gamekey ? (byte) 2 : (byte) 0;
            byte[] command = {16, GattCommand.SWITCH_STATE[0], GattCommand.SWITCH_STATE[1], GattCommand.SWITCH_STATE[2], 0x01, key};
            sendQueue.offer(command);
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * The local dead zone returns to 0.2 even when the query is skipped in direct mode; the
     * device's reply, parsed in convertResponse, then replaces it.
     */
    public void resetRockerDeadZone() {
        AppState.joystickDeadzone = 0.2f;
        if(BluetoothUtils.isDirModeActive()) return;
        if (commandCharacteristic != null) {
            byte[] command = {16, GattCommand.DEAD_ZONE[0], GattCommand.DEAD_ZONE[1], GattCommand.DEAD_ZONE[2]};
            sendQueue.offer(command);
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * Payload length 2 followed by the key and value bytes; queued without a link check.
     */
    public void sendKeyValue(byte key,byte value){
        byte[] command = {16, GattCommand.KEY_VALUE[0], GattCommand.KEY_VALUE[1], GattCommand.KEY_VALUE[2], 0x02, key,value};
        sendQueue.offer(command);
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
    }

    /**
     * Same key-value command with a one-byte payload of 0.
     */
    public void sendClearState() {
        byte[] command = {16, GattCommand.KEY_VALUE[0], GattCommand.KEY_VALUE[1], GattCommand.KEY_VALUE[2], 0x01, 0};
        sendQueue.offer(command);
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
    }

    /**
     * Writes straight to 7312 500 ms later, outside the queue, so it takes no part in the send
     * thread's ack wait and retries.
     */
    public void sendDelayedCommand() {
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                if (commandCharacteristic != null) {
                    commandCharacteristic.setValue(new byte[]{16, GattCommand.DELAYED_CONFIG[0], GattCommand.DELAYED_CONFIG[1], GattCommand.DELAYED_CONFIG[2], 0});
                    writeCharacteristicSafe(commandCharacteristic,true);
                }
            }
        },500);
    }

    /**
     * Direct write outside the queue, sent immediately with payload 0.
     */
    public void sendKeyboardUsb() {
        if (commandCharacteristic == null || gatt == null)
            return;
        commandCharacteristic.setValue(new byte[]{16, GattCommand.KEYBOARD_USB[0], GattCommand.KEYBOARD_USB[1], GattCommand.KEYBOARD_USB[2], 0x00});
        LogUtils2.logInfo(TAG_GATT_MANAGER, "keyboardUSB:" );
        writeCharacteristicSafe(commandCharacteristic,false);
    }

    /**
     * Not sent to E1 devices. T9 devices report battery through notifications, so the last known
     * percent is reposted after 100 ms; PC-controller models are asked to post theirs later.
     */
    public void queryBattery() {
        if(BluetoothUtils.isE1Device()) return;
        byte[] command = {16, GattCommand.BATTERY[0], GattCommand.BATTERY[1], GattCommand.BATTERY[2], 0x00};
        sendQueue.offer(command);
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
        if(BluetoothUtils.isT9()) {
            if (batteryPercent >= 0) {
                ZApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.post(new BatteryEvent(batteryPercent));
                    }
                }, 100);
            }
        } else if(BluetoothUtils.usesPcController()) {
            keyModeManager.postBatteryLater();
        }
    }

    /**
     * 查询设备信息
     */
    public void sendProtocolQuery() {
        // Asks for device information with payload length 2 and bytes 00 02, the same sub-command
        // that convertResponse handles as the serial number reply.
        if (commandCharacteristic != null) {
            byte[] command = {16, GattCommand.DEVICE_INFO[0], GattCommand.DEVICE_INFO[1], GattCommand.DEVICE_INFO[2], 0x02, 0x00, 0x02};
            sendQueue.offer(command);
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * In direct mode with a link, queues the projection command, updates AppState.isProjectionOn
     * and posts event 1 for on or 2 for off, with an optional toast. Outside direct mode nothing
     * is sent and isNotice only chooses which toast explains why.
     */
    public void setProjectionScreen(boolean isProjectionMode, boolean isNotice) {
        LogUtils2.logInfo("setProjectionScreen :"+ isProjectionMode);
        if(BluetoothUtils.isDirModeActive()) {
            if (commandCharacteristic != null) {
                byte[] command = {16, GattCommand.PROJECTION[0], GattCommand.PROJECTION[1], GattCommand.PROJECTION[2], 0x01, (byte) (isProjectionMode ? 1 : 0)};
                sendQueue.offer(command);
                synchronized (sendLock) {
                    if (sendIdle) {
                        sendIdle = false;
                        sendLock.notify();
                    }
                }
                if (isProjectionMode) {
                    AppState.isProjectionOn = true;
                    if(isNotice) {
                        Toast.makeText(ZApplication.getAppContext(), ZApplication.getAppContext().getResources().getText(R.string.on_projection_mode).toString(), Toast.LENGTH_SHORT).show();
                    }
                    BusProvider.post(new ProjectionChangeEvent(1));
                } else {
                    AppState.isProjectionOn = false;
                    if(isNotice) {
                        Toast.makeText(ZApplication.getAppContext(), ZApplication.getAppContext().getResources().getText(R.string.off_projection_mode).toString(), Toast.LENGTH_SHORT).show();
                    }
                    BusProvider.post(new ProjectionChangeEvent(2));
                }
            }

        } else {
            if(isNotice) {
                if (TextUtils.isEmpty(AppState.handleName)) {
                    ToastUtils.showToast(ZApplication.getAppContext().getResources().getText(R.string.connect_peripheral).toString());
                } else {
                    Toast.makeText(ZApplication.getAppContext(), ZApplication.getAppContext().getResources().getText(R.string.nimble_mapping), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Parses command responses (lead byte 17 or 18) by first rendering them as "XX " hex text, so
     * byte i occupies characters 3i and 3i+1 of the string; most fields below are taken as
     * substrings of that text.
     */
    private void convertResponse(byte[] receiver) {
        StringBuilder sbChar = new StringBuilder(receiver.length);
        for (byte byteChar : receiver)
            sbChar.append(String.format("%02X ", byteChar));
        // str keeps its trailing space; trim drops it, so a 6-byte reply gives str length 18 and
        // trim length 17.
        String str = sbChar.toString();
        logBytes(receiver, "convertResponse");
        if (!TextUtils.isEmpty(str)) {
            String trim = str.trim();
            // Feature reply: byte 5 is the function bitmask and, when present, bytes 6–9 form a
            // 32-bit key mask.
            if (trim.startsWith("12 50 4B 4C")) {
                // Characters 15–16 are byte 5 of the reply.
                int supportFunc = Integer.parseInt(str.substring(15, 17), 16);
                int IS_SUPPORT_XXXX_KEY = 0;
                // Length 28 or more means at least 10 bytes, so bytes 6–9 at characters 18, 21, 24
                // and 27 exist.
                if(str.length() >= 28) {
                    int keyByte0 = Integer.parseInt(str.substring(18, 20), 16);
                    int keyByte1 = Integer.parseInt(str.substring(21, 23), 16);
                    int keyByte2 = Integer.parseInt(str.substring(24, 26), 16);
                    int keyByte3 = Integer.parseInt(str.substring(27, 29), 16);
                    // Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
                    IS_SUPPORT_XXXX_KEY = (keyByte0 | keyByte1 << 8 | keyByte2 << 16 | keyByte3 << 24);
                    LogUtils2.logInfo("support key " + Integer.toBinaryString(IS_SUPPORT_XXXX_KEY));
                }
                InputDeviceUtils.setSubClass(supportFunc, IS_SUPPORT_XXXX_KEY);
                return;
            } else if(trim.equals("11 53 54 41 00")){
                if(BluetoothUtils.isDirModeActive() || BluetoothUtils.isDiiDeviceActive()) {
                    GameSocketMessages.handleTriggerPress(108, 1);
                }
            } else if(trim.startsWith("11 4D 4F 44 ")) { //设置模式
                if(BluetoothUtils.isE1Device()) {
                    recordModeSwitchType();
                    BluetoothUtils.updateDeviceMode(true);
                } else {
                    BusProvider.post(new RestartBleEvent());
                }
                return;
            }

            // Both checks look at fixed byte positions and run for every response that reaches
            // this point.
            checkDeviceMode(receiver);

            handleDirMouse(receiver);

            // More than 15 characters means at least 6 bytes, so byte 4 (characters 12–13) and
            // byte 5 exist.
            if (trim.length() > 15) {
                if (trim.substring(0, 2).equals("11") || trim.substring(0, 2).equals("12")) {
                    // Byte 4 selects the sub-response: 02 carries two version bytes, 01 with the
                    // given 4-byte prefix carries the boot version.
                    String cmd = trim.substring(12, 14).trim().toString();

                    if(cmd.equals("02")){
                        // Characters 15–19 are bytes 5 and 6, split on the space into two hex
                        // strings.
                        String mode = trim.substring(15, 20).trim();
                        String[] split = mode.split(" ");
                        if(split.length == 2) {
                            AppState.firmwareVersion = split[0];
                            AppState.hardwareVersion = split[1];
                            LogUtils2.logDebug(TAG_GATT_MANAGER, "strength: " + AppState.firmwareVersion + "blink:" + AppState.hardwareVersion);
                        }
                    }

                    if(cmd.equals("01")){
                        if(trim.substring(0,11).trim().toString().equals("12 54 59 50")) {
                            AppState.bootVersion = trim.substring(15, 17).trim().toString();
                            BluetoothUtils.setTypeChecked(true);
                            LogUtils2.logDebug(TAG_GATT_MANAGER, "typeCmd: " + AppState.bootVersion);
                        }
                    }
                }

                // The remaining branches apply only to replies with lead byte 18.
                if (trim.substring(0, 2).equals("12")) {
                    // Bytes 1–3 as hex text, compared without case against Integer.toHexString of
                    // each GattCommand byte.
                    String[] cmdArr = trim.substring(3, 11).trim().split(" ");
                    if(cmdArr[0].equalsIgnoreCase(Integer.toHexString(GattCommand.BATTERY[0]))
                            && cmdArr[1].equalsIgnoreCase(Integer.toHexString(GattCommand.BATTERY[1]))
                            && cmdArr[2].equalsIgnoreCase(Integer.toHexString(GattCommand.BATTERY[2]))
                    ) {
                        // Battery level is byte 5 in hex; e.g. 4B gives 75, stored per address and
                        // posted as a BatteryEvent.
                        String mode = trim.substring(15, 17);
                        if (!TextUtils.isEmpty(mode)) {
                            Integer batteryLevelInt = Integer.valueOf(mode, 16);
                            batteryLevels.put(targetAddress + "1", batteryLevelInt);
                            batteryLevel = batteryLevelInt;
                            LogUtils2.logInfo(TAG_GATT_MANAGER,"Battery: " + batteryLevelInt);
                            BusProvider.post(new BatteryEvent(batteryLevelInt));
                        }
                    }

                    // Dead zone is byte 5 scaled by 1/127, so 127 gives 1.0 and 25 about 0.197;
                    // byte 5 is read signed.
                    if (receiver[1] == GattCommand.DEAD_ZONE[0]  && receiver[2] == GattCommand.DEAD_ZONE[1] && receiver[3] == GattCommand.DEAD_ZONE[2]) {
                        AppState.joystickDeadzone = ((float)receiver[5]) / 127f;
                        LogUtils2.logInfo(TAG_GATT_MANAGER, "RockerDeadZone: " + AppState.joystickDeadzone);
                    }

                    //获取项目版本
                    if (cmdArr[0].equalsIgnoreCase(Integer.toHexString(GattCommand.DEVICE_INFO[0]))
                            && cmdArr[1].equalsIgnoreCase(Integer.toHexString(GattCommand.DEVICE_INFO[1]))
                            && cmdArr[2].equalsIgnoreCase(Integer.toHexString(GattCommand.DEVICE_INFO[2]))) {
                        // Bytes 5–6 name the info page and everything from byte 7 on is its
                        // content, space-separated hex.
                        String sub = trim.substring(15, 20).trim();
                        String content = trim.substring(21, trim.length()).trim();
                        switch (sub) {
                            // Page 00 00: content is project number, firmware number and, when
                            // present, a third byte. The firmware check runs before
                            // setFirmwareNumber so it compares the stored old value with the new
                            // one.
                            case "00 00":
                                //项目编号和固件格式
                                String[] project = content.split(" ");
                                String firmware = project[1];
                                setProjectNumber(project[0]);
                                checkFirmwareUpgrade(firmware);
                                setFirmwareNumber(firmware);
                                if(BluetoothUtils.isPcHandle(AppState.handleName)) {
                                    if(project.length == 3) {
                                        int valueLast;
                                        // PC handles fold the third byte into the firmware number:
                                        // firmware 0A and third byte 05 give 10 * 100 + 5 = 1005,
                                        // stored as "3ed", with versionText "1.0.10".
                                        int valuePre = Integer.valueOf(firmware, 16).intValue() * 100;
                                        valueLast = valuePre + Integer.valueOf(project[2], 16).intValue();
                                        String s = Integer.toHexString(valueLast);
                                        versionText = "1.0." + valuePre / 100;
                                        setFirmwareNumber(s);
                                    }
                                } else {
                                    // Other devices keep the third byte as the raw version shown
                                    // in AppState.
                                    if(project.length == 3) {
                                        setRawVersion(project[2]);
                                    }
                                }
                                LogUtils2.logInfo(TAG_GATT_MANAGER, "ProjectNumber: " + project[0]);
                                LogUtils2.logInfo(TAG_GATT_MANAGER, "FirmwareNumber: " + project[1]);
                                LogUtils2.writeToLogFile("ProjectNumber: " + project[0] + ", FirmwareNumber:" + project[1]);
                                // The info-changed event is posted 300 ms later; cancelling the
                                // timeout here marks the info load as successful.
                                ZApplication.runDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BusProvider.post(new BleINFChangeEvent());
                                    }
                                },300);
                                cancelInfoTimeout();
                                break;
                            case "00 01":
                                //硬件编号和芯片编号
                                String[] hardware = content.split(" ");
                                // Page 00 01: the second and third content bytes are the hardware
                                // and chip numbers; setChipNumber posts a firmware-change event.
                                setHardwareNumber(hardware[1]);
                                setChipNumber(hardware[2]);
                                LogUtils2.logInfo(TAG_GATT_MANAGER, "HardWareNumber: " + hardware[1]);
                                LogUtils2.logInfo(TAG_GATT_MANAGER, "ChipNumber: " + hardware[2]);
                                LogUtils2.writeToLogFile("HardWareNumber: " + hardware[1] + ", ChipNumber:" + hardware[2]);
                                break;
                            case "00 02":
                                //序列号
                                setSerialNumber(content);
                                // A serial of 13 FF bytes triggers sendDateCommand, which also
                                // queues a new device-info query.
                                if ("FF FF FF FF FF FF FF FF FF FF FF FF FF".equals(serialNumber)) {
                                    sendDateCommand();
                                }
                                LogUtils2.logInfo(TAG_GATT_MANAGER, "SerialNumber: " + content);
                                // The serial reply is the point where the dead zone query and
                                // device mode query are queued.
                                resetRockerDeadZone();
                                queryDeviceMode();
                                break;
                        }
                    }
                }
                // FPS selection replies are recognised by lead byte 18 and the three FPS_SELECT
                // bytes.
                if(receiver.length > 4) {
                    if(receiver[0] == 18 && receiver[1] == GattCommand.FPS_SELECT[0]
                            && receiver[2] == GattCommand.FPS_SELECT[1]  && receiver[3] == GattCommand.FPS_SELECT[2]) {
                        handleFpsSelect(receiver);
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a handle name; otherwise the disconnect that follows will start a new
     * scan with record type "E1".
     */
    private void recordModeSwitchType() {
        String handleName = AppState.handleName;
        if(TextUtils.isEmpty(handleName)) {
            LogUtils2.logInfo(TAG_GATT_MANAGER, "recordModeSwitchType handleName is empty");
            return;
        }
        pendingModeRecord = true;
        pendingRecordType = "E1";
    }

    /**
     * Shows a tip naming the key and the weapon chosen on the device, for E1/K1 mode only and only
     * when a template for the current game exists.
     */
    private void handleFpsSelect(byte[] data) {
        if(!BluetoothUtils.isE1OrK1Mode()) return;
        if(KeyMappingManager.lastTemplates == null) return;
        KeyMappingData.KeyTemplate template = KeyMappingManager.lastTemplates.get(AppState.gamePackage);
        if(template == null) return;
        byte[] leftKeys = new byte[2];
        byte[] rightKeys = new byte[2];
        byte[] middleKeys = new byte[2];
        // Bytes 5–6, 7–8 and 9–10 each hold a two-character key name, decoded with the platform
        // charset and trimmed.
        System.arraycopy(data, 5, leftKeys, 0, 2);
        System.arraycopy(data, 7, rightKeys, 0, 2);
        System.arraycopy(data, 9, middleKeys, 0, 2);
        String firstKey = new String(leftKeys).trim();
        String leftMultiKey = new String(rightKeys).trim();
        String rightMultiKey = new String(middleKeys).trim();

        // Maps each short name back to its full key name by searching the map's values; an entry
        // can rename only one of the three, because the checks are chained with else-if.
        Set<Map.Entry<String, String>> entries = IKeyBoardTemplate.simplifyNameMap.entrySet();
        for(Map.Entry<String, String> entry : entries) {
            String name = entry.getValue();
            if(name.equals(firstKey)) {
                firstKey = entry.getKey();
            } else if(name.equals(leftMultiKey)) {
                leftMultiKey = entry.getKey();
            } else if(name.equals(rightMultiKey)) {
                rightMultiKey = entry.getKey();
            }
        }

        // Without a first key no tip is shown; without a second key the tip shows the default
        // weapon text.
        if(TextUtils.isEmpty(firstKey)) return;

        Resources resources = ZApplication.getAppContext().getResources();
        if(TextUtils.isEmpty(leftMultiKey)) {
            FloatWindow.getInstance().showHandleTips(resources.getString(R.string.fps_virtual_select_tip,
                    firstKey, resources.getString(R.string.default_)));
        } else {
            // Finds the normal key whose name is the first key and uses the first multi-function
            // entry's FPS shoot settings.
            List<KeyMappingData.NormalKey> list = template.getNormalKeyList();
            if(list == null) return;
            for (KeyMappingData.NormalKey key : list) {
                if(key == null) continue;
                if(firstKey.equals(key.getKeyName())) {
                    List<KeyMappingData.MultiFunctionKey> functionKeyList = key.getMultiFunctionKeyList();
                    if(functionKeyList == null || functionKeyList.size() <= 0) continue;
                    // A missing FPS shoot or switch-key table ends the whole method without a tip.
                    KeyMappingData.FpsShoot fpsShoot = functionKeyList.get(0).getFpsShoot();
                    if(fpsShoot == null) return;
                    KeyMappingData.FpsSwitchKey [][] switchKeys = fpsShoot.getSwitchKeys();
                    if(switchKeys == null) return;
                    // Each row of switchKeys is one weapon group; element 0 is compared with the
                    // second key after mapping through keyNameMap, and elements from 1 on with the
                    // third key.
                    for(KeyMappingData.FpsSwitchKey[] fpsSwitchKeys : switchKeys) {
                        if(fpsSwitchKeys == null || fpsSwitchKeys.length < 1) return;
                        String tmpStr = fpsSwitchKeys[0].getKey();
                        tmpStr = KeyDataHandler.keyNameMap.get(tmpStr)==null? tmpStr : KeyDataHandler.keyNameMap.get(tmpStr);
                        if(leftMultiKey.equals(tmpStr)) {
                            if (TextUtils.isEmpty(rightMultiKey)) {
                                FloatWindow.getInstance().showHandleTips(resources.getString(R.string.fps_virtual_select_tip, firstKey,
                                        fpsSwitchKeys[0].getName()));
                            } else {
                                // With a third key, the tip joins the group name and the matching
                                // item name with "-"; if none matches, no tip is shown for that
                                // group.
                                for (int i = 1; i < fpsSwitchKeys.length; i++) {
                                    String tmpStr2 = fpsSwitchKeys[i].getKey();
                                    tmpStr2 = KeyDataHandler.keyNameMap.get(tmpStr2)==null? tmpStr2 : KeyDataHandler.keyNameMap.get(tmpStr2);
                                    if (fpsSwitchKeys[i] != null && rightMultiKey.equals(tmpStr2)) {
                                        FloatWindow.getInstance().showHandleTips(resources.getString(R.string.fps_virtual_select_tip, firstKey,
                                                fpsSwitchKeys[0].getName() + "-" + fpsSwitchKeys[i].getName()));
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the reply to queryDeviceMode: byte 6 is the mode. A reply shorter than 7 bytes
     * throws inside the try and is ignored.
     */
    private void checkDeviceMode(byte[] receiver) {
        try{
            if (receiver[1] == GattCommand.DEVICE_MODE[0]
                    && receiver[2] == GattCommand.DEVICE_MODE[1]
                    && receiver[3] == GattCommand.DEVICE_MODE[2]) {
                LogUtils2.logInfo(TAG_GATT_MANAGER, "checkDeviceMode " + receiver[6]);
                LogUtils2.writeToLogFile("devMode=" + receiver[6]);
                deviceMode = receiver[6];
                InitUtils.scheduleUsbDetect();
                // Mode 3 reported after the main activity has started asks the device to return to
                // mode 4, and only E1 devices do so.
                if(receiver[6] == 3 && MainActivity.appStarted) {
                    restoreDeviceMode();
                }
                // Byte 7 value 5 means the device is in system-keyboard mode, so it is switched
                // back to game keys.
                if (receiver.length >= 8 && receiver[7] == 5) {
                    //系统键盘，设置回游戏模式
                    sendKeyboardMode(false);
                }

                BusProvider.post(new DeviceModeEvent());
                // Modes 3 and 4, or mode 0 on a handle whose name contains "DIR", are reported to
                // the socket client as disconnected; every other mode as connected.
                if(deviceMode == 4 || deviceMode == 3 || (deviceMode == 0 && AppState.handleName.contains("DIR"))) {
                    SocketClient.getInstance().notifyJavaDeviceDisconnect();
                } else {
                    SocketClient.getInstance().notifyJavaDeviceConnected();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only acts for E1 devices whose last reported mode is 3; the first argument is not used by
     * sendDeviceModeCommand.
     */
    public void restoreDeviceMode() {
        if(deviceMode == 3 && BluetoothUtils.isE1Device()) {
            sendDeviceModeCommand(false, 4);
        }
    }

    /**
     * Drives the on-screen mouse from 9-byte DIR_MOUSE replies in E1/K1 mode while auto-connect is
     * on: byte 4 is the action, bytes 5–6 and 7–8 the two coordinates.
     */
    private void handleDirMouse(byte[] receiver) {
        try{
            if(BluetoothUtils.isE1OrK1Mode() &&
                    receiver!=null && receiver.length == 9 && AppState.isAutoConnect
                    && receiver[1] == GattCommand.DIR_MOUSE[0] && receiver[2] == GattCommand.DIR_MOUSE[1]
                    && receiver[3] == GattCommand.DIR_MOUSE[2]) {
                // Big-endian unsigned, e.g. 0x01 0x2C gives 300.
                int xPos = toUnsignedShort(receiver[5], receiver[6]);
                int yPos = toUnsignedShort(receiver[7], receiver[8]);
                LogUtils2.logInfo(TAG_GATT_MANAGER, "keyboardDirMouse: "
                        + yPos + "--" + xPos);
                // Action 0 hides the mouse, 1 shows it at the position and resends the mouse
                // speed, 2 moves it; other values are ignored. The UI calls are posted to the main
                // thread.
                if(receiver[4] == 0) {
                    ZApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindow.getInstance().dismissMouse();
                        }
                    });
                } else if(receiver[4] == 1) {
                    ZApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindow.getInstance().showMouse(yPos, xPos);
                            sendNativeMouse();
                        }
                    });
                } else if(receiver[4] == 2) {
                    ZApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            FloatWindow.getInstance().moveMouse(yPos, xPos);
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 连接到GATT服务器，断开后自动重连
     *
     * @param address 设备地址
     * @return 是否发起了连接
     */
    public boolean connect(final String address) {
        // Opens a new GATT client to the address and returns true once the request is made; the
        // connection result arrives later in onConnectionStateChange.
        if (bluetoothAdapter == null || address == null) {
            LogUtils2.logError(TAG_GATT_MANAGER, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtils2.logError(TAG_GATT_MANAGER, "Device not found.  U nable to connect.");
            return false;
        }
        // A client that is still connecting is closed first so two pending connections do not
        // share one callback; a connected client is not closed here.
        if (gatt != null && connectionState == BluetoothProfile.STATE_CONNECTING) {
            gatt.close();
        }
        // autoConnect true makes the stack keep trying and reconnect in the background instead of
        // failing after a single attempt.
        gatt = device.connectGatt(ZApplication.getAppContext(), true, gattCallback);
        LogUtils2.logWarn(TAG_GATT_MANAGER, "Trying to create a new connection." + gatt);
        targetAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * 向指定的BLE写入数据
     *
     * @param characteristic 一个服务
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Acknowledged write used by the send thread; the return value is not checked, so a write
        // that cannot start is caught only by the missing ack.
        try{

            if (gatt == null || characteristic == null) {
                return;
            }
            characteristic.setWriteType(
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(characteristic);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Wraps writeCharacteristicWithType in one more catch.
     */
    private void writeCharacteristicSafe(BluetoothGattCharacteristic characteristic, boolean b) {
        try{
            writeCharacteristicWithType(characteristic,b);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Every path sets WRITE_TYPE_DEFAULT before the write; the boolean result is only logged and
     * this path does not wait for an acknowledgement.
     */
    public void writeCharacteristicWithType(BluetoothGattCharacteristic characteristic, boolean b) {
        try {
            if(gatt == null || characteristic == null) {
                return;
            }
            if(Build.BRAND.equalsIgnoreCase("HUAWEI") || Build.BRAND.equalsIgnoreCase("HONOR")) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            if(b) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }

            boolean isWrite = gatt.writeCharacteristic(characteristic);//写字到 读的数据要在 onCharacteristicChanged 中取得,这里不能取
            LogUtils2.logInfo(TAG_GATT_MANAGER, "GattManager writeCharacteristic isWrite:" + isWrite);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 从给定的BLE设备读取数据
     *
     * @param characteristic
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Starts an asynchronous read; the value arrives later in onCharacteristicRead, so
        // getValue straight after this call still returns the previously stored value.
        if (bluetoothAdapter == null || gatt == null || characteristic == null) {
            LogUtils2.logWarn(TAG_GATT_MANAGER, "BluetoothAdapter not initialized");
            return;
        }
        gatt.readCharacteristic(characteristic);
    }

    /**
     * 为给定的BLE设置通知
     *
     * @param characteristic
     * @param enabled
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enables local delivery and then writes the notification-enable value to the client
        // configuration descriptor; a characteristic without that descriptor makes getDescriptor
        // return null.
        if (bluetoothAdapter == null || gatt == null || characteristic == null) {
            LogUtils2.logWarn(TAG_GATT_MANAGER, "BluetoothAdapter not initialized");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(GattUuids.clientConfigUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * 获取已发现的所有GATT服务，需在{@code onServicesDiscovered(BluetoothGatt, int)}之后调用
     */
    public List<BluetoothGattService> getServices() {
        // Returns null when there is no client; the list is filled only after service discovery
        // has completed.
        if (gatt == null) return null;
        return gatt.getServices();
    }

    /**
     * 根据mac地址，来匹配是否支持这类设备连接
     *
     * @param address
     * @return
     */
    public boolean isSupportedAddress(String address) {
        // Starts a reconnect to the address before answering, whatever the answer is, then accepts
        // either of two address prefixes or one of three fixed addresses.
        reconnect(address);
        return (!TextUtils.isEmpty(address)) && (address.startsWith("80:E4:DA:2") || address.startsWith("80:E4:DA:1") || address.equals("06:05:04:03:02:01") || address.equals("FF:FF:FF:FF:FF:FF") || address.equals("37:06:05:04:03:02"));
    }

    /**
     * True between the CONNECTED and DISCONNECTED callbacks.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 检查链路：HID 已连接的品牌手柄没有 GATT 链路（也未在连接中）时重新连接。
     */
    public void checkConnection() {
        // Only reconnects when there is no link, no connection attempt is pending and the adapter
        // is available.
        if (connected || connectionState != BluetoothProfile.STATE_DISCONNECTED || !initAdapter()) {
            return;
        }
        // Uses the system's known device of the brand and reconnects only if its name allows
        // automatic reconnection.
        BetopDeviceInfo device = BluetoothUtils.findBetopDevice();
        if (device != null && !TextUtils.isEmpty(device.getAddress())
                && BluetoothUtils.isAutoReconnectDevice(device.getDeviceName())) {
            reconnect(device.getAddress());
        }
    }

    /**
     * These setters write the static fields through this, so the values are shared across the
     * process.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getHardwareNumber() {
        return hardwareNumber;
    }

    public void setHardwareNumber(String hardwareNumber) {
        this.hardwareNumber = hardwareNumber;
    }

    public String getChipNumber() {
        return chipNumber;
    }

    /**
     * The chip number is the last value on the 00 01 page, so posting here tells listeners that
     * page has arrived.
     */
    public void setChipNumber(String chipNumber) {
        this.chipNumber = chipNumber;
        BusProvider.post(new FirNumChangeEvent());
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getFirmwareNumber() {
        return firmwareNumber;
    }

    /**
     * A non-empty firmware number is also copied into AppState.versionMajor and versionMinor;
     * lastFirmwareNumber keeps the value even after a disconnect clears firmwareNumber.
     */
    public void setFirmwareNumber(String firmwareNumber) {
        if(!TextUtils.isEmpty(firmwareNumber)) {
            AppState.versionMajor = firmwareNumber;
            AppState.versionMinor = firmwareNumber;
        }

        GattManager2.lastFirmwareNumber = firmwareNumber;
        this.firmwareNumber = firmwareNumber;
    }

    /**
     * A non-empty version is copied into AppState.versionPatch and rawFirmwareVersion; listeners
     * are notified either way.
     */
    public void setRawVersion(String version) {
        if(!TextUtils.isEmpty(version)) {
            AppState.versionPatch = version;
            AppState.rawFirmwareVersion = version;
        }
        this.rawVersion = version;
        BusProvider.post(new FirNumChangeEvent());
    }

    //发送日期
    private void sendDateCommand() {
        // Sends the phone's current date in four bytes: the year's hex digits split into the high
        // part, zero-padded to two digits, and the last two digits; then the month as one hex
        // digit, the day as two hex digits, and a trailing 0 to make four digits, split into two
        // bytes.
        if (commandCharacteristic == null) {
            return;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String[] split = simpleDateFormat.format(new Date()).split("-");
        int year = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]);
        int day = Integer.parseInt(split[2]);
        // Integer.toHexString of the year gives three hex digits, so the high part needs the
        // leading 0 padding.
        String yearStr = Integer.toHexString(year);
        String yearHigh = yearStr.substring(0, yearStr.length() - 2);
        yearHigh = yearHigh.length() < 2 ? "0" + yearHigh : yearHigh;
        String yearLow = yearStr.substring(yearStr.length() - 2);
        // The month contributes a single hex digit only for months up to 15, which every month is,
        // so the month/day string is always three digits before the padding 0.
        String s = Integer.toHexString(month) + (day < 16 ? "0" + Integer.toHexString(day) : Integer.toHexString(day));
        String monthDay = s + "0";
        String monthDayHigh = monthDay.substring(0, 2);
        String monthDayLow = monthDay.substring(2, monthDay.length());
        byte[] command = {16, GattCommand.DATE[0], GattCommand.DATE[1], GattCommand.DATE[2], 0x04, (byte) Integer.parseInt(yearHigh, 16),
                (byte) Integer.parseInt(yearLow, 16),
                (byte) Integer.parseInt(monthDayHigh, 16),
                (byte) Integer.parseInt(monthDayLow, 16)
        };
        sendQueue.offer(command);
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
        // Re-queries device information after the date so the new serial reply is read.
        sendProtocolQuery();
    }

    public void startMainActivity(boolean isToBLE,boolean isAutoConnect) {
        // Opens the main activity on page 3; resetBle is stored in AppState as well as passed as
        // an extra. FLAG_ACTIVITY_NEW_TASK is needed because the application context starts it.
        Intent intent = new Intent(ZApplication.getAppContext(), MainActivity.class);
        intent.putExtra("index", 3);
        intent.putExtra("resetBle", isToBLE);
        intent.putExtra("autoConnect",isAutoConnect);
        AppState.resetBle = isToBLE;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZApplication.getAppContext().startActivity(intent);
    }

    //固件升级后跳转
    private void checkFirmwareUpgrade(String strength) {
        // Compares the firmware number stored for this device (hex, default "10000") with the new
        // one and opens the main activity when the upgrade crosses a per-model threshold; e.g. a
        // joystick handle stored as "0b" (11) now reporting "0c" (12) crosses 11.
        String version = SettingsStore.getInstance().getString("version" + deviceAddress, "10000");
        LogUtils2.logDebug("oldVersion:" + Integer.parseInt(version, 16) + "===currentVersion:" + strength + "===");
        // Thresholds: E1 crosses 2 or 3, joystick handles 11, gamepad handles 16 (0x10), joystick
        // pads 9; the stored value must also not equal the excluded value.
        if(BluetoothUtils.isE1Device()) {
            if (Integer.parseInt(version, 16) != 0x2710 && Integer.parseInt(version, 16) <= 2 && Integer.parseInt(strength, 16) > 2) {
                startMainActivity(true,false);
            } else if (Integer.parseInt(version, 16) != 0x2710 && Integer.parseInt(version, 16) <= 3 && Integer.parseInt(strength, 16) > 3) {
                startMainActivity(true,false);
            }
        } else if(BluetoothUtils.isJoystickHandle()) {
            if (Integer.parseInt(version, 16) != 0x2710 && Integer.parseInt(version, 16) <= 11 && Integer.parseInt(strength, 16) > 11) {
                startMainActivity(true,false);
            }
        } else if(BluetoothUtils.isGamepadHandle()) {
            if (Integer.parseInt(version, 16) != 0x2710 && Integer.parseInt(version, 16) <= 16 && Integer.parseInt(strength, 16) > 16) {
                startMainActivity(true,false);
            }
        } else if(BluetoothUtils.isJoystickPad()) {
            if (Integer.parseInt(version, 16) != 0x2710 && Integer.parseInt(version, 16) <= 9 && Integer.parseInt(strength, 16) > 9) {
                startMainActivity(true,false);
            }
        }

        // The new firmware is stored for every model, so the next comparison starts from it.
        SettingsStore.getInstance().putString("version" + deviceAddress, strength);
    }


    /**
     * Gate for the send thread and packetListener.onSend; false from each new connection until
     * markReady runs.
     */
    private boolean ready;

    // 延时200ms后允许发送队列开始工作
    private void markReady() {

        // Opens the queue 200 ms after the 7313 notification write and wakes the send thread if it
        // is parked.
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;

                synchronized (sendLock) {
                    if (sendIdle) {
                        sendIdle = false;
                        sendLock.notify();
                    }
                }
            }
        }, 200);
    }

/*******************************************************************************************
 *                          处理从中心收到的各种指令                                          *
 ******************************************************************************************/
    private byte[] syncBuffer = new byte[]{(byte)9, (byte)1, 0x0, 0x0};
    /**
     * syncBuffer[2] holds the active mode index in bit 2 and its level in bits 0–1; modeBuffer[2]
     * holds mode0 in bits 4–5 and mode1 in bits 6–7. Both arrays are queued by reference, so the
     * bytes sent are those present when the send thread writes them.
     */
    private byte[] modeBuffer = new byte[]{(byte)9, (byte)2, 0x0, 0x0};
    /**
     * Stored levels for the two mode indexes, 0–3 each, seeded from the first sync reply.
     */
    private int mode0 = 0;
    private int mode1 = 0;
    /**
     * Null until the first sync reply after service discovery has seeded mode0 and mode1.
     */
    private Byte lastSyncByte = null;

    /**
     * Returns the mode index and key level: from the PC controller when used, otherwise decoded
     * from syncBuffer[2]; e.g. 6 gives index 1, level 2.
     */
    public int[] getModeState() {
        int[] state = new int[2];
        if(BluetoothUtils.usesPcController()) {
            state = keyModeManager.getModeValues();
        } else {
            state[0] = syncBuffer[2] >> 2 & 0x01;
            state[1] = syncBuffer[2] & 0x03;
        }
        LogUtils2.logDebug("------ mode -- " + state[0] + " --key-= " + state[1]);
        return state;
    }

    /**
     * Switches to the given mode index and returns its stored level; for non-PC devices it writes
     * (index << 2) + level into syncBuffer[2] and sends it, e.g. index 1 with level 2 gives 6.
     */
    public int getModeIndex(int index) {
        int ret = 0;
        if(BluetoothUtils.usesPcController()) {
            ret = keyModeManager.switchMode(index);
        } else {
            ret = index == 0 ? mode0 : mode1;
            syncBuffer[2] = (byte)((index << 2) + ret);
            syncData();
        }
        return ret;
    }

    /**
     * Stores a level for a mode index; for non-PC devices only T9 sends it, and only when the
     * resulting byte differs from the current one, so repeating a value queues nothing.
     */
    public void setKeyMode(int index, int mode) {
        if(BluetoothUtils.usesPcController()) {
            keyModeManager.setLevel(index, mode);
        } else {
            byte byteData = (byte)((index << 2) + mode);
            if(BluetoothUtils.isT9() && syncBuffer[2] != byteData) {
                syncBuffer[2] = byteData;
                if(index == 0) {
                    mode0 = mode;
                } else {
                    mode1 = mode;
                }
                syncData();
            }
        }
    }

    /**
     * Sends both stored levels in one byte; mode0 2 and mode1 1 give 0x20 | 0x40 = 0x60.
     */
    public void sendModeCommand() {
        if(BluetoothUtils.usesPcController()) {
            keyModeManager.sendMode();
        } else {
            byte low = (byte) (mode0 << 4);
            byte high = (byte) (mode1 << 6);
            modeBuffer[2] = (byte) (low | high);
            sendQueue.offer(modeBuffer);
            synchronized (sendLock) {
                if (sendIdle) {
                    sendIdle = false;
                    sendLock.notify();
                }
            }
        }
    }

    /**
     * Returns whether the device's sync byte matches the local state; the first reply after
     * discovery also seeds both levels from bits 4–7 and applies the reported index.
     */
    private boolean checkSyncByte(byte receiver) {
        int mode = receiver >> 2 & 0x01;
        int key = receiver & 0x03;
        // State is read before seeding, so the first comparison uses the state from before this
        // reply.
        int[] state = getModeState();
        // Example first byte 0x65: index bit 2 is 1, level 1, mode0 = (0x65 >> 4) & 3 = 2, mode1 =
        // (0x65 >> 6) & 3 = 1, so setKeyMode(1, 1) sets syncBuffer[2] to 5.
        if(lastSyncByte == null) {
            lastSyncByte = receiver;
            mode0 = receiver >> 4 & 0x03;
            mode1 = receiver >> 6 & 0x03;
            int keyIndex = mode;
            setKeyMode(keyIndex, keyIndex == 0 ? mode0 : mode1);
        }
        return state[0] == mode && state[1] == key;
    }

    /**
     * Number of urgent ticks since the last matching sync reply; from 3 on, each tick also resends
     * syncBuffer.
     */
    private int urgentCount = 0;
    /**
     * Set to 1 when the device echoes the mode command, forcing one extra sync on the next tick;
     * each forced tick decrements it.
     */
    private int retryCount = 0;
    /**
     * T9 keep-alive that reposts itself every 500 ms until the disconnect handler removes it:
     * queues a 4-byte urgent packet with the current sync bytes, resends the sync when needed, and
     * tries to read the version from 7320.
     */
    private Runnable urgentSendTask = new Runnable() {
        @Override
        public void run() {
            try {
                if(urgentCount >= 3 || retryCount > 0) {
                    syncData();
                    retryCount--;
                }
                // A new array each tick, unlike syncBuffer, so later changes do not alter a packet
                // already queued.
                byte[] bytes = new byte[]{9, 33, syncBuffer[2], syncBuffer[3]};
                sendQueue.offer(bytes);
                LogUtils2.logDebug("------ 7312 urgent -- ");
                synchronized (sendLock) {
                    if (sendIdle) {
                        sendIdle = false;
                        sendLock.notify();
                    }
                }
                urgentCount++;
                readVersionInfo();
                InjectService.messageHandler.postDelayed(this, 500);
            }catch (Exception e) {
                LogUtils2.logError(TAG_GATT_MANAGER, "7320 data error：");
            }
        }
    };

    /**
     * Per-model handling of every incoming value, applied only to PC handles: some models hand it
     * to the packet sender, PC-controller models decode it through the key-mode controller, and T9
     * posts the raw bytes and then parses battery and sync replies.
     */
    private void onGattData(String uuid, byte[] data) {
        if(BluetoothUtils.isPcHandle(AppState.handleName)) {
            if (BluetoothUtils.isA1N2() || BluetoothUtils.is2650NS()) {
                packetSender.onReceive(uuid, data);
            } else if(BluetoothUtils.usesPcController()){
                keyModeManager.handleResponse(data);
                GattResultEvent event = new GattResultEvent();
                event.setData(keyModeManager.decodeBytes(data));
                BusProvider.post(event);
            } else if(BluetoothUtils.isT9()) {
                LogUtils2.logDebug("------ 7313 read data --" + HexUtils.bytesToSpacedHex(data));
                GattResultEvent event = new GattResultEvent();
                event.setData(data);
                BusProvider.post(event);

                // Lead byte 12 carries the battery state in the low three bits of byte 1: 1 gives
                // 50, 2 gives 70, 3 or 4 gives 100, anything else 20; e.g. 0x0A gives 70. A
                // BatteryEvent is posted only when the value changes.
                if(data[0] == 12) {
                    int battery = data[1];
                    int low = battery & 0x07;
                    int level;
                    if(low == 1) {
                        level = 50;
                    } else if(low == 2) {
                        level = 70;
                    } else if(low == 3 || low == 4) {
                        level = 100;
                    } else {
                        level = 20;
                    }
                    if(level != batteryPercent) {
                        batteryPercent = level;
                        BusProvider.post(new BatteryEvent(batteryPercent));
                    }
                } else if(data[0] == 9) {
                    // Lead byte 9 is a sync or mode reply, with the type in the low nibble of byte
                    // 1.
                    int type = data[1] & 0x0F;
                    if (type == 1) {
                        // A matching sync byte resets the urgent counter; a mismatch resends the
                        // local sync state.
                        if(checkSyncByte(data[2])) {
                            urgentCount = 0;
                        } else {
                            syncData();
                        }
                    } else if (type == 0x02) {
                        // A mode reply whose upper nibble equals the one sent means the device
                        // took the mode command, so the sync is sent next; otherwise the mode
                        // command is repeated.
                        byte current = (byte) (modeBuffer[2] >> 4);
                        if (data[2] >> 4 == current) {
                            syncData();
                            retryCount = 1;
                        } else {
                            sendModeCommand();
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues syncBuffer itself and wakes the sender, so several calls before it is written queue
     * the same array more than once.
     */
    public void syncData() {
        sendQueue.offer(syncBuffer);
        LogUtils2.logDebug("--===---- syncData -- " + HexUtils.bytesToSpacedHex(syncBuffer));
        synchronized (sendLock) {
            if (sendIdle) {
                sendIdle = false;
                sendLock.notify();
            }
        }
    }

    //来自h5的pc处理指令
    public void sendH5Command(String uuid, String cmd) {
        // Runs a hex command from the web page: a UUID containing 7312 sends it by the model's
        // path, one containing 7320 reads status; empty arguments do nothing.
        if(TextUtils.isEmpty(uuid) || TextUtils.isEmpty(cmd)) return;
        if(uuid.contains("7312")) { //send command
            byte[] byteArray = HexUtils.hexToBytes(cmd);
            Log.d(TAG_GATT_MANAGER, "sendH5PcHandleCmd: uuid " + uuid + ", cmd " + cmd + ", -bytes-= " + byteArray.length);
            if (BluetoothUtils.isA1N2() || BluetoothUtils.is2650NS()) {
                packetSender.send(uuid, byteArray);
            } else if(BluetoothUtils.usesPcController()){
                // PC-controller models encode the bytes and write them directly without waiting
                // for an ack.
                writeDirect(keyModeManager.encodeBytes(byteArray));
            } else {
                // Other models go through the acknowledged send queue.
                sendQueue.offer(byteArray);
                synchronized (sendLock) {
                    if (sendIdle) {
                        sendIdle = false;
                        sendLock.notify();
                    }
                }
            }
        } else if(uuid.contains("7320")) { //get status
            if (statusCharacteristic == null) return;
            readCharacteristic(statusCharacteristic);
            // The read is asynchronous, so the event carries the value stored by the previous
            // completed read, or null if none has completed yet.
            byte[] bytes = statusCharacteristic.getValue();
            GattResultEvent event = new GattResultEvent();
            event.setData(bytes);
            BusProvider.post(event);
        }
    }

    /**
     * Unacknowledged write that bypasses the queue: it tries up to 10 times, 5 ms apart, and stops
     * at the first write the stack accepts; if none is accepted the bytes are lost.
     */
    public void writeDirect(byte[] bytes) {
        try{
            if (gatt == null || commandCharacteristic == null) {
                return;
            }
            commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            commandCharacteristic.setValue(bytes);
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(gatt.writeCharacteristic(commandCharacteristic)) {
                    break;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Packet sender used by some models for both commands and firmware data; its results come back
     * through packetListener.
     */
    private PacketSender packetSender;

    /**
     * Only UUIDs containing 7312 with non-empty data are passed to the packet sender.
     */
    public void sendFirmwareData(String uuid, byte[] data) {
        if(!TextUtils.isEmpty(uuid) && (data != null && data.length > 0)) {
            if (uuid.contains("7312")) { //send command
                packetSender.send(uuid, data);
                Log.d(TAG_GATT_MANAGER, "pcHandleFirmwareUpgrade: uuid = " + uuid + ", data.length = " + data.length);
            }
        }
    }

    /**
     * onResult posts the decoded bytes as a GattResultEvent; onSend writes each packet without
     * response, up to 10 attempts 1 ms apart, and only after markReady has opened the link.
     */
    private final PacketSender.PacketListener packetListener = new PacketSender.PacketListener() {
        @Override
        public void onResult(String uuid, byte[] data) {
            GattResultEvent event = new GattResultEvent();
            event.setData(data);
            BusProvider.post(event);
        }

        @Override
        public void onSend(String uuid, byte[] data) {
            if(commandCharacteristic != null && ready) {
                commandCharacteristic.setValue(data);
                try {
                    if (gatt == null || commandCharacteristic == null) {
                        return;
                    }
                    commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (gatt.writeCharacteristic(commandCharacteristic)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only while no version text exists: reads 7320 at most twice and, if the stored value starts
     * with 13, builds the firmware number and version text from bytes 1 and 2. Since the read is
     * asynchronous, each pass sees the value from an earlier read.
     */
    private void readVersionInfo() {
        if(TextUtils.isEmpty(versionText) || versionText.equals("0.00")) {
            for (int i = 0; i < 2; i++) {
                readCharacteristic(statusCharacteristic);
                byte[] data = statusCharacteristic.getValue();
                LogUtils2.logDebug("------ 7320 read data --" + HexUtils.bytesToSpacedHex(data));
                if(data != null && data.length > 0) {
                    if(data[0] == 0x0D) { //13
                        byte main = data[1];
                        byte sub = data[2];
                        DecimalFormat fmt2 = new DecimalFormat("00");
                        // The firmware number is the sum of the two bytes, kept as hex like every
                        // other firmware number. For example, main 1 and sub 5 give "6" and
                        // versionText "1.05".
                        setFirmwareNumber(Integer.toHexString(main + sub));
                        versionText = main + "." + fmt2.format(sub);
                        BusProvider.post(new BleINFChangeEvent());
                    }
                }
                if(!TextUtils.isEmpty(versionText)) {
                    break;
                }
            }
        }
    }

    /**
     * Combines two bytes big-endian without sign extension, giving 0–65535; 0xFF 0xFF gives 65535.
     */
    public static int toUnsignedShort(byte b1, byte b2) {
        return (((b1 & 0xff) << 8) | ((b2 & 0xff) << 0));
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {

    }

    @Override
    public void onInputDeviceChanged(int deviceId) {

    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {

    }
}
