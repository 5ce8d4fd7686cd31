/*
 * Answers questions about the connected controller, mostly by substring tests on the shared static
 * AppState.handleName combined with deviceMode, firmware, hardware and chip values held in
 * GattManager2, where firmware strings are read as hexadecimal. A few members act rather than
 * test: findBetopDevice picks a device from BluetoothHelper's connected list, setBluetoothPin and
 * removeBetopBonds call BluetoothDevice methods by reflection, and updateDeviceMode dismisses
 * FloatWindow views and sends a deviceMode#n action. Most predicates call handleName.contains
 * without a null check, so handleName must be set before they run.
 */
package com.dortabex.center.utils;

import static com.dortabex.center.application.AppState.handleName;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dortabex.center.application.AppState;
import com.dortabex.center.bean.BetopDeviceInfo;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.business.bluetooth.BluetoothHelper;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.ui.tools.ToolsHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 和蓝牙相关的工具类
 */
public class BluetoothUtils {
    /**
     * Preset records handed out on first launch. Only their names are set, in the static block
     * below, and the same shared instances are returned on every such call.
     */
    private static final BetopDeviceInfo joystickDeviceInfo = new BetopDeviceInfo();

    private static final BetopDeviceInfo keyboardDeviceInfo = new BetopDeviceInfo();

    static {
        joystickDeviceInfo.setDeviceName("BETOP PC JOYSTICK");
        keyboardDeviceInfo.setDeviceName("BETOP PC KEYBOARD");
    }

    /**
     * On first launch no Bluetooth lookup happens: injectMode 0 yields the joystick preset and any
     * other value yields the keyboard preset. Otherwise the first connected device whose non-empty
     * name passes isBetopDeviceName wins, and it is copied into a new record with its trimmed name
     * and address. The result is null when no device matches or the connected list is null.
     */
    public static BetopDeviceInfo findBetopDevice() {
        BetopDeviceInfo deviceInfo = null;
        if (AppState.isFirstLaunch) {
            if (AppState.injectMode == 0) {
                deviceInfo = joystickDeviceInfo;
            } else {
                deviceInfo = keyboardDeviceInfo;
            }
        } else {
            List<BluetoothDevice> btDevices = BluetoothHelper.getInstance().getConnectedDevices();
            if (btDevices != null) {
                for (BluetoothDevice btDevice : btDevices) {
                    String deviceName = btDevice.getName();
                    if (TextUtils.isEmpty(deviceName)) {
                        continue;
                    }
                    if (isBetopDeviceName(deviceName)) {
                        deviceInfo = new BetopDeviceInfo();
                        deviceInfo.setDeviceName(deviceName.trim());
                        deviceInfo.setAddress(btDevice.getAddress());
                        break;
                    }
                }
            }
        }
        return deviceInfo;
    }

    /**
     * 是否为BETOP设备名称
     */
    public static boolean isBetopDeviceName(String deviceName) {
        // Case-sensitive substring test on three markers, so a lower-case name with the same
        // letters does not match; null or empty names return false.
        if (!TextUtils.isEmpty(deviceName) && (deviceName.contains("BTP") || deviceName.contains("BETOP") || deviceName.contains("BEITONG"))) {
            return true;
        }
        return false;
    }

