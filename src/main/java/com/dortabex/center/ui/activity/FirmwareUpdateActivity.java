package com.dortabex.center.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.business.device.FirmwareManager;
import com.dortabex.center.ui.fragment.base.BaseFragmentActivity;
import com.dortabex.center.ui.gatt.GattCommandSender;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.gatt.RxParam;
import com.dortabex.center.ui.service.BluetoothLeService;
import com.dortabex.center.utils.HexUtils;
import com.dortabex.center.utils.LogUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BD3 系列固件升级（.cyacd 文件，bootloader 协议）：下载 handlerType 对应的固件，进入 bootloader，
 * 逐行写入并校验，最后校验整体并退出。Every command waits for the device's answer
 * [0x01, status, ...]; a status other than 0 ends the update.
 */
public class FirmwareUpdateActivity extends BaseFragmentActivity {

    /** True while a transfer runs; a link drop then resets the stored OTA state. */
    public static boolean mFileupgradeStarted;

    private static final int STEP_ENTER = 1, STEP_DATA = 2, STEP_PROGRAM = 3, STEP_VERIFY = 4,
            STEP_CHECKSUM = 5;
    /** Row bytes sent per "send data" command before the final "program row". */
    private static final int CHUNK = 32;

    private String handlerType;
    private TextView statusText;
    private ProgressBar progressBar;
    private GattCommandSender sender;
    private String checksumType;
    /** Each row: arrayId, rowNum low, rowNum high, then the row data. */
    private final List<byte[]> rows = new ArrayList<>();
    /** Per row, the checksum its verify must answer: the file's row checksum plus the header bytes. */
    private final List<Byte> rowChecks = new ArrayList<>();
    private int rowIndex;
    private int sent;
    private int step;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_firmware_update;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        handlerType = getIntent().getStringExtra("handlerType");
        statusText = findView(R.id.tv_update_status);
        progressBar = findView(R.id.update_progress);
        findViewAttachOnclick(R.id.btn_start_update);
        findViewAttachOnclick(R.id.iv_back);
        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_OTA_READY);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(otaReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(otaReceiver, filter);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.iv_back && !mFileupgradeStarted) {
            finish();
        } else if (view.getId() == R.id.btn_start_update && !mFileupgradeStarted) {
            statusText.setText(R.string.ota_downloading);
            FirmwareManager.getInstance().downloadFirmware("", handlerType, new FirmwareManager.DownloadCallback() {
                @Override
                public void onCheckStart() {
                }

                @Override
                public void onDownloadStart() {
                }

                @Override
                public void onDownloaded(File file) {
                    startOta(file);
                }

                @Override
                public void onCached(File file) {
                    startOta(file);
                }

                @Override
                public void onNoFirmware() {
                    statusText.setText(R.string.dfu_no_update_tip);
                }

                @Override
                public void onError() {
                    statusText.setText(R.string.dfu_no_update_tip);
                }
            });
        }
    }

    private void startOta(File file) {
        if (!readFile(file)) {
            statusText.setText(R.string.dfu_fomat_error);
            return;
        }
        mFileupgradeStarted = true;
        statusText.setText(R.string.dfu_nor_tip);
        BluetoothLeService.connect(this, GattManager2.getInstance().deviceAddress);
    }

    /**
     * Header line: silicon id (4 bytes), revision (1), checksum type (1). Row lines:
     * ":" array id (1), row number (2), length (2), data, row checksum (1), all hex.
     */
    private boolean readFile(File file) {
        rows.clear();
        rowChecks.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String header = reader.readLine();
            if (header == null || header.length() < 12) {
                return false;
            }
            checksumType = header.substring(10, 12);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(":") && line.length() > 11) {
                    byte[] bytes = HexUtils.hexToBytes(line.substring(1).trim());
                    int length = ((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF);
                    byte[] row = new byte[3 + length];
                    row[0] = bytes[0];
                    row[1] = bytes[2];
                    row[2] = bytes[1];
                    System.arraycopy(bytes, 5, row, 3, length);
                    rows.add(row);
                    rowChecks.add((byte) (bytes[5 + length] + bytes[0] + bytes[1] + bytes[2] + bytes[3] + bytes[4]));
                }
            }
        } catch (Exception e) {
            LogUtils2.logError("FirmwareUpdateActivity", "read " + e);
            return false;
        }
        return !rows.isEmpty();
    }

    private final BroadcastReceiver otaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mFileupgradeStarted) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_OTA_READY.equals(action)) {
                sender = new GattCommandSender(BluetoothLeService.otaCharacteristic);
                rowIndex = 0;
                step = STEP_ENTER;
                sender.sendCommand56(checksumType);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                onReply(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                finishOta(false);
            }
        }
    };

    private void onReply(byte[] reply) {
        if (reply == null || reply.length < 2 || reply[1] != 0) {
            finishOta(false);
            return;
        }
        if (step == STEP_ENTER || step == STEP_VERIFY) {
            if (step == STEP_VERIFY) {
                // the verify answer's data byte is the device's checksum of the row it wrote
                if (reply.length < 5 || reply[4] != rowChecks.get(rowIndex)) {
                    finishOta(false);
                    return;
                }
                rowIndex++;
                progressBar.setProgress(rowIndex * 100 / rows.size());
            }
            if (rowIndex < rows.size()) {
                sent = 0;
                sendRow();
            } else {
                step = STEP_CHECKSUM;
                sender.sendCommand49(checksumType);
            }
        } else if (step == STEP_DATA) {
            sendRow();
        } else if (step == STEP_PROGRAM) {
            byte[] row = rows.get(rowIndex);
            RxParam array = new RxParam();
            array.value = row[0];
            step = STEP_VERIFY;
            sender.sendCommand58(row[1], row[2], array, checksumType);
        } else if (step == STEP_CHECKSUM) {
            sender.sendCommand59(checksumType);
            finishOta(true);
        }
    }

    /** Sends the row in chunks; the last chunk goes with "program row". */
    private void sendRow() {
        byte[] row = rows.get(rowIndex);
        int left = row.length - 3 - sent;
        if (left > CHUNK) {
            step = STEP_DATA;
            sender.sendCommand55(Arrays.copyOfRange(row, 3 + sent, 3 + sent + CHUNK), checksumType);
            sent += CHUNK;
        } else {
            step = STEP_PROGRAM;
            sender.sendCommand57(row[1], row[2], row[0], Arrays.copyOfRange(row, 3 + sent, row.length), checksumType);
        }
    }

    private void finishOta(boolean success) {
        mFileupgradeStarted = false;
        step = 0;
        BluetoothLeService.disconnect();
        statusText.setText(success ? R.string.dfu_update_success : R.string.dfu_err_tips);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(otaReceiver);
        super.onDestroy();
    }
}
