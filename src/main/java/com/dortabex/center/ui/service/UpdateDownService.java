package com.dortabex.center.ui.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.dortabex.center.R;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.ResultItem;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.HashUtils;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.ToastUtils;

import java.io.File;

import okhttp3.Call;

public class UpdateDownService extends Service {

    private String downloadUrl;
    private long downloadId;
    private DownloadManager downloadManager;
    // 下载进度观察器
    private DownloadObserver progressObserver;

    private static DownloadListener listener;

    private BroadcastReceiver downloadReceiver;

    final public static Uri downloadsUri = Uri.parse("content://downloads/my_downloads");

    private boolean downloading = false;
    private long expectedSize;

    private static String downloadIdKey = "download_id";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            try {
                downloadUrl = (String) intent.getExtras().get("url");
                String sizeStr = intent.getStringExtra("size");
                if (!TextUtils.isEmpty(sizeStr)) {
                    expectedSize = Long.parseLong(sizeStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (context != null && intent != null) {
                            long completeDownId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                            if (completeDownId == SettingsStore.getInstance().getLong(downloadIdKey, -1L)) {
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setDataAndType(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(context, "com.dortabex.center.fileProvider", getDownloadedFile(context)) : Uri.fromFile(getDownloadedFile(context)), "application/vnd.android.package-archive");
                                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
                                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                context.startActivity(install);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            startDownload();
        }
        return 1;
    }


    public File getDownloadedFile(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        long downloadId = SettingsStore.getInstance().getLong(downloadIdKey, -1L);
        File currentFile = null;
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloadManager.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (!TextUtils.isEmpty(uriString)) {
                        currentFile = new File(Uri.parse(uriString).getPath());
                    }
                }
                cur.close();
            }
        }
        return currentFile;
    }

    @Override
    public void onDestroy() {
        if (progressObserver != null) {
            getContentResolver().unregisterContentObserver(progressObserver);
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        // 移除下载任务
        if (downloadManager != null) {
            downloadManager.remove(downloadId);
        }
        listener = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDownload() {
        try {
            if (downloadUrl == null) return;
            String apkName = ZApplication.getExternalStoragePath() + "/Download/demoapp/" + HashUtils.hash(downloadUrl) + ".apk";
            //判断是否存在相同的包文件，如果存在则只需安装就行

            File file = new File(apkName);

            reportGradeUpdate();

            if (file.exists() && isDownloadComplete(file) && !downloading) {
                if (listener != null)
                    listener.onComplete();

                AppUtils.installApk(this, apkName);

            } else if (!downloading) {
                downloading = true;
                // 申请下载任务并拿到下载ID
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                request.setMimeType("application/vnd.android.package-archive");
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "demoapp/" + HashUtils.hash(downloadUrl) + ".apk");
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);
                downloadId = downloadManager.enqueue(request);

                SettingsStore.getInstance().putLong(downloadIdKey, downloadId);

                if (progressObserver != null) getContentResolver().unregisterContentObserver(progressObserver);
                progressObserver = new DownloadObserver(null);
                getContentResolver().registerContentObserver(downloadsUri, true, progressObserver);

                if (listener != null)
                    listener.onStart();
            }
        } catch (Exception e) {
            ToastUtils.showToast(getResources().getText(R.string.loosen_loading_error).toString());
            e.printStackTrace();
        }
    }

    private void downloadApkFile() {
        final String destFileDir = ZApplication.getExternalStoragePath() + "/Download/demoapp/";
        final String destFileName = HashUtils.hash(downloadUrl) + ".apk";

        File apkFile = new File(destFileDir + destFileName);
        if (apkFile.exists()) {
            apkFile.delete();
        }
        OkHttpUtils.get().url(downloadUrl).build().execute(new FileCallBack(destFileDir, destFileName) {
            @Override
            public void inProgress(float progress, long total, int id) {
                super.inProgress(progress, total, id);
                if (progress != 1 && listener != null)
                    listener.onProgress(progress * 100);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                downloading = false;
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onResponse(File response, int id) {
                downloading = false;
                if (listener != null) {
                    listener.onComplete();
                }
                AppUtils.installApk(UpdateDownService.this, destFileDir + destFileName);
            }
        });
    }

    private boolean isDownloadComplete(File file) {
        return expectedSize != 0 && (file.length() == expectedSize);
    }

    class DownloadObserver extends ContentObserver {

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            DownloadManager.Query query = new DownloadManager.Query();
            // 设置过滤条件
            query.setFilterById(downloadId);
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = manager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                switch (status) {
                    case DownloadManager.STATUS_RUNNING:
                        if (listener != null) {
                            // 计算下载进度
                            float progress = totalBytes > 0 ? (float) downloadedBytes / totalBytes * 100.0f : 0;
                            if (progress == -0.0f) progress = 0;
                            listener.onProgress(progress);
                        }
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:// 已完成
                        downloading = false;
                        if (listener != null) {
                            listener.onComplete();
                        }
                        break;
                    case DownloadManager.STATUS_FAILED:
                        downloading = false;
                        if (listener != null) {
                            listener.onFailed();
                        }
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        // 暂停且尚未下载任何数据时，改为直接下载
                        if (downloadedBytes == 0) {
                            downloadManager.remove(downloadId);
                            downloadApkFile();
                        }
                        break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public void reportGradeUpdate() {
        int gradId = SettingsStore.getInstance().getInt("gradId", 0);
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .begin()
                .add(gradId)
                .add(1);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "updateGradNum", params);
        new ApiConfig.RequestBuilder()
                .setCacheable(true)
                .setKey(HttpUtils.buildUrl("updateGradNum", ""))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<ResultItem>() {
                    @Override
                    public void onFailure(ResultItem resultItem) {}

                    @Override
                    public void onSuccess(ResultItem resultItem, boolean isCache) {}
                });
    }

    public interface DownloadListener {
        void onStart();

        void onComplete();

        void onFailed();

        void onProgress(float progress);
    }
}
