/*
 * Shows a connection tutorial in a WebView while scanning for a device through GattManager2 and
 * keeping a Bluetooth switch in step with the adapter. init reads the arguments, and bindView sets
 * up the WebView, then calls initBluetooth and bindListener. loadData fetches "handleinfo" for
 * handleId and loads the tutorial URL of the first row. Otto events drive the rest: state changes
 * restart the scan or disconnect and update the switch, and a GATT connect event opens
 * CheckHandlerActivity for request 4100, whose 8196 result is passed on to the host activity.
 */
package com.dortabex.center.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.ConnectDetail;
import com.dortabex.center.bean.PageItem;
import com.dortabex.center.business.bluetooth.BluetoothHelper;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BtStateChangedEvent;
import com.dortabex.center.business.otto.GattConnectEvent;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.activity.CheckHandlerActivity;
import com.dortabex.center.ui.fragment.base.BaseFragment;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.widget.SwitchButton;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.PermissionUtil;
import com.dortabex.center.utils.ScreenUtils;
import com.dortabex.center.utils.ToastUtils;

public class GattConnectFragment extends BaseFragment {
    private WebView webView;
    private Bundle arguments;// 接收參數
    private String handleId; // 获取handleid
    private String typeName; // 获取typename

    private boolean isFinish;
    private ProgressBar progressBar;
    private BluetoothHelper btManager;
    private GattManager2 gattManager;
    private TextView locationText;
    private PermissionUtil permissionUtils;
    private SwitchButton button;
    /**
     * When the "tip" argument is true, GATT connect events are ignored and CheckHandlerActivity is
     * not opened.
     */
    private boolean isTip=false;
    public static GattConnectFragment newInstance() {
        return new GattConnectFragment();
    }

    @Override
    public void init() {
        arguments = getArguments();
        if (arguments != null) {
            isFinish = arguments.getBoolean("isFinish");
            handleId = arguments.getString("id", "");
            typeName = arguments.getString("typeName", "");
            isTip=arguments.getBoolean("tip",false);
        }
    }

