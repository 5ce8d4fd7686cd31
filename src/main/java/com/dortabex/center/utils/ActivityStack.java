package com.dortabex.center.utils;

import android.app.Activity;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.ui.widget.dialog.ActionFairDialog;
import com.dortabex.center.ui.widget.dialog.WareDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Classes of the live activities, kept by ZApplication (one entry per instance).
 */
public class ActivityStack {

    public static final List<Class<?>> activities = Collections.synchronizedList(new ArrayList<Class<?>>());

    /** Closes the injector warning dialogs, once the injector is connected again. */
    public static void reset() {
        if (!activities.contains(WareDialog.class) && !activities.contains(ActionFairDialog.class)) {
            return;
        }
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (Activity activity : ZApplication.getActivities()) {
                    if (activity instanceof WareDialog || activity instanceof ActionFairDialog) {
                        activity.finish();
                    }
                }
            }
        });
    }
}
