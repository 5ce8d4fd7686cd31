/*
 * Tracks the screen rotation to tell when a game is shown in landscape. It then switches the
 * controller, float window and overlay between in-game and normal modes. A static initializer
 * looks up the hidden window manager service by reflection. updateScreenRotation and
 * getScreenSizeFromWindow use it when it is available and otherwise fall back to the public
 * Display API. AppState.screenRotation caches the last handled rotation and is reset by checkDfu.
 * Smaller helpers cover foreground checks, location settings and sending mode and mainboard codes
 * to the controller.
 */
package com.dortabex.center.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.DeviceInfo;
import com.dortabex.center.business.device.GameTimeReporter;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.ConfigStore;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.overlay.OverlayManager;

import java.lang.reflect.Method;
import java.util.List;

public class ScreenUtils {


    public static void placeholder()
    {
    }

    /**
     * 判断当前应用是否在前台运行
     *
     * @return 如果应用在前台运行，返回true；否则，返回false。
     */
    public static boolean isAppInForeground() {
        // Only a process whose name equals the package name counts, so processes with a ":suffix"
        // name are ignored. Any exception gives false.
        try {
            ActivityManager activityManager = (ActivityManager) ZApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = ZApplication.getAppContext().getPackageName();
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isTopActivity(Context context, Class<?> activityClass) {
        String cmpName = activityClass.getName();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // 获取最近的任务列表，最新的任务在列表的第一个
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);

        // Compares the full class name with the top activity of the most recent task. With no task
        // returned, the answer is false.
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            // 获取栈顶的Activity的名称
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;

            return cmpName.equals(topActivity.getClassName());
        }

        return false;
    }

    //键值返回主板版本号和模式值
    public static void sendModeConfig(String modeValue, String mainboardVersion) {
        int nEngineVersion;
        int nKeyValue = 0;
        // Mode codes "00" to "03" map to 0 to 3, and mainboard codes "00" to "02" map to 0 to 2.
        // Any other code becomes 0, so "04" sends the same byte as "00". equals is called on both
        // arguments, so neither may be null.
        if (modeValue.equals("00")) {
            nKeyValue = 0;
        } else if (modeValue.equals("01")) {
            nKeyValue = 1;
        } else if (modeValue.equals("02")) {
            nKeyValue = 2;
        } else if (modeValue.equals("03")) {
            nKeyValue = 3;
        }

        if (mainboardVersion.equals("00")) {
            nEngineVersion = 0;
        } else if (mainboardVersion.equals("01")) {
            nEngineVersion = 1;
        } else if (mainboardVersion.equals("02")) {
            nEngineVersion = 2;
        } else {
            nEngineVersion = 0;
        }
        GattManager2.getInstance().sendKeyValue((byte) nKeyValue, (byte) nEngineVersion);
    }

    /**
     * These Method fields, and windowService, stay null if the reflection in the static block
     * fails. Callers must then use the Display fallback.
     */
    private static Method getBaseSizeMethod;
    private static Method getInitialSizeMethod;
    private static Method getRotationMethod;
    private static Object windowService;

    static {

        try {
            Class<?> servicemanager = Class.forName("android.os.ServiceManager");
            Method servicemManager_getService = servicemanager.getMethod("getService", String.class);
            // getService("window") returns the raw binder, and Stub.asInterface wraps it in the
            // proxy whose methods are looked up below. Any failure is only logged and leaves the
            // remaining fields null.
            IBinder windowBinder = (IBinder) servicemManager_getService.invoke(null, "window");

            Class<?> iWindowManagerStub = Class.forName("android.view.IWindowManager$Stub");
            Method iWindowManagerStub_asInterface = iWindowManagerStub.getMethod("asInterface", IBinder.class);
            windowService = iWindowManagerStub_asInterface.invoke(null, windowBinder);

            Class<?> iWindowManager = windowService.getClass();
            getRotationMethod = iWindowManager.getMethod("getDefaultDisplayRotation");
            getInitialSizeMethod = iWindowManager.getMethod("getInitialDisplaySize", int.class, Point.class);
            getBaseSizeMethod = iWindowManager.getMethod("getBaseDisplaySize", int.class, Point.class);
        } catch (Exception e) {
            LogUtils2.logError("IWindowManager reflect err" + e);
        }


    }

