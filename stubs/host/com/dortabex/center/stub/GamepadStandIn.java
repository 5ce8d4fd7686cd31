/*
 * Stand-in for the game controller (a device, not rebuilt): a BLE and HID gamepad on Robolectric's
 * Bluetooth shadows that answers the GATT protocol the app speaks; details in the class comment.
 */
package com.dortabex.center.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game controller (a device, not rebuilt): a BLE gamepad seen through
 * Robolectric's Bluetooth shadows. It advertises its name to LE scans, can be the bonded,
 * HID-connected controller, and on a GATT connection offers service 7310 with 7311 (info: read
 * and notify; reading it gives the "00 00" project/firmware record), 7312 (commands: write),
 * 7313 (replies: notify) and 7320 (status: read). Each 7312 write is confirmed, and the commands
 * [0x10, tag, payload] are answered on 7313 from the device's own state: battery, info records,
 * dead zone, device mode, mode switch, projection, key values; other settings are stored and
 * acknowledged; once 7313 is subscribed it reports its hardware and serial records. The BD3
 * bootloader service (00060000-f8ce-...) answers each command frame with a success frame, a row verify with the row's checksum. Firmware packets (0x22 ...) are answered as the custom OTA bootloader does.
 * Replies arrive on the main looper, as the stack delivers them.
 */
public class GamepadStandIn {

    public static final String ADDRESS = "80:E4:DA:10:00:01";
    private static final UUID BOOT_SERVICE = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");

