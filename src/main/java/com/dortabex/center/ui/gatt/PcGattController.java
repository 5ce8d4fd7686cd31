/*
 * Runs a command/response exchange with a device through GattManager2. Outgoing command bytes pass
 * through a 256-entry substitution table before writeDirect, and replies given to handleResponse
 * are looked up back through the same table and then dispatched by their first byte. startPolling
 * resets state, picks the table, sends level, battery and version queries, and schedules pollTask,
 * which reschedules itself every 1000 ms until stopPolling cancels it. The current mode and level
 * live in the static modeCmd array (byte 1 = mode, low nibble of byte 2 = level), while lv_left
 * and lv_right remember the level last used per mode.
 */
package com.dortabex.center.ui.gatt;

import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.otto.BatteryEvent;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.HexUtils;
import com.dortabex.center.utils.LogUtils2;

public class PcGattController {

    /**
     * These arrays are final but their contents change: stopPolling, switchMode and setLevel
     * rewrite modeCmd, and sendInfoQuery rewrites infoCmd, so every instance shares that state.
     */
    public static final byte[] modeCmd = new byte[]{0x11, 0x00, 0x20};
    public static final byte[] levelCmd = new byte[]{0x21, 0x00, 0x00};
    public static final byte[] infoCmd = new byte[]{0x31, 0x00, 0x00};
    public static final byte[] batCmd = new byte[]{0x15};
    public static final byte[] versionCmd = new byte[]{0x55};

    // 数据加密表
    private final byte[] encodeBytes_list = {
            8, 9, 10, 11, 12, 13, 14, 15,
            0, 1, 2, 3, 4, 5, 6, 7,
            -88, -87, -86, -85, -84, -83, -82, -81,
            -96, -95, -94, -93, -92, -91, -90, -89,
            104, 105, 106, 107, 108, 109, 110, 111,
            96, 97, 98, 99, 100, 101, 102, 103,
            -8, -7, -6, -5, -4, -3, -2, -1,
            -16, -15, -14, -13, -12, -11, -10, -9,
            24, 25, 26, 27, 28, 29, 30, 31,
            16, 17, 18, 19, 20, 21, 22, 23,
            -56, -55, -54, -53, -52, -51, -50, -49,
            -64, -63, -62, -61, -60, -59, -58, -57,
            40, 41, 42, 43, 44, 45, 46, 47,
            32, 33, 34, 35, 36, 37, 38, 39,
            -104, -103, -102, -101, -100, -99, -98, -97,
            -112, -111, -110, -109, -108, -107, -106, -105,
            -24, -23, -22, -21, -20, -19, -18, -17,
            -32, -31, -30, -29, -28, -27, -26, -25,
            56, 57, 58, 59, 60, 61, 62, 63,
            48, 49, 50, 51, 52, 53, 54, 55,
            120, 121, 122, 123, 124, 125, 126, 127,
            112, 113, 114, 115, 116, 117, 118, 119,
            -40, -39, -38, -37, -36, -35, -34, -33,
            -48, -47, -46, -45, -44, -43, -42, -41,
            72, 73, 74, 75, 76, 77, 78, 79,
            64, 65, 66, 67, 68, 69, 70, 71,
            -72, -71, -70, -69, -68, -67, -66, -65,
            -80, -79, -78, -77, -76, -75, -74, -73,
            88, 89, 90, 91, 92, 93, 94, 95,
            80, 81, 82, 83, 84, 85, 86, 87,
            -120, -119, -118, -117, -116, -115, -114, -113,
            -128, -127, -126, -125, -124, -123, -122, -121};

    /**
     * lv_left is the level for mode 0 and lv_right the level for any other mode; both are first
     * seeded from the nibbles of byte 3 of a reply in checkReply.
     */
    private int lv_left = 0;
    private int lv_right = 0;
    /**
     * Null means checkReply has not yet adopted the device's own mode and level since the last
     * stopPolling.
     */
    private byte[] deal_last = null;
    /**
     * Counts poll ticks since the last valid level reply; once it reaches 3, pollTask resends the
     * mode on every tick.
     */
    private int off_cnt = 0;
    /**
     * Cached decoded replies; while they are null, pollTask keeps sending the matching query.
     */
    private byte[] battery_last = null;
    private byte[] version_last = null;

    /**
     * 当前使用的加解密表，为 null 时不加解密。
     */
    private byte[] table_now;

    /**
     * The model checks run in order and the first match decides. Models that match none of them
     * fall to the else branch and use the table.
     */
    public void updateTable(){
        boolean need_table = true;
        if(BluetoothUtils.isKP20D()){
            need_table = false;
        }else if(BluetoothUtils.isKP20DL()){
            need_table = false;
        }else if(BluetoothUtils.isKP40A()){
            need_table = true;
        }else if(BluetoothUtils.isKP20()){
            need_table = true;
        }else if(BluetoothUtils.isKP70B()||BluetoothUtils.isKP70A()||BluetoothUtils.isKP40DK()
        ||BluetoothUtils.isKP40DF()||BluetoothUtils.isKP40D()
                ||BluetoothUtils.isPG01A()){
            need_table=false;
        }else {
            need_table = true;
        }
        //使用加密算法时，选择算法对着的加密表
        if(need_table){
            table_now = encodeBytes_list;
        }else {
            table_now = null;
        }
    }