    /**
     * The controller's firmware information changed, and with it possibly its direct mode. The
     * rotation cache is cleared, so the next poll sends the rotation again and, in direct mode,
     * enters the game again.
     */
    public static void checkDfu() {
        AppState.screenRotation = -1;
    }

    /**
     * Only changes act: AppState.screenRotation stores the last handled rotation, and a repeated
     * value returns early. Rotation 2 is ignored entirely.
     */
    public static void updateScreenRotation() {

        try {
            int rotation;
            // The reflected rotation is used when available. If it is missing or its invoke
            // throws, Display.getRotation gives the value instead.
            if (getRotationMethod == null) {
                WindowManager wm = (WindowManager) ZApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                rotation = display.getRotation();
            } else {
                try {
                    rotation = (int) getRotationMethod.invoke(windowService);
                } catch (Exception e) {
                    WindowManager wm = (WindowManager) ZApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();

                    rotation = display.getRotation();
                }
            }
            // On first launch the value is remapped: 0 becomes landscape 1 and 3 becomes 0. A
            // device reporting 3 is then handled by the portrait branch below.
            if (AppState.isFirstLaunch) {
                if (rotation == 0) {
                    rotation = 1;
                } else if (rotation == 3) {
                    rotation = 0;
                }
            }

            if (rotation == 1 || rotation == 3) {
                //切换横屏了 已经横屏 那就不管
                if (AppState.screenRotation == rotation) {
                    return;
                }
                // 自身在前台时不处理
                if (isAppInForeground()) {
                    return;
                }

                //横屏
                LogUtils2.logDebug("getScreenRotation", "rotation：" + rotation);

                // The rotation is cached before anything is sent. If a later call throws, the
                // outer catch only prints it, and this rotation still counts as handled.
                AppState.screenRotation = rotation;
                //悬浮球处理
                FloatWindow.getInstance().sendInjectAction("currRotation#" + AppState.screenRotation);
                ConfigStore.getInstance().notifyListeners();
                //当前横竖屏状态
                GattManager2.getInstance().sendCurrentRotation();
                // Entering the game requires a handle name, a recorded game package and active
                // direct mode. Otherwise only the rotation is forwarded.
                if (!TextUtils.isEmpty(AppState.handleName) && !TextUtils.isEmpty(AppState.gamePackage) && BluetoothUtils.isDirModeActive()) {
                    AppState.isInGame = true;
                    LogUtils2.writeToLogFile("inGame pkg=" + AppState.gamePackage + ", handle=" + AppState.handleName);
                    InjectGameManager.getInstance().setInGame(true);
                    GattManager2.getInstance().sendNativeIsInject(true);
                    GattManager2.getInstance().sendVMouse(false);
                    SettingsStore.getInstance().putBoolean("whitepotion", true);
                    // The overlay change is posted to the main thread because view changes belong
                    // there.
                    ZApplication.runOnMainThread((new Runnable() {
                        @Override
                        public void run() {
                            OverlayManager.getInstance().setVisible(false);
                        }
                    }));
                    InjectGameManager.getInstance().setCurrentPackage(AppState.gamePackage);
                    //有模板用模板 没模板用默认的
                    boolean hasTemplate = PackageTemplateManager.sendTemplateForPackage(AppState.gamePackage);
                    InjectGameManager.getInstance().setUseDefaultTemplate(!hasTemplate);

                    // The tip dialog appears only for DeviceInfo.subClass 1, 2 or 3 together with
                    // a handle name that contains a fixed model string.
                    if (AppState.isInGame
                            && (DeviceInfo.subClass == 1 || DeviceInfo.subClass == 2 || DeviceInfo.subClass == 3)
                            && AppState.handleName.contains("BTP-H2")) {
                        FloatWindow.getInstance().showTipDialog();
                    }

                    // 上报游戏运行状态
                    GameTimeReporter.getInstance().report(AppState.gamePackage, true);
                }
            } else if (rotation == 0) {
                if (AppState.screenRotation == rotation) {
                    return;
                }
                AppState.screenRotation = rotation;
                FloatWindow.getInstance().sendInjectAction("currRotation#" + AppState.screenRotation);
                // Leaving the game undoes the entry steps. It reports the end of the session,
                // clears isInGame, resets versionMajor to "00", closes every float window,
                // restores virtual-mouse and PVM mode on the controller and turns native inject
                // off.
                if (!TextUtils.isEmpty(AppState.handleName) && !TextUtils.isEmpty(AppState.gamePackage) && BluetoothUtils.isDirModeActive()) {
                    GameTimeReporter.getInstance().report(AppState.gamePackage, false);

                    AppState.isInGame = false;
                    LogUtils2.writeToLogFile("disGame...");
                    AppState.versionMajor = "00";
                    FloatWindow.getInstance().dismissAllWindows();
                    GattManager2.getInstance().sendVMouse(true);
                    GattManager2.getInstance().sendPvmMode();
                    GattManager2.getInstance().sendNativeIsInject(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openLocationSettings(Activity context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivityForResult(intent, requestCode);
    }

    public static boolean isLocationEnabled(@NonNull Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Either the network provider or the GPS provider being enabled is enough.
        if (network_enabled || gps_enabled) {
            // 位置服务已启用
            return true;
        }
        return false;
    }


    /**
     * 获取屏幕大小
     *
     * @return a[0] is real width, a[1] is real height
     */
    public static int[] getScreenSize(boolean refresh) {
        // Uses the size cached in AppState.captureWidth and captureHeight unless a refresh is requested
        // or either value is 0. The result is always {long side, short side}.
        if (!refresh && AppState.captureWidth != 0 && AppState.captureHeight != 0) {
            return new int[]{AppState.captureWidth, AppState.captureHeight};
        }
        //Get screen size from IWindowManager
        int[] iw = getScreenSizeFromWindow();
        if (iw != null) {
            return iw;
        }
        //Get screen size from DisplayMetrics
        return getScreenSizeFromMetrics();
    }


    public static int[] getScreenSizeFromMetrics() {

        int[] a = new int[2];
        Context context = ZApplication.getAppContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics, available from API 17, includes the system bars. Older releases give
        // only the area available to apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }

        // The longer side goes first, so a portrait 1080x2400 screen gives {2400, 1080}.
        if (metrics.widthPixels > metrics.heightPixels) {
            a[0] = metrics.widthPixels;
            a[1] = metrics.heightPixels;
        } else {
            a[0] = metrics.heightPixels;
            a[1] = metrics.widthPixels;
        }

        return a;
    }


    /**
     * Uses the base (override) size when its height is positive and smaller than the initial
     * physical height. Otherwise it uses the physical size if its height is positive, and else
     * returns null. Example: physical 1080x2400 with override 720x1600 returns {1600, 720}, while
     * an override equal to the physical size returns the physical size. If the static reflection
     * failed, the null Method throws, which is logged, and null is returned.
     */
    public static int[] getScreenSizeFromWindow() {
        try {
            Point phy = new Point();
            Point over = new Point();
            getInitialSizeMethod.invoke(windowService, 0, phy);
            getBaseSizeMethod.invoke(windowService, 0, over);

            if (over.y < phy.y && over.y > 0) {
                LogUtils2.logInfo("getScreenSizeByIWindow over x=" + over.x + ", y=" + over.y);
                return over.y > over.x ? new int[]{over.y, over.x} : new int[]{over.x, over.y};
            } else {
                if (phy.y > 0) {
                    LogUtils2.logInfo("getScreenSizeByIWindow phy x=" + phy.x + ", y=" + phy.y);
                    return phy.y > phy.x ? new int[]{phy.y, phy.x} : new int[]{phy.x, phy.y};
                }
            }
        } catch (Exception e) {
            LogUtils2.logError("getScreenSizeByIWindow err=" + e);
        }

        return null;
    }
}
