package com.dortabex.center.ui.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * 取消前台通知：以 InjectService 相同的通知号 110 进入前台后立即退出，
 * 通知随之移除，InjectService 仍保持前台。
 */
public class CancelNoticeService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(110, new Notification());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
}
