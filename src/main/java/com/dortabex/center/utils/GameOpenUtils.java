/*
 * Starts a game the way the connected controller and the user's settings require, and reports
 * launches to the server. openGame is the entry point: it may stop early to ask for the controller
 * type, then records the open and either launches directly or routes through CheckConnectActivity.
 * When an external handle is present, it works out an input mode, possibly by asking the user in
 * SwitchModeDialog. It writes that mode to AppState.gameInputMode before calling
 * launchGameWithMode, which reads it back to pick the final route. The report methods send signed
 * requests whose results are ignored.
 */
package com.dortabex.center.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.business.device.AccelerateManager;
import com.dortabex.center.business.device.GameOpenManager;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.RefreshAllGameListEvent;
import com.dortabex.center.common.bean.GameInfoList;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.CryptoUtils;
import com.dortabex.center.ui.activity.CheckConnectActivity;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.widget.dialog.SwitchModeDialog;

/**
 * 游戏启动统一逻辑工具类。
 */
public class GameOpenUtils {

    /**
     * 游戏打开入口：
     * 1. 日志记录
     * 2. 设备类型检查（外接设备类型未配置时弹出配置对话框）
     * 3. 通知游戏开启管理器
     * 4. 根据设备连接状态判断启动方式，必要时显示模式选择对话框
     */
    public static void openGame(final Context context, final GameInfoList gameInfo) {
        // 1. 日志记录
        Gson gson = new Gson();
        // The whole GameInfoList is serialized to JSON on every open, only for this debug log.
        Log.d("GameOpenUtils-json", gson.toJson(gameInfo));
        final String packname = gameInfo.getPackname();

        // 2. 设备类型检查：如有外接设备但未配置类型，先弹出配置对话框
        final Context finalContext = context;
        Log.d("GameOpenUtils", "Config.otherDeviceClass:" + AppState.handleType);
        Log.d("GameOpenUtils", "DeviceTypeSettingUtils.getDeviceType(Config.handleName):" + DeviceTypeManager.getDeviceType(AppState.handleName));
        // All three conditions must hold: a handle name is known, its type is nonzero, and
        // DeviceTypeManager has no type for that name (-1). Returning here means the open is not
        // recorded and nothing launches in this call; the popup receives gameInfo. The cast
        // requires context to be an Activity.
        if (!TextUtils.isEmpty(AppState.handleName)
                && AppState.handleType != 0
                && DeviceTypeManager.getDeviceType(AppState.handleName) == -1) {
            DeviceTypeManager.showDeviceTypePopup((Activity) finalContext, gameInfo);
            return;
        }

        // 3. 通知游戏开启管理器
        GameOpenManager.getInstance().onGameOpened(packname);
        // Reached on every path past the type check, so the list refresh is posted before the user
        // has chosen a mode or the game has started.
        BusProvider.post(new RefreshAllGameListEvent());

        // 4. 根据设备连接状态判断启动方式
        if (TextUtils.isEmpty(AppState.handleName)) {
            // 未连接外接手柄
            Boolean virtual = SettingsStore.getInstance().getBoolean("virtual_toggle", true);
            // virtual_toggle counts as on when it was never stored. With it off, the game launches
            // at once without any connection check.
            if (!virtual) {
                // 未开启虚拟手柄：直接打开游戏并上报
                AppUtils.launchApp(context, packname);
                // Mode 4 is the same value that launchGameWithMode reports for its direct
                // launches.
                reportGameStart(context, 4, packname);
            } else {
                // 开启了虚拟手柄：弹连接对话框 4/5
                if (!SocketClient.isConnect) {
                    // The socket state only changes the mode passed to CheckConnectActivity: 5
                    // when not connected, 4 when connected.
                    CheckConnectActivity.start(context,
                            ZApplication.getAppContext().getResources().getText(R.string.you_need).toString(),
                            5, packname);
                } else {
                    CheckConnectActivity.start(context,
                            ZApplication.getAppContext().getResources().getText(R.string.you_need).toString(),
                            4, packname);
                }
            }
        } else {
            // 已连接外接手柄 —— 判断连接模式
            int accelerateMode = AccelerateManager.getInstance().getGameMode(packname);
            // A stored mode of -1 falls back to the game's own injectmode, where 2 means
            // accelerate. A stored 2 forces it on, and any other stored value forces it off. For
            // example, a stored 1 gives false even when injectmode is 2.
            boolean accelerate = false;
            if (accelerateMode == -1) {
                accelerate = gameInfo.getInjectmode() == 2;
            } else if (accelerateMode == 2) {
                accelerate = true;
            }
            // A game with cloudflag 1 never shows the mode dialog; it goes straight to the else
            // branch with the mode taken from accelerate.
            boolean touch = gameInfo.getCloudflag() == 1;

            // The dialog appears only for accelerate games that are not touch games, when either
            // Bluetooth check passes.
            if (accelerate && !touch && (BluetoothUtils.isVersionSupported() || BluetoothUtils.isDeviceSubClassSupported())) {
                // The dialog is anchored to the top activity's decor view, not to the passed
                // context, so a top activity must exist at this point.
                Activity activity = ZApplication.getTopActivity();
                SwitchModeDialog switchModeDialog = new SwitchModeDialog(context,
                        activity.getWindow().getDecorView());
                switchModeDialog.setOnModeSelectListener(new SwitchModeDialog.OnModeSelectListener() {
                    @Override
                    public void onFirstModeSelected(View view) {
                        // The first choice stores mode 1 and the second stores mode 2.
                        // modeChosenByUser is set only from this dialog, never on the automatic
                        // path below.
                        AppState.gameInputMode = 1;
                        AppState.modeChosenByUser = true;
                        launchGameWithMode(finalContext, gameInfo);
                    }

                    @Override
                    public void onSecondModeSelected(View view) {
                        AppState.gameInputMode = 2;
                        AppState.modeChosenByUser = true;
                        launchGameWithMode(finalContext, gameInfo);
                    }
                });
                switchModeDialog.show();
            } else {
                // Without a dialog, accelerate maps to mode 2 and everything else to mode 1, and
                // modeChosenByUser is left as it was.
                AppState.gameInputMode = accelerate ? 2 : 1;
                launchGameWithMode(finalContext, gameInfo);
            }
        }
    }

