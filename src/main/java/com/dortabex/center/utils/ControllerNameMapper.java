/*
 * Turns raw controller device names, such as names read from a Bluetooth broadcast, into display
 * names through a fixed lookup table. It also converts key identifiers to localized labels and
 * back. getControllerName trims its input and tries an exact table match. If that fails, it
 * returns a generic string resource when BluetoothUtils' name check accepts the name; otherwise it
 * returns the trimmed name. getKeyLabel reads string resources through ZApplication's context,
 * while getKeyNameFromLabel compares against fixed Chinese literals, so the two round-trip only
 * when those resources resolve to exactly those literals.
 */
package com.dortabex.center.utils;

import android.text.TextUtils;

import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;

import java.util.HashMap;

/**
 * 控制器名字显示设计
 */
public class ControllerNameMapper {
    /**
     * Filled once by the static block and only read afterwards. Keys are exact, case-sensitive,
     * already-trimmed names, and many keys share one display value.
     */
    private static HashMap<String, String> NAME_MAP = new HashMap<String, String>();

    static {
        // Lookup has no prefix or partial matching, so each variant of a model needs its own
        // entry. That includes a bracketed form or a form with an extra trailing token such as
        // BFM, GTT, DIR or DII. A name that differs from every key by one character falls through
        // to the generic checks in getControllerName.
        NAME_MAP.put("[ BETOP CONTROLLER ]", "BEITONG" + " TE");
        NAME_MAP.put("BETOP CONTROLLER", "BEITONG" + " TE");
        NAME_MAP.put("BETOP 2175 BFM", "BEITONG" + " SE");
        NAME_MAP.put("BETOP 2585 BFM", "BEITONG" + " NE");
        NAME_MAP.put("BETOP AX1 BFM", "BEITONG" + " X1");
        NAME_MAP.put("BETOP AX1", "BEITONG" + " X1");
        NAME_MAP.put("BETOP AX1 GTT", "BEITONG" + " X1");
        NAME_MAP.put("BETOP AX1 DIN", "BEITONG" + " X1");
        NAME_MAP.put("BETOP BD2IN BFM", "BEITONG" + " D2IN");
        NAME_MAP.put("BETOP 2171S BFM", "BEITONG");
        NAME_MAP.put("BETOP 3189K BFM", "BEITONG" + " Wheel");
        NAME_MAP.put("BETOP A1 DIN", "BEITONG" + " Asura 2");
        NAME_MAP.put("BTP 2585N2", "BEITONG" + " Asura 2");
        NAME_MAP.put("BETOP 2585N2P", "BEITONG" + " Asura 2");
        NAME_MAP.put("BETOP 2585N2 BFM", "BEITONG" + " Asura 2");
        NAME_MAP.put("BETOP 2585N2 GTT", "BEITONG" + " Asura 2");
        NAME_MAP.put("BTP 2175S2", "BEITONG" + " Asura 2");
        NAME_MAP.put("BTP 2185T2", "BEITONG" + " Asura 2");
        NAME_MAP.put("BETOP BD3NH BFM", "BEITONG" + " P1");
        NAME_MAP.put("BETOP BD3NH", "BEITONG" + " P1");
        NAME_MAP.put("BETOP BD3NH TET", "BEITONG" + " P1");
        NAME_MAP.put("BETOP BD3NH GTT", "BEITONG" + " P1");
        NAME_MAP.put("BETOP BD3NH XIN", "BEITONG" + " P1");
        NAME_MAP.put("BETOP BD3NH DIR", "BEITONG" + " P1");
        NAME_MAP.put("BETOP BD3NH DII", "BEITONG" + " P1");
        NAME_MAP.put("BETOP W1 BFM", "BEITONG" + " W1");
        NAME_MAP.put("BETOP W1", "BEITONG" + " W1");
        NAME_MAP.put("BETOP W1 TET", "BEITONG" + " W1");
        NAME_MAP.put("BETOP W1 DIR", "BEITONG" + " W1");
        NAME_MAP.put("BETOP W1 DII", "BEITONG" + " W1");
        NAME_MAP.put("BETOP W1 GTT", "BEITONG" + " W1");
        NAME_MAP.put("BETOP BD3IN BFM", "BEITONG" + " BD3");
        NAME_MAP.put("BETOP BD3IN", "BEITONG" + " BD3");
        NAME_MAP.put("BETOP BD3IN TET", "BEITONG" + " BD3");
        NAME_MAP.put("BETOP BD3IN GTT", "BEITONG" + " BD3");
        NAME_MAP.put("BETOP BD3S BFM", "BEITONG" + " BD3S");
        NAME_MAP.put("BETOP BD3S GTT", "BEITONG" + " BD3S");
        NAME_MAP.put("BETOP BD3S DIN", "BEITONG" + " BD3S");
        NAME_MAP.put("BETOP BD3S DIR", "BEITONG" + " BD3S");
        NAME_MAP.put("BETOP BD3S XIN", "BEITONG" + " BD3S");
        NAME_MAP.put("BETOP BD3S DII", "BEITONG" + " BD3S");
        NAME_MAP.put("BETOP BD3S OTA", "BEITONG" + " BD3S");
        NAME_MAP.put("BTP 2585N2S GTT", "BEITONG Asura 2");
        NAME_MAP.put("BTP 2585N2S BFM", "BEITONG Asura 2");
        NAME_MAP.put("BETOP 2585N2S GTT", "BEITONG Asura 2");
        NAME_MAP.put("BETOP 2585N2S BFM", "BEITONG Asura 2");
        NAME_MAP.put("BETOP 2585N2S TET", "BEITONG Asura 2");
        NAME_MAP.put("BETOP 2585N2S DIR", "BEITONG Asura 2");
        NAME_MAP.put("BETOP 2585N2S DII", "BEITONG Asura 2");
        NAME_MAP.put("BETOP 2585N2S", "BEITONG Asura 2");
        NAME_MAP.put("BETOP K1", "BEITONG keyboard K1");
        NAME_MAP.put("BETOP K1 DIR", "BEITONG keyboard K1");
        NAME_MAP.put("BETOP K1 DII", "BEITONG keyboard K1");
        NAME_MAP.put("BETOP K1 GTT", "BEITONG keyboard K1");
        NAME_MAP.put("BETOP K1 TET", "BEITONG keyboard K1");
        NAME_MAP.put("BETOP-G1", "BEITONG G1");
        NAME_MAP.put("BTP-G1", "BEITONG G1");
        NAME_MAP.put("BETOP-H1", "BEITONG H1");
        NAME_MAP.put("BTP-H1", "BEITONG H1");
        NAME_MAP.put("BETOP E1 DIR", "BEITONG  E1");
        NAME_MAP.put("BETOP E1 DII", "BEITONG  E1");
        NAME_MAP.put("BETOP E1", "BEITONG  E1");

        NAME_MAP.put("BTP-T1", "BEITONG T1");
        NAME_MAP.put("BTP-H2 L", "BEITONG H2");
        NAME_MAP.put("BTP-H2", "BEITONG H2");
        NAME_MAP.put("BTP-H2 DIR", "BEITONG H2");
        NAME_MAP.put("BTP-G2", "BEITONG G2");

        // The values in this group do not start with the same word as the values above, so they
        // are shown exactly as written.
        NAME_MAP.put("BEITONG A1N2 BFM", "ASURA 2PRO");
        NAME_MAP.put("BEITONG 2650NS BFM", "ASURA 3S MULTI MODE");
        NAME_MAP.put("BEITONG T9 BFM", "BEITONG Zeus 2");

        NAME_MAP.put("BTP-KP20 BFM","BEITONG Kunpeng 20");
        NAME_MAP.put("BTP-KP70A BFM","BEITONG KP70A");
        NAME_MAP.put("BTP-KP70B BFM","BEITONG KP70B");
    }

