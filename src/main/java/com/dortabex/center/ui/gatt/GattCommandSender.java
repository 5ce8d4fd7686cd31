/*
 * Builds fixed-layout command frames and writes each one to the characteristic given at
 * construction, through BluetoothLeService. Every frame starts with byte 1, then the command
 * number, then a two-byte little-endian payload length, the payload, two CRC bytes low byte first,
 * and a closing byte 23, so a frame is always 7 bytes longer than its payload. The CRC comes from
 * CrcUtils.calculate, seeded with the caller's checksumType parsed as hex and given a byte count
 * and the frame. The methods share no state besides the characteristic, so they can be called in
 * any order.
 */
package com.dortabex.center.ui.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dortabex.center.ui.service.BluetoothLeService;

/**
 * 特征值写入数据合集
 */

public class GattCommandSender {
    private BluetoothGattCharacteristic characteristic;

    /**
     * The characteristic is kept for the object's lifetime and is the write target of every send
     * method.
     */
    public GattCommandSender(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    /**
     * checksumType is parsed as a hex int seed for CrcUtils, so a non-hex string or a value above
     * 7fffffff throws NumberFormatException before anything is written.
     */
    public void sendCommand56(String checksumType) {
        byte[] src = new byte[7];
        src[0] = 1;
        //指令命令
        src[1] = 56;
        //数据长度 Data len
        src[2] = 0;
        src[3] = 0;
        //crc
        int c = CrcUtils.calculate(Integer.parseInt(checksumType, 16), 4, src);
        // Passing c through a hex string yields its unsigned value as a long; its low 16 bits
        // equal c's, so bytes 4 and 5 come out the same as the plain int shifts in sendCommand49.
        long crc = Long.parseLong(Integer.toHexString(c), 16);
        src[4] = (byte) crc;
        src[5] = (byte) (crc >> 8);
        //数据结束标签
        src[6] = (byte) 23;
        BluetoothLeService.writeCharacteristic(characteristic, src);

    }

    /**
     * 带数据的 50 号指令，crc 按整个帧长度计算
     */
    public void sendCommand50(byte[] buffer, String checksumType, int bufferLen) {
        // buffer must hold at least bufferLen bytes or the copy loop throws; the length field
        // keeps only 16 bits, so for example 300 is written as 0x2C, 0x01.
        byte[] src = new byte[7 + bufferLen];
        int len = 4;
        src[0] = 1;
        //指令命令
        src[1] = 50;
        //数据长度 Data len
        src[2] = (byte) (bufferLen);
        src[3] = (byte) (bufferLen >> 8);
        //数据
        for (int i = 0; i < bufferLen; i++) {
            src[len] = buffer[i];
            len++;
        }
        //crc
        int c = CrcUtils.calculate(Integer.parseInt(checksumType, 16), src.length, src);
        long crc = Long.parseLong(Integer.toHexString(c), 16);
        // After the copy loop, len points just past the payload, at 4 + bufferLen.
        src[len] = (byte) crc;
        src[len + 1] = (byte) (crc >> 8);
        //数据结束标签
        src[len + 2] = (byte) 23;
        BluetoothLeService.writeCharacteristic(characteristic, src);
    }

    public void sendCommand55(byte[] longBytes, String checksumType) {
        byte[] src = new byte[longBytes.length + 7];
        src[0] = 1;
        //指令命令
        src[1] = 55;
        //数据长度 Data len
        src[2] = (byte) longBytes.length;
        src[3] = (byte) (longBytes.length >> 8);
        //数据
        for (int i = 0; i < longBytes.length; i++) {
            src[i + 4] = longBytes[i];
        }
        //crc
        int c = CrcUtils.calculate(Integer.parseInt(checksumType, 16), longBytes.length + 4, src);
        src[src.length - 3] = (byte) c;
        src[src.length - 2] = (byte) (c >> 8);
        //数据结束标签
        src[src.length - 1] = (byte) 23;
        BluetoothLeService.writeCharacteristic(characteristic, src);
    }

    public void sendCommand57(long command, long x, int test, byte[] longBytes, String checksumType) {
        // The payload is three single-byte fields followed by longBytes, so a 5-byte longBytes
        // gives a 15-byte frame with a length field of 8.
        byte[] src = new byte[7 + longBytes.length + 3];
        src[0] = 1;
        //指令命令
        src[1] = 57;
        //数据长度 Data len
        src[2] = (byte) (longBytes.length + 3);
        src[3] = (byte) ((longBytes.length + 3) >> 8);
        // test, command and x are each cut to their low byte and stored in that order ahead of
        // longBytes.
        src[4] = (byte) test;
        src[5] = (byte) command;
        src[6] = (byte) x;
        //数据
        for (int i = 0; i < longBytes.length; i++) {
            src[i + 7] = longBytes[i];
        }
        //crc
        int c = CrcUtils.calculate(Integer.parseInt(checksumType, 16), longBytes.length + 7, src);
        src[src.length - 3] = (byte) c;
        src[src.length - 2] = (byte) (c >> 8);
        //数据结束标签
        src[src.length - 1] = (byte) 23;
        BluetoothLeService.writeCharacteristic(characteristic, src);
    }

    public void sendCommand58(long command, long long2, RxParam myRx, String checksumType) {
        byte[] src = new byte[10];
        src[0] = 1;
        src[1] = 58;
        src[2] = (byte) 3;
        src[3] = (byte) 0;
        // The payload is fixed at three bytes: the low byte of myRx.value, then of command, then
        // of long2, which is why the length field is hard-coded to 3.
        src[4] = (byte) myRx.value;
        src[5] = (byte) command;
        src[6] = (byte) long2;
        //crc
        int c = CrcUtils.calculate(Integer.parseInt(checksumType, 16), 7, src);
        src[7] = (byte) c;
        src[8] = (byte) (c >> 8);
        //数据结束标签
        src[9] = (byte) 23;
        BluetoothLeService.writeCharacteristic(characteristic, src);
    }

    public void sendCommand49(String checksumType) {
        byte[] src = new byte[7];
        src[0] = 1;
        //指令命令
        src[1] = 49;
        //数据长度 Data len
        src[2] = 0;
        src[3] = 0;
        //crc
        int c = CrcUtils.calculate(Integer.parseInt(checksumType, 16), 4, src);
        src[4] = (byte) c;
        src[5] = (byte) (c >> 8);
        //数据结束标签
        src[6] = (byte) 23;
        BluetoothLeService.writeCharacteristic(characteristic, src);

    }

    public void sendCommand59(String checksumType) {
        byte[] src = new byte[7];
        src[0] = 1;
        src[1] = (byte) 59;
        src[2] = (byte) 0;
        src[3] = (byte) 0;
        //crc
        int c = CrcUtils.calculate(Integer.parseInt(checksumType, 16), 4, src);
        src[4] = (byte) c;
        src[5] = (byte) (c >> 8);
        //数据结束标签
        src[6] = (byte) 23;
        // Unlike the other commands, this frame goes through writeCharacteristicWithFlag with the
        // flag set to true.
        BluetoothLeService.writeCharacteristicWithFlag(characteristic, src,true);
    }


}