    /**
     * 验证固件版本是否支持
     */
    public static boolean isVersionSupported() {
        String deviceName = "";
        String firmwareNumber = "";
        int currentversionNumber = -1;
        deviceName = AppState.handleName;
        if (!TextUtils.isEmpty(deviceName)) {
            firmwareNumber = GattManager2.getInstance().getFirmwareNumber();
            if (TextUtils.isEmpty(firmwareNumber)) {
                return false;
            }
            // The firmware number is hexadecimal: "0D" gives 13, which is enough for a W1 name. A
            // string that is not hex throws NumberFormatException out of this method.
            currentversionNumber = Integer.valueOf(firmwareNumber, 16);
            // && binds tighter than ||, so the BD3IN term needs chip 02 and version 5 or more,
            // while BD3S and BTP-H2 names pass at any version.
            if ((deviceName.contains("W1") && currentversionNumber >= 13)
                    || (deviceName.contains("BETOP 2585N2S") && currentversionNumber >= 12)
                    || (deviceName.contains("K1") && currentversionNumber >= 18) || deviceName.contains("BD3S")
                    || deviceName.contains("BTP-H2")
                    || BluetoothUtils.isBd3inVersion02() && currentversionNumber >= 5
                    || BluetoothUtils.isBd3s()
            )
                return true;
        } else {
            return false;
        }

        return false;
    }

    public static boolean isBd3inHighVersion() {
        // Reads AppState.firmwareVersion and the static GattManager2.chipNumber. It needs version
        // 3 or more, and then either chip "02", or chip "00" with version at least 13: firmware
        // "0A" (10) passes on chip 02 but fails on chip 00.
        return AppUtils.isAppRunning() && handleName.contains("BD3IN")
                && !TextUtils.isEmpty(AppState.firmwareVersion)
                && Integer.parseInt(AppState.firmwareVersion, 16) >= 3
                && ("02".equals(GattManager2.chipNumber)
                || Integer.parseInt(AppState.firmwareVersion, 16) >= 13 && "00".equals(GattManager2.chipNumber));
    }

    public static boolean is2585N2SConnected() {
        return AppUtils.isAppRunning() && handleName.contains("2585N2S");
    }

