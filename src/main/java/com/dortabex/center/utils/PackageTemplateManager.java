/*
 * Chooses which key-mapping template to apply for a game package and shows its small on-screen key
 * control through FloatWindow. Both public entry points branch on input mode: virtual, known
 * controller, or otherwise single or normal by device subclass. Each mode reads its own static
 * maps held by InjectKeyManager or KeyMappingManager. Within a mode, the template last saved for
 * the package wins. Otherwise a recommended joystick template is used, and the send path also
 * requires its y scale to equal InjectGameManager.scaleY. showTemplateForPackage only displays.
 * sendTemplateForPackage also sends the chosen template, or an empty one carrying just the package
 * name, and reports whether a real template was found.
 */
package com.dortabex.center.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.bean.KeyMappingData.JoystickTemplate;
import com.dortabex.center.bean.KeyMappingData.KeyTemplate;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.inject.InjectKeyManager;
import com.dortabex.center.ui.inject.KeyMappingManager;

import java.util.List;
import java.util.Map;

public class PackageTemplateManager {

    /**
     * Display-only counterpart of sendTemplateForPackage: it sends nothing and sets no current
     * template. Virtual mode here comes from BluetoothUtils.isVirtualDevice, not from the
     * handle-name and "virtual_toggle" test that sendTemplateForPackage uses.
     */
    public static void showTemplateForPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // When AppState.isInGame is false, nothing is shown.
        if (!AppState.isInGame) {
            return;
        }

        // 判断是否是虚拟模式
        boolean isVirtualMode = BluetoothUtils.isVirtualDevice();

