package com.dortabex.center.business.device;

import android.content.Context;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.ui.inject.SocketClient;

import java.io.File;

/**
 * 注入程序的数据目录与版本标记。
 *
 * <p>注入程序连上并报出版本后记下该版本（ware version）；之后注入程序不在运行时，
 * InjectService 据此提示重新激活（WareDialog）。</p>
 */
public class InjectFileManager {

    /** 注入程序的最新协议版本（支持虚拟设备），低于它的注入程序需要更新 */
    public static final int LATEST_INJECT_VERSION = 312;
    private static final String KEY_WARE_VERSION = "inject_ware_version";
    private static final InjectFileManager instance = new InjectFileManager();

    /** filesDir/dortabex/data：模板、配置与教学视频所在目录 */
    public String dataPath;

    private InjectFileManager() {
        init(ZApplication.getAppContext());
    }

    public static InjectFileManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (context == null) {
            return;
        }
        File dir = new File(new File(context.getFilesDir(), "dortabex"), "data");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dataPath = dir.getPath();
    }

    /** 已连接的注入程序版本低于最新版本 */
    public boolean isInjectOutdated() {
        return SocketClient.injectVersion > 0 && SocketClient.injectVersion < LATEST_INJECT_VERSION;
    }

    /** 记下已连接注入程序的版本；尚未连上时保留原记录 */
    public void saveWareVersion() {
        if (SocketClient.isConnect && SocketClient.injectVersion > 0) {
            SettingsStore.getInstance().putInt(KEY_WARE_VERSION, SocketClient.injectVersion);
        }
    }

    /** 注入程序曾经激活过，但现在没有连上 */
    public boolean hasWareVersion() {
        return SettingsStore.getInstance().getInt(KEY_WARE_VERSION, 0) > 0 && !SocketClient.isConnect;
    }

    /** 注入程序已连上：把记录更新为当前版本，不再提示 */
    public void clearInjectSuccess() {
        saveWareVersion();
    }

    /** 重置映射：断开注入程序，重连后重新发送游戏列表与模板 */
    public void resetInject() {
        ZApplication.runTaskLow(new Runnable() {
            @Override
            public void run() {
                SocketClient.getInstance().close();
            }
        });
    }
}
