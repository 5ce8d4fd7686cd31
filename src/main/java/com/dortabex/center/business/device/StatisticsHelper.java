/*
 * Gathers the app's usage statistics. Single events go either to StatEventUtils through logEvent
 * or to MobclickAgent as a map through onEvent, and page durations come from paired onPageStart
 * and onPageEnd calls on one BrowseTimeData. recordHandler keeps a small JSON file of controller
 * names with their last report time, so a controller that reconnects is reported again only after
 * a fixed window; new reports go through reportHandlerConnect. uploadImageCompare marks the
 * regions on a comparison bitmap on a background thread, then scales, encodes and posts the image.
 * Once the record is not null, uploadImageCompare recycles the bitmap on every path.
 */
package com.dortabex.center.business.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.bean.BrowseTimeData;
import com.dortabex.center.bean.HandlerRecord;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.common.view.FileUtils;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.widget.ImageCompareView;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.BitmapUtils;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.StatEventUtils;
import com.dortabex.center.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 统计工具类
 */
public class StatisticsHelper {


    //为false时不统计页面使用时长
    private boolean enabled = true;

    /**
     * Needed to reach the instance methods, page timing and the image upload; every other public
     * method here is static.
     */
    public static StatisticsHelper instance;


    public static StringBuffer logBuffer = null;