    public static boolean isW1BfmHighVersion() {
        try {
            if (AppUtils.isAppRunning() && handleName.contains("W1 BFM")) {
                // The grouping is (firmware present and above 8) or hardware "0B", so hardware 0B
                // passes even with no firmware number. Any exception, such as a non-hex firmware
                // string, yields false.
                return !TextUtils.isEmpty(GattManager2.firmwareNumber)
                        && Integer.valueOf(GattManager2.firmwareNumber, 16) > 8
                        || "0B".equals(GattManager2.hardwareNumber);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isG1Connected() {
        return AppUtils.isAppRunning() && handleName.contains("G1");
    }

    public static boolean isH1Connected() {
        return AppUtils.isAppRunning() && handleName.contains("H1");
    }

    public static boolean isK1HighVersion() {
        // Unlike the other K1 checks, this one needs handleName to equal "K1" exactly; it then
        // compares the hex firmware version against 13 ("0D").
        return AppUtils.isAppRunning() && handleName.equals("K1")
                && !TextUtils.isEmpty(AppState.firmwareVersion)
                && Integer.parseInt(AppState.firmwareVersion, 16) >= 13;
    }

    public static boolean isBetopBfmName() {
        boolean isBetopBfm = false;
        if ("BETOP 2585N2 BFM".equals(handleName)
                || "BETOP AX1 BFM".equals(handleName)) {
            isBetopBfm = true;
        }
        return isBetopBfm;
    }

    public static boolean isK1Name() {
        boolean isK1 = false;
        if (handleName.contains("K1")) {
            isK1 = true;
        }
        return isK1;
    }

    public static boolean isK1Connected() {
        boolean isK1Connected = false;
        // Mode 3 or 4 counts for any K1 name, mode 0 counts only when the name also contains DIR,
        // and every other mode gives false. is2585N2SActive, isW1DirMode and isK1DirMode follow
        // the same pattern, and isK1DirMode returns exactly what this method returns.
        if (handleName.contains("K1")) {
            if (GattManager2.deviceMode == 3
                    || GattManager2.deviceMode == 4) {
                isK1Connected = true;
            } else if (GattManager2.deviceMode == 0) {
                return handleName.contains("DIR");
            }
        }
        return isK1Connected;
    }

    public static boolean isJoystickHandle() {
        // Lower-casing lets both "W1" and "w1" match, whereas isW1DirMode tests only the
        // upper-case form.
        if (handleName.toLowerCase().contains("w1")) {
            return true;
        }
        return false;
    }

    public static boolean isH1Name() {
        return handleName.contains("H1");
    }

    public static boolean isG1Name() {
        if (handleName.toLowerCase().contains("g1")) {
            return true;
        }
        return false;
    }

    public static boolean isE1Device() {
        if (handleName.contains("E1")) {
            return true;
        }
        return false;
    }

    /**
     * 摇杆手柄（2585N2S）
     */
    public static boolean isJoystickPad() {
        return handleName.contains("2585N2S");
    }

    /**
     * 游戏手柄（BD3 系列）
     */
    public static boolean isGamepadHandle() {
        return handleName.contains("BD3");
    }

    /**
     * The older models whose version is not read (as on the firmware page) send no info record,
     * so they get no info-failure dialog.
     */
    public static boolean skipsInfoTimeout() {
        // The trailing space in the second literal keeps 2585N2S names out: a "2585N2 BFM" name
        // matches, but a "2585N2S" name does not, since S follows 2585N2.
        return handleName.contains("AX1") || handleName.contains("BETOP 2585N2 ");
    }

    /** Set once the device has answered the type ("TYP") query. */
    public static boolean typeChecked;

    public static void setTypeChecked(boolean checked) {
        typeChecked = checked;
    }

    /**
     * 手柄的 GATT 链路是否已连接
     */
    public static boolean isConnected() {
        return GattManager2.getInstance().isConnected();
    }

    /**
     * Same rule as the connect handling in InputDeviceUtils: brand controllers other than the two
     * BFM models get their GATT link back.
     */
    public static boolean isAutoReconnectDevice(String deviceName) {
        // Only the two BFM names are excluded, and only on exact match; any other name passing
        // isBetopDeviceName counts.
        return isBetopDeviceName(deviceName) && !"BETOP 2585N2 BFM".equals(deviceName)
                && !"BETOP AX1 BFM".equals(deviceName);
    }

    public static boolean hasMultipleDevices() {
        return BluetoothHelper.getInstance().getConnectedDevices().size() > 1;
    }

    /**
     * 进入升级模式：设备收到延时配置指令后重启进入 bootloader
     */
    public static void enterOtaMode() {
        GattManager2.getInstance().sendDelayedCommand();
    }

    public static boolean isBd3s() {
        return handleName.contains("BD3S");
    }

    public static boolean isBd3nhHighVersion() {
        // The static GattManager2.firmwareNumber is read as hex and must exceed 0x0c: "0D" passes,
        // "0C" does not.
        return AppUtils.isAppRunning() && handleName.contains("BD3NH") && !TextUtils.isEmpty(
                GattManager2.firmwareNumber) &&
                Integer.valueOf(GattManager2.firmwareNumber, 16) > 0x0c;
    }

    public static boolean isBd3in() {
        return handleName.contains("BD3IN");
    }

    public static boolean isBd3inVersion02() {
        // Uses the instance getter getChipNumber, whereas isBd3inHighVersion reads the static
        // chipNumber field.
        return handleName.contains("BD3IN") && "02".equals(GattManager2
                .getInstance().getChipNumber());
    }

    public static boolean isPcKeyboard() {
        return "BETOP PC KEYBOARD".equals(AppState.handleName);
    }

    public static boolean is2585N2SActive() {
        boolean is2585N2SActive = false;
        if (handleName.contains("BETOP 2585N2S")) {
            if (GattManager2.deviceMode == 3 || GattManager2.deviceMode == 4) {
                is2585N2SActive = true;
            } else if (GattManager2.deviceMode == 0) {
                return handleName.contains("DIR");
            }
        }
        return is2585N2SActive;
    }

    public static boolean isBtpG2() {
        return handleName.contains("BTP-G2");
    }

    public static boolean isBtpT1() {
        return handleName.contains("BTP-T1");
    }

    public static boolean isBtpH2() {
        return handleName.contains("BTP-H2");
    }

    public static boolean isE1OrK1Mode() {
        boolean isE1OrK1Mode = false;
        // The leading space means the model code must follow another word: "X E1" matches, but a
        // name starting with "E1" does not. An E1 name returns true in any mode, while a K1 name
        // follows the rule "mode 3 or 4, or mode 0 with DIR".
        if (handleName.contains(" E1")) {
            isE1OrK1Mode = true;
        } else if (handleName.contains(" K1")) {
            if (GattManager2.deviceMode == 3 || GattManager2.deviceMode == 4) {
                isE1OrK1Mode = true;
            } else if (GattManager2.deviceMode == 0) {
                return handleName.contains("DIR");
            }
        }
        return isE1OrK1Mode;
    }

    public static boolean isW1DirMode() {
        boolean dir = false;
        if (handleName.contains("W1")) {
            if (GattManager2.deviceMode == 3 || GattManager2.deviceMode == 4) {
                dir = true;
            } else if (GattManager2.deviceMode == 0) {
                return handleName.contains("DIR");
            }
        }
        return dir;
    }

    public static boolean isK1DirMode() {
        boolean dir = false;
        if (handleName.contains("K1")) {
            if (GattManager2.deviceMode == 3 || GattManager2.deviceMode == 4) {
                dir = true;
            } else if (GattManager2.deviceMode == 0) {
                return handleName.contains("DIR");
            }
        }
        return dir;
    }

    public static boolean isE1DirMode() {
        boolean dir = false;
        if (handleName.contains("E1")) {
            // Modes 4 and 3 give true. Any other mode, not just 0, gives true only when handleName
            // equals the literal exactly, trailing space included.
            if (GattManager2.deviceMode == 4 || GattManager2.deviceMode == 3) {
                dir = true;
            } else {
                return "BETOP E1 DIR ".equals(handleName);
            }
        }
        return dir;
    }

    public static boolean isDirModeActive() {
        // Checks no model: mode 3 or 4 alone suffices, and mode 0 needs " DIR" with a leading
        // space, stricter than the plain DIR test used elsewhere.
        return GattManager2.deviceMode == 4 || GattManager2.deviceMode == 3 || (GattManager2
                .deviceMode == 0
                && handleName.contains(" DIR"));
    }

    /**
     * 判断是否为DII标准
     */
    public static boolean isDiiDeviceActive() {
        // Mode 3 suffices on its own and mode 0 needs DII in the name; mode 4 returns false here,
        // unlike in the DIR checks.
        if (GattManager2.deviceMode == 3) {
            return true;
        } else if (AppState.handleName.contains("DII")) {
            if (GattManager2.deviceMode == 0)
                return true;
        }

        return false;
    }

    /**
     * 判断是否为低版本可重连
     */
    public static boolean isLowVersionReconnectable() {
        // The model's firmware matters only within a DIR-style mode (3, 4, or 0 with DIR in the
        // name), and an empty firmware number counts as low. Limits are hex and inclusive: K1 at
        // "0F" (15) returns true and at "10" (16) returns false. K1 is tested first, so a name
        // containing both K1 and W1 uses the K1 limit; other models return false.
        if (GattManager2.deviceMode == 3 || GattManager2.deviceMode == 4
                || (GattManager2.deviceMode == 0
                && handleName.contains("DIR"))) {
            if (handleName.contains("K1")) {
                if (TextUtils.isEmpty(GattManager2.firmwareNumber)) {
                    return true;
                } else {

                    return Integer.parseInt(GattManager2.firmwareNumber, 16) <= 0x0F;
                }
            } else if (handleName.contains("W1")) {
                if (TextUtils.isEmpty(GattManager2.firmwareNumber)) {
                    return true;
                } else {
                    return Integer.parseInt(GattManager2.firmwareNumber, 16) <= 0x0A;
                }
            } else if (handleName.contains("BETOP 2585N2S")) {
                if (TextUtils.isEmpty(GattManager2.firmwareNumber)) {
                    return true;
                } else {
                    return Integer.parseInt(GattManager2.firmwareNumber, 16) <= 0x08;
                }
            }
        }
        return false;
    }

    public static boolean isFirmware0B() {
        return "0B".equals(GattManager2.getInstance().getHardwareNumber());
    }

    public static boolean isT9() {
        // Only this check guards against a null handleName. The checks around it assume it is
        // set.
        return AppState.handleName != null && AppState.handleName.contains("T9");
    }

    public static boolean isA1N2() {
        return AppState.handleName.contains("A1N2");
    }

    public static boolean is2650NS() {
        return AppState.handleName.contains("2650NS");
    }

    public static boolean isKP70A() {
        return AppState.handleName.contains("KP70A");
    }

    public static boolean isKP70B() {
        return AppState.handleName.contains("KP70B");
    }

    public static boolean isKP40A() {
        return AppState.handleName.contains("KP40A");
    }

    public static boolean isKP40D() {
        return AppState.handleName.contains("KP40D");
    }

    /**
     * Substring tests overlap: a KP40DK name also makes isKP40D true, and a KP20DL name makes both
     * isKP20D and isKP20 true.
     */
    public static boolean isKP40DK() {
        return AppState.handleName.contains("KP40DK");
    }

    public static boolean isKP40DF() {
        return AppState.handleName.contains("KP40DF");
    }

    public static boolean isKP20() {
        return AppState.handleName.contains("KP20");
    }

    public static boolean isKP20D() {
        return AppState.handleName.contains("KP20D");
    }

    public static boolean isKP20DL() {
        return AppState.handleName.contains("KP20DL");
    }

    public static boolean isPG01A() {
        return AppState.handleName.contains("PG01A");
    }
    public static boolean usesPcController() {
        // Because isKeypadDevice is included, KP40D, KP40DK, KP40DF and PG01A names also return
        // true; KP40A and KP20 are reached only through the leading terms.
        return isKP40A() || isKP20DL() || isKP20D() || isKP20()
                || isKP70B() || isKP70A() || isKeypadDevice();
    }

    public static boolean isKeypadDevice() {
        // Plain KP40A and KP20 names fall outside this set, unlike KP20D and KP20DL.
        return isKP70B() || isKP70A() || isKP40DK() || isKP40DF() || isKP40D() || isKP20DL() || isKP20D() || isPG01A();
    }

    public static boolean isKpHighEnd() {
        return isKP70B() || isKP70A() || isKP40DK() || isKP40DF() || isKP40D();
    }

    public static boolean isKpNotRestricted(String sysAddress) {
        // The argument is tested for model substrings. The result is true only when none of the
        // listed models appears: KP40DK and KP40DF are excluded through KP40D, while KP40A and
        // plain KP20 pass.
        return !sysAddress.contains("KP70A") && !sysAddress.contains("KP70B") &&
                !sysAddress.contains("KP40D") && !sysAddress.contains("KP20DL") &&
                !sysAddress.contains("KP20D") &&
                !sysAddress.contains("PG01A");
    }

    /**
     * 是否是传统设备
     */
    public static boolean isPcHandle(String deviceName) {
        // KP20 already covers KP20D and KP20DL, and KP40D covers KP40DK and KP40DF, but KP40A is
        // not matched. Null or empty names return false.
        if (!TextUtils.isEmpty(deviceName) && (deviceName.contains("A1N2")
                || deviceName.contains("2650NS")
                || deviceName.contains("T9")
                || deviceName.contains("KP20DL")
                || deviceName.contains("KP20D")
                || deviceName.contains("KP20")
                || deviceName.contains("KP40D")
                || deviceName.contains("KP70A")
                || deviceName.contains("KP70B")
                || deviceName.contains("PG01A")
        )) {
            return true;
        }
        return false;
    }


    /**
     * Looks up setPin(byte[]) declared on the given class and invokes it on btDevice with the
     * PIN's bytes in the platform default charset. The Boolean that call returns is ignored, so
     * the result is true whenever the call does not throw; after any printed exception it is
     * false.
     */
    public static boolean setBluetoothPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice, String pin) {
        try {
            Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
            Boolean returnValue = (Boolean) setPinMethod.invoke(btDevice, new Object[]{pin.getBytes()});
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Each bonded device's name is added as is, so a device without a name adds a null entry. Any
     * exception, including a missing default adapter, is printed, and the names gathered so far
     * are returned, possibly none.
     */
    public static List<String> getBondedDeviceNames() {
        List<String> bondedNames = new ArrayList<String>();
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

            if (bondedDevices != null && bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    bondedNames.add(device.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bondedNames;
    }

    /**
     * removed holds the result of the last removeBond call only, so a later failure overwrites an
     * earlier success. An exception stops the loop, and ToolsHelper.refresh runs afterwards
     * whether or not one was thrown.
     */
    public static boolean removeBetopBonds() {
        boolean removed = false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices != null && bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    if (device != null && isBetopDeviceName(device.getName())) {
                        Method removeBondMethod = device.getClass().getMethod("removeBond", (Class[]) null);
                        removeBondMethod.setAccessible(true);
                        removed = (Boolean) removeBondMethod.invoke(device, (Object[]) null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ToolsHelper.refresh();
        return removed;
    }

    public static boolean isKnownControllerMode() {
        return BluetoothUtils.isK1Name()
                || BluetoothUtils.isE1Device()
                || BluetoothUtils.isPcKeyboard()
                || AppState.handleType == 2;
    }


    /**
     * 更改设备模式
     *
     * @param modeChanged 模式是否改变
     */
    public static void updateDeviceMode(boolean modeChanged) {
        // deviceType is 1 for a known controller mode and 0 otherwise. When the mode changed, the
        // floating view of the other type is dismissed: the small keyboard for 0, the small key
        // view for 1. On first launch the sent value comes from injectMode (1 gives 1, anything
        // else 0) instead of deviceType; after first launch, a K1 name sends deviceMode#1.
        int deviceType = 0;
        if (isKnownControllerMode()) {
            deviceType = 1;
        }
        if (modeChanged) {
            if (deviceType == 0) {
                FloatWindow.getInstance().dismissSmallKeyboard();
            } else {
                FloatWindow.getInstance().dismissSmallKeyView();
            }
        }

        if (AppState.isFirstLaunch) {
            if (AppState.injectMode == 1) {
                FloatWindow.getInstance().sendInjectAction("deviceMode" + "#" + 1);
            } else {
                FloatWindow.getInstance().sendInjectAction("deviceMode" + "#" + 0);
            }
        } else {
            FloatWindow.getInstance().sendInjectAction("deviceMode" + "#" + deviceType);
        }
    }

    /**
     * 是否是支持的设备子版本号
     */
    public static boolean isDeviceSubClassSupported() {
        // True when DeviceInfo.subClass is 1, 2 or 3, or when handleType is 3 whatever the sub
        // class.
        return DeviceInfo.subClass == 1 || DeviceInfo.subClass == 2 || DeviceInfo.subClass == 3 || AppState.handleType == 3;
    }

    /**
     * 虚拟设备
     */
    public static boolean isVirtualDevice() {
        // TextUtils.isEmpty treats a null handleName as empty, so this is true when no controller
        // name is known and the virtual_toggle setting, which defaults to true, has not been
        // turned off.
        return TextUtils.isEmpty(AppState.handleName)
                && SettingsStore.getInstance().getBoolean("virtual_toggle", true) ? true : false;
    }
}
