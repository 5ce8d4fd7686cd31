/*
 * Reports the start and end of a game session to the "gameTime" endpoint. A start report sends an
 * empty log id and keeps the id the server returns. The next end report sends that id so both
 * reports refer to one session, and its success clears the stored id. The single instance is
 * created lazily under a class lock.
 */
package com.dortabex.center.business.device;


import com.dortabex.center.bean.BaseDataResult;
import com.dortabex.center.bean.LogId;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.CryptoUtils;

public class GameTimeReporter {
    private static GameTimeReporter instance;
    private long lastReportTime = 0L;
    /**
     * Written from the response callback; it stays empty until a start report succeeds.
     */
    private String lastLogId;

    private GameTimeReporter() {
    }

    public static GameTimeReporter getInstance() {
        if (instance == null) {
            synchronized (GameTimeReporter.class) {
                if (instance == null) instance = new GameTimeReporter();
            }
        }
        return instance;
    }

    public void report(String gameId, boolean isStart) {
        sendReport(gameId, isStart);
    }

    private void sendReport(String gameId, final boolean isStart) {
        // An end report sent before any start response arrives carries null or "" here.
        String logId = isStart ? "" : lastLogId;
        // The stored account name (empty by default) is encoded before it is sent.
        String account = CryptoUtils.encode(SettingsStore.getInstance().get("key_account_name", ""));
        ApiConfig.RequestParams r = new ApiConfig.RequestParams()
            .begin()
            .add(account)
            .add(gameId)
            .add(logId);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "gameTime", r);
        // The cache key omits the game and log id, so every gameTime request shares one cache
        // entry.
        ApiConfig.RequestBuilder builder = new ApiConfig.RequestBuilder().setTag("gameTime")
            .setShowLoading(false).setCacheable(true).setKey(HttpUtils.buildUrl("gameTime", ""))
            .setUrl(url);
        builder.build().execute(new ResponseCallback<BaseDataResult<LogId>>() {
            @Override
            public void onSuccess(BaseDataResult<LogId> item, boolean cached) {
                // Any success other than a start with data clears the id, so each start id is used
                // by one end report at most.
                if (isStart && item.getData() != null)//本次游戏计时第一次返回logid
                    lastLogId = item.getData().getLogId();
                else
                    lastLogId = "";
            }

            @Override
            public void onFailure(BaseDataResult<LogId> logIdBaseDataResult) {
            }

            @Override
            public void onError(int errCode) {
                super.onError(errCode);
            }

            @Override
            public void onError(String msg, int errCode) {
                super.onError(msg, errCode);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
}
