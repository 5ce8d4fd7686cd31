/*
 * Turns text messages from the socket link into app actions. Each static handler splits its
 * payload on '#' or '|', updates the shared AppState fields and settings, and then calls the
 * overlay, float window, GATT and socket singletons or posts events on the bus. Most UI work is
 * wrapped in ZApplication.runOnMainThread, so its effects happen after the handler returns.
 * handleGameStarted and onGameStopped bracket a game session by setting and clearing
 * AppState.isInGame and gamePackage, which handleTriggerPress and the adapter window methods read.
 * handleInjectMode sets AppState.injectMode, which later decides how handleGamepadEvent routes pad
 * input.
 */
package com.dortabex.center.utils;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.GamepadBean;
import com.dortabex.center.bean.MouseEvent;
import com.dortabex.center.business.device.AccelerateManager;
import com.dortabex.center.business.device.GameTimeReporter;
import com.dortabex.center.business.device.InjectFileManager;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.ChangeVirtualViewBgEvent;
import com.dortabex.center.business.otto.GattJoystickEvent;
import com.dortabex.center.business.otto.GattKeyboardEvent;
import com.dortabex.center.common.bean.GameInfoList;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.CryptoUtils;
import com.dortabex.center.keepalive.service.AlivePlayService;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.inject.InjectKeyManager;
import com.dortabex.center.ui.inject.KeyMappingManager;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.overlay.OverlayManager;

public class GameSocketMessages {
    /**
     * Uptime of the last trigger press that toggled the adapter window. Only accepted presses
     * update it, so the 500 ms debounce is measured from that press.
     */
    private static long lastTapTime = 0;
    /**
     * A single shared instance lets handleTriggerPress both schedule it and cancel it by identity.
     * Despite the name, running it makes the overlay visible.
     */
    private static Runnable hideVirtualViewRunnable = new Runnable() {
        @Override
        public void run() {
            OverlayManager.getInstance().setVisible(true);
        }
    };