    /**
     * @param deviceName origin name probably from BLE broadcast info
     * @return controller name shown on android's setting menu
     */
    public static String getControllerName(String deviceName) {
        // deviceName must not be null, because trim() on null throws a NullPointerException.
        // Trimming lets " BTP-G1 " match the key "BTP-G1", and the fallback result is trimmed too.
        String deviceNameTrim = deviceName.trim();

        // The exact match is tried first, so a listed model keeps its specific display name even
        // when the generic name check below would also accept it.
        if (NAME_MAP.containsKey(deviceNameTrim)) {
            return NAME_MAP.get(deviceNameTrim);
        }

        // A name missing from the table but accepted by BluetoothUtils' name check gets one shared
        // localized string instead of its raw text. Reading that string needs ZApplication's
        // context to be available.
        if (BluetoothUtils.isBetopDeviceName(deviceNameTrim)
        ) {
            return ZApplication.getAppContext().getResources().getText(R.string.controller_tip).toString();
        }

        // Any other name comes back only trimmed, for example "  Gamepad X " gives "Gamepad X".
        return deviceNameTrim;
    }

    /**
     * Maps an internal key id to its user-facing label. Null or empty input gives null, and an id
     * not handled here is returned unchanged, for example "Key_A" gives "Key_A".
     */
    public static String getKeyLabel(String key){
        if (TextUtils.isEmpty(key)){
            return null;
        }
        if (key.equals("L_Win")) {
            return ZApplication.getAppContext().getResources().getText(R.string.left_win_zh).toString();
        } else if (key.equals("R_Win")) {
            return ZApplication.getAppContext().getResources().getText(R.string.right_win_zh).toString();
        } else if (key.equals("Key_Mouse_Left")) {
            return ZApplication.getAppContext().getResources().getText(R.string.left_key_zh).toString();
        } else if (key.equals("Key_Mouse_Right")) {
            return ZApplication.getAppContext().getResources().getText(R.string.right_key_zh).toString();
        } else if (key.equals("L_Shift")) {
            return ZApplication.getAppContext().getResources().getText(R.string.left_shift_zh).toString();
        } else if (key.equals("R_Shift")) {
            return ZApplication.getAppContext().getResources().getText(R.string.right_shift_zh).toString();
        } else if (key.equals("L_Ctrl")) {
            return ZApplication.getAppContext().getResources().getText(R.string.left_ctrl_zh).toString();
        } else if (key.equals("R_Ctrl")) {
            return ZApplication.getAppContext().getResources().getText(R.string.right_ctrl_zh).toString();
        } else if (key.equals("L_Alt")) {
            return ZApplication.getAppContext().getResources().getText(R.string.left_alt_zh).toString();
        } else if (key.equals("R_Alt")) {
            return ZApplication.getAppContext().getResources().getText(R.string.right_alt_zh).toString();
        } else if (key.equals("Key_Mouse_Pagedown")) {
            return ZApplication.getAppContext().getResources().getText(R.string.side_key2_tip).toString();
        } else if (key.equals("Key_Mouse_Pageup")) {
            return ZApplication.getAppContext().getResources().getText(R.string.side_key1_tip).toString();
        } else if (key.equals("Key_Mouse_Side1")) {
            return ZApplication.getAppContext().getResources().getText(R.string.roller_up_tip).toString();
        } else if (key.equals("Key_Mouse_Side2")) {
            return ZApplication.getAppContext().getResources().getText(R.string.roller_down_tip).toString();
        }
        return key;
    }

