package com.dortabex.center.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.dortabex.center.ui.fragment.PageNavigator;
import com.dortabex.center.ui.widget.CircleTextProgressbar;
import com.dortabex.center.ui.widget.TransformerIndicator;
import com.dortabex.center.utils.DeviceInfo2;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.PermissionUtil;
import com.dortabex.center.utils.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Startup screen with three paths: on first launch, guide pages and a permission notice; with a
 * cached ad image, that image and a countdown; otherwise the default image for one second.
 * Activation runs in every path and refreshes the ad settings that the next launch reads.
 */
@SuppressLint("NewApi")
public class SplashActivity extends FragmentActivity implements View.OnClickListener {
    private boolean firstEnter;
    private LinearLayout splashLayout;
    private ImageView splashImage;
    private CircleTextProgressbar skipProgress;
    /**
     * Filled by buildRequestKey; only the keys are used, and the values are always null here.
     */
    private Map<String, String> pendingRequests = new HashMap<>();
    private File picDir;
    private final int requestCode = 1020;
    public int screenHeight;
    public int screenWidth;
    /**
     * Order matters: the last image gets the page layout with the tips button, and the others get
     * the one with the ignore button.
     */
    private static final int[] SPLASH_IMAGES = {R.mipmap.splash_first, R.mipmap.splash_second, R.mipmap.splash_third};
    private PermissionUtil permissionHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        // From N on, the base context is wrapped so resources follow the app's chosen locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this and setFullscreen
        // come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 实现沉浸式
        setFullscreen();
        super.onCreate(savedInstanceState);
        BusProvider.register(this);

        setContentView(R.layout.activity_splash);
        // Defaults to true, so a fresh install takes the guide path.
        firstEnter = SettingsStore.getInstance().getBoolean("first_enter", true);
        // Holds downloaded splash ads under files/picturePath/pic, each named by the hash of its
        // URL. A mkdirs failure is only logged.
        picDir = new File(new File(getFilesDir(), "picturePath"), "pic");
        if (!picDir.exists() && !picDir.mkdirs()) {
            LogUtils2.logWarn("dfuFile mkdirs err");
        }
        initViews();

