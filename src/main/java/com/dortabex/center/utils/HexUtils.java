/*
 * Converts between hex text and byte arrays. hexToBytes reads two characters per byte through
 * hexCharToByte. bytesToSpacedHex and bytesToHex print each byte as two digits: uppercase with a
 * space after each byte, or lowercase with no spaces.
 */
package com.dortabex.center.utils;

public class HexUtils {
    /**
     * 十六进制转byte[]
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] shellcode = null;
        try {
            if (hexString == null || hexString.equals("")) {
                return null;
            }
            hexString = hexString.toUpperCase();
            // An odd trailing character is dropped: "ABC" gives one byte, 0xAB.
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            shellcode = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                // The first digit goes into the top four bits: "1a" becomes "1A", and 1 << 4 | 10
                // = 26 (0x1A).
                shellcode[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
            }
        } catch (Exception e) {
            return null;
        }
        return shellcode;
    }

    /**
     * 把16进制字符转转int再转byte
     */
    public static byte hexCharToByte(char c){
        String string = "0123456789ABCDEF";
        // Returns 0 to 15 for 0-9 and A-F. Any other character gives -1, which hexToBytes does not
        // reject.
        return (byte) string.indexOf(c);
    }

    /**
     * 将 byte 数组转换成带空格的 hex string.
     */
    public static String bytesToSpacedHex(byte[] b) {
        if (b == null || b.length == 0) {
            return "";
        }

        final int len = b.length;
        StringBuffer ret = new StringBuffer(len);

        for(int i = 0; i < len; i++) {
            // Masking removes sign extension, so byte -1 prints as "ff" and not "ffffffff".
            int i1 = b[i] & 0xFF;
            String string = Integer.toHexString(i1);
            if(string.length()<2){
                // Pads single-digit values: 10 prints as "0A ", so {10, -1} gives "0A FF " with a
                // trailing space.
                ret.append(0);
            }
            ret.append(string.toUpperCase()+" ");
        }
        return ret.toString();
    }
    /**
     * 将 byte 数组转换成 hex string.
     */
    public static String bytesToHex(byte[] b) {
        if (b == null || b.length == 0) {
            return "";
        }

        final int len = b.length;
        StringBuffer ret = new StringBuffer(len);

        for(int i = 0; i < len; i++) {
            int i1 = b[i] & 0xFF;
            String string = Integer.toHexString(i1);
            if(string.length()<2){
                // Same padding, without spaces or uppercasing: {10, -1} gives "0aff".
                ret.append(0);
            }
            ret.append(string);
        }
        return ret.toString();
    }

}
