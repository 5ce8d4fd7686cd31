/*
 * Builds the activation guide panel. Three control-method rows each set selectedType, refresh the
 * mapping tutorial and open a detail overlay over a blurred background. Three activation-step rows
 * show tutorials and reflect the current state. The constructor inflates the views, runs the
 * status check, and fetches the tutorial list once if AppState.phoneCourse is still null.
 * refreshStatus reads the float permission and the ADB_ENABLED setting to choose which step row is
 * expanded. While attached, the view is registered on the Otto bus, so each InjectStatusEvent
 * reruns that check.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.bean.PhoneCourseBean;
import com.dortabex.center.bean.ResultDataItem;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.InjectStatusEvent;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.ui.tools.ToolsHelper;
import com.dortabex.center.utils.BackgroundBlur;
import com.dortabex.center.utils.DeviceInfo2;
import com.dortabex.center.utils.LogUtils2;

import java.util.HashMap;
import java.util.Map;

public class ActivateTypeSelectView extends LinearLayout {
    //控制面板的方式界面设计
    private CheckConnectView pcLayout;
    private CheckConnectView betopK1Layout;
    private CheckConnectView betopActivatorLayout;

    //激活的方式界面设计
    private CheckConnectView floatLayout;
    private CheckConnectView usbLayout;
    private CheckConnectView mappingLayout;

    //详情
    private View bgActivateDetail;
    private View layoutActivateDetail;
    /**
     * The view that showActivateDetail blurs; it is set only through setDecorView.
     */
    private View decorView;
    /**
     * Stays -1 until a control row is tapped; the rows then set it to 1 (computer), 3 (K1) or 2
     * (activator), and the value is passed to the mapping tutorial.
     */
    private int selectedType = -1;
    /**
     * Time of the last USB-row click, read by handleBackPress; it is 0 until the first click and
     * is reset to 0 after one fast return.
     */
    private long lastClickTime;


    public ActivateTypeSelectView(Context context) {
        this(context, null);
    }

    public ActivateTypeSelectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews must run before handleBackPress, because refreshStatus touches the row views it
     * creates. AppState.phoneCourse is static, so once one instance has loaded the tutorials,
     * later instances skip the request.
     */
    public ActivateTypeSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        handleBackPress();
        if (AppState.phoneCourse == null) {
            loadActivationTutorial();
        }
    }

    /**
     * It is public so a host can call it again, and each call ends in refreshStatus. In the
     * constructor lastClickTime is still 0, so the timing branch is skipped. Example: a click at
     * t=5000 and a call at t=5200 gives 200 < 300, so the fallback opens; zeroing lastClickTime
     * keeps a later call from matching again.
     */
    public void handleBackPress() {
        // returned within 300 ms of the USB click: open the developer options again
        if (System.currentTimeMillis() - lastClickTime < 300) {
            lastClickTime = 0;
            ToolsHelper.openDeveloperSettingsFallback(getContext());
        }
        //检测状态
        refreshStatus();
    }

    /**
     * The device type keeps only the part after the first underscore, so "x_y" becomes "y" and
     * "x_y_z" also becomes "y". The query type is the Android type, a dash, then that part. The
     * request params are the common params followed by 3, 1 and the type, in that order.
     */
    private void loadActivationTutorial() {
        String deviceType = DeviceInfo2.getDeviceType();
        if (deviceType.contains("_")) {
            String[] s = deviceType.split("_");
            deviceType = s[1];
        }
        String androidType = DeviceInfo2.getAndroidType();
        String type = androidType + "-" + deviceType;
        ApiConfig.RequestParams requestParams = new ApiConfig.RequestParams().addCommonParams()
                .withCommon().add(3)
                .add(1)
                .add(type);
        String finalUrl = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "activationTutorial", requestParams);

        // The tag comes from buildRequestKey, so it starts with this view's toString and differs
        // per instance; the cache key is built from the endpoint name alone.
        new ApiConfig.RequestBuilder()
                .setTag(buildRequestKey(HttpUtils.buildUrl("activationTutorial")))
                .setCacheable(true)
                .setShowLoading(true)
                .setKey(HttpUtils.buildUrl("activationTutorial", ""))
                .setUrl(finalUrl)
                .build()
                .execute(new ResponseCallback<ResultDataItem<PhoneCourseBean>>() {
                    // Failures are ignored, so AppState.phoneCourse stays null and the next view
                    // constructed retries the request.
                    @Override
                    public void onFailure(ResultDataItem<PhoneCourseBean> bean) {

                    }

                    @Override
                    public void onSuccess(ResultDataItem<PhoneCourseBean> bean, boolean isFromCache) {
                        // This can also run with cached data (isFromCache). Any exception here,
                        // for example from a null getData(), is logged and leaves AppState and the
                        // views unchanged. The mapping tutorial is refreshed only after a type has
                        // been picked.
                        try {
                            AppState.phoneCourse = bean.getData().getRows();
                            floatLayout.showTutorial(1, -1);
                            usbLayout.showTutorial(2, -1);
                            if (selectedType != -1) {
                                mappingLayout.showTutorial(3, selectedType);
                            }
                        } catch (Exception e) {
                            LogUtils2.logError("activationTutorial err=" + e);
                        }

                    }

                    @Override
                    public void onError(int errorCode) {
                        super.onError(errorCode);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onError(String error, int errorCode) {
                        super.onError(error, errorCode);
                    }
                });
    }


    /**
     * Joins this view's toString and every given url with commas, for example "view,urlA,urlB". It
     * records the result as a key in requestKeys and returns it; a null varargs array yields just
     * the toString part.
     */
    protected String buildRequestKey(String... urls) {
        StringBuilder urlSb = new StringBuilder(toString());
        if (urls != null) {
            for (String url : urls) {
                urlSb.append(",").append(url);
            }
        }
        String key = urlSb.toString();
        requestKeys.put(key, null);
        return key;
    }

    /**
     * Keys of the requests this view has issued; every value put here is null. The field
     * initializer runs before the constructor body, so the map exists when the constructor
     * triggers the request.
     */
    private Map<String, String> requestKeys = new HashMap<>();

    public void setDecorView(View decorView) {
        this.decorView = decorView;
    }

    /**
     * Inflates the layout into this view and configures each row through chained setters. The
     * float and USB rows show their tutorials right away, while the mapping row hides its switch
     * and waits for a selectedType.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.activate_type_select, this);
        pcLayout = (CheckConnectView) findViewById(R.id.pc_layout);
        pcLayout.setHint1(getResources().getText(R.string.computer_system).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.select_way).toString())
                .setIconBackground(R.mipmap.icon_course_windows);

        pcLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                // Each control row sets selectedType before refreshMappingLayout, so the mapping
                // tutorial matches the row just tapped.
                selectedType = 1;
                refreshMappingLayout();
                showActivateDetail(3);
            }
        });

        betopK1Layout = (CheckConnectView) findViewById(R.id.betop_k1_layout);
        betopK1Layout.setHint1(getResources().getText(R.string.betop_k1).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.select_way).toString())
                .setIconBackground(R.mipmap.icon_course_keyboard);
        betopK1Layout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                selectedType = 3;
                refreshMappingLayout();
                showActivateDetail(4);
            }
        });

        betopActivatorLayout = (CheckConnectView) findViewById(R.id.betop_activator_layout);
        betopActivatorLayout.setHint1(getResources().getText(R.string.betop_activator).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.select_way).toString())
                .setIconBackground(R.mipmap.icon_course_jihuoqi);
        betopActivatorLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                selectedType = 2;
                refreshMappingLayout();
                showActivateDetail(5);
            }
        });

        //激活
        bgActivateDetail = findViewById(R.id.bg_activate_detail);
        layoutActivateDetail = findViewById(R.id.layout_activate_detail);
        ViewUtils.findViewAndBindClick(this, R.id.btn_close, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing removes the blurred background as well as hiding the overlay, so the
                // next open blurs afresh.
                bgActivateDetail.setBackground(null);
                layoutActivateDetail.setVisibility(View.GONE);
            }
        });

        floatLayout = (CheckConnectView) findViewById(R.id.float_layout);
        floatLayout.setHint1(getResources().getText(R.string.float_permiss).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.enable).toString())
                .setIconBackground(R.mipmap.icon_course_float)
                .showTutorial(1, -1);
        floatLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                ToolsHelper.openAppDetailSettings(getContext(), null);
            }
        });

        usbLayout = (CheckConnectView) findViewById(R.id.usb_layout);
        usbLayout.setHint1(getResources().getText(R.string.usb_debug).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.enable).toString())
                .setIconBackground(R.mipmap.icon_course_usb)
                .showTutorial(2, -1);

        usbLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
                // The time is stored before leaving for developer settings, so handleBackPress can
                // tell a return within 300 ms.
                lastClickTime = System.currentTimeMillis();
                ToolsHelper.openDeveloperSettings(getContext(), null);
            }
        });

        mappingLayout = (CheckConnectView) findViewById(R.id.mapping_layout);
        mappingLayout.setHint1(getResources().getText(R.string.mapping_activate).toString())
                .setHint2Visibility(View.GONE)
                .setSwitchText(getResources().getText(R.string.enable).toString())
                .setSwitchVisibility(View.GONE)
                .setIconBackground(R.mipmap.icon_course_mapping);
        // The mapping row's switch is hidden and its click does nothing.
        mappingLayout.setOnViewClickListener(new CheckConnectView.OnViewClickListener() {
            @Override
            public void onSwitchClick() {
            }
        });
    }


    private void refreshMappingLayout() {
        mappingLayout.showTutorial(3, selectedType);
    }

    /**
     * Blurs decorView into bgActivateDetail, then shows the overlay.
     */
    private void showActivateDetail(int type) {
        BackgroundBlur.blurBackground(getContext(), decorView, bgActivateDetail);
        layoutActivateDetail.setVisibility(VISIBLE);
    }

    /**
     * With float permission granted: ADB off expands USB and collapses mapping; ADB on with no
     * socket connection expands mapping and collapses USB; ADB on with a connection starts
     * MainActivity. When permission is denied, both rows collapse and setFloatLayoutStyle(false)
     * expands the float row. The USB switch style at the end is set from ADB alone, whatever the
     * permission.
     */
    private void refreshStatus() {
        ToolsHelper.checkFloatPermission(getContext(), new ToolsHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                setFloatLayoutStyle(true);
                // A missing setting reads as the default 0; any value above 0 counts as enabled.
                boolean adbEnabled = (Settings.Secure.getInt(getContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0);
                if (!adbEnabled) {
                    usbLayout.setExpansion(true);
                    mappingLayout.setExpansion(false);
                } else {
                    //判断key注入程序有没有启动
                    if (!SocketClient.isConnect) {
                        usbLayout.setExpansion(false);
                        mappingLayout.setExpansion(true);
                    } else {
                        openMainActivity();
                    }
                }


            }

            @Override
            public void onDenied() {
                setFloatLayoutStyle(false);
                usbLayout.setExpansion(false);
                mappingLayout.setExpansion(false);
            }
        });
        boolean adbEnabled = (Settings.Secure.getInt(getContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0);
        setUsbLayoutStyle(adbEnabled);
    }


    /**
     * Otto calls this only while the view is registered, that is, between attach and detach.
     */
    @Subscribe
    public void refreshInjectStatus(InjectStatusEvent event) {
        refreshStatus();
    }

    private void openMainActivity() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Switch state 1 with the "enabled" label when ADB is on, otherwise 0 with "enable".
     */
    private void setUsbLayoutStyle(boolean adbUsable) {
        usbLayout.setSwitchState(adbUsable ? 1 : 0);
        usbLayout.setSwitchLabel(adbUsable ? getResources().getText(R.string.enabled).toString() : getResources().getText(R.string.enable).toString());
    }


    /**
     * The float row is expanded only while the permission is missing, so the user sees how to
     * grant it.
     */
    private void setFloatLayoutStyle(boolean floatPer) {
        floatLayout.setExpansion(!floatPer);
        floatLayout.setSwitchState(floatPer ? 1 : 0);
        floatLayout.setSwitchLabel(floatPer ? getResources().getText(R.string.enabled).toString() : getResources().getText(R.string.enable).toString());
    }


    /**
     * Registering on attach and unregistering on detach keep the bus subscription tied to the view
     * being on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        //注册事件
        BusProvider.register(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        //注销事件
        BusProvider.unregister(this);
        super.onDetachedFromWindow();
    }
}