        loadTutorial();
    }

    private void loadTutorial() {
        String factoryId = DeviceInfo2.getFactoryId();
        // Keeps the second underscore-separated token, e.g. "ab_12_x" becomes "12", so fieldId is
        // "<deviceName>-12".
        if (factoryId.contains("_")) {
            String[] factoryParts = factoryId.split("_");
            factoryId = factoryParts[1];
        }
        final String fieldId = DeviceInfo2.getDeviceName() + "-" + factoryId;
        ApiConfig.RequestParams requestParams = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon()
                .add(3).add(1)
                .add(fieldId);
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),
                "activationTutorial", requestParams);
        // The tag comes from buildRequestKey, which also records it in pendingRequests.
        new ApiConfig.RequestBuilder().setTag(buildRequestKey(HttpUtils.buildUrl("activationTutorial")))
                .setCacheable(true).setForceRefresh(false)
                .setKey(HttpUtils.buildUrl("activationTutorial", ""))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<ResultDataItem<PhoneCourseBean>>() {
                    @Override
                    public void onSuccess(final ResultDataItem<PhoneCourseBean> result, boolean cacheOnly) {
                        // Any exception while reading the rows is logged and leaves
                        // AppState.phoneCourse as it was.
                        try {
                            LogUtils2.logDebug("#########result", "" + new Gson().toJson(result));
                            AppState.phoneCourse = result.getData().getRows();
                        } catch (Exception e) {
                            LogUtils2.logError("activationTutorial err=" + e);
                        }
                    }

                    @Override
                    public void onFailure(ResultDataItem<PhoneCourseBean> error) {
                        LogUtils2.logDebug("#########result", "" + new Gson().toJson(error));
                    }

                    @Override
                    public void onError(int current) {
                        super.onError(current);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onError(String info, int code) {
                        LogUtils2.logDebug("#########result", "" + info);
                        super.onError(info, code);
                    }
                });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are hidden again on every focus gain, but only when a navigation bar is
        // detected.
        if (hasFocus) {
            if (hasNavigationBar()) {
                View decorView = getWindow().getDecorView();
                hideNavigationBar(decorView);
            }
        }
    }

    /**
     * 隐藏虚拟按键，并且全屏
     */
    public void hideNavigationBar(View view) {
        final int flags;
        // KitKat and later use IMMERSIVE_STICKY, so bars revealed by a swipe hide again by
        // themselves. Older releases only dim them with LOW_PROFILE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        view.setSystemUiVisibility(flags);
    }

    /**
     * 判断设备是否有虚拟按键(NavigationBar)
     *
     * @return true 有,false 没有
     */
    public boolean hasNavigationBar() {
        // Compares the real display size with the size left to the app. Any shortfall counts as a
        // navigation bar, e.g. real 1080x2340 against usable 1080x2214 gives true. Below
        // JELLY_BEAN_MR1 the real metrics stay 0, so the result is always false.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealMetrics(realDisplayMetrics);
        }
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    protected void setFullscreen() {
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (SDK_INT >= 19) {
            // Plain IMMERSIVE is used here, and hideNavigationBar later reapplies the sticky
            // variant on focus.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }


    /**
     * The key is this activity's toString followed by each URL after a comma, e.g.
     * "SplashActivity@1a2b,<url>". Null varargs give just the activity part, and a repeated key
     * overwrites its entry.
     */
    protected String buildRequestKey(String... urls) {
        StringBuilder keyBuilder = new StringBuilder(this.toString());

        if (urls != null) {
            for (String url : urls) {
                keyBuilder.append(",").append(url);
            }
        }

        String key = keyBuilder.toString();
        pendingRequests.put(key, null);
        return key;
    }

    protected void initViews() {
        splashLayout = findViewByIdCompat(R.id.ll_splash);
        splashImage = findViewByIdCompat(R.id.iv_splash);
        skipProgress = findViewByIdCompat(R.id.tv_skip);
        skipProgress.setOnClickListener(this);
        // 获取windows的宽高
        final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Real metrics include the bar area, so the splash and guide images are sized to the full
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(outMetrics);
        } else {
            display.getMetrics(outMetrics);
        }
        screenHeight = outMetrics.heightPixels;
        screenWidth = outMetrics.widthPixels;
        final String url = SettingsStore.getInstance().getString("splash_img_path", "");
        // Naming by the URL hash must match downloadSplashImage, or a cached ad is never found.
        String splashImageName = HashUtils.hash(url);
        final File splashFile = new File(picDir, splashImageName);

        if (firstEnter) {
            initGuidePages();
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.permit_first)
                    .setMessage(R.string.plz_permit)
                    .setPositiveButton(getString(R.string.I_know), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.show();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Permission requests start only after the notice closes, whether by its
                    // button, back or an outside touch, since the dialog is cancelable.
                    requestPermissions();
                }
            });

        }
        //如果图片路径不为空，并且文件存在
        else if (!TextUtils.isEmpty(url) && FileUtils.exists(splashFile)) {
            // Startup runs before the splash is drawn, so activation overlaps the countdown.
            continueStartup();
            Integer resId = LocaleHelper.LANGUAGE_CHINESE == LocaleHelper.getLanguageCode(ZApplication.getAppContext()) ? R.mipmap.compare_default_img_zh : R.mipmap.splash_port_en;
            Glide.with(ZApplication.getAppContext()).load(splashFile).error(resId).centerCrop()
                    .override(screenWidth, screenHeight).into(splashImage);
            showSplashAd();
        } else {
            continueStartup();
            showDefaultSplash();
        }
    }

    private void showSplashAd() {
        // 显示图片
        splashLayout.setVisibility(View.GONE);
        splashImage.setVisibility(View.VISIBLE);
        // 添加跳转
        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = SettingsStore.getInstance().getString("splash_uir", "");
                String pic = SettingsStore.getInstance().getString("SPLASH_Ad", "");
                // A tap leaves only when both the link and the ad JSON are stored. It then
                // proceeds exactly like skip.
                if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(pic)) {
                    skipProgress.stop();
                    goNext();
                }
            }
        });
        skipProgress.setVisibility(View.VISIBLE);
        // 设置显示样式为倒计时
        skipProgress.setProgressType(CircleTextProgressbar.ProgressType.COUNT);
        // Stored in seconds, default 5, so 5 becomes 5000 ms. Activation writes 0 only together
        // with an empty image path, and then this method is not reached.
        int skiptime = SettingsStore.getInstance().getInt("skiptime", 5);
        // 设置倒计时总时长
        skipProgress.setTimeMillis(skiptime * 1000);
