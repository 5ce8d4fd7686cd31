package com.dortabex.center.ui.gatt;

/**
 * Bootloader packet checksum. Type 1 is CRC-16 (CCITT, reflected, result byte-swapped); any other
 * type is the two's complement of the 16-bit byte sum.
 */
public class CrcUtils {

    public static int calculate(int checksumType, int len, byte[] buf) {
        if (checksumType == 1) {
            int crc = 0xFFFF;
            for (int i = 0; i < len; i++) {
                int b = buf[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++, b >>= 1) {
                    crc = ((crc & 1) ^ (b & 1)) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
                }
            }
            crc = ~crc & 0xFFFF;
            return ((crc << 8) | (crc >> 8)) & 0xFFFF;
        }
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += buf[i] & 0xFF;
        }
        return (1 + ~sum) & 0xFFFF;
    }
}
