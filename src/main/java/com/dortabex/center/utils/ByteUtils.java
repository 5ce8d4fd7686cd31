package com.dortabex.center.utils;

/**
 * The byte helpers of the firmware transfer: PacketSender's static helpers under the names
 * HandshakeProtocol uses (little-endian numbers; the check byte is XOR + 1).
 */
public class ByteUtils {

    public static void copy(byte[] dst, int dstPos, byte[] src, int srcPos, int length) {
        PacketSender.copyBytes(dst, dstPos, src, srcPos, length);
    }

    /** Sets the first length bytes of buf to value. */
    public static void clear(byte[] buf, int value, int length) {
        PacketSender.fillBytes(buf, value, length);
    }

    public static int readInt(byte[] data, int offset) {
        return PacketSender.readInt(data, offset);
    }

    public static short readShort(byte[] data, int offset) {
        return PacketSender.readShort(data, offset);
    }

    public static byte[] shortToBytes(short value) {
        return PacketSender.shortToBytes(value);
    }

    public static byte[] intToBytes(int value) {
        return PacketSender.intToBytes(value);
    }

    /** Writes the check byte of data[0..index) at index. */
    public static void appendCrc(byte[] data, int index) {
        PacketSender.writeChecksum(data, index);
    }

    /** 0 when the last of length bytes is the check byte of those before it. */
    public static byte checkCrc(byte[] data, int length) {
        return PacketSender.checkChecksum(data, length);
    }

    public static long currentTime() {
        return PacketSender.now();
    }
}
