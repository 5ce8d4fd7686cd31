/*
 * Shows short messages through one shared Toast that is reused and cancelled 2 seconds after the
 * most recent show. Each show cancels the pending cancel task before rescheduling it, so rapid
 * messages replace the text and extend the display instead of stacking.
 */
package com.dortabex.center.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.dortabex.center.application.ZApplication;

public class ToastUtils {

    private static Toast toast;

    private static Runnable cancelToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (toast != null) {
                toast.cancel();
                // Clearing the field makes the next show create a new Toast rather than reuse a
                // cancelled one.
                toast = null;
            }
        }
    };

    public static void showToast(final String msg) {
        if (TextUtils.isEmpty(msg))
            return;
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ZApplication.cancelTask(cancelToastRunnable);
                if (toast == null) {
                    toast = Toast.makeText(ZApplication.getAppContext(), msg, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(msg);
                }
                ZApplication.runDelayed(cancelToastRunnable, 2 * 1000);
                toast.show();
            }
        });
    }

    public static void showToastRes(int resid) {
        // Same logic as showToast, but it runs directly on the calling thread and has no empty
        // check.
        ZApplication.cancelTask(cancelToastRunnable);
        if (toast == null) {
            toast = Toast.makeText(ZApplication.getAppContext(), KeyTemplateUtils.getString(resid), Toast.LENGTH_SHORT);
        } else {
            toast.setText(KeyTemplateUtils.getString(resid));
        }
        ZApplication.runDelayed(cancelToastRunnable, 2 * 1000);
        toast.show();
    }
}
