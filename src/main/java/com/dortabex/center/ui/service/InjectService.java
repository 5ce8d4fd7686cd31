package com.dortabex.center.ui.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.ResultItem;
import com.dortabex.center.business.device.InjectFileManager;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.FirNumChangeEvent;
import com.dortabex.center.business.otto.USBEvents;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.gatt.GattConnector;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.inject.InjectKeyManager;
import com.dortabex.center.ui.inject.KeyMappingManager;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.tools.ToolsHelper;
import com.dortabex.center.ui.widget.dialog.ActionFairDialog;
import com.dortabex.center.ui.widget.dialog.WareDialog;
import com.dortabex.center.utils.ActivityStack;
import com.dortabex.center.utils.DeviceInfo2;
import com.dortabex.center.utils.HiddenApiBypass;
import com.dortabex.center.utils.InitUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.ScreenUtils;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * 注入服务
 */
public class InjectService extends Service {

    private boolean dialogShown;
    public static Handler messageHandler = null;

    private static Context appContext;
    private long dialogShownTime;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        HiddenApiBypass.checkExemptionStatus();
        BusProvider.register(this);
        registerKeepAlive();
        initMessageHandler();
        GattManager2.getInstance().initBluetooth();
        InjectGameManager.getInstance().init();
        InjectGameManager.getInstance().checkMapping();
        InjectKeyManager.getInstance().init(this);
        KeyMappingManager.getInstance().initialize(this);
        SocketClient.getInstance().init();
        GattConnector.getInstance().start();
        InjectFileManager.getInstance().clearInjectSuccess();
        InjectFileManager.getInstance().saveWareVersion();

        messageHandler.sendEmptyMessageDelayed(1, 1000);
        messageHandler.sendEmptyMessageDelayed(2, 1000);

