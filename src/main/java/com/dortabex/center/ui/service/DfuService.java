package com.dortabex.center.ui.service;

import android.app.Activity;

import com.dortabex.center.ui.activity.MainActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU 升级服务；进度通知点击后回到主界面。
 */
public class DfuService extends DfuBaseService {

    /**
     * Version-read tolerance chosen by the firmware page for the model being updated (3 for the
     * BD3IN OTA bootloader, 2 for the other new BD3 types, 0 otherwise). The served DFU library
     * has no such setting, so the value is only kept for this run.
     */
    public static int readVersionErr;

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
