/*
 * Runs the launch screen. On a first launch it shows a guide pager and asks for storage
 * permission. On later launches it shows either a cached advertisement image with a countdown skip
 * button or a bundled locale-specific image, then opens MainActivity and finishes. Every branch
 * calls initAppData, which sends the activate request. That request's success handler stores
 * device id, mall URL and ad settings in SettingsStore and downloads the ad picture into picDir,
 * so an ad fetched on one launch is shown on a later one. onCreate also sends an activation
 * tutorial request whose rows land in AppState.phoneCourse.
 */
package com.dortabex.center.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ThemeHelper;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.AdInfo;
import com.dortabex.center.bean.PhoneCourseBean;
import com.dortabex.center.bean.ResultDataItem;
import com.dortabex.center.bean.ResultItem;
import com.dortabex.center.business.device.InjectFileManager;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.business.device.UpdateManager;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.FileUtils;
import com.dortabex.center.common.view.HashUtils;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.adapter.GuideAdapter;
import com.dortabex.center.ui.widget.CircleTextProgressbar;
import com.dortabex.center.ui.widget.TransformerIndicator;
import com.dortabex.center.utils.DeviceInfo2;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.PermissionUtil;
import com.dortabex.center.utils.PermissionUtil.PermissionRequest;
import com.dortabex.center.utils.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class SplashNewActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Keys are the request tags produced by buildRequestKey; the stored values are always null.
     */
    private Map<String, String> requestKeys = new HashMap<>();
    private LinearLayout splashLayout;
    private ImageView splashImage;
    /**
     * Real display size in pixels, filled by initViews and passed to Glide as the override size
     * for splash and guide images, so images loaded before initViews would get zero.
     */
    public int screenWidth;
    public int screenHeight;
    private CircleTextProgressbar skipProgress;//启动页广告
    private File picDir;
    /**
     * Read once in onCreate from "first_enter" with a default of true, so a missing key counts as
     * a first launch and selects the guide branch in initViews.
     */
    private boolean firstEnter;
    /**
     * With a single entry, showGuidePages builds only the last-page layout, because index 0 is
     * also length minus one.
     */
    private static final int[] guidePageImages = new int[]{
            R.mipmap.splash_port_en,
    };
    private final int requestCode = 0x3fc;
    /**
     * Created only in checkPermissionsAndStart, so it stays null on launches that skip the guide;
     * onActivityResult checks for that.
     */
    private com.dortabex.center.utils.PermissionUtil permissionHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= 24) {
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this and the fullscreen
        // flags come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFullscreenFlags();
        super.onCreate(savedInstanceState);
        // Registered on the event bus here and unregistered in onDestroy.
        BusProvider.register(this);
        setContentView(R.layout.activity_splash);
        firstEnter = SettingsStore.getInstance().getBoolean("first_enter", true);
        //如果没有引导页就去判断是否有开机广告
        picDir = new File(new File(getFilesDir(), "picturePath"), "pic");
        if (!picDir.exists()) {
            if (!picDir.mkdirs()) {
                LogUtils2.logWarn("dfuFile mkdirs err");
            }
        }
        // initViews builds the cached ad path from picDir and branches on firstEnter, so both must
        // be set before this call.
        initViews();
        fetchActivationTutorial();
    }

    /**
     * Asks the activationTutorial endpoint for this device's tutorial and stores the returned rows
     * in AppState.phoneCourse. The request is cacheable and not force-refreshed, so a cached
     * result may arrive; onSuccess treats cached and fresh data the same. Failures and errors are
     * only logged.
     */
    private void fetchActivationTutorial() {
        String model = DeviceInfo2.getModelName();
        // A model name containing an underscore keeps only its second segment; for example
        // "ab_X1_pro" becomes "X1", giving a deviceId such as "<deviceName>-X1".
        if (model.contains("_")) {
            model = model.split("_")[1];
        }
        String deviceId = DeviceInfo2.getDeviceName() + "-" + model;
        // The values after the common parameters are positional and appended in this order: 3, 1,
        // then the device id.
        final ApiConfig.RequestParams requestParams = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon()
                .add(3)
                .add(1)
                .add(deviceId);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "activationTutorial", requestParams);
        // The tag comes from buildRequestKey, so it is tied to this activity instance. The cache
        // key is the bare endpoint URL built with an empty second argument.
        new ApiConfig.RequestBuilder().setTag(buildRequestKey(HttpUtils.buildUrl("activationTutorial")))
                .setCacheable(true).setForceRefresh(false)
                .setKey(HttpUtils.buildUrl("activationTutorial", ""))
                .setUrl(url).build()
                .execute(new ResponseCallback<ResultDataItem<PhoneCourseBean>>() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(ResultDataItem<PhoneCourseBean> result, boolean isCache) {
                // Any failure reading or casting the rows is logged, leaving
                // AppState.phoneCourse as it was.
                try {
                    LogUtils2.logDebug("#########result", "" + new Gson().toJson(result));
                    AppState.phoneCourse = result.getData().getRows();
                } catch (Exception e) {
                    LogUtils2.logError("activationTutorial err=" + e);
                }
            }

            @Override
            public void onFailure(ResultDataItem<PhoneCourseBean> response) {
                LogUtils2.logDebug("#########result", "" + new Gson().toJson(response));
            }

            @Override
            public void onError(int errType) {
                super.onError(errType);
            }

            @Override
            public void onError(String message, int code) {
                LogUtils2.logDebug("#########result", "" + message);
                super.onError(message, code);
            }
        });
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding is repeated each time the window regains focus, because bars shown by the user or
        // a dialog bring back system UI. It is only done when the real display is larger than the
        // usable area.
        if (hasFocus && hasNavigationBar()) {
            hideNavigationBar(getWindow().getDecorView());
        }
    }

    /**
     * From KitKat the sticky immersive flag makes the bars re-hide on their own after a swipe;
     * older versions use low-profile instead.
     */
    public void hideNavigationBar(View view) {
        int mFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            mFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        view.setSystemUiVisibility(mFlags);
    }

    /**
     * Compares the real display size with the app-usable size; a positive difference in either
     * dimension is taken as a navigation bar. For example, real 1080x2340 against usable 1080x2214
     * leaves 126 px and returns true. Below API 17 the real metrics stay zero, so the differences
     * are negative and it returns false.
     */
    public boolean hasNavigationBar() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17) {
            d.getRealMetrics(realDisplayMetrics);
        }
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight > 0);
    }


    /**
     * Below API 19 only hide-navigation and fullscreen are set, and these are cleared by the first
     * touch. From 19 the immersive flag plus layout flags let content draw under the bars, and the
     * window flags add a translucent navigation bar, no layout limits and fullscreen.
     */
    protected void setFullscreenFlags() {
        if (Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE

                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;


            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Joins this object's toString with each URL using commas, for example "<activity
     * toString>,<url>". Null varargs give just the toString. Every key produced is recorded in
     * requestKeys.
     */
    protected String buildRequestKey(String... urls) {
        StringBuilder sb = new StringBuilder(toString());
        if (urls != null) {
            for (String url : urls) {
                sb.append(",").append(url);
            }
        }
        String requestKey = sb.toString();
        requestKeys.put(requestKey, null);
        return requestKey;
    }


    /**
     * Finds the views, records the real screen size, then picks one of three paths. A first launch
     * gets the guide plus the permission flow. A stored ad URL whose hashed file exists in picDir
     * gets the ad with a countdown. Anything else gets the default splash.
     */
    protected void initViews() {
        splashLayout = findViewCompat(R.id.ll_splash);
        splashImage = findViewCompat(R.id.iv_splash);
        skipProgress = findViewCompat(R.id.tv_skip);//广告
        skipProgress.setOnClickListener(this);
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealMetrics(dm);
        else
            display.getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        String eventPic = SettingsStore.getInstance().getString("splash_img_path", "");//开机广告
        // Hashing the stored URL gives the same file name that downloadSplashImage writes, so a
        // URL downloaded earlier maps to its cached file.
        String url = HashUtils.hash(eventPic);
        File localFile = new File(picDir, url);
        if (firstEnter) {
            //显示引导页
            showGuidePages();
            //请求启动页权限
            checkPermissionsAndStart();
        } else if (!TextUtils.isEmpty(eventPic) && FileUtils.isFileExists(localFile)) {
            // initAppData runs before the ad is shown, so the activate request can refresh the ad
            // settings for the next launch while this one is on screen.
            initAppData();
            //显示广告
            Integer urlImage = LocaleHelper.getLanguageCode(ZApplication.getAppContext()) == LocaleHelper.LANGUAGE_CHINESE ? R.mipmap.compare_default_img_zh : R.mipmap.splash_port_en;
            Glide.with(ZApplication.getAppContext()).load(localFile).error(urlImage.intValue()).centerCrop().override(screenWidth, screenHeight).into(splashImage);
            showAdSplash();

        } else {
            initAppData();
            //显示默认的启动页
            showDefaultSplash();
        }
    }

    /**
     * Hides the logo layout, shows the ad image and starts the skip countdown; when progress
     * reaches 100 the main screen opens. Tapping the image leaves early only when both the click
     * URL and the serialized ad are stored; the click URL itself is not opened here.
     */
    private void showAdSplash() {
        splashLayout.setVisibility(View.GONE);
        splashImage.setVisibility(View.VISIBLE);
        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String splash_uir = SettingsStore.getInstance().getString("splash_uir", "");//开机广告地址
                String SPLASH_Ad = SettingsStore.getInstance().getString("SPLASH_Ad", "");
                if (!TextUtils.isEmpty(splash_uir) && !TextUtils.isEmpty(SPLASH_Ad)) {
                    skipProgress.stop();
                    gotoMain();
                }
            }
        });
        skipProgress.setVisibility(View.VISIBLE);
        skipProgress.setProgressType(CircleTextProgressbar.ProgressType.COUNT);//设置显示进度的方式
        // "skiptime" is in seconds with a default of 5, so a stored 3 gives a 3000 ms countdown.
        int skip_time = SettingsStore.getInstance().getInt("skiptime", 5);//获取广告显示时间
        skipProgress.setTimeMillis(skip_time * 1000);//设置时间
        skipProgress.setOutLineWidth(1);
        skipProgress.setOutLineColor(Color.parseColor("#33ffffff"));
        skipProgress.setInCircleColor(Color.parseColor("#b2f2f2f2"));
        // Themes not listed here keep the progress bar's default colour.
        switch (ThemeHelper.getDefaultTheme()) {
            case ThemeHelper.THEME_RED://红色
            case ThemeHelper.THEME_WHITE_RED:
                skipProgress.setProgressColor(getResources().getColor(R.color.main_primary_red));
                break;
            case ThemeHelper.THEME_WHITE_BLUE:
                skipProgress.setProgressColor(getResources().getColor(R.color.main_primary_blue));
                break;
            case ThemeHelper.THEME_WHITE_PINK:
                skipProgress.setProgressColor(getResources().getColor(R.color.main_primary_pink));
                break;
        }
        skipProgress.setProgressLineWidth(7);
        skipProgress.setTextColor(Color.parseColor("#666666"));
        skipProgress.setProgressListener(1, new CircleTextProgressbar.ProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                if (progress == 100) {
                    gotoMain();
                }
            }
        });
        skipProgress.start();// 开始倒计时
    }

    /**
     * 请求运行时权限
     */
    private void checkPermissionsAndStart() {
        // A single request for write access to external storage, carrying its label and rationale
        // strings; PermissionUtil interprets the id and flags.
        PermissionRequest[] requests = new PermissionRequest[]{
                new PermissionRequest(KeyTemplateUtils.getString(R.string.storage_space), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        KeyTemplateUtils.getString(R.string.read_storage_space), 102, false, true, true),
        };
        permissionHelper = new PermissionUtil(SplashNewActivity.this, requests);
        // If permission was missing, initAppData has already run once before the dialog, so a
        // later grant runs it a second time before the delayed jump.
        permissionHelper.setCallback(new PermissionUtil.PermissionCallback() {
            @Override
            public void onGranted() {
                // All permissions granted
                initAppData();
                //跳转到主页面
                delayToMain();
            }
        });
        // Before Marshmallow, or when the app targets below it, permissions are granted at
        // install, so no runtime request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            initAppData();
            //跳转到主页面
            delayToMain();
        } else {
            if (permissionHelper.areAllGranted()) {
                initAppData();
                //跳转到主页面
                delayToMain();
            } else {
                // While the system dialog is shown, app data is initialised anyway. Leaving for
                // the main screen waits for onGranted or for a tap on a guide-page button.
                permissionHelper.requestNextPermission();
                initAppData();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is passed to permissionHelper, which holds the pending request
        // list.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with this request code re-requests permissions that are still missing. The
        // null check covers launches where the guide never ran.
        if (requestCode == 12345) {
            if (permissionHelper != null && !permissionHelper.areAllGranted()) {
                permissionHelper.requestNextPermission();
            }
        }
    }

    /**
     * 初始化应用数据
     */
    private void initAppData() {
        InjectFileManager.getInstance().init(this);
        activateDevice();
    }

    /**
     * 跳转到主页面
     */
    private void gotoMain() {
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Uploads at most one successful report per calendar day. The "yyyy-MM-dd" string in the
     * default locale and time zone is stored in "phoneInfos" only on success, so a failed upload
     * is retried on the next launch that day.
     */
    private void uploadHardwareStat() {
        String dateline = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String phoneInfoTime = SettingsStore.getInstance().getString("phoneInfos", "");
        if (phoneInfoTime.equals(dateline)) {
            return;
        }
        String cpu = Build.HARDWARE;
        int densityDpi = DeviceInfoUtils.getDensityDpi();
        String screenWidth = DeviceInfoUtils.getScreenWidth();
        String screenHeight = DeviceInfoUtils.getScreenHeight();
        // Positional values in order: brand, model, Build.HARDWARE, the literal "GPU", system
        // version, screen width, screen height and density dpi.
        final ApiConfig.RequestParams requestParams = new ApiConfig.RequestParams()
                .addCommonParams()
                .add(DeviceInfoUtils.getBrand())
                .add(DeviceInfoUtils.getModel())
                .add(cpu)
                .add("GPU")
                .add(DeviceInfoUtils.getSystemVersion())
                .add(screenWidth)
                .add(screenHeight)
                .add(densityDpi);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "hardwareStat", requestParams);
        new ApiConfig.RequestBuilder()
                .setKey(HttpUtils.buildUrl("hardwareStat"))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<ResultItem>() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(ResultItem response, boolean isCache) {
                SettingsStore.getInstance().put("phoneInfos", dateline);
            }

            @Override
            public void onFailure(ResultItem t) {

            }

        });
    }

    /**
     * On success it caches the device id, mall URL, gesture switch and ad settings, hands the
     * update data to UpdateManager and initialises MineGameManager. Failure is ignored, so
     * previously stored values, including a cached ad, stay in effect.
     */
    private void activateDevice() {
        uploadHardwareStat();//上传手机信息
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "activate", null);
        new ApiConfig.RequestBuilder().setTag("activate").setUrl(url).build().execute(new ResponseCallback<ResultItem>() {

            @Override
            public void onSuccess(ResultItem response, boolean isCache) {
                //保存得到的数据
                SettingsStore.getInstance().put("key_device_id", response.getData().getDeviceid());
                SettingsStore.getInstance().put("mallUrl", response.getData().getMallUrl());
                AdInfo ad = response.getData().getAd();
                //手势开关
                AppState.gestureSwitch = response.getData().getGestureSwitch();
                // With an ad, its picture URL, show time, click URL and JSON are saved and the
                // download starts. Without one, the image path and click URL are cleared, so the
                // next launch shows the default splash; SPLASH_Ad is not cleared in that branch.
                if (ad != null) {
                    SettingsStore.getInstance().put("splash_img_path", ad.getPic());
                    //下载广告图片
                    downloadSplashImage(ad.getPic());
                    //保存广告页面的显示时间
                    SettingsStore.getInstance().put("skiptime", Integer.valueOf(ad.getShowtime()).intValue());
                    SettingsStore.getInstance().put("splash_uir", ad.getUrl());//广告点击地址
                    SettingsStore.getInstance().put("SPLASH_Ad", new Gson().toJson(ad));
                } else {
                    //如果没有值，存空值
                    SettingsStore.getInstance().put("splash_img_path", "");
                    SettingsStore.getInstance().put("skiptime", 0);
                    SettingsStore.getInstance().put("splash_uir", "");//广告点击地址
                }
                //检查更新
                UpdateManager.getInstance().handleUpdate(response.getData().getUpdate());
                MineGameManager.getInstance().init(SplashNewActivity.this);
            }

            @Override
            public void onFailure(ResultItem result) {
            }
        });
    }

    /**
     * Does nothing if a file named by the URL's hash already exists in picDir. Otherwise a
     * background task has Glide fetch the image and copies the result into picDir under that name.
     * Any exception is printed and nothing is reported back.
     */
    public void downloadSplashImage(final String url) {
        final String fileName = HashUtils.hash(url);
        final File localFile = new File(picDir, fileName);
        if (!FileUtils.isFileExists(localFile)) {
            new AsyncTask<Void, Integer, File>() {

                @Override
                protected File doInBackground(Void... voids) {
                    File downloadFile = null;
                    try {
                        // Passing Integer.MIN_VALUE for both dimensions is Glide's original-size
                        // marker, so the source image is downloaded unscaled; get() blocks, which
                        // is why this runs in doInBackground.
                        downloadFile = Glide.with(SplashNewActivity.this).load(url)
                                .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .get();
                        //Save the file
                        File parentFile = localFile.getParentFile();
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        FileUtils.copyFile(downloadFile, localFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return downloadFile;
                }


                @Override
                protected void onProgressUpdate(Integer... progress) {
                    super.onProgressUpdate(progress);
                }

                @Override
                protected void onPostExecute(File file) {

                }
            }.execute();
        }
    }


    /**
     * 显示引导页
     */
    public void showGuidePages() {
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < guidePageImages.length; ++i) {
            View splashView = null;
            ImageView imageView = null;
            if (i != guidePageImages.length - 1) {
                splashView = LayoutInflater.from(this).inflate(R.layout.item_splash_page1, null);
                imageView = (ImageView) ViewUtils.findView(splashView, R.id.iv_splash2);
                Glide.with(ZApplication.getAppContext()).load(Integer.valueOf(guidePageImages[i])).centerCrop().override(screenWidth, screenHeight).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
                ViewUtils.findViewAndBindClick(splashView, R.id.ll_ignore, this);
            } else {
                splashView = LayoutInflater.from(this).inflate(R.layout.item_splash_page2, null);
                imageView = (ImageView) ViewUtils.findView(splashView, R.id.iv_splash2);
                ViewUtils.findViewAndBindClick(splashView, R.id.tv_splash_tips, this);
                TextView splashTips = (TextView) ViewUtils.findViewAndBindClick(splashView, R.id.tv_splash_tips, this);
                splashTips.setVisibility(View.GONE);
                boolean isFirstEnter = firstEnter;
                Glide.with(ZApplication.getAppContext()).load(Integer.valueOf(guidePageImages[i])).centerCrop().override(screenWidth, screenHeight).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
            }
            views.add(splashView);
        }
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        TransformerIndicator indicator = (TransformerIndicator) findViewById(R.id.indicator);
        pager.setAdapter(new GuideAdapter(views));
        pager.setCurrentItem(0);
        pager.setPageMargin(0);
        indicator.setIndicatorCount(views.size());
        indicator.setViewPager(pager);
        indicator.setVisibility(View.GONE);
    }

    /**
     * 默认显示
     */
    public void showDefaultSplash() {
        splashLayout.setVisibility(View.GONE);
        splashImage.setVisibility(View.VISIBLE);
        Integer urlImage = LocaleHelper.getLanguageCode(ZApplication.getAppContext()) == LocaleHelper.LANGUAGE_CHINESE ? R.mipmap.splash_port_zh : R.mipmap.splash_port_en;
        Glide.with(ZApplication.getAppContext()).load(urlImage).centerCrop().override(screenWidth, screenHeight).into(splashImage);
        skipProgress.setVisibility(View.GONE);
        delayToMain();
    }

    /**
     * gotoMain is posted through ZApplication with a 1000 ms delay rather than called directly.
     */
    private void delayToMain() {
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                gotoMain();
            }
        }, 1000L);
    }

    /**
     * The view type is inferred from the assignment target, as in the fields set by initViews.
     */
    protected <V> V findViewCompat(@IdRes int resId) {
        return ViewUtils.findView(this, resId);
    }

    @Override
    protected void onDestroy() {
        BusProvider.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_ignore:
            case R.id.tv_splash_tips:
                //打开储存权限
                requestStoragePermission();
                break;
            case R.id.tv_skip:
                skipProgress.stop();//广告倒计时取消
                gotoMain();
                break;
        }

    }

    /**
     * 跳转到设置 打开存储权限
     */
    private void requestStoragePermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.showToastRes(R.string.no_permission);
                    //跳转权限设置页面
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else {
                    initAppData();
                    gotoMain();
                }
            } else {
                initAppData();
                gotoMain();
            }
        } catch (Throwable e) {
            LogUtils2.logError("SplashActivity err=" + e);
        }
    }
}