    /**
     * 根据 AppState.gameInputMode 和设备类型，直接打开游戏或进入 CheckConnectActivity
     * 进行连接检查与模式切换提示。
     */
    public static void launchGameWithMode(Context context, GameInfoList gameInfo) {
        // The route depends on AppState.gameInputMode, so callers must set it before calling.
        // openGame does this on both of its paths.
        final String packname = gameInfo.getPackname();
        final Context finalContext = context;

        if (AppState.gameInputMode == 2) {
            // E1 is checked first, so an E1 device in mode 2 always launches directly, even if the
            // Dii or Dir checks would pass.
            if (BluetoothUtils.isE1Device()) {
                AppUtils.launchApp(finalContext, packname);
                reportOpenGame();
                reportGameStart(finalContext, 4, packname);
            } else if (BluetoothUtils.isDiiDeviceActive() && BluetoothUtils.isVersionSupported()) {
                // This branch and the next differ only in the mode label passed to the switch
                // screen.
                CheckConnectActivity.startWithSwitch(finalContext,
                        ZApplication.getAppContext().getResources().getText(R.string.you_need).toString(),
                        3,
                        ZApplication.getAppContext().getResources().getText(R.string.switch_native).toString(),
                        ZApplication.getAppContext().getResources().getText(R.string.iOS_mode).toString(),
                        1, packname);
            } else if (BluetoothUtils.isDirModeActive() && BluetoothUtils.isVersionSupported()) {
                CheckConnectActivity.startWithSwitch(finalContext,
                        ZApplication.getAppContext().getResources().getText(R.string.you_need).toString(),
                        3,
                        ZApplication.getAppContext().getResources().getText(R.string.switch_native).toString(),
                        ZApplication.getAppContext().getResources().getText(R.string.nimble_mode).toString(),
                        1, packname);
            } else {
                // A direct launch in mode 2 sends both reports, openGame and gameStart with mode
                // 4.
                AppUtils.launchApp(finalContext, gameInfo.getPackname());
                reportOpenGame();
                reportGameStart(finalContext, 4, packname);
            }
        } else {
            // In mode 1 nothing is launched or reported here; every branch hands over to
            // CheckConnectActivity.
            if (BluetoothUtils.isE1Device()) {
                CheckConnectActivity.start(finalContext, KeyTemplateUtils.getString(R.string.you_need), 4, packname);
            } else if (SocketClient.isConnect) {
                // With the socket connected, the switch screen offers the high-mapping label.
                // Otherwise the plain check screen opens with 4.
                if (BluetoothUtils.isDiiDeviceActive() && BluetoothUtils.isVersionSupported()) {
                    CheckConnectActivity.startWithSwitch(finalContext, KeyTemplateUtils.getString(R.string.you_need),
                            3,
                            KeyTemplateUtils.getString(R.string.switch_high_mapping),
                            KeyTemplateUtils.getString(R.string.iOS_mode),
                            1, packname);
                } else if (BluetoothUtils.isDirModeActive() && BluetoothUtils.isVersionSupported()) {
                    CheckConnectActivity.startWithSwitch(finalContext, KeyTemplateUtils.getString(R.string.you_need),
                            3,
                            KeyTemplateUtils.getString(R.string.switch_high_mapping),
                            KeyTemplateUtils.getString(R.string.nimble_mode),
                            1, packname);
                } else {
                    CheckConnectActivity.start(finalContext, KeyTemplateUtils.getString(R.string.you_need), 4, packname);
                }
            } else {
                // Direct mode is tested before the BTP-H2 case, so an H2 handle with direct mode
                // enabled takes this branch regardless of its subClass.
                if (AppUtils.isDirectModeEnabled()) {
                    if (!BluetoothUtils.isDiiDeviceActive() && !BluetoothUtils.isDirModeActive()) {
                        CheckConnectActivity.start(finalContext, KeyTemplateUtils.getString(R.string.you_need), 5, packname);
                    } else {
                        CheckConnectActivity.startWithSwitchH2(finalContext, KeyTemplateUtils.getString(R.string.you_need),
                                5,
                                KeyTemplateUtils.getString(R.string.switch_high_mapping),
                                KeyTemplateUtils.getString(R.string.nimble_mode),
                                1, packname, 1);
                    }
                } else if ((DeviceInfo.subClass == 1 || DeviceInfo.subClass == 2 || DeviceInfo.subClass == 3)
                        && AppState.handleName.contains("BTP-H2")) {
                    // Applies only when subClass is 1, 2 or 3 and the handle name contains BTP-H2.
                    // Both this branch and the direct-mode branch call startWithSwitchH2 with the
                    // same arguments.
                    if (BluetoothUtils.isDiiDeviceActive() || BluetoothUtils.isDirModeActive()) {
                        CheckConnectActivity.startWithSwitchH2(finalContext, KeyTemplateUtils.getString(R.string.you_need),
                                5,
                                KeyTemplateUtils.getString(R.string.switch_high_mapping),
                                KeyTemplateUtils.getString(R.string.nimble_mode),
                                1, packname, 1);
                    } else {
                        CheckConnectActivity.start(finalContext, KeyTemplateUtils.getString(R.string.you_need), 5, packname);
                    }
                } else {
                    // In this last group, only the switch screens pass 2 as the second-to-last
                    // argument; every other startWithSwitch call in this method passes 1.
                    if (BluetoothUtils.isDiiDeviceActive()) {
                        if (BluetoothUtils.isVersionSupported()) {
                            CheckConnectActivity.startWithSwitch(finalContext, KeyTemplateUtils.getString(R.string.you_need),
                                    3,
                                    KeyTemplateUtils.getString(R.string.switch_mapping),
                                    KeyTemplateUtils.getString(R.string.iOS_mode),
                                    2, packname);
                        } else {
                            CheckConnectActivity.start(finalContext, KeyTemplateUtils.getString(R.string.you_need), 4, packname);
                        }
                    } else if (BluetoothUtils.isDirModeActive()) {
                        CheckConnectActivity.start(finalContext, KeyTemplateUtils.getString(R.string.you_need), 4, packname);
                    } else {
                        if (BluetoothUtils.isVersionSupported()) {
                            CheckConnectActivity.startWithSwitch(finalContext, KeyTemplateUtils.getString(R.string.you_need),
                                    3,
                                    KeyTemplateUtils.getString(R.string.switch_mapping),
                                    KeyTemplateUtils.getString(R.string.native_mode),
                                    2, packname);
                        } else {
                            CheckConnectActivity.start(finalContext, KeyTemplateUtils.getString(R.string.you_need), 5, packname);
                        }
                    }
                }
            }
        }
    }

