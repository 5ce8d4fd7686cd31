package com.dortabex.center.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortabex.center.ui.activity.SubActivity;

/**
 * Opens the app's pages. Each page is a FragmentFactory id hosted by SubActivity, which reads the
 * id from "fragment_type" and the fragment's arguments from the "args" bundle.
 */
public class PageNavigator {

    public static Intent createIntent(Context context, int type, Bundle args) {
        Intent intent = new Intent(context, SubActivity.class);
        intent.putExtra("fragment_type", type);
        if (args != null) {
            intent.putExtra("args", args);
        }
        // A context that is not an Activity (e.g. the application) needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void openPage(Context context, int type, Bundle args) {
        context.startActivity(createIntent(context, type, args));
    }

    /** First-run tutorial: choosing how key mapping is activated. */
    public static void showTutorial(Activity activity) {
        openPage(activity, 4180, null);
    }

    /** The connected controllers, and the way to connect one. */
    public static void toConnectPage(Activity activity) {
        openPage(activity, 4184, null);
    }

    /** Selection of the controller to test, when several are connected. */
    public static void showHandleSelect(Context context) {
        openPage(context, 4184, null);
    }

    /**
     * The pairing page for one controller type (args id, typeName, identification, isFinish,
     * firstConnect); it hands its result (8196 once connected) back under requestCode.
     */
    public static void openPageForResult(Activity activity, int requestCode, Bundle args) {
        activity.startActivityForResult(createIntent(activity, 4118, args), requestCode);
    }

    public static void openGameSearch(Activity activity) {
        openPage(activity, 4170, null);
    }

    /** The page shown once a firmware update has finished. */
    public static void openNextPage(Activity activity) {
        openPage(activity, 4185, null);
    }

    /** Connect success with the controller's name: the choice of mode comes next. */
    public static void openDialog(Activity activity, String name, boolean firstConnect) {
        openConnectSuccess(activity, name, firstConnect);
    }

    public static void openConnectSuccess(Activity activity, String typeName, boolean firstConnect) {
        Bundle args = new Bundle();
        args.putString("typeName", typeName);
        args.putBoolean("firstConnect", firstConnect);
        openPage(activity, 4168, args);
    }

    public static void openLanguageSettings(Context context) {
        openPage(context, 4177, null);
    }

    public static void showFirmwareUpdate(Context context, String handleName) {
        Bundle args = new Bundle();
        args.putString("handleName", handleName);
        openPage(context, 4183, args);
    }

    /** The controller list; args data, datawuota, datayouota, datagatt (HandleInfo). */
    public static void showConnectPage(Context context, Bundle args) {
        openPage(context, 4117, args);
    }
}
