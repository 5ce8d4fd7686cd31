package com.dortabex.center.ui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import com.dortabex.center.R;
import com.dortabex.center.utils.LogUtils2;

/**
 * A tip shown from a service or the application context, as a float window over every screen. It
 * needs the float-window permission; without it the tip is only logged.
 */
public class CommonTipDialog {

    public static void show(Context context, String message) {
        show(context, message, context.getString(R.string.I_know));
    }

    static void show(Context context, String message, String buttonText) {
        try {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(buttonText, null)
                    .create();
            if (!(context instanceof android.app.Activity)) {
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE);
            }
            dialog.show();
        } catch (Exception e) {
            LogUtils2.logError("CommonTipDialog", "cannot show \"" + message + "\": " + e);
        }
    }
}