    @Override
    public void bindView(View v) {
        // A typeName passed in the arguments becomes the title; without one, the fixed title
        // resource is used.
        if(TextUtils.isEmpty(typeName)){
            titleBarByRes(R.string.gatt_connect_title);
        }else{
            titleBarByText(typeName);
        }
        locationText=ViewUtils.findView(v,R.id.opean_location);
        button=ViewUtils.findView(v,R.id.switch_button);
        webView = (WebView) findView(R.id.webview);
        progressBar = (ProgressBar) findView(R.id.progress);
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        // Throwables from setting the mixed-content mode are caught and dropped, so WebView setup
        // goes on.
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
        } catch (Throwable t) {

        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself, instead of handing it
                // to another app.
                return false;
            }
        });

        initBluetooth();
        bindListener();
    }

    /**
     * 初始化蓝牙
     */
    private void initBluetooth(){
        try {
            // The location permission request comes first; then the helpers are fetched, and the
            // GattManager2 Bluetooth setup runs before the switch or the scan is touched.
            checkPermissions();
            btManager=BluetoothHelper.getInstance();
            gattManager=GattManager2.getInstance();
            gattManager.initBluetooth();
            button.setChecked(btManager.isBluetoothEnabled());
            // When Bluetooth is off, this only turns it on; the scan then starts from the STATE_ON
            // branch of bluetoothStateChanged.
            if(btManager.isBluetoothEnabled()){
                gattManager.startScan();
            }else{
                btManager.setBluetoothEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * 绑定事件监听器
     */
    private void bindListener(){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A checked switch is shown unchecked and asks the system to enable Bluetooth
                    // with request 101. An unchecked switch is shown checked and turns Bluetooth
                    // off directly. bluetoothStateChanged then sets the switch from the real
                    // adapter state.
                    if(button.isChecked()){
                        button.setChecked(false);
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(enableBtIntent, 101);
                    }else{
                        button.setChecked(true);
                        btManager.setBluetoothEnabled(false);
                    }
                }
            });

        locationText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same location-settings screen, request 109, that the ZUK dialog opens.
                    ScreenUtils.openLocationSettings(getActivity(), 109);
                }
            });
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Parameters are added in order: common values, handleId, paging, then the language, which
        // is "cn" only for Chinese and "en" for every other language.
        ApiConfig.RequestParams params = new ApiConfig.RequestParams()
                .addCommonParams()
                .withCommon()
                .add(handleId)
                .addPagingParams()
                .add(LocaleHelper.getLanguageCode(getContext()) == LocaleHelper.LANGUAGE_CHINESE ? "cn" : "en");
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(),
                "handleinfo", params);
        // The request is tagged through addRequestKey, keyed per handleId, and forced to refresh,
        // so a cached entry is not served in place of a fresh one.
        new ApiConfig.RequestBuilder().setTag(addRequestKey(new String[]{HttpUtils.buildUrl("handleinfo",handleId)}))
                .setForceRefresh(true)
                .setKey(HttpUtils.buildUrl("handleinfo",handleId))
                .setCacheDuration(86400000)
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<PageItem<ConnectDetail>>() {

                    @Override
                    public void onSuccess(PageItem<ConnectDetail> data, boolean isFromCache) {
                        // Only the first row's tutorial URL is used; with no rows, the WebView
                        // stays blank.
                        if (data.getData().getRows() != null && !data.getData().getRows().isEmpty()) {
                            webView.loadUrl(data.getData().getRows().get(0).getTutorialUrl());
                        }
                    }

                    @Override
                    public void onFailure(PageItem<ConnectDetail> data) {
                        ToastUtils.showToast(data.getMsg());
                    }
                });
    }

    /**
     * 检测权限
     */
    private void checkPermissions() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            PermissionUtil.PermissionRequest[] requests = new PermissionUtil.PermissionRequest[]{
                    new PermissionUtil.PermissionRequest(getString(R.string.location_permission), Manifest.permission.ACCESS_COARSE_LOCATION, "", 103, false, true, false)
            };
            permissionUtils = new PermissionUtil(activity, requests);
            permissionUtils.requestNextPermission();
        }
        // The GPS dialog is shown only on devices whose model name contains "ZUK" and only while
        // location is off, after the permission request has been started.
        if (Build.MODEL.contains("ZUK")
                && !ScreenUtils.isLocationEnabled(getContext())) {
            showGpsDialog();
        }
    }

    /**
     * 定位信息提示
     */
    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(KeyTemplateUtils.getString(R.string.apply_permission)).setMessage(KeyTemplateUtils.getString(R.string.gps_tips))
                .setPositiveButton(KeyTemplateUtils.getString(R.string.go_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        ScreenUtils.openLocationSettings(getActivity(), 109);
                    }
                }).setNegativeButton(KeyTemplateUtils.getString(R.string.btn_cancel), null);
        // The dialog cannot be cancelled, so only its two buttons close it.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionUtils is set only if checkPermissions found an attached activity.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 蓝牙状态变化
     */
    @Subscribe
    public void bluetoothStateChanged(BtStateChangedEvent event) {
        if (event != null) {
            // When Bluetooth goes off, the GATT link is dropped and the switch is unchecked if it
            // still shows on. When it comes on, the scan restarts and the switch is checked.
            if (event.getState() == BluetoothAdapter.STATE_OFF) {
                gattManager.disconnect();
                if (!btManager.isBluetoothEnabled()&&button.isChecked()) {
                    button.setChecked(false);
                }
            }
            if (event.getState() == BluetoothAdapter.STATE_ON) {
                gattManager.startScan();
                if (btManager.isBluetoothEnabled() && !button.isChecked()) {
                    button.setChecked(true);
                }
            }
        }
    }

    /**
     * 连接监听
     */
    @Subscribe
    public void GattConnectEvent(final GattConnectEvent event) {
        try {
            if (event != null&&!isTip) {
                // The 600 ms delay runs before the activity check. The top-activity test keeps
                // repeated connect events from starting CheckHandlerActivity again while it is in
                // front.
                ZApplication.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity()!=null){
                            if (!ScreenUtils.isTopActivity(ZApplication.getAppContext(), CheckHandlerActivity.class)) {
                                final Intent intent = new Intent(getActivity(), CheckHandlerActivity.class);
                                startActivityForResult(intent, 4100);
                            }
                        }
                    }
                }, 600);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4100) {
            if (resultCode == 8196) {
                // Passing 8196 up lets the screen that started this one with request 4100 act on
                // it; FirstConnectFragment and JoystickDevListFragment both check for that pair.
                getActivity().setResult(8196);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Scanning is stopped before the base teardown, so a scan started in initBluetooth or on
        // STATE_ON does not outlive the page.
        gattManager.stopLeScan();
        super.onDestroy();
    }

    @Override
    protected boolean useFirstHeader() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_gatt_connect;
    }
}