// 设置圆环宽度
        skipProgress.setOutLineWidth(1);
// 设置圆环颜色
        skipProgress.setOutLineColor(Color.parseColor("#33ffffff"));
// 设置圆环内圆颜色
        skipProgress.setInCircleColor(Color.parseColor("#b2f2f2f2"));
// 设置圆环进度条颜色
        switch (ThemeHelper.getDefaultTheme()) {
            // Theme codes 257 to 260 pick a colour; any other code keeps the progress bar's own
            // default.
            case ThemeHelper.THEME_RED:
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
// 设置进度条宽度
        skipProgress.setProgressLineWidth(7);
//设置文字颜色
        skipProgress.setTextColor(Color.parseColor("#666666"));
        skipProgress.setProgressListener(1, new CircleTextProgressbar.ProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                // 100 marks the end of the countdown.
                if (progress == 100) {
                    goNext();
                }
            }
        });
//开始进度条动画
        skipProgress.start();

    }

    private void requestPermissions() {
        // Three requests in this order: storage (102), location (103) and phone state (101). Phone
        // state has no explanation text.
        PermissionUtil.PermissionRequest[] permissionRequests = new PermissionUtil.PermissionRequest[3];
        // 读写储存权限
        PermissionUtil.PermissionRequest readStorage = new PermissionUtil.PermissionRequest(
                KeyTemplateUtils.getString(R.string.storage_space),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                KeyTemplateUtils.getString(R.string.read_storage_space),
                102,
                false, true, true);
        permissionRequests[0] = readStorage;
        // 定位权限
        PermissionUtil.PermissionRequest location = new PermissionUtil.PermissionRequest(
                KeyTemplateUtils.getString(R.string.location_permission),
                Manifest.permission.ACCESS_COARSE_LOCATION,
                KeyTemplateUtils.getString(R.string.location_permission_explain),
                103,
                false, true, true);
        permissionRequests[1] = location;
        // 设备信息

        PermissionUtil.PermissionRequest phoneInfo = new PermissionUtil.PermissionRequest(
                KeyTemplateUtils.getString(R.string.phone_info),
                Manifest.permission.READ_PHONE_STATE,
                null, 101, false, false, true);
        permissionRequests[2] = phoneInfo;

        permissionHelper = new PermissionUtil(this, permissionRequests);
        permissionHelper.setCallback(new PermissionUtil.PermissionCallback() {
            @Override
            public void onGranted() {
                // 授予权限后继续启动流程
                continueStartup();
            }
        });
        // Runtime prompts apply only when both the device and the target SDK are at M or later.
        // continueStartup runs on every branch without waiting for answers, and again from
        // onGranted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            if (permissionHelper.areAllGranted()) {
                continueStartup();
            } else {
                permissionHelper.requestNextPermission();
                continueStartup();
            }
        } else {
            continueStartup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 其他Activity返回后继续权限请求流程
        if (requestCode == 12345
                && permissionHelper != null
                && !permissionHelper.areAllGranted()) {
            permissionHelper.requestNextPermission();
        }

    }


    private void continueStartup() {
        // Activation also uploads hardware info, at most once a day.
        InjectFileManager.getInstance().init(this);
        // 激活设备
        activateDevice();
    }

    private void goNext() {
        Intent intent;
        // First launch goes to the controller list instead of MainActivity; the splash finishes
        // either way.
        if (firstEnter) {
            showGuide();
        } else {
            intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private void showGuide() {
        PageNavigator.openPage(this, 4182, null);
    }


    private void uploadHardwareInfo() {
        // 每天只上报一次
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (SettingsStore.getInstance().getString("phoneInfos", "").equals(currentDate)) {
            return;
        }
        String CPU = Build.HARDWARE;
        int CPUCount = DeviceInfoUtils.getCpuCount();
        String CPUHZ = DeviceInfoUtils.getCpuFrequency();
        String RAM = DeviceInfoUtils.getRamSize();
        String GPU = "GPU";
        ApiConfig.RequestParams requestParams = new ApiConfig.RequestParams()
                .addCommonParams()
                .add(DeviceInfoUtils.getBrand())
                .add(DeviceInfoUtils.getModel())
                .add(CPU)
                .add(GPU)
                .add(DeviceInfoUtils.getScreenResolution())
                .add(CPUHZ)
                .add(RAM)
                .add(CPUCount);

        final String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),
                "hardwareStat", requestParams);

        ApiConfig.RequestBuilder requestBuilder = new ApiConfig.RequestBuilder();
        requestBuilder
                .setKey(HttpUtils.buildUrl("hardwareStat"))
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<ResultItem>() {
                    @Override
                    public void onSuccess(final ResultItem result, boolean cacheOnly) {
                        SettingsStore.getInstance().putString("phoneInfos", currentDate);
                    }

                    @Override
                    public void onFailure(ResultItem error) {

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });

    }

    private void activateDevice() {
        uploadHardwareInfo();
        final String uri = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "activate", null);
        ApiConfig.RequestBuilder requestBuilder = new ApiConfig.RequestBuilder();
        requestBuilder
                .setTag("activate")
                .setUrl(uri)
                .build()
                .execute(new ResponseCallback<ResultItem>() {
                    @Override
                    public void onSuccess(final ResultItem result, boolean cacheOnly) {
                        // The settings saved here take effect on the next launch, since this
                        // launch has already chosen its splash.
                        SettingsStore.getInstance().putString("key_device_id", result.getData().getDeviceid());
                        SettingsStore.getInstance().putString("mallUrl", result.getData().getMallUrl());
                        AdInfo adInfo = result.getData().getAd();
                        AppState.gestureSwitch = result.getData().getGestureSwitch();
                        if (adInfo != null) {
                            SettingsStore.getInstance().putString("splash_img_path", adInfo.getPic());
                            downloadSplashImage(adInfo.getPic());
                            // showtime must be a decimal integer string of seconds, or valueOf
                            // throws inside this callback.
                            SettingsStore.getInstance().putInt("skiptime", Integer.valueOf(adInfo.getShowtime()).intValue());
                            SettingsStore.getInstance().putString("splash_uir", adInfo.getUrl());
                            SettingsStore.getInstance().putString("SPLASH_Ad", new Gson().toJson(adInfo));
                        } else {
                            // Without an ad, the path is cleared so the next launch shows the
                            // default splash.
                            SettingsStore.getInstance().putString("splash_img_path", "");
                            SettingsStore.getInstance().putInt("skiptime", 0);
                            SettingsStore.getInstance().putString("splash_uir", "");
                        }
                        UpdateManager.getInstance().handleUpdate(result.getData().getUpdate());

                        MineGameManager.getInstance().init(SplashActivity.this);
                    }

                    @Override
                    public void onFailure(ResultItem error) {

                    }
                });
    }

    public void downloadSplashImage(final String url) {
        // Nothing is downloaded if a file for this URL hash exists. A new URL gets a new file, and
        // old files are not removed here.
        final String splashImageName = HashUtils.hash(url);
        final File splashFile = new File(picDir, splashImageName);
        if (FileUtils.exists(splashFile)) {
            return;
        }
        new AsyncTask<Void, Integer, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                File temp = null;
                try {
                    temp = Glide
                            .with(SplashActivity.this)
                            .load(url)
                            .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                    File des_file = splashFile.getParentFile();
                    if (!des_file.exists()) {
                        des_file.mkdirs();
                    }
                    // The downloaded image is copied into picDir under the hashed name. After any
                    // exception the file may be missing, and the next launch falls back to the
                    // default splash and retries the download.
                    FileUtils.copyFile(temp, splashFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return temp;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

            }

            @Override
            protected void onPostExecute(File file) {
            }
        }.execute();
    }

    public void initGuidePages() {
        ArrayList<View> list = new ArrayList<>();
        for (int i = 0; i < SPLASH_IMAGES.length; i++) {
            if (i == SPLASH_IMAGES.length - 1) {
                View view = LayoutInflater.from(this).inflate(R.layout.item_splash_page2, null);
                ImageView iv = ViewUtils.findView(view, R.id.iv_splash2);
                ViewUtils.findViewAndBindClick(view, R.id.tv_splash_tips, this);
                TextView tips = ViewUtils.findViewAndBindClick(view, R.id.tv_splash_tips, this);
                if (firstEnter) {
                    tips.setText(R.string.connect_tutorial);
                }
                Glide.with(ZApplication.getAppContext()).load(SPLASH_IMAGES[i]).centerCrop().override(screenWidth, screenHeight).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv);
                list.add(view);
            } else {
                View view = LayoutInflater.from(this).inflate(R.layout.item_splash_page1, null);
                ImageView iv = ViewUtils.findView(view, R.id.iv_splash2);
                Glide.with(ZApplication.getAppContext()).load(SPLASH_IMAGES[i]).centerCrop().override(screenWidth, screenHeight).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv);
                ViewUtils.findViewAndBindClick(view, R.id.ll_ignore, this);
                list.add(view);
            }
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        TransformerIndicator indicator = (TransformerIndicator) findViewById(R.id.indicator);
        GuideAdapter adapter = new GuideAdapter(list);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.setPageMargin(0);
        // The indicator count must equal the page count, three here.
        indicator.setIndicatorCount(list.size());
        indicator.setViewPager(viewPager);
    }

    public void showDefaultSplash() {
        // 显示图片
        splashLayout.setVisibility(View.GONE);
        splashImage.setVisibility(View.VISIBLE);
        // Language code 1 picks the _zh image; every other code uses the English one.
        Integer resId = LocaleHelper.LANGUAGE_CHINESE == LocaleHelper.getLanguageCode(ZApplication.getAppContext()) ? R.mipmap.splash_port_zh : R.mipmap.splash_port_en;
        Glide.with(ZApplication.getAppContext()).load(resId)
                .centerCrop().override(screenWidth, screenHeight).into(splashImage);
        // The default splash has no skip control and leaves after 1000 ms.
        skipProgress.setVisibility(View.GONE);
        delayedNavigate();
    }

    private void delayedNavigate() {
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                goNext();
            }
        }, 1000L);
    }

    protected <V> V findViewByIdCompat(@IdRes int viewId) {
        return ViewUtils.findView(this, viewId);
    }

    @Override
    protected void onDestroy() {
        // Mirrors the register call in onCreate.
        BusProvider.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_splash_tips:
                goToAppSettings();
                break;
            case R.id.ll_ignore:
                goToAppSettings();
                break;
            case R.id.tv_skip:
                skipProgress.stop();
                goNext();
                break;
            default:
                break;
        }
    }

    // 去设置界面，去打开权限

    private void goToAppSettings() {
        try {
            // On M and later without storage permission, opens this app's details settings instead
            // of leaving. Otherwise startup continues and the splash closes. Any Throwable, such
            // as no activity handling the intent, is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showToastRes(R.string.no_permission);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                continueStartup();
                goNext();
            }
        } catch (Throwable e) {
            LogUtils2.logError("SplashActivity err=" + e);
        }
    }
}