    /**
     * Reverses getKeyLabel by comparing against fixed literals rather than resources. For example
     * "左Win" gives "L_Win", null or "" gives null, and an unmatched label such as "Esc" is
     * returned as is. A label produced in a locale whose resources differ from these literals
     * therefore also comes back unchanged.
     */
    public static String getKeyNameFromLabel(String labelName){
        if (TextUtils.isEmpty(labelName)){
            return null;
        }
        if (labelName.equals("左Win") ){
            return "L_Win";
        }else if (labelName.equals("右Win") ){
            return "R_Win";
        }else if (labelName.equals("左键") ){
            return "Key_Mouse_Left";
        }else if (labelName.equals("右键") ){
            return "Key_Mouse_Right";
        }else if (labelName.equals("左Shift") ){
            return "L_Shift";
        }else if (labelName.equals("右Shift") ){
            return "R_Shift";
        }else if (labelName.equals("左Ctrl") ){
            return "L_Ctrl";
        }else if (labelName.equals("右Ctrl") ){
            return "R_Ctrl";
        }else if (labelName.equals("左Alt") ){
            return "L_Alt";
        }else if (labelName.equals("右Alt") ){
            return "R_Alt";
        }else if (labelName.equals("侧键2") ){
            return "Key_Mouse_Pagedown";
        }else if (labelName.equals("侧键1") ){
            return "Key_Mouse_Pageup";
        }else if (labelName.equals("滚轮↑") ){
            return "Key_Mouse_Side1";
        }else if (labelName.equals("滚轮↓") ){
            return "Key_Mouse_Side2";
        }
        return labelName;
    }
}