    /**
     * 上报打开游戏数据到服务器
     */
    private static void reportOpenGame() {
        // The stored account name is decoded before sending. An empty string is passed to decode
        // when nothing is stored.
        String accountName = CryptoUtils.decode(SettingsStore.getInstance().getString("key_account_name", ""));
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .add(accountName)
                .add(3);
        // The signed URL is built from the public API base, the method name and the params, which
        // are added in the order shown.
        String loginUrl = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "openGame", params);
        // Both callbacks are empty, so neither success nor failure has any effect on the app.
        new ApiConfig.RequestBuilder()
                .setTag("openGame")
                .setUrl(loginUrl)
                .build().execute(new ResponseCallback<BaseResult>() {
            @Override
            public void onFailure(BaseResult result) {
            }

            @Override
            public void onSuccess(BaseResult result, boolean fromCache) {
            }
        });
    }

    /**
     * 上报游戏开始启动数据到服务器
     */
    private static void reportGameStart(Context context, int mode, String packageName) {
        // Besides the common params, this request carries the version name, device id, mode,
        // decoded user id and package name, in that order.
        String userId = CryptoUtils.decode(SettingsStore.getInstance().getString("key_user_id", ""));
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .add(AppUtils.getVersionName(context))
                .add(DeviceInfoUtils.getDeviceId(ZApplication.getAppContext()))
                .add(mode)
                .add(userId)
                .add(packageName);
        String loginUrl = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "gameStart", params);
        new ApiConfig.RequestBuilder()
                .setTag("gameStart")
                .setUrl(loginUrl)
                .build().execute(new ResponseCallback<BaseResult>() {
            @Override
            public void onFailure(BaseResult result) {
            }

            @Override
            public void onSuccess(BaseResult result, boolean fromCache) {
            }
        });
    }
}