    /** The HID-connected controllers; the app keeps the host's proxy for the whole process. */
    private static final List<BluetoothDevice> hidConnected = new ArrayList<>();
    private static final BluetoothProfile hid = (BluetoothProfile) Proxy.newProxyInstance(
            GamepadStandIn.class.getClassLoader(), new Class<?>[]{BluetoothProfile.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getConnectedDevices":
                    case "getDevicesMatchingConnectionStates":
                        return new ArrayList<>(hidConnected);
                    case "getConnectionState":
                        return BluetoothProfile.STATE_CONNECTED;
                    default:
                        return null;
                }
            });

    public final BluetoothDevice device;
    public final String name;
    public int battery = 80;
    public int mode = 1;
    public int deadZone = 25;
    public String project = "05";
    public String firmware = "0D";
    public String raw = "03";
    public String hardware = "01";
    public String chip = "02";
    /** Last payload of every stored setting, by its three-letter tag. */
    public final Map<String, byte[]> settings = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    public final OtaBootloader ota = new OtaBootloader();
    /** The sum of the row data programmed since the last "verify row". */
    private int rowSum;

    public GamepadStandIn(Application application, String name) {
        this.name = name;
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // the phone has Bluetooth LE
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setCreatedBond(true);
        shadowDevice.setGattConnectionInterceptor(this::onGattConnection);
        hidConnected.clear();
    }

    /** Bonded and connected over HID: the HID host lists it and broadcasts the connection. */
    public void connectHid(Application application) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        hidConnected.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(4, hid);
        application.sendBroadcast(new Intent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** One advertisement under the given name (the boot loader's differs), seen by the running scans. */
    @SuppressWarnings("deprecation")
    public void advertise(String advertisedName) {
        byte[] nameBytes = advertisedName.getBytes();
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, record);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic characteristic(String id, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    private void onGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        app = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(uuid("7310"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic info = characteristic("7311",
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        info.setValue(reply(0x12, "INF", 5, 0, 0, hex(project), hex(firmware), hex(raw)));
        BluetoothGattCharacteristic command = characteristic("7312",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        notify = characteristic("7313", BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        BluetoothGattCharacteristic status = characteristic("7320", BluetoothGattCharacteristic.PROPERTY_READ, false);
        status.setValue(new byte[]{0x0D, (byte) hex(firmware), (byte) hex(raw)});
        service.addCharacteristic(info);
        service.addCharacteristic(command);
        service.addCharacteristic(notify);
        service.addCharacteristic(status);
        shadowGatt.addDiscoverableService(service);
        // the BD3 bootloader service that the .cyacd update talks to
        BluetoothGattService boot = new BluetoothGattService(BOOT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic bootCommand = new BluetoothGattCharacteristic(
                UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        bootCommand.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        boot.addCharacteristic(bootCommand);
        shadowGatt.addDiscoverableService(boot);
        shadowGatt.setGattCallback(new Link());
        main.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** The controller's side of the link: confirms writes and answers them. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        /** Once its replies are subscribed to, the device reports its hardware and serial records. */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            if (d.getCharacteristic() == notify) {
                answer(new byte[]{16, 'I', 'N', 'F', 2, 0, 1});
                answer(new byte[]{16, 'I', 'N', 'F', 2, 0, 2});
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (c.getService().getUuid().equals(BOOT_SERVICE)) {
                // the row data of "send data" (55) and "program row" (57, after array and row)
                if (value[1] == 55 || value[1] == 57) {
                    int length = (value[2] & 0xFF) | (value[3] & 0xFF) << 8;
                    for (int i = value[1] == 57 ? 7 : 4; i < 4 + length; i++) {
                        rowSum += value[i];
                    }
                }
                final int check = -rowSum;
                if (value[1] == 58) {
                    rowSum = 0;
                }
                // bootloader frame: answered with status 0 (success), no data, its checksum and end
                // byte, or for "verify row" (58) the two's complement of the row's data sum;
                // after "exit" (59) the device restarts without an answer
                main.post(() -> {
                    if (value[1] == 59) {
                        return;
                    }
                    c.setValue(value[1] == 58 ? new byte[]{1, 0, 1, 0, (byte) check, (byte) 0xFF, (byte) 0xFF, 0x17}
                            : new byte[]{1, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 0x17});
                    app.onCharacteristicChanged(g, c);
                });
                return;
            }
            answer(value);
        }
    }

    private static int hex(String value) {
        return Integer.parseInt(value, 16);
    }

    private static byte[] reply(int head, String tag, int... rest) {
        byte[] out = new byte[4 + rest.length];
        out[0] = (byte) head;
        for (int i = 0; i < 3; i++) {
            out[1 + i] = (byte) tag.charAt(i);
        }
        for (int i = 0; i < rest.length; i++) {
            out[4 + i] = (byte) rest[i];
        }
        return out;
    }

    /** Notifies a reply on 7313. */
    public void send(byte[] value) {
        main.post(() -> {
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify);
        });
    }

    private void answer(byte[] v) {
        if (v.length > 0 && (v[0] == 0x22 || v[0] == 33)) {
            byte[] packet = ota.receive(v);
            if (packet != null) {
                byte[] out = ota.answer(packet);
                if (out != null) {
                    send(out);
                }
            }
            return;
        }
        if (v.length < 4 || v[0] != 16) {
            return;
        }
        String tag = new String(v, 1, 3);
        byte[] payload = Arrays.copyOfRange(v, 4, v.length);
        switch (tag) {
            case "BAT":
                send(reply(0x12, tag, 1, battery));
                break;
            case "INF":
                int record = payload.length >= 3 ? payload[2] : 0;
                if (record == 0) {
                    send(reply(0x12, tag, 5, 0, 0, hex(project), hex(firmware), hex(raw)));
                } else if (record == 1) {
                    send(reply(0x12, tag, 5, 0, 1, 0, hex(hardware), hex(chip)));
                } else {
                    send(reply(0x12, tag, 15, 0, 2, 0x20, 0x24, 0x01, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 1));
                }
                break;
            case "DZN":
                send(reply(0x12, tag, 1, deadZone));
                break;
            case "DMD":
                send(reply(0x12, tag, 2, 0, mode));
                break;
            case "MOD":
                mode = payload.length > 1 ? payload[1] : mode;
                send(reply(0x11, tag, 1, mode));
                break;
            default:
                settings.put(tag, payload);
                send(reply(0x12, tag, 1, 0));
                break;
        }
    }

    /**
     * The custom OTA bootloader: takes the two segment headers, then answers status polls with the
     * offset received so far (0x20), or 60 once the segment is committed; each sequenced packet is
     * acknowledged by echoing its sequence. Long packets arrive in 16-byte chunks [33, seq, index,
     * data] whose first byte is the packet length and last byte an XOR + 1 check.
     */
    public static class OtaBootloader {
        public final int[] limits = new int[2];
        public final int[] offsets = new int[2];
        public final boolean[] committed = new boolean[2];
        public boolean finished;
        private final byte[] chunks = new byte[80];
        private int chunkMask;

        static int check(byte[] data, int length) {
            int result = data[0] & 0xFF;
            for (int i = 1; i < length; i++) {
                result ^= data[i] & 0xFF;
            }
            return (result + 1) & 0xFF;
        }

        static int readInt(byte[] data, int offset) {
            return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                    | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
        }

        /** The whole packet once complete (marker 0x22 first), or null while chunks are missing. */
        byte[] receive(byte[] v) {
            if (v[0] == 0x22) {
                return v;
            }
            int index = v[3];
            System.arraycopy(v, 4, chunks, index * 16, v.length - 4);
            chunkMask |= 1 << index;
            int length = chunks[0] & 0xFF;
            int needed = (1 << ((length + 15) / 16)) - 1;
            if (length < 2 || (chunkMask & needed) != needed) {
                return null;
            }
            chunkMask = 0;
            if (check(chunks, length - 1) != (chunks[length - 1] & 0xFF)) {
                return null;
            }
            byte[] packet = Arrays.copyOf(chunks, length - 1);
            packet[0] = 0x22;
            return packet;
        }

        byte[] answer(byte[] p) {
            int op = p[5];
            int segment = p[6] & 0xFF;
            if (op == 0x00) {
                return committed[segment] ? status(60, 0) : status(0x20, offsets[segment]);
            }
            if (op == 0x01 && (p[7] & 0xFF) == 0x50) {
                limits[segment] = readInt(p, 9);
            } else if (op == 0x01 && (p[9] & 0xFF) == 0x30) {
                committed[segment] = true;
            } else if (op == 0x01 && (p[9] & 0xFF) == 0xF0) {
                finished = true;
            } else if (op == 0x03 && readInt(p, 73) == offsets[segment]) {
                offsets[segment] += 64;
            }
            return status(p[1] & 0xFF | (p[2] & 0xFF) << 8, -1);
        }

        /** A sequence echo (offset < 0) or a sequence-0 status packet. */
        private byte[] status(int codeOrSequence, int offset) {
            byte[] out = new byte[20];
            out[0] = 0x22;
            out[3] = 76;
            out[4] = 0x30;
            if (offset < 0) {
                out[1] = (byte) codeOrSequence;
                out[2] = (byte) (codeOrSequence >> 8);
            } else {
                out[5] = (byte) codeOrSequence;
                out[7] = (byte) offset;
                out[8] = (byte) (offset >> 8);
                out[9] = (byte) (offset >> 16);
                out[10] = (byte) (offset >> 24);
            }
            byte[] body = Arrays.copyOfRange(out, 1, 20);
            out[19] = (byte) check(body, 18);
            return out;
        }
    }
}
