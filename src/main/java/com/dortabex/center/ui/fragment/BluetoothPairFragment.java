/*
 * Guides the user through pairing a Bluetooth controller. init reads the device arguments and
 * builds a GattConfig with timeouts and a timeout listener. bindView sets up a WebView for a
 * tutorial page, a timeout panel and the pair button, then calls checkAndPair. checkAndPair goes
 * straight to notifyDeviceInfoChange when a handle name and firmware number are already known.
 * Otherwise it requests runtime permissions and Bluetooth enabling; onRequestPermissionsResult and
 * onActivityResult loop back into it until GattManager.connect starts. Otto events then read
 * AppState.handleName and either open the success page, finish with 8196, or defer a return to
 * MainActivity until onResume.
 */
package com.dortabex.center.ui.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.bean.ConnectDetail;
import com.dortabex.center.bean.PageItem;
import com.dortabex.center.business.bluetooth.BluetoothHelper;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.activity.SubActivity;
import com.dortabex.center.ui.fragment.base.BaseFragment;
import com.dortabex.center.ui.gatt.GattConfig;
import com.dortabex.center.ui.gatt.GattManager;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.widget.CommonTipsView;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.ScreenUtils;
import com.dortabex.center.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPairFragment extends BaseFragment {
    /**
     * Static flag, set true in init and false in onDestroy, so other code can tell whether this
     * page is alive.
     */
    public static boolean isActive = false;

    private WebView webView;
    private TextView pairButton;
    private ProgressBar progressBar;
    private RelativeLayout tipBar;
    private CommonTipsView timeoutView;

    private Bundle arguments;
    private String deviceId;
    private String deviceIdentification;
    private String deviceTypeName;
    private GattConfig connectConfig;
    /**
     * Decides in notifyDeviceInfoChange between opening the success page (true) and finishing with
     * 8196 (false).
     */
    private boolean isFirstConnect;
    /**
     * When false, the tip bar and device type title are shown and loadData fetches a tutorial;
     * when true, neither happens.
     */
    private boolean isFinish;
    /**
     * Set by notifyDeviceChange for E1 devices in direct mode. It blocks notifyDeviceInfoChange
     * and is consumed by onResume.
     */
    private boolean pendingMainRedirect;

    /**
     * All four are checked on each pairing attempt; checkPermissions requests only those not yet
     * granted.
     */
    private final String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    public static BluetoothPairFragment newInstance() {
        return new BluetoothPairFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.bluetoothsetting;
    }

    @Override
    protected boolean useFirstHeader() {
        return false;
    }

    @Override
    public void init() {
        isActive = true;
        ((SubActivity) getActivity()).setPageTag("BluetoothStickFragment");

        arguments = getArguments();
        // Without arguments the activity finishes and the rest of init, including building
        // connectConfig, is skipped.
        if (arguments == null) {
            getActivity().finish();
            return;
        }

        isFinish = arguments.getBoolean("isFinish");
        // Missing string arguments default to empty strings, and a missing isFinish or
        // firstConnect defaults to false.
        deviceId = arguments.getString("id", "");
        deviceTypeName = arguments.getString("typeName", "");
        deviceIdentification = arguments.getString("identification", "");
        isFirstConnect = arguments.getBoolean("firstConnect", false);

        TextUtils.isEmpty(AppState.handleName);
        //当没有成功回调的时候切换到其他按钮
        connectConfig = new GattConfig.GattConfigBuilder()
                .setConnectTimeout(30000)
                .setScanTimeout(20000)
                .setCommandTimeout(15)
                .setRetryCount(3)
                .setIdentification(deviceIdentification)
                .setConnectListener(new GattConfig.GattConnectListener() {
                    @Override
                    public void onTimeout() {
                        // The timeout can arrive after the page has left its activity; in that
                        // case it returns without touching any views.
                        if (BluetoothPairFragment.this.isDetached() || BluetoothPairFragment.this.getActivity() == null)
                            return;
                        resetPairButton();
                        showTimeout();
                        ToastUtils.showToast(KeyTemplateUtils.getString(R.string.not_found_bluetooth));

                    }
                }).build();
    }

    @Override
    public void bindView(View rootView) {
        tipBar = (RelativeLayout) findView(R.id.rl_1);
        TextView title = (TextView) findView(R.id.tvTitle);
        findViewAttachOnclick(R.id.ivBack);
        pairButton = (TextView) findViewAttachOnclick(R.id.btn_pair);
        // arguments is null only when init already finished the activity.
        if (arguments != null) {
            if (!isFinish) {
                tipBar.setVisibility(View.VISIBLE);
                title.setText(deviceTypeName);
            } else {
                title.setText(R.string.blue_connect_title);
            }
        }
        webView = (WebView) findView(R.id.webview);
        progressBar = (ProgressBar) findView(R.id.progress);
        WebSettings webSettings = webView.getSettings();

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);// 开启 DOM storage API 功能

        webView.setHorizontalScrollBarEnabled(false);//禁用水平滚动条
        webView.setVerticalScrollBarEnabled(false);//禁用垂直滚动条

        webView.setWebChromeClient(new WebChromeClient());
        // Pages can reach JsBridge under the name JsOperation; its openBlueSetting method has an
        // empty body.
        webView.addJavascriptInterface(new JsBridge(), "JsOperation");
        // Color 0 is fully transparent, so the layout behind shows through the WebView.
        webView.setBackgroundColor(0);
        // The try swallows any failure from the mixed-content setting, which is applied only from
        // LOLLIPOP on.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets a secure page load some insecure subresources.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        } catch (Throwable e) {
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar stays visible from page start until onPageFinished hides it.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself.
                return false;
            }
        });
        timeoutView = (CommonTipsView) findView(R.id.connect_timeout_view);
        // The timeout panel's close button hides it, confirm opens the system Bluetooth settings,
        // and cancel does nothing.
        timeoutView.setTipText(R.string.ble_connect_timeout_tip).
                setButtonText(getContext().getResources().getText(R.string.go_tip).toString())//跳转
                .setClickCallback(new CommonTipsView.ClickCallback() {

                    @Override
                    public void onCloseClick() {
                        hideTimeout();
                    }

                    @Override
                    public void onCancelClick() {

                    }

                    @Override
                    public void onConfirmClick() {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                });
        // Pairing starts as soon as the views are bound, without waiting for a tap.
        checkAndPair();
    }

    private void showPairing() {
        // Disabling the button keeps taps from starting another connect; only resetPairButton,
        // called on timeout or success, enables it again.
        pairButton.setEnabled(false);
        pairButton.setTextColor(getResources().getColor(R.color.color_9f9f9f));
        pairButton.setText(R.string.pairing);
    }

    private void resetPairButton() {
        pairButton.setEnabled(true);
        pairButton.setTextColor(getResources().getColor(R.color.cl_while));
        pairButton.setText(R.string.start_pair);
    }

    private void showTimeout() {
        timeoutView.setVisibility(View.VISIBLE);
        // The blur is taken from the activity window, so the activity must be present; onTimeout
        // checks this before calling here.
        timeoutView.setBlurBg(getActivity().getWindow().getDecorView());
    }

    private void hideTimeout() {
        timeoutView.setVisibility(View.GONE);
    }

    private void onPairSucceed() {
        hideTimeout();
        resetPairButton();
        ToastUtils.showToast(KeyTemplateUtils.getString(R.string.device_pair_succeed));
    }

    /**
     * Example: with no handle name, all permissions granted and Bluetooth off, it sends an enable
     * request with code 0x1010. If the user turns Bluetooth on, onActivityResult calls this again,
     * which now reaches startConnect. If any permission is missing, it returns after asking, and
     * onRequestPermissionsResult re-enters it.
     */
    public void checkAndPair() {
        if (!TextUtils.isEmpty(AppState.handleName)
                && !TextUtils.isEmpty(GattManager2.firmwareNumber)) {
            notifyDeviceInfoChange(null);
        } else {
            if (checkPermissions()) {
                if (!BluetoothHelper.getInstance().isBluetoothEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 0x1010);
                } else {
                    startConnect();
                }
            }
        }
    }

    public void startConnect() {
        showPairing();
        // Every call reuses the same connectConfig, so its timeout listener and identification
        // apply to each attempt.
        GattManager.getInstance().connect(connectConfig);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x1010 rechecks Bluetooth and 0x1011 rechecks location; both retry only if the setting
        // is now on. For 0x1004, result 8196 is passed up and the activity finishes, while 8210
        // retries pairing.
        switch (requestCode) {
            case 0x1010: {
                if (BluetoothHelper.getInstance().isBluetoothEnabled()) {
                    checkAndPair();
                } else {
                    ToastUtils.showToast(KeyTemplateUtils.getString(R.string.not_open_bluetooth));
                }
            }
            break;
            case 0x1011: {
                if (ScreenUtils.isLocationEnabled(getContext()))
                    checkAndPair();
            }
            break;
            case 0x1004: {
                if (resultCode == 8196) {
                    getActivity().setResult(8196);
                    getActivity().finish();

                } else if (resultCode == 8210) {
                    checkAndPair();
                }
                break;
            }
        }
    }

    /**
     * Collects the permissions not yet granted and asks for them all at once. letShow stays true
     * once any missing permission needs a rationale, because the else branch only runs while it is
     * still false. Example: coarse location missing with no rationale and fine location missing
     * with a rationale gives letShow true, and one dialog covers both.
     */
    private boolean checkPermissions() {
        List<String> missPermissions = new ArrayList<>();
        boolean letShow = false;
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missPermissions.add(permissions[i]);

                if (letShow || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                    letShow = true;
                } else {
                    letShow = false;
                }
            }
        }
        if (missPermissions.size() > 0) {
            askPermissions(missPermissions.toArray(new String[0]), letShow);
        }
        // True only when nothing is missing. Otherwise a request is pending, and the caller stops
        // until the result comes back.
        return missPermissions.size() == 0;
    }

    private void askPermissions(final String[] permissions, boolean letShow) {
        if (letShow) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.apply_permission);
            builder.setMessage(R.string.location_permission_explain2);
            // The dialog cannot be cancelled and has only a confirm button, so closing it always
            // leads to the system request.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_commit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), permissions, 103);
                }
            });
            builder.show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, 103);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] decides. If the first requested permission was granted,
        // checkAndPair runs again and rechecks all of them.
        if (requestCode == 103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAndPair();
            } else {
                ToastUtils.showToast(KeyTemplateUtils.getString(R.string.not_connect_bluetooth));
            }
        }
    }

    @Override
    protected void loadData() {
        // The tutorial is fetched only on the non-finish path, where the tip bar is shown.
        if (!isFinish) {
            // Appends the common params, the device id and paging params, then the language code:
            // "cn" for Chinese, otherwise "en".
            ApiConfig.RequestParams params = new ApiConfig.RequestParams().addCommonParams().withCommon().add(deviceId).addPagingParams()
                    .add(LocaleHelper.getLanguageCode(getContext()) == LocaleHelper.LANGUAGE_CHINESE ? "cn" : "en");
            String url = HttpUtils.buildSignedUrl(
                    ServerConfig.getPubApiUrl(), "handleinfo", params);

            // The response is cacheable for a duration of 86400000, keyed by the handleinfo
            // endpoint plus the device id. The tag is registered through addRequestKey.
            new ApiConfig.RequestBuilder()
                    .setTag(addRequestKey(new String[]{HttpUtils.buildUrl("handleinfo", deviceId)}))
                    .setCacheable(true).setKey(HttpUtils.buildUrl("handleinfo", deviceId))
                    .setCacheDuration(86400000).setUrl(url).build().execute(
                    new ResponseCallback<PageItem<ConnectDetail>>() {
                        @Override
                        public void onSuccess(PageItem<ConnectDetail> object, boolean networkChanged) {
                            // Only the first row's tutorial URL is loaded; an empty list leaves
                            // the WebView blank.
                            List<ConnectDetail> list = object.getData().getRows();
                            if (list.size() > 0) {
                                ConnectDetail connectDetail = list.get(0);
                                String tutorialUrl = connectDetail.getTutorialUrl();
                                webView.loadUrl(tutorialUrl);
                            }
                        }

                        @Override
                        public void onFailure(PageItem<ConnectDetail> error) {
                            // A failed response shows the server's message as a toast.
                            ToastUtils.showToast(error.getMsg());
                        }

                        @Override
                        public void onError(String t, int code) {
                            super.onError(t, code);
                        }
                    });
        }
    }


    public class JsBridge {
        @JavascriptInterface
        public void openBlueSetting() {
        }

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // A tap reruns the whole check chain, not just the connect step.
        if (view.getId() == R.id.btn_pair) {
            checkAndPair();
        }
    }

    @Subscribe
    public void notifyDeviceChange(DeviceChangeEvent event) {
        // Ignored while DfuUpdateFragment is active.
        if (DfuUpdateFragment.isFragmentActive) {
            return;
        }
        String deviceAddress = AppState.handleName;
        if (!TextUtils.isEmpty(deviceAddress)) {
            // Names containing either of these two markers count as paired here and go to the
            // success page. An E1 name in direct mode only sets pendingMainRedirect, so the return
            // to MainActivity waits for onResume.
            if (deviceAddress.contains("AX1") || deviceAddress.contains("BETOP 2585N2 ")) {
                onPairSucceed();
                finishWithDevice(deviceAddress);
            } else if (deviceAddress.contains("E1") && AppUtils.isDirectModeEnabled()) {

                pendingMainRedirect = true;
            }
        }
    }

    @Subscribe
    public void notifyDeviceInfoChange(BleINFChangeEvent event) {
        // Returns early when a redirect is pending, so onResume's return to MainActivity is not
        // preceded by another finish or page open.
        if (pendingMainRedirect || DfuUpdateFragment.isFragmentActive)
            return;
        String deviceAddress = AppState.handleName;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // On a first connect, only names without the two markers open the success page here,
            // since notifyDeviceChange already handles those names. Otherwise the activity
            // finishes with 8196.
            if (isFirstConnect) {

                if (!deviceAddress.contains("AX1") && !deviceAddress.contains("BETOP 2585N2 ")) {
                    onPairSucceed();
                    finishWithDevice(deviceAddress);
                }
            } else {
                activity.setResult(8196);
                activity.finish();
            }
        }
    }

    private void finishWithDevice(String deviceTypeName) {
        // Stops the attempt under connectConfig, then opens the success page with the device name
        // and the first-connect flag.
        GattManager.getInstance().stopConnect(connectConfig);
        PageNavigator.openConnectSuccess(getActivity(), deviceTypeName, isFirstConnect);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingMainRedirect) {
            // Cleared before redirecting, so a later resume does not redirect again.
            pendingMainRedirect = false;
            returnToMain();
        }
    }

    private void returnToMain() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Starts MainActivity, then finishes this activity with result 8196.
            startActivity(new Intent(getContext(), MainActivity.class));
            activity.setResult(8196);
            activity.finish();
        }
    }

    @Override
    public void onDestroy() {
        // The flag is cleared and the connection stopped with the same config before the base
        // teardown runs.
        isActive = false;
        GattManager.getInstance().stopConnect(connectConfig);
        super.onDestroy();
    }
}
