package com.dortabex.center.common.view;

import android.content.Context;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.utils.ToastUtils;

/**
 * Tells the user that a controller has connected.
 */
public class DeviceConnectNotifier {

    /** Shows "&lt;controller name&gt; connected". */
    public static void notifyConnected(Context context) {
        ToastUtils.showToast(context.getString(R.string.device_connected, AppState.handleName));
    }
}
