/*
 * Sends the activation report to the public API and mirrors it into event statistics. Both public
 * methods go through sendReport, which builds a "report" request carrying two flags, and each
 * method sets one of them: reportActive fills the second and reportConnect the first. The
 * active_connect event is logged before its request goes out. The active_success event is logged
 * only after the server accepts a request whose first flag is "1". One lazily created instance is
 * shared through getInstance.
 */
package com.dortabex.center.business.device;

import android.util.Log;

import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.utils.DeviceInfoUtils;

import java.util.HashMap;

public class ActivationReporter {

    public static ActivationReporter instance;

    /**
     * Double-checked creation: the unlocked null test skips the class lock once the instance
     * exists, and the second test inside the lock keeps two racing first callers from each
     * building one.
     */
    public static ActivationReporter getInstance() {
        if (instance == null) {
            synchronized (ActivationReporter.class) {
                if (instance == null) {
                    instance = new ActivationReporter();
                }
            }
        }
        return instance;
    }

    /**
     * 统计 active_connect 并上报连接标识
     */
    public void reportActive() {
        // Appending an empty string turns a null channel into the text "null" instead of failing.
        StatisticsHelper.logEvent("active", "active_connect", DeviceInfoUtils.getChannel(ZApplication.getAppContext()) + "");
        sendReport("", "1");
    }

    /**
     * 上报激活标识，成功后统计 active_success
     */
    public void reportConnect() {
        sendReport("1", "");
    }

    /**
     * 整合统一发送
     * @param activateFlag 激活标识
     * @param connectFlag 连接标识
     */
    private void sendReport(String activateFlag, String connectFlag) {
        // The two flags follow the common parameters in a fixed order, so swapping the two add
        // calls would swap which position each flag occupies in the request.
        HashMap<String, String> map = HttpUtils.getRequestParams("report", new ApiConfig.RequestParams()
                .begin()
                .addCommonParams()
                .add(activateFlag)
                .add(connectFlag)
        );
        new ApiConfig.RequestBuilder()
                .setMethod(1)
                .setUrl(ServerConfig.getPubApiUrl())
                .setParams(map)
                .setCacheable(false)
                .build()
                .execute(new ResponseCallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResult, boolean isFromCache) {
                        Log.e("sendStatisticActive", "activateFlag:" + activateFlag + ",connectFlag:" + connectFlag);
                        // Only the call from reportConnect passes "1" here; reportActive passes an
                        // empty first flag, so its success only writes the log line above.
                        if (activateFlag.equals("1")) {
                            StatisticsHelper.logEvent(
                                    "active",
                                    "active_success",
                                    DeviceInfoUtils.getChannel(ZApplication.getAppContext()) + ""
                            );
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        super.onError(errorCode);
                    }

                    @Override
                    public void onFailure(BaseResult baseResult) {
                    }
                });
    }
}
