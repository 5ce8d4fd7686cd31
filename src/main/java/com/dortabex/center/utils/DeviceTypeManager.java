/*
 * Stores a per-name integer device type in SettingsStore as a JSON list under "device_name_type",
 * and shows a full-screen DeviceTypeSettingView popup. saveDeviceType reloads the stored list into
 * the static deviceTypes, drops any entry with the same name, appends the new one and writes the
 * list back, so each name is stored at most once. getDeviceType reads the store directly and never
 * uses the static list. The single static popupWindow makes showDeviceTypePopup a toggle: a call
 * while the popup is showing only dismisses it.
 */
package com.dortabex.center.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dortabex.center.common.bean.GameInfoList;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.widget.DeviceTypeSettingView;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceTypeManager {
    /**
     * Working copy for saveDeviceType. It is replaced by the stored list whenever that parses to a
     * non-null list. It carries its own entries forward only when the stored string parses to
     * null, as Gson does for the empty default.
     */
    private static List<DeviceTypeEntry> deviceTypes = new ArrayList<>();
    private static PopupWindow popupWindow;

    /**
     * name must be non-null, since name.equals is called on it. Example: saving ("pad", 2) over a
     * stored [("pad", 1), ("kb", 0)] removes the old entry and writes [("kb", 0), ("pad", 2)].
     */
    public static void saveDeviceType(String name, int type) {
        String storedString = SettingsStore.getInstance().getString("device_name_type", "");
        List<DeviceTypeEntry> storedTypes = new Gson().fromJson(storedString, new TypeToken<List<DeviceTypeEntry>>() {}.getType());
        if (storedTypes != null) {
            deviceTypes = storedTypes;
        }
        Iterator<DeviceTypeEntry> iterator = deviceTypes.iterator();
        while (iterator.hasNext()) {
            DeviceTypeEntry entry = iterator.next();
            if (name.equals(entry.getName())) {
                // Iterator.remove drops entries during the loop without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        DeviceTypeEntry entry = new DeviceTypeEntry(name, type);
        deviceTypes.add(entry);
        Gson gson = new Gson();
        String json = gson.toJson(deviceTypes);
        // The list, reloaded from the store above, is written back whole under "device_name_type".
        SettingsStore.getInstance().putString("device_name_type", json);
    }

    /**
     * Returns the type of the first entry whose name matches. Returns -1 when nothing is stored or
     * no entry matches. name must be non-null.
     */
    public static int getDeviceType(String name) {
        String deviceTypeString = SettingsStore.getInstance().getString("device_name_type", "");
        Gson gson = new Gson();
        Type deviceTypesType = new TypeToken<List<DeviceTypeEntry>>() {}.getType();
        List<DeviceTypeEntry> deviceTypes = gson.fromJson(deviceTypeString, deviceTypesType);

        if (deviceTypes != null) {
            Iterator<DeviceTypeEntry> iterator = deviceTypes.iterator();
            while (iterator.hasNext()) {
                DeviceTypeEntry entry = iterator.next();
                if (name.equals(entry.getName())) {
                    return entry.getType();
                }
            }
        }
        return -1;
    }

    public static void showDeviceTypePopup(Activity activity, GameInfoList gameInfoList) {
        try {
            // A call while the popup is up closes it instead of opening another. The field then
            // still points at the dismissed window, which isShowing reports as not showing, so the
            // next call builds a new popup.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return;
            }
            // The decor view is given to the setting view and is also the anchor for
            // showAtLocation below.
            DeviceTypeSettingView deviceTypeSettingView = new DeviceTypeSettingView(activity, activity.getWindow().getDecorView(), gameInfoList);
            popupWindow = new PopupWindow(deviceTypeSettingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The flag is set before showAtLocation, which is where the popup's window is added.
            enableLayoutInScreen(popupWindow);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            // 设置 DeviceTypeSettingView 的关闭监听
            deviceTypeSettingView.setCloseListener(new DeviceTypeSettingView.OnCloseListener() {
                @Override
                public void onClose(View view) {
                    try {
                        // Both dismissal paths leave either null or a non-showing window, and
                        // either one lets the next showDeviceTypePopup build a fresh popup.
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the private PopupWindow field mLayoutInScreen to true through reflection. Below API 21
     * it does nothing. A missing or inaccessible field is only logged, and the popup is left
     * unchanged.
     */
    public static void enableLayoutInScreen(PopupWindow popupWindow) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        try {
            Field declaredField = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            declaredField.setAccessible(true);
            declaredField.set(popupWindow, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    static class DeviceTypeEntry {
        // 保存的 JSON 使用的字段名
        @SerializedName("a")
        private String name;
        /**
         * Renaming the Java fields keeps stored JSON readable. Changing "a" or "b" would load
         * existing entries with a null name and type 0, so getDeviceType would no longer match
         * them.
         */
        @SerializedName("b")
        private int type;

        public DeviceTypeEntry(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }
    }
}
