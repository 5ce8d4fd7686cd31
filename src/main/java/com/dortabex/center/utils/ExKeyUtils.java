package com.dortabex.center.utils;

/**
 * ExKey判断工具类，统一处理ExKey版本类型判断。
 */
public class ExKeyUtils {

    /**
     * 判断key是否是ExKey（包含EXKEY即可）。
     *
     * @param key 按键名称
     * @return 是否包含EXKEY
     */
    public static boolean isExKey(String key) {
        if (key == null) return false;
        // Case-sensitive match anywhere in the key.
        return key.contains("EXKEY");
    }

    /**
     * 判断key是否是ExKey拷贝副本（包含EXKEY且包含copy）。
     *
     * @param key 按键名称
     * @return 是否是ExKey拷贝
     */
    public static boolean isExKeyCopy(String key) {
        if (key == null) return false;
        // Both parts are case-sensitive and may appear in any order or position.
        return key.contains("EXKEY") && key.contains("copy");
    }

    /**
     * 获取ExKey的版本标识字符串。
     * key本身或去掉末尾4个字符后等于EXKEY1~EXKEY10时返回对应版本字符串。
     *
     * @param key 按键名称
     * @return 版本标识如 "V1","V2"...或""
     */
    public static String getExKeyVersion(String key) {
        if (key == null || key.length() < 4) return "";
        // Besides an exact match, the last four characters are dropped: "EXKEY3copy" (10 chars)
        // becomes "EXKEY3", giving "V3". All matches use equals, so "EXKEY10copy" gives "V10", not
        // "V1". A key shorter than 4 characters cannot be an EXKEYn and returns the empty
        // string.
        if (key.equals("EXKEY1") ||
                key.substring(0, key.length() - 4).equals("EXKEY1")) {
            return "V1";
        } else if (key.equals("EXKEY2") ||
                key.substring(0, key.length() - 4).equals("EXKEY2")) {
            return "V2";
        } else if (key.equals("EXKEY3") ||
                key.substring(0, key.length() - 4).equals("EXKEY3")) {
            return "V3";
        } else if (key.equals("EXKEY4") ||
                key.substring(0, key.length() - 4).equals("EXKEY4")) {
            return "V4";
        } else if (key.equals("EXKEY5") ||
                key.substring(0, key.length() - 4).equals("EXKEY5")) {
            return "V5";
        } else if (key.equals("EXKEY6") ||
                key.substring(0, key.length() - 4).equals("EXKEY6")) {
            return "V6";
        } else if (key.equals("EXKEY7") ||
                key.substring(0, key.length() - 4).equals("EXKEY7")) {
            return "V7";
        } else if (key.equals("EXKEY8") ||
                key.substring(0, key.length() - 4).equals("EXKEY8")) {
            return "V8";
        } else if (key.equals("EXKEY9") ||
                key.substring(0, key.length() - 4).equals("EXKEY9")) {
            return "V9";
        } else if (key.equals("EXKEY10") ||
                key.substring(0, key.length() - 4).equals("EXKEY10")) {
            return "V10";
        } else {
            return "";
        }
    }
}