    public static StatisticsHelper getInstance() {
        if (instance == null) {
            synchronized (StatisticsHelper.class) {
                if (instance == null) {
                    instance = new StatisticsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 定时服务
     *
     * @param seconds 间隔秒数
     * @param cls     定时服务的类
     * @param action  启动服务的action
     */
    public static void scheduleService(Context context, int seconds, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, cls);
        i.setAction(action);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // ELAPSED_REALTIME fires right away and then every seconds*1000 ms of uptime, without
        // waking a sleeping device. Request code 0 with FLAG_UPDATE_CURRENT makes a later call
        // with the same class and action reuse the same PendingIntent, and AlarmManager then
        // replaces the earlier alarm instead of adding one. The product is int arithmetic: 60
        // gives 60000, but any value above 2147483 overflows before it widens to long.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(),
                seconds * 1000,
                pi);
    }

    /**
     * 计数事件统计（事件ID为 count）
     *
     * @param ID      属性key
     * @param mapVale 属性值
     */
    public static void countEvent(String ID, String mapVale) {
        // Every count goes under the fixed event ID "count", with ID used as the property key; for
        // example, reportHandlerConnect ends up sending ("count", "handler_w1", name).
        StatisticsHelper.logEvent("count", ID, mapVale);
    }

    /**
     * 事件统计
     *
     * @param ID      事件ID
     * @param key     属性key
     * @param mapVale 属性值
     */
    public static void logEvent(String ID, String key, String mapVale) {
        StatEventUtils.onEvent(ID, key, mapVale);
    }

    /**
     * 直接事件参数统计
     *
     * @param ID      事件ID
     * @param key     属性key
     * @param mapVale 属性值
     */
    public static void logEventWithParam(String ID, String key, String mapVale) {
        // Wraps the single pair in a fresh map for the MobclickAgent path; unlike logEvent, this
        // does not go through StatEventUtils.
        Map<String, String> params = new HashMap<>();
        params.put(key, mapVale);
        onEvent(ID, params);
    }

    /**
     * 事件统计
     *
     * @param ID       事件ID
     * @param valueMap 属性的Map
     */
    public static void onEvent(String ID, Map<String, String> valueMap) {
        MobclickAgent.onEvent(ZApplication.getAppContext(), ID, valueMap);
    }

    //-----------------------------------统计页面使用时长-----------------------
    public void onPageStart(Context context, BrowseTimeData browseTimeData) {
        try {
            // Skipped silently when timing is disabled or no object is given. The start time is
            // stored on the object itself, and onPageEnd reads the duration from the object it
            // receives, so the same object must reach both methods.
            if (enabled && browseTimeData != null) {
                browseTimeData.setStartTime(TimeUtils.getCurrentSeconds());
                // The start time is set even for a nameless page, but MobclickAgent only hears
                // about pages that have a name.
                if (!TextUtils.isEmpty(browseTimeData.getPageName())) {
                    MobclickAgent.onPageStart(browseTimeData.getPageName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPageEnd(Context context, BrowseTimeData browseTimeData) {
        // Any failure, including one from the statistics calls, is printed and swallowed, so the
        // calling page code carries on.
        try {
            if (enabled && browseTimeData != null) {
                // The end time is stored before getTotalTime is read below; a nameless page gets
                // its end time but sends nothing.
                browseTimeData.setEndTime(TimeUtils.getCurrentSeconds());
                if (!TextUtils.isEmpty(browseTimeData.getPageName())) {
                    MobclickAgent.onPageEnd(browseTimeData.getPageName());//同一页面统计使用时长
                    // The same duration goes out twice under "browse_time_stat": once to the local
                    // record through StatEventUtils and once to MobclickAgent as a one-entry map.
                    StatisticsHelper.logEvent("browse_time_stat", browseTimeData.getPageName(), TimeUtils.formatDuration(browseTimeData.getTotalTime()));
                    StatisticsHelper.logEventWithParam("browse_time_stat", browseTimeData.getPageName(), TimeUtils.formatDuration(browseTimeData.getTotalTime()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------------------------

    //-----------------------------------上报设备跳转情况-----------------------
    public static void reportDeviceJump() {
        // Parameter order is version name, common parameters, phone model, then OS version.
        // buildSignedUrl folds them into the "deviceJump" URL, so the request carries no separate
        // params map.
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .begin()
                .add(AppUtils.getVersionName(ZApplication.getAppContext()))
                .addCommonParams()
                .add(DeviceInfoUtils.getPhoneModel())
                .add(DeviceInfoUtils.getOsVersion());
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "deviceJump", params);
        // Not cacheable and with logging on; both callbacks are empty, so the result is never
        // checked or retried.
        new ApiConfig.RequestBuilder()
                .setTag("deviceJump")
                .setUrl(url)
                .setCacheable(false)
                .setLogEnabled(true)
                .build()
                .execute(new ResponseCallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResult, boolean fromCache) {

                    }

                    @Override
                    public void onFailure(BaseResult baseResult) {
                    }
                });
    }

    //统计连接的控制器设备
    public static void recordHandler(String handName) {
        // The whole body sits inside a Throwable catch, so a file, JSON or request-building error
        // only prints a trace and leaves this connection unrecorded.
        try {
            // Records live in files/dortabex/data/handlerRecord.txt as a JSON list of name and time
            // pairs.
            File dir = new File(new File(ZApplication.getAppContext().getFilesDir(), "dortabex"), "data");
            // On first use, mkdirs creates both the dortabex and the data directories.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String handlerFile = dir.getPath() + "/handlerRecord.txt";
            String data = FileUtils.readFile(handlerFile);
            Gson gson = new Gson();
            // A null or empty read takes the else branch below, which reports first and then
            // writes a one-record list.
            if (!TextUtils.isEmpty(data)) {
                List<HandlerRecord> records;
                try {
                    records = gson.fromJson(data, new TypeToken<List<HandlerRecord>>() {
                    }.getType());
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    records = new ArrayList<>();
                }
                // Gson returns null for the JSON text "null", and then nothing is reported or
                // written. Malformed JSON is treated as an empty list, so the file is rewritten.
                if (records != null) {
                    // count tracks how many stored records carry this name, whether or not they
                    // were refreshed; only a count of zero adds and reports a new record.
                    int count = 0;
                    //同一手柄的记录超过1440000毫秒才再次上报并更新时间，其它手柄的过期记录被移除
                    Iterator<HandlerRecord> iterator = records.iterator();
                    while (iterator.hasNext()) {
                        HandlerRecord record = iterator.next();
                        // Example: a record for this name saved 30 minutes ago is 1800000 ms old,
                        // over the 1440000 ms (24 minute) window, so its time is reset and it is
                        // reported again. A record saved 10 minutes ago (600000 ms) is kept as it
                        // is and not reported.
                        if (handName.equals(record.getName())) {
                            if (System.currentTimeMillis() - record.getTime() > 1440000L) {
                                record.setTime(System.currentTimeMillis());
                                reportHandlerConnect(handName);
                            }
                            count++;
                        } else {
                            // Records of other controllers expire after the same 24 minutes and
                            // are dropped through the iterator, which avoids a
                            // ConcurrentModificationException during the loop.
                            if (System.currentTimeMillis() - record.getTime() > 1440000L) {
                                iterator.remove();
                            }
                        }
                    }
                    if (count == 0) {
                        HandlerRecord record = new HandlerRecord();
                        record.setName(handName);
                        record.setTime(System.currentTimeMillis());
                        records.add(record);
                        reportHandlerConnect(handName);
                    }

                    //添加数据到本地
                    String handleDate = gson.toJson(records);
                    FileUtils.writeFile(handleDate, true, handlerFile, false);
                }
            } else {
                // Reporting comes before the write, so a failure while writing still leaves the
                // connection reported.
                reportHandlerConnect(handName);
                List<HandlerRecord> records = new ArrayList<>();
                HandlerRecord record = new HandlerRecord();
                record.setName(handName);
                record.setTime(System.currentTimeMillis());
                records.add(record);
                String handleDate = gson.toJson(records);
                FileUtils.writeFile(handleDate, true, handlerFile, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //上报连接手柄信息
    private static void reportHandlerConnect(String handName) {
        // The checks run in this order and stop at the first match. A name containing both "AX1"
        // and "W1" therefore counts only as handler_ax1, and a name matching none falls into
        // handler_other.
        if (handName.contains("AX1")) {
            StatisticsHelper.countEvent("handler_ax1", handName);
        } else if (handName.contains("2585N2")) {
            StatisticsHelper.countEvent("handler_axl2", handName);
        } else if (handName.contains("BD3NH")) {
            StatisticsHelper.countEvent("handler_p1", handName);
        } else if (handName.contains("W1")) {
            StatisticsHelper.countEvent("handler_w1", handName);
        } else {
            StatisticsHelper.countEvent("handler_other", handName);
        }
        // Besides the counter, every call also sends a handleConn request with the version, common
        // parameters, controller name, device ID and the value of GattManager2.serialNumber at
        // this moment.
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .begin()
                .add(AppUtils.getVersionName(ZApplication.getAppContext()))
                .addCommonParams()
                .add(handName)
                .add(DeviceInfoUtils.getDeviceId(ZApplication.getAppContext()))
                .add(GattManager2.serialNumber);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "handleConn", params);
        new ApiConfig.RequestBuilder()
                .setTag("handleConn")
                .setUrl(url)
                .setCacheable(false)
                .setLogEnabled(true)
                .build()
                .execute(new ResponseCallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResult, boolean fromCache) {

                    }

                    @Override
                    public void onFailure(BaseResult baseResult) {
                    }
                });
    }
    //-----------------------------------------------------------------------------------------------

    //-----------------------------------上报图片比对数据-----------------------
    public void uploadImageCompare(final ImageCompareView.CompareResult record) {
        // From here on the bitmap belongs to this method: once the record is not null, every path
        // recycles it, so callers must not draw or show it afterwards.
        if (record == null) {
            return;
        }

        // Without a key or an image URL there is nothing to report, so the bitmap is released at
        // once.
        if (TextUtils.isEmpty(record.key) || TextUtils.isEmpty(record.imageUrl)) {
            recycleBitmap(record.bitmap);
            return;
        }

        // With no region at all there is nothing to mark, and the upload is skipped for the bitmap
        // release in the else branch.
        if (record.leftRegion != null || record.rightRegion != null || record.centerRegion != null) {
            // Drawing, encoding and the request run on a new thread so the caller is not blocked.
            // The thread first waits one second, and an interrupt only cuts that wait short.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Canvas draws straight onto record.bitmap, so the labels and outlines become
                    // part of the uploaded image; this needs a mutable bitmap.
                    Canvas canvas = new Canvas(record.bitmap);

                    Paint linePaint = new Paint();
                    linePaint.setColor(Color.GREEN);
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setStrokeWidth(6);

                    Paint paint = new Paint();
                    paint.setColor(Color.RED);
                    paint.setStrokeWidth(3);
                    paint.setTextSize(60);

                    //在各区域上标出序号并描边
                    if (record.leftRegion != null) {
                        // Labels sit at fixed fractions of each region. For a left region at
                        // x=100, y=50, 200 wide and 100 high, "I" is drawn at (180, 125) and the
                        // green outline runs from (100, 50) to (300, 150); the center label uses
                        // 0.3 of the width instead of 0.4.
                        int x = (int) (record.leftRegion.x + 0.4 * record.leftRegion.width);
                        int y = (int) (record.leftRegion.y + 0.75 * record.leftRegion.height);
                        canvas.drawText("I", x, y, paint);
                        canvas.drawRect(
                                record.leftRegion.x,
                                record.leftRegion.y,
                                record.leftRegion.x + record.leftRegion.width,
                                record.leftRegion.y + record.leftRegion.height,
                                linePaint);
                    }

                    if (record.rightRegion != null) {
                        int x = (int) (record.rightRegion.x + 0.4 * record.rightRegion.width);
                        int y = (int) (record.rightRegion.y + 0.75 * record.rightRegion.height);
                        canvas.drawText("II", x, y, paint);
                        canvas.drawRect(
                                record.rightRegion.x,
                                record.rightRegion.y,
                                record.rightRegion.x + record.rightRegion.width,
                                record.rightRegion.y + record.rightRegion.height,
                                linePaint);
                    }

                    if (record.centerRegion != null) {
                        int x = (int) (record.centerRegion.x + 0.3 * record.centerRegion.width);
                        int y = (int) (record.centerRegion.y + 0.75 * record.centerRegion.height);
                        canvas.drawText("III", x, y, paint);
                        canvas.drawRect(
                                record.centerRegion.x,
                                record.centerRegion.y,
                                record.centerRegion.x + record.centerRegion.width,
                                record.centerRegion.y + record.centerRegion.height,
                                linePaint);
                    }

                    //缩放到高度180
                    float scale = record.bitmap.getHeight() / 180f;
                    // scale is height/180, so a 1080x1920 bitmap gives 10.667 and becomes 101x180
                    // after the int casts, keeping the aspect ratio.
                    Bitmap scaleBitmap = BitmapUtils.scaleBitmap(
                            record.bitmap,
                            (int) (record.bitmap.getWidth() / scale),
                            (int) (record.bitmap.getHeight() / scale)
                    );

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect. The bytes are taken
                    // before both bitmaps are recycled, because recycling frees their pixels.
                    scaleBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] b = baos.toByteArray();
                    recycleBitmap(record.bitmap);
                    recycleBitmap(scaleBitmap);

                    // An absent region sends an offset of 0. The PNG goes last as Base64 text, and
                    // Base64.DEFAULT wraps that text with line breaks every 76 characters.
                    HashMap<String, String> param = HttpUtils.getRequestParams("userOffset", new ApiConfig.RequestParams()
                            .begin()
                            .add(record.key)
                            .add(record.title)
                            .add(record.imageUrl)
                            .add(Build.BRAND)
                            .add(Build.MODEL)
                            .add(Build.VERSION.RELEASE)
                            .add(AppUtils.getVersionName(ZApplication.getAppContext()))
                            .add(AppState.captureWidth)
                            .add(AppState.captureHeight)
                            .add(record.type)
                            .add(record.leftRegion == null ? 0 : record.leftRegion.offset)
                            .add(record.rightRegion == null ? 0 : record.rightRegion.offset)
                            .add(record.centerRegion == null ? 0 : record.centerRegion.offset)
                            .add(record.validity)
                            .add(Base64.encodeToString(b, Base64.DEFAULT))
                    );

                    // The outcome is only written to the log, and nothing is retried.
                    new ApiConfig.RequestBuilder()
                            .setTag("userOffset post")
                            .setMethod(1)
                            .setUrl(ServerConfig.getPubApiUrl())
                            .setParams(param)
                            .setLogEnabled(true)
                            .build()
                            .execute(new ResponseCallback<BaseResult>() {
                                @Override
                                public void onSuccess(BaseResult baseResult, boolean fromCache) {
                                    LogUtils2.logInfo("upload image compare success");
                                }

                                @Override
                                public void onFailure(BaseResult baseResult) {
                                    LogUtils2.logInfo("upload image compare failed");
                                }

                                @Override
                                public void onError(int errorCode) {
                                    super.onError(errorCode);
                                    LogUtils2.logInfo("upload image compare error, error code = " + errorCode);
                                }
                            });
                }
            }).start();
        } else {
            recycleBitmap(record.bitmap);
        }
    }

    /**
     * Guards against null and against recycling twice, so the paths above can call it without
     * their own checks.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
