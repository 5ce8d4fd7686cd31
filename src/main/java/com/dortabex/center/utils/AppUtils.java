/*
 * Wraps package-manager and intent calls used to install, uninstall, launch and open store pages
 * for other apps, and to test whether a package is installed, launchable, signed with one of two
 * known signatures, or a user app. launchApp and isPubgRunning share AppState.gamePackage. A
 * successful launch records the package there. In direct mode with no controller handle name set,
 * it also pushes the package's template to InjectGameManager. The MediaTek check in
 * isDirectModeEnabled also decides isSupportedDevice. Most failures are swallowed or logged and
 * become false, -1 or a no-op.
 */
package com.dortabex.center.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.inject.InjectGameManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App 工具类
 */
public class AppUtils {

    public static void uninstallPackage(Context context, String pkg) {
        Uri uri = Uri.parse("package:" + pkg);
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // Starting an activity from a context that is not an Activity requires NEW_TASK, so the
        // flag lets any context be passed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(uri);
        context.startActivity(intent);
    }
    /**
     * Returns true once the installer activity is started, not when installation finishes. An
     * empty path and a missing file show the same toast and return false.
     */
    public static boolean installApk(Context context, String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            ToastUtils.showToastRes(R.string.file_not_exis);
            return false;
        } else {
            File file = new File(apkPath);
            if (!file.exists()) {
                ToastUtils.showToastRes(R.string.file_not_exis);
                return false;
            } else {
                Intent intent = new Intent("android.intent.action.VIEW");
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.setFlags(268435457);
                    Uri apkUri = FileProvider.getUriForFile(context, "com.dortabex.center.fileProvider", new File(apkPath));
                    intent.setAction("android.intent.action.INSTALL_PACKAGE");
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }

                context.startActivity(intent);
                return true;
            }
        }
    }

    /**
     * Any failure of the lookup, including an unknown package name, counts as not installed.
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * AppState is written only after startActivity returns. Any exception from the launch,
     * including a package with no launch intent, leaves AppState untouched and the method returns
     * false.
     */
    public static boolean launchApp(Context context, String pkg) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            context.startActivity(launchIntent);
            //记录包名
            AppState.gamePackage = pkg;
            AppState.launchedPackage = AppState.gamePackage;
            // The template is sent here only when no controller handle name is recorded and direct
            // mode is active. ScreenUtils.updateScreenRotation handles the case where a handle
            // name is set.
            if (TextUtils.isEmpty(AppState.handleName) && BluetoothUtils.isDirModeActive()) {
                InjectGameManager.getInstance().setCurrentPackage(AppState.gamePackage);
                //有模板用模板 没模板用默认的
                boolean hasTemplate = PackageTemplateManager.sendTemplateForPackage(AppState.gamePackage);
                InjectGameManager.getInstance().setUseDefaultTemplate(!hasTemplate);
            }
            return true;
        } catch (Exception e) {
            LogUtils2.logException(e);
        }
        return false;
    }

    /**
     * 获取应用的版本号
     *
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    //获取某个app的版本号
    public static int getVersionCode(Context context, String pkgName) {
        // -1 means either an empty name or a failed lookup, such as a package that is not
        // installed.
        if (TextUtils.isEmpty(pkgName)) {
            return -1;
        }
        int version = -1;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(pkgName, 0).versionCode;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * 是否有入口
     *
     * @param context
     * @param pkg
     * @return
     */
    public static boolean isLaunchableApp(Context context, String pkg) {
        boolean isLaunch = false;
        PackageManager pManager = context.getPackageManager();
        try {
            PackageInfo info = pManager.getPackageInfo(pkg, 0);
            // An installed package counts as launchable only if it has at least one MAIN/LAUNCHER
            // activity. An unknown package throws in getPackageInfo, which is logged and yields
            // false.
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(info.packageName);
            // 得到该应用的主Activity
            List<ResolveInfo> apps = pManager.queryIntentActivities(resolveIntent, 0);
            if (apps != null && apps.size() > 0) {
                isLaunch = true;
            }
        } catch (Exception exception) {
            LogUtils2.logException(exception);
        }
        return isLaunch;
    }

    /**
     * 可以加入我的游戏：已安装、有启动入口，且不是本应用
     */
    public static boolean isSupportedApp(Context context, String pkg) {
        // The own-package test runs first, so this app is rejected without querying the package
        // manager.
        return !context.getPackageName().equals(pkg) && isLaunchableApp(context, pkg);
    }

    /**
     * 本应用的版本名，取不到时为空串
     */
    public static String getVersionName(Context context) {
        return DeviceInfoUtils.getAppVersionName(context);
    }

    /**
     * 是否安装正版游戏
     *
     * @param context
     * @param pkg
     * @return
     */
    public static boolean hasValidSignature(Context context, String pkg) {
        boolean validSignature = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 64);
            Signature[] signatures = packageInfo.signatures;
            {
                // Only the first signature is checked, by comparing the hashCode of its character
                // form with two fixed values. A package that is not found leaves the result false.
                if (signatures[0].toCharsString().hashCode() == -1369136742 || signatures[0].toCharsString().hashCode() == 631045205) {
                    validSignature = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return validSignature;
    }

    public static Map<String, ApplicationInfo> getInstalledApps(Context context) {
        Map<String, ApplicationInfo> result = new HashMap<String, ApplicationInfo>();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);

        for (ApplicationInfo info : installedApps) {
            // The map is keyed by package name. Apps with FLAG_SYSTEM set are skipped.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // 这是一个非系统应用，添加到列表或执行其他操作
                result.put(info.packageName, info);

            }
        }

        return result;
    }

    /**
     * AppState.gamePackage holds the package name last recorded by launchApp.
     */
    public static boolean isPubgRunning() {
        // Compares only the last package recorded by launchApp with one fixed package name. It
        // does not check whether that process is alive.
        return "com.tencent.tmgp.pubgmhd".equals(AppState.gamePackage);
    }

    /**
     * 判断设备是否为联发科平台：注入在联发科平台上不可用，只能用手柄直连模式
     */
    public static boolean isDirectModeEnabled() {
        String hardware = Build.HARDWARE;
        // String.matches needs the whole string to fit, so "mt6765" matches but "mt6765v" and
        // "MT6765" do not.
        if (hardware.matches("mt[0-9]*")) {
            Log.d("SSSSS", "MediaTek platform");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the app's page in the Play Store app, or on the web when the store app is missing.
     */
    public static void downloadApp(Context context, String pkg) {
        // The market URI is pinned to the store package. If no activity resolves it, the web URL
        // is used instead, and a failed start is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        intent.setPackage("com.android.vending");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils2.logException(e);
        }
    }

    /**
     * True once the main screen has started in this process.
     */
    public static boolean isAppRunning() {
        return MainActivity.appStarted;
    }

    /**
     * Whether this phone uses the activated mapping service; on MediaTek phones it is not
     * available (see the unsupport_Tek tip), so they only get the float-window step.
     */
    public static boolean isSupportedDevice() {
        return !isDirectModeEnabled();
    }
}
