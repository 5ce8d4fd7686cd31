/*
 * Reacts to connectivity broadcasts by posting a NetworkChangeEvent and showing a toast when no
 * network is available. While a network is up and no device id has been stored, it sends a signed
 * "activate" request, and a successful response stores the returned device id under key_device_id.
 */
package com.dortabex.center.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.dortabex.center.R;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.bean.ResultItem;
import com.dortabex.center.business.network.NetworkUtils;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.NetworkChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.utils.ToastUtils;

/**
 * 监听网络变化 广播接收器
 */

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            BusProvider.post(new NetworkChangeEvent());
            if (!NetworkUtils.isNetworkAvailable()) {
                ToastUtils.showToastRes(R.string.check_network);
            }
            // Until an id is stored, every connectivity broadcast that sees a network sends
            // another activate request.
            if (NetworkUtils.isNetworkAvailable() && !isDeviceIdSaved()) {
                activateDevice();
            }
        }
    }

    /**
     *  设备ID是否已存储在SettingsStore中
     */
    private boolean isDeviceIdSaved() {
        // The empty default means a missing key and a stored empty string both count as not saved.
        return !TextUtils.isEmpty(SettingsStore.getInstance().getString("key_device_id", ""));
    }

    /**
     *  @desc 通过发送确认设备请求，在连接到网络后得到设备id
     */
    private void activateDevice() {
        final String activateUrl = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "activate",null);
        new ApiConfig.RequestBuilder().setTag("activate")
                .setUrl(activateUrl).build().execute(new ResponseCallback<ResultItem>() {
            @Override
            public void onFailure(ResultItem result) {

            }

            // Once this write succeeds, isDeviceIdSaved returns true and later broadcasts stop
            // sending requests; the isCache flag is ignored.
            @Override
            public void onSuccess(ResultItem result, boolean isCache) {
                // 得到device id，保存到本地
                SettingsStore.getInstance().putString("key_device_id", result.getData().getDeviceid());
            }
        });
    }

}