        if (isVirtualMode) {

            // 如果对应包名 用户之前保存的配置
            KeyTemplate keyTemplate2 = findTemplate(InjectKeyManager.virtualLastTemplates, packageName);
            if (keyTemplate2 != null) {
                showTemplate(keyTemplate2);
                return;
            }

            // 否则使用推荐列表中对应包名的第一个模板
            KeyTemplate keyTemplate3 = findFirstJoystickTemplate(InjectKeyManager.virtualRecommendMappings, packageName);
            if(keyTemplate3 != null ){
                // A recommended template is shown directly on the calling thread. It skips the
                // isShowKeyBtn and input-mode checks of showTemplate, and no y-scale check is
                // made.
                FloatWindow.getInstance().showSmallKey(keyTemplate3);
            }
        } else if (BluetoothUtils.isKnownControllerMode()) {
            // 如果对应包名 用户之前保存的配置
            KeyTemplate keyTemplate2 = findTemplate(KeyMappingManager.lastTemplates, packageName);
            if (keyTemplate2 != null) {
                showTemplateForOtherMode(keyTemplate2);
                return;
            }

            KeyTemplate keyTemplate = findFirstJoystickTemplate(KeyMappingManager.recommendMappings, packageName);
            if(keyTemplate != null ){
                // Known-controller mode uses showSmallKeyboard instead of showSmallKey for both
                // saved and recommended templates.
                FloatWindow.getInstance().showSmallKeyboard(keyTemplate);
            }
        }else {

            // The subclass check picks the single-device maps over the normal ones, for both the
            // saved and the recommended lookup.
            boolean isSingleMode = BluetoothUtils.isDeviceSubClassSupported();

            // 从对应的 recommendList 中查找对应包名的模板
            Map<String, KeyTemplate> templates = isSingleMode ?
                    InjectKeyManager.singleLastTemplates : InjectKeyManager.lastTemplates;
            Map<String, KeyMappingData> recommendList = isSingleMode ?
                    InjectKeyManager.singleRecommendMappings : InjectKeyManager.recommendMappings;

            // 如果对应包名 用户之前保存的配置
            KeyTemplate keyTemplate = findTemplate(templates, packageName);
            if (keyTemplate != null) {
                showTemplate(keyTemplate);
                return;
            }

            // 否则使用推荐列表中对应包名的第一个模板
            KeyTemplate keyTemplate1 = findFirstJoystickTemplate(recommendList, packageName);
            if(keyTemplate1 != null ){
                FloatWindow.getInstance().showSmallKey(keyTemplate1);
            }
        }
    }

    /**
     * Shows the small key button only when the template's isShowKeyBtn is 1 and either the device
     * is virtual or AppState.gameInputMode is not 2. For example, a non-virtual setup in input
     * mode 2 shows nothing. keyTemplate must be non-null. The FloatWindow call goes through
     * ZApplication.runOnMainThread.
     */
    public static void showTemplate(final KeyTemplate keyTemplate) {
        // 虚拟模式下或连接状态不为 2 时显示小按钮
        boolean shouldShow = (BluetoothUtils.isVirtualDevice() || AppState.gameInputMode != 2);

        if (shouldShow && keyTemplate.getIsShowKeyBtn() == 1) {
            ZApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FloatWindow.getInstance().showSmallKey(keyTemplate);
                }
            });
        }
    }

    /**
     * Known-controller version of showTemplate. It drops the virtual-device check, so only
     * gameInputMode and isShowKeyBtn decide, and it uses showSmallKeyboard.
     */
    public static void showTemplateForOtherMode(final KeyTemplate keyTemplate) {
        // 连接状态不为 2 时显示小按钮
        boolean shouldShow = ( AppState.gameInputMode != 2);

        if (shouldShow && keyTemplate.getIsShowKeyBtn() == 1) {
            ZApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FloatWindow.getInstance().showSmallKeyboard(keyTemplate);
                }
            });
        }
    }

    /**
     * Exact-key lookup. A null map or an unknown package gives null.
     */
    public static KeyTemplate findTemplate(Map<String, KeyTemplate> templates, String packageName) {
        if (templates != null) {
            return templates.get(packageName);
        }
        return null;
    }

    /**
     * Returns the key template of the first joystick template recommended for the package. An
     * unknown package gives null. A null map, or a null or empty list, throws inside the try, is
     * logged, and also gives null, so callers only need a null check.
     */
    public static KeyTemplate findFirstJoystickTemplate(Map<String, KeyMappingData> mappings, String packageName) {
        try {
            KeyMappingData keyMappingData = mappings.get(packageName);
            if (keyMappingData != null) {
                return keyMappingData.getJoystickTemplateList().get(0).getKeyTemplate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static KeyTemplate findJoystickTemplateForDevice(Map<String, KeyMappingData> mappings, String packageName) {
        try {
            KeyMappingData keyMappingData = mappings.get(packageName);
            if (keyMappingData != null) {
                List<JoystickTemplate> joystickTemplates = keyMappingData.getJoystickTemplateList();
                // A null list returns null here. An empty list throws at get(0) and is caught,
                // which also returns null.
                if (joystickTemplates != null) {
                    // For a Betop handle, a template tagged "BETOP W1 BFM" is preferred. Otherwise
                    // the first template is used. For example, [generic, BETOP W1 BFM] returns the
                    // second for a Betop handle and the first for any other.
                    if (BluetoothUtils.isBetopDeviceName(AppState.handleName)) {
                        for (final JoystickTemplate template : joystickTemplates) {
                            if ("BETOP W1 BFM".equals(template.getHandlesign())) {
                                return template.getKeyTemplate();
                            }
                        }
                    }
                    return joystickTemplates.get(0).getKeyTemplate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when a saved or scale-matching recommended template was sent, and false when
     * only an empty template was sent. Virtual mode means there is no handle name and the
     * "virtual_toggle" setting is on; the setting defaults to true when unset.
     */
    public static boolean sendTemplateForPackage(String packageName) {

        // 判断是否是虚拟模式
        boolean isVirtualMode = (TextUtils.isEmpty(AppState.handleName) && SettingsStore.getInstance().getBoolean("virtual_toggle", true));

        if (isVirtualMode) {
            return sendVirtualTemplate(packageName);
        }else if (BluetoothUtils.isKnownControllerMode()) {
            return sendJoystickTemplateOtherMode(packageName);
        }else {
            return sendJoystickTemplate(packageName);
        }
    }

    private static boolean sendJoystickTemplateOtherMode(String packageName) {
        KeyMappingManager keyMappingManager = KeyMappingManager.getInstance();

        // 查找最近使用的映射
        KeyTemplate lastTemplate = findTemplate(KeyMappingManager.lastTemplates, packageName);
        if (lastTemplate != null) {
            // A saved template is also made the manager's current template. Recommended and empty
            // templates are sent without this step.
            keyMappingManager.setCurrentTemplate(lastTemplate);
            keyMappingManager.sendKeyTemplate(lastTemplate);
            showTemplateForOtherMode(lastTemplate);
            return true;
        }

        KeyTemplate recommendTemplate = findFirstJoystickTemplate(KeyMappingManager.recommendMappings, packageName);
        // Example: a recommendation whose y scale differs from InjectGameManager.scaleY is not
        // sent. The method falls through to the empty template and returns false.
        if (recommendTemplate != null && recommendTemplate.getyScale() == InjectGameManager.scaleY) {
            recommendTemplate.setPackageName(packageName);
            keyMappingManager.sendKeyTemplate(recommendTemplate);
            showTemplateForOtherMode(recommendTemplate);
            return true;
        }

        //执行到这里就证明keyTemplate recommendTemplate 这两个都没找到只能发送空模板
        KeyTemplate keyTemplate = new KeyTemplate();
        keyTemplate.setPackageName(packageName);
        keyMappingManager.sendKeyTemplate(keyTemplate);

        return false;
    }

    private static boolean sendJoystickTemplate( final String packageName) {
        InjectKeyManager injectKeyManager = InjectKeyManager.getInstance();

        // Single-device mode takes the first recommendation. The normal branch below uses
        // findJoystickTemplateForDevice, so a Betop handle can get its own template.
        if (BluetoothUtils.isDeviceSubClassSupported()) {
            // 查找最近使用的映射
            KeyTemplate lastTemplate = findTemplate(InjectKeyManager.singleLastTemplates, packageName);
            if (lastTemplate != null) {
                injectKeyManager.setCurrentTemplate(lastTemplate);
                injectKeyManager.sendTemplate(lastTemplate);
                showTemplate(lastTemplate);

                LogUtils2.logInfo("sendJoystickTemplate2JavaAndShowSmallView = single lastTemplate1", new Gson().toJson(lastTemplate));
                return true;
            }

            // 查找推荐映射
            KeyTemplate recommendTemplate = findFirstJoystickTemplate(InjectKeyManager.singleRecommendMappings, packageName);
            if (recommendTemplate != null && recommendTemplate.getyScale() == InjectGameManager.scaleY) {
                recommendTemplate.setPackageName(packageName);
                injectKeyManager.sendTemplate(recommendTemplate);
                showTemplate(recommendTemplate);

                LogUtils2.logInfo("sendJoystickTemplate2JavaAndShowSmallView =  single recommendTemplate");

                return true;
            }
        } else {
            // 查找最近使用的映射
            KeyTemplate lastTemplate = findTemplate(InjectKeyManager.lastTemplates, packageName);
            if (lastTemplate != null) {
                injectKeyManager.setCurrentTemplate(lastTemplate);
                injectKeyManager.sendTemplate(lastTemplate);
                showTemplate(lastTemplate);

                LogUtils2.logInfo("sendJoystickTemplate2JavaAndShowSmallView = lastTemplate");
                return true;
            }

            // 查找推荐映射
            KeyTemplate recommendTemplate = findJoystickTemplateForDevice(InjectKeyManager.recommendMappings, packageName);

            if (recommendTemplate != null && recommendTemplate.getyScale() == InjectGameManager.scaleY) {
                recommendTemplate.setPackageName(packageName);
                injectKeyManager.sendTemplate(recommendTemplate);
                showTemplate(recommendTemplate);

                LogUtils2.logInfo("sendJoystickTemplate2JavaAndShowSmallView = recommendTemplate");

                return true;
            }
        }

        // 没有找到映射，发送空模板
        KeyTemplate keyTemplate = new KeyTemplate();
        keyTemplate.setPackageName(packageName);
        injectKeyManager.sendTemplate(keyTemplate);
        return false;
    }

    /**
     * Same order as the other send paths, using the virtual maps. A saved template comes first and
     * is made current, sent and shown. Next is the first recommendation, if its y scale matches.
     * Otherwise an empty template is sent and the method returns false.
     */
    private static boolean sendVirtualTemplate(String packageName) {

        final InjectKeyManager injectKeyManager = InjectKeyManager.getInstance();
        // 查找最近使用的映射
        KeyTemplate lastTemplate = findTemplate(InjectKeyManager.virtualLastTemplates, packageName);
        if (lastTemplate != null) {
            injectKeyManager.setCurrentTemplate(lastTemplate);
            injectKeyManager.sendTemplate(lastTemplate);
            showTemplate(lastTemplate);
            LogUtils2.logInfo("sendVirtualTemplate2JavaAndShowSmallView = lastTemplate", new Gson().toJson(lastTemplate));
            return true;
        }

        // 查找推荐映射
        KeyTemplate recommendTemplate = findFirstJoystickTemplate(InjectKeyManager.virtualRecommendMappings, packageName);
        // A recommended template whose y scale differs from InjectGameManager.scaleY is
        // skipped, not adapted.
        if (recommendTemplate != null && recommendTemplate.getyScale() == InjectGameManager.scaleY) {

            recommendTemplate.setPackageName(packageName);
            injectKeyManager.sendTemplate(recommendTemplate);
            showTemplate(recommendTemplate);

            LogUtils2.logInfo("sendVirtualTemplate2JavaAndShowSmallView = recommendTemplate", new Gson().toJson(recommendTemplate));

            return true;
        }

        // As in the other modes, no small key is shown for the empty template.
        KeyTemplate keyTemplate = new KeyTemplate();
        keyTemplate.setPackageName(packageName);
        injectKeyManager.sendTemplate(keyTemplate);

        return false;
    }

}