    /**
     * stopPolling runs first so a restart clears cached replies and cancels any pending pollTask,
     * rather than starting a second loop. updateTable must run before any send, because sendBytes
     * encodes with table_now.
     */
    public void startPolling(){
        stopPolling();
        updateTable();
        if(BluetoothUtils.usesPcController()) {
            sendBytes(levelCmd);
            sendBatteryQuery();
            sendVersionQuery();
            ZApplication.runDelayed(pollTask, 500);
        }
    }

    public void stopPolling(){
        deal_last = null;
        battery_last = null;
        version_last = null;
        // This puts modeCmd back to its initial bytes: mode 0, with the level nibble cleared.
        modeCmd[1] = 0;
        modeCmd[2] = 0x20;
        ZApplication.cancelTask(pollTask);
    }

    public void handleResponse(byte[] values){
        if(BluetoothUtils.usesPcController()){
            // Replies of two bytes or fewer are dropped; everything else is decoded before its
            // first byte is matched against the command codes.
            if(values != null && values.length > 2){
                byte[] dec = decodeBytes(values);
                LogUtils2.logInfo("PCHandleGattUtils"," -- 处理返回值: --------= " + HexUtils.bytesToSpacedHex(dec));
                // Mode and level replies are checked only when isKpNotRestricted holds for
                // AppState.handleName; a mismatch resends modeCmd, and a valid level reply also
                // resets off_cnt.
                if(dec[0] == modeCmd[0] ){
                    boolean isKpError = BluetoothUtils.isKpNotRestricted(AppState.handleName);
                    if(isKpError){
                        boolean valid = checkReply(dec);
                        if(!valid) sendMode();
                    }
                }else if(dec[0] == levelCmd[0]){
                    boolean isKpError = BluetoothUtils.isKpNotRestricted(AppState.handleName);
                    if(isKpError){
                        boolean valid = checkReply(dec);
                        if(valid){
                            off_cnt =0;
                        }else {
                            sendMode();
                        }
                    }
                }else if(dec[0] == infoCmd[0]){

                }else if(dec[0] == batCmd[0]){
                    //电量
                    int pow = 0xFF & dec[1];
                    // Masking with 0xFF gives an unsigned charge value from 0 to 255.
                    BusProvider.post(new BatteryEvent(pow));
                    battery_last = dec;

                    if(BluetoothUtils.isKP70A()||BluetoothUtils.isKP70B()||BluetoothUtils.isKP40DK()
                    ||BluetoothUtils.isKP40DF()||BluetoothUtils.isKP40D()){
                        if(dec.length >= 8){
                            LogUtils2.logInfo("PCHandleGattUtils-log-panel",""+ HexUtils.bytesToSpacedHex(dec));
                            // Bytes 6 and 7 form a little-endian value: for example 0x2C, 0x01
                            // gives 300, which convertLevel maps to 2. The event is posted only
                            // when that level differs from GattManager2.pendingCount.
                            int intval = (0xff & dec[7]) <<8 | (0xff & dec[6]);
                            LogUtils2.logDebug("PCHandleGattUtils-log-intval",""+intval);
                            int level = convertLevel(intval);
                            LogUtils2.logDebug("PCHandleGattUtils-log-panel",""+level);
                            if(GattManager2.pendingCount != level){
                                GattManager2.pendingCount = level;
                                BusProvider.post(new BleINFChangeEvent());
                            }
                        }
                    }

                }else if(dec[0] == versionCmd[0]){
                    //版本号
                    int ver1 = 0xFF & dec[1];
                    int ver2 = 0xFF & dec[2];
                    int ver3 = 0xFF & dec[3];
                    // The three version bytes become a dotted string, while only the third byte,
                    // in hex, is passed on as the firmware number.
                    GattManager2.versionText = ver1+"."+ver2+"."+ver3;
                    GattManager2.getInstance().setFirmwareNumber(Integer.toHexString(ver3));
                    //通知设备信息变化
                    BusProvider.post(new BleINFChangeEvent());
                    version_last = dec;
                }
            }
        }
    }

    public int convertLevel(int bat){
        // The integer division runs before Math.floor, so the result is (bat + 175) / 350 + 1,
        // which rounds to the nearest multiple of 350: 174 gives 1, 175 gives 2, 525 gives 3.
        return (int) (Math.floor((bat + 175) / 350) + 1.0);
    }

    /**
     * 校验返回数据
     * @param values 返回原始数据
     * @return true为成功，false为失败
     */
    private boolean checkReply(byte[] values){
        // The low nibbles of bytes 1 and 2 are compared with modeCmd. tmp is read before the
        // first-reply block runs, so on that reply the result reflects modeCmd as it was before
        // setLevel changed it. For example, a first reply with byte 1 = 0x10 and byte 3 = 0x52
        // sets lv_left to 2 and lv_right to 5, then calls setLevel(1, 5), which can send the mode
        // once and sendMode sends it again.
        int t1 = 0xf & values[1];
        int t2 = 0xf & values[2];
        int[] tmp = getModeValues();
        if(deal_last == null){
            deal_last = values;
            lv_left = 0xf & values[3];
            lv_right = 0xf & (values[3] >> 4);
            int mode = 0xf & (values[1] >> 4);
            setLevel(mode, mode == 0 ? lv_left : lv_right);
            sendMode();
        }
        return t1 == tmp[0] && t2 == tmp[1];
    }

