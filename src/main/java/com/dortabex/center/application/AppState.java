package com.dortabex.center.application;

import android.os.Build;

import com.dortabex.center.bean.HandleInfo;
import com.dortabex.center.bean.PhoneCourseBean;
import com.dortabex.center.common.bean.GameInfoList;

import java.util.List;

/**
 * Process-wide state shared by the screens, the GATT link and the injector link.
 */
public class AppState {

    /** Name of the connected controller, "" when none. */
    public static String handleName = "";
    /** Package of the game in the foreground, "" when none. */
    public static String gamePackage = "";
    /** Copy of gamePackage taken when a game is launched. */
    public static String launchedPackage = "";
    /** Screen (capture) width, the long side; 0 until measured. */
    public static int captureWidth;
    /** Screen (capture) height, the short side; 0 until measured. */
    public static int captureHeight;
    /** Last handled screen rotation (0..3); -1 until one is handled, so the first is sent. */
    public static int screenRotation = -1;
    /** Real display size, long side as width; set by ZApplication.onCreate. */
    public static int screenRealWidth;
    public static int screenRealHeight;

    /** Controller list from the server ("handlelist" rows). */
    public static List<HandleInfo> handleInfoList;
    /** Activation tutorial from the server. */
    public static PhoneCourseBean phoneCourse;
    /** Games of the games tab. */
    public static List<GameInfoList> gameInfoList;

    /** Game input mode: 0 unknown, 1 mapping, 2 native. */
    public static int gameInputMode;
    /** Class of a non-GATT device, 0..3. */
    public static int handleType;
    public static boolean isAndroidOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static boolean isFirstLaunch;
    /** Projection mode on the controller. */
    public static boolean isProjectionOn;
    /** A game is running with injection active. */
    public static boolean isInGame;
    /** The keep-alive registration failed. */
    public static boolean keepAliveFailed;
    public static boolean isCalibrating;
    /** The cursor is shown. */
    public static boolean isMouseShown;
    /** The game mode was just chosen by the user, so the injector's mode is not taken over. */
    public static boolean modeChosenByUser;
    public static boolean isAutoConnect = true;
    public static boolean isHandleConnected;
    /** Extra "resetBle" of MainActivity. */
    public static boolean resetBle;

    public static String firmwareVersion;
    public static String hardwareVersion;
    public static String bootVersion;
    public static String versionMajor;
    public static String versionMinor;
    public static String versionPatch;
    /** Raw firmware version of the controller. */
    public static String rawFirmwareVersion;
    /** Firmware number offered by the server. */
    public static String serverFirmwareNum;
    public static float joystickDeadzone;
    /** Routing mode sent by the injector with PcEvent. */
    public static int injectMode;
    /** Retries left for loading the cloud game list. */
    public static int cloudListRetries = 3;
    /** Sent as "teammode" with a key template. */
    public static int teamMode;
    /** The server's gesture switch. */
    public static int gestureSwitch;
}
