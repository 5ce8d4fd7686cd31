/*
 * Keeps a started service alive by looping a silent raw audio clip. onCreate builds the looping
 * player and, from Android O on, puts the service in the foreground. Each start command starts
 * playback on a new thread, and START_STICKY asks the system to recreate the service after it is
 * killed. onDestroy stops the player, then releases it.
 */
package com.dortabex.center.keepalive.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dortabex.center.R;


public class AlivePlayService extends Service {

    private MediaPlayer mediaPlayer ;


    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService from O on, so it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("alive_play",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
            // The builder's channel id must match the channel created just above, and both calls
            // need API 26, which is why they sit inside the version check.
            startForeground(1002, new Notification.Builder(this, "alive_play")
                    .setSmallIcon(R.mipmap.app_logo).setContentTitle(getString(R.string.app_name)).build());
        }

        try {

            Log.d("AlivePlayService", "AlivePlayService---->onCreate,启动服务");
            // If create or setLooping throws, the catch leaves the service running with no usable
            // player, and the null checks in the playback helpers then skip all work.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silent);
            mediaPlayer.setLooping(true); // 循环
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // 如果Service被终止
        // 当资源允许情况下，重启service
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each start command calls start() again on the same player instance.
                startPlayback();
            }
        }).start();

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 启动音乐播放
     */
    private void startPlayback() {
        try {
            if (mediaPlayer != null) {
                Log.d("AlivePlayService", "start play music");
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopPlayback() {

        try {
            if (mediaPlayer != null) {
                Log.d("AlivePlayService", "stop play music");
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped before it is released. Clearing the field afterwards makes later
        // playback calls skip it instead of touching a released player.
        stopPlayback();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.d("AlivePlayService", "AlivePlayService---->onCreate,停止服务");
    }

}