    /**
     * On the main thread, the activation action is sent first, then the version is saved and the
     * set_inject and show_toast flags are written, in that order.
     */
    public static void handleActivateInject(String params) {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FloatWindow.getInstance().sendInjectAction("isActiveSend");
                InjectFileManager.getInstance().saveWareVersion();
                SettingsStore.getInstance().putBoolean("set_inject", true);
                SettingsStore.getInstance().putBoolean("show_toast", true);
            }
        });
    }

    public static void setGattVisible(boolean show) {
        GattManager2.getInstance().sendSwitchState(show);
    }

    public static void handleGameStarted(String message) {
        // Same guard as onGameStopped: with no handle name and the virtual toggle off, or in dir
        // mode, the peer is told the device is disconnected and no session starts.
        if((TextUtils.isEmpty(AppState.handleName) && !SettingsStore.getInstance().getBoolean("virtual_toggle", true)) || BluetoothUtils.isDirModeActive()) {
            SocketClient.getInstance().notifyJavaDeviceDisconnect();
            return;
        }

        // Payload is "x#package". Anything without a second field is ignored, and newlines in the
        // package name are stripped.
        String[] pkg = message.split("#");
        if (pkg.length < 2) {
            return;
        }
        String packageName = pkg[1].replace("\n", "");
        // virtual is true when no handle name is set and the virtual toggle is on. In that case
        // the input-mode selection and joystick interception below are skipped.
        final boolean virtual = TextUtils.isEmpty(AppState.handleName) && SettingsStore.getInstance().getBoolean("virtual_toggle", true);
        if(!virtual) {
            //检查游戏模式切换
            if(AppState.gameInputMode == 0) {
                // The mode is only derived from the game list while it is still 0: a game with
                // inject mode 2 gets 2, and any other or unknown game gets 1.
                GameInfoList game = MineGameManager.getInstance().findGame(packageName);
                AppState.gameInputMode = (game == null || game.getInjectmode() != 2) ? 1 : 2;
            }
            int gameMode = AccelerateManager.getInstance().getGameMode(packageName);
            LogUtils2.logInfo("in game mode = " + gameMode + ", pkg=" + packageName);
            // A per-package mode other than -1 overrides the current one unless the user picked a
            // mode. The user flag is cleared right after, so a manual pick lasts for only one game
            // start.
            if(gameMode != -1 && !AppState.modeChosenByUser){
                AppState.gameInputMode = gameMode;
            }
            AppState.modeChosenByUser = false;
            // 模式2不拦截手柄数据
            if(AppState.gameInputMode == 2) {
                // Mode 2 returns before isInGame and gamePackage are set, so trigger handling and
                // session state stay inactive for that game.
                SocketClient.getInstance().sendInterceptJoystick(false);
                return;
            }
            SocketClient.getInstance().sendInterceptJoystick(true);
        }

        LogUtils2.writeToLogFile("inGame pkg=" + packageName + ", handle=" + (virtual ? "virDev" : AppState.handleName));
        AppState.gamePackage = packageName;
        AppState.isInGame = true;
        if(AppState.gamePackage.equals("com.tencent.fifamobile")) {// 该游戏下停止保活播放服务
            Intent intent = new Intent(ZApplication.getAppContext(), AlivePlayService.class);
            ZApplication.getAppContext().stopService(intent);
        }

        // Speed is stored per game under the package name followed by mouse_speed. For example,
        // com.a.b gives the key com.a.bmouse_speed, which defaults to 50.
        float mouseSpeed = SettingsStore.getInstance().getFloat(AppState.gamePackage + "mouse_speed", 50f);
        FloatWindow.getInstance().sendInjectAction("mouseSpeed#" + mouseSpeed);
        int open_mouse = SettingsStore.getInstance().getInt("open_mouse", 0);
        FloatWindow.getInstance().sendInjectAction("openMouse#" + open_mouse);

        // With whitepotion true, a later trigger release in handleTriggerPress does not schedule
        // the overlay to reappear.
        SettingsStore.getInstance().putBoolean("whitepotion", true);

        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                OverlayManager.getInstance().setVisible(false);
            }
        });

        // The switch state is sent as false for these controller kinds and as true for all others.
        if (BluetoothUtils.isDeviceSubClassSupported() || BluetoothUtils.isBetopBfmName()) {
            GattManager2.getInstance().sendSwitchState(false);
        } else {
            GattManager2.getInstance().sendSwitchState(true);
        }

        InjectGameManager.getInstance().setCurrentPackage(AppState.gamePackage);
        // When no stored template was sent, the server's default template is fetched and sent when
        // it arrives.
        boolean sent = PackageTemplateManager.sendTemplateForPackage(AppState.gamePackage);
        InjectGameManager.getInstance().setUseDefaultTemplate(!sent);
        // Reports the session start; onGameStopped reports the matching stop for the same package.
        GameTimeReporter.getInstance().report(AppState.gamePackage, true);
    }

    public static void onGameStopped() {
        // Skips teardown under the same condition that stops handleGameStarted from starting a
        // session.
        if((TextUtils.isEmpty(AppState.handleName) && !SettingsStore.getInstance().getBoolean("virtual_toggle", true)) || BluetoothUtils.isDirModeActive()) {
            return;
        }
        Log.d("SocketStringUtils####", "disGame");
        GameTimeReporter.getInstance().report(AppState.gamePackage, false);
        LogUtils2.writeToLogFile("disGame...");
        // Clearing isInGame and gamePackage makes handleTriggerPress ignore further presses until
        // the next game start.
        AppState.isInGame = false;
        AppState.versionMajor = "00";
        AppState.gamePackage = "";

        GattManager2.getInstance().sendSwitchState(false);
        FloatWindow.getInstance().dismissAllWindows();
    }

    public static void handleTriggerPress(int keyCode, int action) {
        // Triggers do nothing outside a game or in input mode 2.
        if (!AppState.isInGame || AppState.gameInputMode == 2) {
            return;
        }
        // Action 0 schedules the overlay to become visible after 1 s, but only when whitepotion is
        // false. Any other action first cancels that pending task.
        if(action == 0) {
            if (!SettingsStore.getInstance().getBoolean("whitepotion", true)) {//显示虚拟按键
                ZApplication.runDelayed(hideVirtualViewRunnable, 1000);
            }
        } else {
            ZApplication.cancelTask(hideVirtualViewRunnable);

            long tapTime = SystemClock.uptimeMillis();
            // Debounce example: with presses at 1000 and 1300 ms, only the first toggles the
            // window. A press at 1600 ms toggles again, because 600 exceeds 500.
            if (tapTime - lastTapTime > 500) {//防抖动
                lastTapTime = tapTime;

                // Each accepted press flips the adapter window between shown and hidden.
                if(FloatWindow.getInstance().isAdapterShowing()) {
                    hideAdapterWindow();
                } else {
                    showAdapterWindow(AppState.gamePackage);
                }
            }
        }
    }

    public static void showAdapterWindow(final String pkg) {
        LogUtils2.writeToLogFile("adapterWindowShow");
        // The native side is told injection is off while the adapter window is open, and
        // hideAdapterWindow turns it back on. This call runs on the caller thread, before the
        // posted UI work.
        GattManager2.getInstance().sendNativeIsInject(false);
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                OverlayManager.getInstance().reset();
                // The overlay is reset first. Known controller mode then opens the keyboard
                // window, and every other mode opens the key adapter window.
                if (BluetoothUtils.isKnownControllerMode()) {
                    FloatWindow.getInstance().showKeyboard(pkg);
                } else {
                    FloatWindow.getInstance().showKeyAdapter(pkg);
                }
            }
        });
    }

    public static void hideAdapterWindow() {
        LogUtils2.writeToLogFile("adapterWindowDismiss");
        GattManager2.getInstance().sendNativeIsInject(true);
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                OverlayManager.getInstance().setVisible(false);
                FloatWindow.getInstance().hideKeyAdapter(AppState.gamePackage);
            }
        });
    }

    public static void handleKeyMessage(String params) {
        // For "1|93|0", keyCode is 93 and action is 0. Integer.valueOf throws on a non-numeric
        // field, and that exception is not caught here.
        String[] datas = params.split("\\|");// 1|93|0
        if (datas.length >= 3) {
            int keyCode = Integer.valueOf(datas[1]);
            int action = Integer.valueOf(datas[2]);
            // Codes 108 and 9012 go to the trigger handler; every other key is posted to the bus
            // as a keyboard event.
            if(keyCode == 108 || keyCode == 9012) {
                handleTriggerPress(keyCode, action);
            }else {
                BusProvider.post(new GattKeyboardEvent(new GamepadBean().keyCode(keyCode).action(action)));
            }
        }
    }

    public static void handleViewBackground(String params) {//0|1|50
        // For "0|1|50", the second field is passed as text and the third as an alpha of 50. The
        // first field is ignored.
        String[] datas = params.split("\\|");
        if(datas.length >= 3) {
            int alpha = Integer.valueOf(datas[2]);
            BusProvider.post(new ChangeVirtualViewBgEvent(datas[1], alpha));
        }
    }

    public static void handleRefreshGameInfo(String params) {
        MineGameManager.getInstance().pushToInjector();
    }

    /**
     * Expected form is exactly "x#width#height". Width is stored in AppState.captureWidth and height
     * in AppState.captureHeight. A non-numeric value throws on the main thread.
     */
    public static void handleScreenSize(String params) {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String[] pkg = params.split("#");
                if (pkg.length == 3) {
                    String screenWidth = pkg[1].trim();
                    String screenHeight = pkg[2].trim();
                    if(!TextUtils.isEmpty(screenHeight) && !TextUtils.isEmpty(screenWidth)) {
                        // initScale runs only after both sizes are stored, and only when both
                        // trimmed fields are non-empty.
                        AppState.captureWidth = Integer.valueOf(screenWidth);
                        AppState.captureHeight = Integer.valueOf(screenHeight);
                        InjectGameManager.getInstance().initScale(false);
                    }
                }
            }
        });
    }

    public static void handleMouseMove(String params) {
        if (BluetoothUtils.isDirModeActive()) {
            return;
        }
        String[] pkg = params.split("#");
        if (pkg.length == 2) {
            // The JSON is parsed on the calling thread and only the move runs on the main thread,
            // so a parse failure reaches the caller.
            final MouseEvent mouseEvent = new Gson().fromJson(pkg[1], MouseEvent.class);
            ZApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FloatWindow.getInstance().moveMouse(mouseEvent.getX(), mouseEvent.getY());
                }
            });
        }
    }

    public static void handleMousePosition(String params) {
        if (BluetoothUtils.isDirModeActive()) {
            return;
        }
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Unlike handleMouseMove, parsing happens on the main thread. A payload without
                // exactly two fields shows the pointer at 300,200.
                String[] pkg = params.split("#");
                if (pkg.length == 2) {
                    MouseEvent mouseEvent = new Gson().fromJson(pkg[1], MouseEvent.class);
                    FloatWindow.getInstance().showMouse(mouseEvent.getX(), mouseEvent.getY());
                } else {
                    FloatWindow.getInstance().showMouse(300, 200);
                }
            }
        });
    }

    public static void handleResetInject(String params) {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FloatWindow.getInstance().dismissMouse();
            }
        });
    }

    public static void handleInjectMode(String params) {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String[] pkg = params.split("#");
                if (pkg.length == 2) {
                    try {
                        // A non-numeric value is logged and leaves injectMode unchanged.
                        AppState.injectMode = Integer.valueOf(pkg[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void handleGamepadEvent(String params) {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String[] pkg = params.split("#");
                if (pkg.length == 2) {
                    GamepadBean gamePad = new Gson().fromJson(pkg[1], GamepadBean.class);
                    // injectMode 0 routes the pad as a joystick event; any other value routes it
                    // as a keyboard event.
                    if(AppState.injectMode == 0) {
                        BusProvider.post(new GattJoystickEvent(gamePad));
                    }else{
                        BusProvider.post(new GattKeyboardEvent(gamePad));
                    }
                }
            }
        });
    }

    public static void handleLoginAccount(String params) {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] datas = params.split("\\|");
                    if (datas.length == 3) {//类型|账号|密码
                        // Account and password are encrypted before storage. The server refreshes
                        // run only after both are written, and any exception is logged and
                        // swallowed.
                        SettingsStore.getInstance().putString("key_account_name", CryptoUtils.encrypt(datas[1]));
                        SettingsStore.getInstance().putString("key_account_pwd", CryptoUtils.encrypt(datas[2]));
                        InjectKeyManager.getInstance().refreshFromServer();
                        KeyMappingManager.getInstance().syncFromServer();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
