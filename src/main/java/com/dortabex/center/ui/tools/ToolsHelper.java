package com.dortabex.center.ui.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dortabex.center.utils.LogUtils2;

/**
 * System settings pages that key mapping needs: developer options (USB debugging) and the
 * float-window (overlay) permission.
 */
public class ToolsHelper {

    /** Kept for its callers; the helper holds no state to refresh. */
    public static void refresh() {
    }

    /** Developer options, where USB debugging is switched on. The extras are not used. */
    public static void openDeveloperSettings(Context context, String[] extras) {
        startSettings(context, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    /**
     * Called when the screen came back at once from openDeveloperSettings, which happens while
     * developer options are still hidden: the device info page is where they are unlocked (by
     * tapping the build number).
     */
    public static void openDeveloperSettingsFallback(Context context) {
        startSettings(context, new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
    }

    /**
     * The page where the float-window permission is granted: the overlay permission page from M
     * on, the app details page before it (or when the overlay page can't be opened).
     */
    public static void openAppDetailSettings(Context context, String[] permissions) {
        Uri uri = Uri.parse("package:" + context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && startSettings(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri))) {
            return;
        }
        startSettings(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
    }

    /** Reports whether the app may show float windows. */
    public static void checkFloatPermission(Context context, PermissionCallback callback) {
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    private static boolean startSettings(Context context, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtils2.logError("ToolsHelper", "cannot open " + intent.getAction() + ": " + e);
            return false;
        }
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