    public int[] getModeValues(){
        // modeCmd[1] is taken as a whole byte, but byte 2 contributes only its low nibble, the
        // level.
        int[] tmp = {modeCmd[1], 0xf & modeCmd[2]};
        return tmp;
    }

    /**
     * This restores the level remembered for the target mode. The level is ORed into the low
     * nibble while the high nibble of byte 2 is kept, so it must fit in 4 bits.
     */
    public int switchMode(int mode){
        int lv = 0;
        if(mode == 0){
            lv = lv_left;
        }else {
            lv = lv_right;
        }
        modeCmd[1] = (byte) mode;
        modeCmd[2] = (byte) ((modeCmd[2] & 0xf0)|lv);
        sendMode();
        return lv;
    }

    public void setLevel(int mode,int level){
        int[] old = getModeValues();
        // Nothing is sent when both mode and level already match, so repeated calls with the same
        // values cause no writes.
        if(old[0] == mode && old[1] == level){
        }else {
            modeCmd[1] = (byte) (mode&0xFF);
            modeCmd[2] = (byte) ((modeCmd[2] & 0xf0)|level);
            if(mode == 0){
                lv_left = level;
            }else {
                lv_right = level;
            }
            sendMode();
        }
    }

    public void sendMode(){
        sendBytes(modeCmd);
    }

    public void sendInfoQuery(){
        // infoCmd is filled with the current mode and level before sending; handleResponse takes
        // no action on the reply to it.
        infoCmd[1] = modeCmd[1];
        infoCmd[2] = (byte) (modeCmd[2] & 0xf);
        sendBytes(infoCmd);
    }

    public void sendBatteryQuery(){
        sendBytes(batCmd);
    }

    public void sendVersionQuery(){
        sendBytes(versionCmd);
    }

    public void postBatteryLater(){
        // This reposts the cached battery byte 100 ms later; nothing is posted if no battery reply
        // has arrived since stopPolling.
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                if(battery_last != null){
                    byte pow = battery_last[1];
                    BusProvider.post(new BatteryEvent(pow));
                }
            }
        }, 100);
    }

    private void sendBytes(byte[] buffer){
        // The log shows the plain bytes, before table encoding. The write goes through
        // GattManager2.writeDirect, not a characteristic held here.
        LogUtils2.logInfo("PCHandleGattUtils"," -- send 、、、、、 --------= " + HexUtils.bytesToSpacedHex(buffer));
        byte[] data = encodeBytes(buffer);
        GattManager2.getInstance().writeDirect(data);
    }

    public byte[] encodeBytes(byte[] bytes) {
        // Without a table, the input array itself is returned rather than a copy.
        if (bytes == null || bytes.length == 0 || table_now == null) return bytes;
        byte[] encodeBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte's unsigned value, 0 to 255, indexes the table, so the table must hold 256
            // entries.
            int index = 0xff & bytes[i];
            encodeBytes[i] = table_now[index];
        }
        return encodeBytes;
    }

    public byte[] decodeBytes(byte[] bytes) {

        if (bytes == null || bytes.length == 0 || table_now == null) return bytes;
        byte[] decodeBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            byte value = bytes[i];
            int index = 0;
            // A linear search finds the first table position holding the byte, and that position
            // becomes the decoded byte; a byte not found decodes to 0.
            for (int j = 0; j < table_now.length; j++) {
                if (value == table_now[j]) {
                    index = (0xff & j);
                    break;
                }
            }
            decodeBytes[i] = (byte) index;
        }
        return decodeBytes;
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            //检查最后返回，未回档位，重发一次
            boolean isKpError = BluetoothUtils.isKpNotRestricted(AppState.handleName);
            if(isKpError){
                // When off_cnt reaches 3, that is three ticks without a valid level reply, the
                // mode is resent before the level query. The 50 ms sleeps between writes space out
                // consecutive commands.
                if(off_cnt >=3) sendMode();
                off_cnt++;
                sendBytes(levelCmd);
                if(battery_last == null){
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendBatteryQuery();
                }
            }
            if(version_last == null){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendVersionQuery();
            }
            // For these models the battery query is repeated on every tick, because its reply also
            // carries the panel level read in handleResponse.
            if(battery_last == null || BluetoothUtils.isKP70A()||BluetoothUtils.isKP70B()
                    ||BluetoothUtils.isKP40DK()||BluetoothUtils.isKP40DF()||BluetoothUtils.isKP40D()){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendBatteryQuery();
            }
            // The task reschedules itself after each run, so only stopPolling's cancelTask ends
            // the loop.
            ZApplication.runDelayed(this,1000);
        }
    };
}
