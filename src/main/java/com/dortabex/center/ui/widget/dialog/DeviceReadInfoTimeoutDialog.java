package com.dortabex.center.ui.widget.dialog;

import android.content.Context;

/**
 * Tells that the controller's information could not be read in time; the button closes the tip.
 */
public class DeviceReadInfoTimeoutDialog {

    public static void show(Context context, String message, String buttonText) {
        CommonTipDialog.show(context, message, buttonText);
    }
}