        if (AppState.isFirstLaunch){
            messageHandler.sendEmptyMessageDelayed(1001, 3000);
        }
        startPollingThread();
        LogUtils2.logError("InjectService:onCreate");
        InitUtils.scheduleUsbDetect();
    }

    private void registerKeepAlive() {
        try {
            Class<?> serviceManagerNative = Class.forName("com.android.server.LocalServices");
            Method getService = serviceManagerNative.getMethod("addService", Object.class.getClass(), Object.class);
            getService.invoke(null, this.getClass(), this);
        } catch (Exception e) {
            AppState.keepAliveFailed = true;
            Log.e("InjectService", "onCreate: keepAlive" + e.toString());
            e.printStackTrace();
        }
        ToolsHelper.refresh();
    }

    /** The rotation polling thread; it ends once onDestroy clears this. */
    private volatile Thread screenPollingThread;

    /**
     * 启动轮询线程：每 800ms 调用一次 ScreenUtils.updateScreenRotation()
     */
    private void startPollingThread() {
        screenPollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (screenPollingThread == Thread.currentThread()) {
                    ScreenUtils.updateScreenRotation();
                    try {
                        TimeUnit.MILLISECONDS.sleep(1000 - 200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // 设置最高优先级
        screenPollingThread.setPriority(Thread.MAX_PRIORITY);
        screenPollingThread.start();
    }

    private void initMessageHandler() {
        HandlerThread handlerThread = new HandlerThread("Inject_Task");
        // 设置最高优先级
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        messageHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        //定时检测连接
                        case 2:
                            boolean isConnected = SocketClient.isConnect;
                            handleConnectionState(isConnected);
                            sendEmptyMessageDelayed(2, 1000*2);
                            break;
                        // 定时重新检查映射
                        case 1003:
                            InjectGameManager.getInstance().checkMapping();
                            sendEmptyMessageDelayed(1003,1000*60*10);
                            break;
                        // 映射加载完成前每 5 秒检查一次
                        case 1002:
                            if (InjectGameManager.mappingLoaded){
                                removeMessages(1002);
                                sendEmptyMessageDelayed(1003,1000*60*5);
                            }else {
                                InjectGameManager.getInstance().checkMapping();
                                sendEmptyMessageDelayed(1002, 1000*5);
                            }
                            break;
                        // 没有设备 ID 时激活设备
                        case 1001:
                            if (TextUtils.isEmpty(SettingsStore.getInstance().getString("key_device_id",""))){
                                activateDevice();
                                sendEmptyMessageDelayed(1001,5000);
                            }else {
                                removeMessages(1001);
                                sendEmptyMessageDelayed(1002,2000);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.handleMessage(msg);
            }
        };
    }

    @Subscribe
    public void checkDfu(FirNumChangeEvent firNumChangeEvent) {
        if (firNumChangeEvent != null) {
            ScreenUtils.checkDfu();
        }
    }

    @Subscribe
    public void DortaBexUSB(USBEvents isEnable) {
        ZApplication.cancelTask(connectCheckTask);
        if (!isEnable.isConnect()) {
            ZApplication.runDelayed(connectCheckTask, DeviceInfo2.isSlowDevice() ? 8000 : 5000);
        }
    }

    private Runnable connectCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!SocketClient.isConnect) {
                showFairDialog();
            }
        }
    };

    private void showFairDialog() {
        boolean wareActivity = ScreenUtils.isTopActivity(ZApplication.getAppContext(), WareDialog.class);
        if (wareActivity){
            Intent fairIntent = new Intent(appContext, ActionFairDialog.class);
            fairIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(fairIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TESTXB","onStartCommand");
        showForegroundNotification();
        showNotification(KeyTemplateUtils.getString(R.string.app_name));
        return super.onStartCommand(intent, flags, startId);
    }

    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this, "channelId002");

            NotificationChannel channel = new NotificationChannel("channelId002", "channelName0002", NotificationManager.IMPORTANCE_MIN);
            channel.enableLights(false);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);

            builder.setChannelId("channelId002");
            Notification notification = builder.build();
            startForeground(102, notification);
        }
    }

    @Override
    public void onDestroy() {
        LogUtils2.logError("injectService onDestroy");
        try {
            BusProvider.unregister(this);
            SocketClient.getInstance().onDestroy();
            screenPollingThread = null;
            GattConnector.getInstance().stop();
            messageHandler.removeCallbacksAndMessages(null);
            stopForeground(true);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        super.onDestroy();
    }

    private Notification buildNotification(String str) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0)).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.logo_icon)).setContentTitle(getString(R.string.mapping_service)).setSmallIcon(R.mipmap.logo_icon).setContentText(str).setWhen(System.currentTimeMillis());
        return builder.build();
    }

    public void showNotification(String str) {
        NotificationManager mNotificationManager = (NotificationManager) ZApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("nyd001", "示例中心", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), "nyd001").build();
            startForeground(10086, notification);
        } else if (Build.VERSION.SDK_INT >= 18) {
            startForeground(110, buildNotification(str));
            startService(new Intent(this, CancelNoticeService.class));
        } else {
            startForeground(110, new Notification());
        }
    }

    /**
     * 重置 相关UI状态
     */
    private void resetState() {
        ActivityStack.reset();
    }

    /**
     * 根据连接状态弹出或重置固件相关的对话框
     *
     * @param connected 是否已连接
     */
    private void handleConnectionState(boolean connected) {
        boolean hasWareVersion = InjectFileManager.getInstance().hasWareVersion();
        if (!SocketClient.isConnect && dialogShown && SystemClock.uptimeMillis() - dialogShownTime > 1000*60*2) {
            dialogShown = false;
            showFairDialog();
        } else if (hasWareVersion && !dialogShown && !ActivityStack.activities.contains(WareDialog.class)) {
            dialogShown = true;
            dialogShownTime = SystemClock.uptimeMillis();
            Intent wareIntent = new Intent(appContext, WareDialog.class);
            wareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(wareIntent);
            InjectFileManager.getInstance().saveWareVersion();
        } else if (connected) {//是否连接成功
            dialogShown = false;
            resetState();
            InjectFileManager.getInstance().clearInjectSuccess();
        }
    }

    private void activateDevice() {
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),"activate",null);
        new ApiConfig.RequestBuilder()
                .setTag("activate").setUrl(url)
                .build().execute(new ResponseCallback<ResultItem>() {
            @Override
            public void onSuccess(ResultItem resultItem, boolean isCache) {
                SettingsStore.getInstance().putString("key_device_id", resultItem.getData().getDeviceid());
            }
            @Override
            public void onFailure(ResultItem resultItem) {

            }
        });
    }
}
