package com.dortabex.center.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.business.device.StatisticsHelper;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.common.file.StorageDirs;
import com.dortabex.center.common.view.FileUtils;

import java.util.HashMap;

public class StatisticsService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 上报本地记录的点击统计，成功后删除本地记录
        HashMap<String, String> map = HttpUtils.getRequestParams("click", new ApiConfig.RequestParams().begin().end());
        String info = FileUtils.readDir(StorageDirs.getStatisticsDir());
        if (!TextUtils.isEmpty(info)) {
            String substring = info.substring(0, info.length() - 2);
            map.put("cinfo", substring);
            new ApiConfig.RequestBuilder()
                    .setMethod(1)
                    .setUrl(ServerConfig.getPubApiUrl())
                    .setParams(map)
                    .retry(false)
                    .build()
                    .execute(new ResponseCallback<BaseResult>() {
                        @Override
                        public void onSuccess(BaseResult jsonObject, boolean isCache) {
                            FileUtils.deleteDir(StorageDirs.getStatisticsDir().getAbsolutePath());
                            StatisticsHelper.logBuffer = null;
                            StatisticsService.this.stopSelf();
                        }

                        @Override
                        public void onFailure(BaseResult baseResult) {
                            StatisticsService.this.stopSelf();
                        }

                        @Override
                        public void onError(int retryCount) {
                            super.onError(retryCount);
                            StatisticsService.this.stopSelf();
                        }
                    });
        } else {
            stopSelf();
        }
        return 1;
    }
}
