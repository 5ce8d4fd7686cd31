/*
 * Builds the device panel: it inflates its layout, fills it from the shared connection state in
 * AppState and GattManager2, and keeps it current through Otto events that arrive while the view
 * is attached. updateDeviceInfo is the central refresh: it picks the connected or not-connected
 * layout, writes the name and firmware version, and ends in updateDeviceIcon. refreshFirmware and
 * showFirmwareInfo then choose between the update row and the repair row. updateMappingModeStatus
 * drives the mapping and virtual-mapping rows from the socket connection and the inject state. The
 * handle list is fetched at construction into AppState.handleInfoList, which both the icon lookup
 * and the connect page read.
 */
package com.dortabex.center.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.FirNumChangeEvent2;
import com.dortabex.center.bean.FirmwareBean;
import com.dortabex.center.bean.HandleInfo;
import com.dortabex.center.bean.PageItem;
import com.dortabex.center.bean.SecrowsBean;
import com.dortabex.center.business.device.FirmwareManager;
import com.dortabex.center.business.device.InjectFileManager;
import com.dortabex.center.business.network.NetworkUtils;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.request.api.ApiConfig.RequestBuilder;
import com.dortabex.center.business.network.request.api.ApiConfig.RequestParams;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.BatteryEvent;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.business.otto.InjectStatusEvent;
import com.dortabex.center.business.otto.RefreshDeviceViewUIEvent;
import com.dortabex.center.business.otto.VirtualToggleChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.activity.CheckConnectActivity;
import com.dortabex.center.ui.activity.CheckHandlerActivity;
import com.dortabex.center.ui.activity.FirmwareUpdateActivity;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.activity.PCHandleWebViewActivity;
import com.dortabex.center.ui.fragment.PageNavigator;
import com.dortabex.center.ui.gatt.GattManager2;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.utils.BackgroundBlur;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.ControllerNameMapper;
import com.dortabex.center.utils.DeviceTypeManager;
import com.dortabex.center.utils.ErrorMessageUtils;
import com.dortabex.center.utils.GlideUtils;
import com.dortabex.center.utils.KeyTemplateUtils;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.ToastUtils;

import java.util.List;

/**
 * 设备信息面板：显示已连接手柄的名称、电量、固件版本，以及固件升级、检测和映射入口。
 */
public class DeviceView2 extends RelativeLayout implements View.OnClickListener {

    /**
     * Catalogue entry matched to the connected address by updateDeviceIcon. It supplies the
     * display name, the picture and the mode images, and it is passed to the web page on a panel
     * click. It is null until a match is found, and it is reset to null when the address changes.
     */
    private SecrowsBean currentSecrows;

    private ImageView deviceLogo;
    private TextView textDeviceName;
    private ImageView textArrowDeviceName;
    private View ll_layout_connect;
    private ImageView ivDeviceBtn;

    private TextView textBettery;
    private TextView versionTitle;
    /**
     * Address last rendered by updateDeviceInfo; comparing it with AppState.handleName detects a
     * device switch. Null or empty means no device, which makes refreshFirmware and the firmware
     * button do nothing.
     */
    private String deviceAddress;

    private TextView version;

    private View ll_layout_dfu;
    private TextView tvDfuNewVersion;
    private TextView dfuBtnDown;

    private View ll_layout_mapping;
    private TextView mappingButton;
    private TextView mappingTextView;
    private View mappingImageTip;

    private View ll_layout_noConnect;

    private View virtualMappingLayout;
    private TextView virtualMappingButton;
    private View virtualMappingImageTip;
    private TextView virtualTextView;
    private TextView virtualTipTextView;
    /**
     * Virtual mapping on/off switch; its state is stored under the "virtual_toggle" setting.
     */
    private SwitchButton virtualToggle;

    private View ll_layout_dfu1,check_layout;
    private TextView tvDfuNewVersion1;
    private TextView dfuBtnDown1;

    /**
     * Receives the close request after the fade-out ends; while it is null, closing only fades the
     * panel out.
     */
    private OnClosePanelListener closeListener;

    public void setCloseListener(OnClosePanelListener listener) {
        this.closeListener = listener;
    }

    /**
     * The second argument is the backdrop view that onSizeChanged blurs behind the panel.
     */
    public DeviceView2(@NonNull Context context, View bg_color) {
        this(context, null, bg_color);
    }

    public DeviceView2(@NonNull Context context, @Nullable AttributeSet attrs, View bg_color) {
        this(context, attrs, 0, bg_color);
    }

    /**
     * Backdrop view that is blurred behind this panel each time the panel's size changes.
     */
    private View bg_colorView;

    public DeviceView2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, View bg_color) {
        super(context, attrs, defStyleAttr);
        this.bg_colorView = bg_color;
        // Views must be bound before anything below runs, since every later step writes to them.
        initLayout();
        // 动画效果
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
        // Fades in from transparent over 200 ms; the close button runs the matching 200 ms
        // fade-out.
        alphaIn.setDuration(200);
        alphaIn.start();
        // Runs asynchronously, so the panel first renders from whatever AppState already holds,
        // and the callback renders it again once the handle list arrives.
        getHandleInfoFromNet();
        updateDeviceInfo();
        // Must run after updateDeviceInfo: unless the device is a simple device, it makes the
        // mapping row visible again, except when updateDeviceInfo hid it for an "E1" address.
        updateMappingModeStatus();
    }

    /**
     * Inflates the panel into this layout, caches each child view and binds clicks to onClick; the
     * virtual toggle gets its own listener and has its saved state restored.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_device_anim2, this);

        // 面板根布局
        ViewUtils.findViewAndBindClick(this, R.id.device_layout, this);

        // 面板箭头
        textArrowDeviceName = (ImageView) ViewUtils.findView(this, R.id.iv_device_arrow);

        // 连接区域
        ll_layout_connect = (View) ViewUtils.findView(this, R.id.layout_connect);
        ivDeviceBtn = (ImageView) ViewUtils.findView(this, R.id.iv_device_icon);
        textDeviceName = (TextView) ViewUtils.findView(this, R.id.tv_device_name);
        textBettery = (TextView) ViewUtils.findView(this, R.id.tv_device_battery);
        version = (TextView) ViewUtils.findView(this, R.id.tv_device_version);

        // 固件升级
        ll_layout_dfu = (View) ViewUtils.findView(this, R.id.layout_dfu);
        tvDfuNewVersion = (TextView) ViewUtils.findView(this, R.id.tv_dfu_newVersion);
        // btn_dfu and btn_dfu1 share one click case in onClick; only their row and label differ.
        dfuBtnDown = (TextView) ViewUtils.findViewAndBindClick(this, R.id.btn_dfu, this);

        // 固件修复
        ll_layout_dfu1 = (View) ViewUtils.findView(this, R.id.layout_dfu1);
        tvDfuNewVersion1 = (TextView) ViewUtils.findView(this, R.id.tv_dfu_newVersion1);
        dfuBtnDown1 = (TextView) ViewUtils.findViewAndBindClick(this, R.id.btn_dfu1, this);

        // 映射板块
        ll_layout_mapping = (View) ViewUtils.findViewAndBindClick(this, R.id.layout_mapping, this);
        mappingButton = (TextView) ViewUtils.findView(this, R.id.btn_mapping);
        mappingImageTip = (View) ViewUtils.findView(this, R.id.image_mapping);
        mappingTextView = (TextView) ViewUtils.findView(this, R.id.textView);

        // 测试手柄
        check_layout = (View) ViewUtils.findView(this, R.id.layout_check);
        ViewUtils.findViewAndBindClick(this, R.id.btn_check, this);

        // 连接手柄
        ll_layout_noConnect = (View) ViewUtils.findView(this, R.id.layout_noConnect);
        ViewUtils.findViewAndBindClick(this, R.id.btn_connect, this);

        // 虚拟按位映射板块
        virtualMappingLayout = (View) ViewUtils.findViewAndBindClick(this, R.id.layout_virtual_mapping, this);
        virtualMappingButton = (TextView) ViewUtils.findView(this, R.id.btn_virtual_mapping);
        virtualMappingImageTip = (View) ViewUtils.findView(this, R.id.image_virtual_mapping);
        virtualTextView = (TextView) ViewUtils.findView(this, R.id.virtual_textView);
        virtualTipTextView = (TextView) ViewUtils.findView(this, R.id.virtual_tip);
        virtualToggle = (SwitchButton) ViewUtils.findView(this, R.id.cb_virtual_toggle);
        // Registered before the saved state is restored below; every view this listener touches is
        // already bound by this point.
        virtualToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the choice and swaps the thumb image. It then reports the new status
                // through the socket client, refreshes the tip text and posts
                // VirtualToggleChangeEvent for other subscribers.
                if (isChecked) {
                    virtualToggle.setThumbDrawable(getResources().getDrawable(R.mipmap.activation_state));
                    SettingsStore.getInstance().putBoolean("virtual_toggle", true);
                } else {
                    virtualToggle.setThumbDrawable(getResources().getDrawable(R.drawable.bg_key_view_switch_inner));
                    SettingsStore.getInstance().putBoolean("virtual_toggle", false);
                }
                SocketClient.getInstance().sendDeviceStatus2Java();
                updateMappingModeStatus();
                BusProvider.post(new VirtualToggleChangeEvent());
            }
        });

        // Defaults to on when nothing has been stored yet.
        boolean virtualToggleChecked = SettingsStore.getInstance().getBoolean("virtual_toggle", true);
        virtualToggle.setCheckedImmediately(virtualToggleChecked);

        // 设备类型设置入口
        deviceTypeSettingLayout = (View) ViewUtils.findViewAndBindClick(this, R.id.device_type_setting_layout, this);
        deviceTypeSettingText = (TextView) ViewUtils.findView(this, R.id.device_type_setting_textview);

        // 关闭按钮
        ViewUtils.findViewAndBindClick(this, R.id.iv_close_icon, this);
    }

    private View deviceTypeSettingLayout;
    private TextView deviceTypeSettingText;

    /**
     * Blurs the backdrop again whenever the panel is laid out at a new size, including the first
     * layout, so the blur matches the panel area.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        BackgroundBlur.blurBackground(getContext(), bg_colorView, this);
    }

    /**
     * Fetches the controller catalogue with common, signed parameters and stores its rows in
     * AppState.handleInfoList for the icon lookup and the connect page.
     */
    private void getHandleInfoFromNet(){
        RequestParams params = new RequestParams().addCommonParams().withCommon();
        String url = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "handlelist", params);

        // Key and tag use the unsigned handlelist URL, while the request goes to the signed URL.
        // Results are cached for 10*60*1000 = 600,000 ms, ten minutes, and a refresh is not
        // forced.
        new RequestBuilder()
                .setKey(HttpUtils.buildUrl("handlelist", ""))
                .setCacheable(true)
                .setForceRefresh(false)
                .setTag(HttpUtils.buildUrl("handlelist", ""))
                .setCacheDuration(10*60*1000)
                .setUrl(url)
                .build()
                .execute(new ResponseCallback<PageItem<HandleInfo>>() {
                    @Override
                    public void onSuccess(PageItem<HandleInfo> result, boolean isCache) {
                        // Replaces the shared list; cached responses arrive here as well, so the
                        // panel renders again for cached and fresh data alike.
                        AppState.handleInfoList=result.getData().getRows();
                        LogUtils2.logDebug("#########result11122",""+new Gson().toJson(AppState.handleInfoList));
                        //更新
                        updateDeviceIcon();
                        updateDeviceInfo();
                    }

                    @Override
                    public void onError(String msg, int code) {
                        super.onError(msg,code);
                        LogUtils2.logDebug("#########result111",""+ ErrorMessageUtils.getErrorMessage(msg));
                    }

                    @Override
                    public void onFailure(PageItem<HandleInfo> result) {
                        // Shows the message carried by the failed result.
                        ToastUtils.showToast(result.getMsg());
                    }
                });

    }



    /**
     * Chooses the device image: a catalogue picture, a per-mode image keyed by
     * GattManager2.pendingCount, a bundled shell image for KP70 models, or a bundled default.
     */
    private void updateDeviceIcon() {
        String address = AppState.handleName;
        LogUtils2.logDebug("DeviceView2###" + address);
        // With no connected name or no catalogue yet, the icon is cleared rather than left showing
        // a previous device.
        if(TextUtils.isEmpty(address)
                || AppState.handleInfoList==null){
            ivDeviceBtn.setImageDrawable(null);
            return;
        }
        if (AppState.handleInfoList!=null&&AppState.handleInfoList.size()>0) {
            // Only the first catalogue row's entries are searched here, while toConnectPage passes
            // up to four rows.
            HandleInfo handleInfo = AppState.handleInfoList.get(0);
            if(handleInfo!=null) {
                List<SecrowsBean> secrowsBeanList = handleInfo.getSecrows();
                for (SecrowsBean secrows : secrowsBeanList) {
                    String databaseName = secrows.getIdentification();
                    // The first entry whose identification is a substring of the address wins,
                    // e.g. identification "T1" matches any address containing "T1". If nothing
                    // matches, currentSecrows keeps the value from an earlier call for the same
                    // address; updateDeviceInfo clears it when the address changes.
                    if (!TextUtils.isEmpty(databaseName) && address.contains(databaseName)) {
                        currentSecrows = secrows;
                        // On other devices the catalogue picture is final. On KP high-end devices
                        // the loop breaks instead, so the mode list below can pick a mode-specific
                        // image.
                        if (!BluetoothUtils.isKpHighEnd()) {
                            GlideUtils.loadRoundedImageNoPlaceholder(ivDeviceBtn, secrows.getPic(), 20);
                            return;
                        }
                        break;
                    }
                }
            }
        }

        // currentSecrows may come from this call's match or from an earlier call for the same
        // address.
        List<SecrowsBean.HandleMod> handleModList= currentSecrows!=null?currentSecrows.getHandleModList():null;

        if (handleModList != null && handleModList.size()>0) {
            // A non-high-end device with a match has already returned above. The else branch
            // therefore runs only with a currentSecrows kept from an earlier call, and it shows
            // the default image.
            if (BluetoothUtils.isKpHighEnd()) {
                int mode = GattManager2.pendingCount;
                boolean need=true;
                // The mode number is compared as a decimal string with each target: pendingCount 3
                // becomes "3" and selects the entry whose target is "3". The first equal target
                // wins.
                for (int i = 0; i < handleModList.size(); i++) {
                    SecrowsBean.HandleMod handleMod = handleModList.get(i);
                    //后台十进制
                    if ((mode + "").equals(handleMod.getTarget())) {
                        GlideUtils.loadRoundedImageNoPlaceholder(ivDeviceBtn, handleMod.getImage(), 20);
                        need=false;
                        break;
                    }
                }
                // No target matched the current mode, so the entry's general picture is used.
                if(need){
                    GlideUtils.loadRoundedImageNoPlaceholder(ivDeviceBtn, currentSecrows.getPic(), 20);
                }
            } else {
                ivDeviceBtn.setImageResource(R.mipmap.icon_beitong_device_default); //默认
            }
        } else {
            // Without mode images, KP70A and KP70B map pendingCount 1 to 6 onto bundled shell
            // images. Any other value, such as 0, falls back to the catalogue picture and then to
            // the KP70 default.
            if (BluetoothUtils.isKP70A() || BluetoothUtils.isKP70B()) {
                int mode = GattManager2.pendingCount;
                if (mode == 1) {
                    ivDeviceBtn.setImageResource(R.mipmap.icon_kp70_face_shell_1); //默认
                } else if (mode == 2) {
                    ivDeviceBtn.setImageResource(R.mipmap.icon_kp70_face_shell_2); //默认
                } else if (mode == 3) {
                    ivDeviceBtn.setImageResource(R.mipmap.icon_kp70_face_shell_3); //默认
                } else if (mode == 4) {
                    ivDeviceBtn.setImageResource(R.mipmap.icon_kp70_face_shell_4); //默认
                } else if (mode == 5) {
                    ivDeviceBtn.setImageResource(R.mipmap.icon_kp70_face_shell_5); //默认
                } else if (mode == 6) {
                    ivDeviceBtn.setImageResource(R.mipmap.icon_kp70_face_shell_6); //默认
                }else if(currentSecrows!=null && !TextUtils.isEmpty( currentSecrows.getPic())){
                    GlideUtils.loadRoundedImageNoPlaceholder(ivDeviceBtn,currentSecrows.getPic(), 20);
                }else {
                    ivDeviceBtn.setImageResource(R.mipmap.icon_kp70_defualt_0); //默认
                }
            } else {
                // Other devices show the catalogue picture when one exists, otherwise the bundled
                // default.
                if(currentSecrows!=null && !TextUtils.isEmpty( currentSecrows.getPic())){
                    GlideUtils.loadRoundedImageNoPlaceholder(ivDeviceBtn,currentSecrows.getPic(), 20);
                }else {
                    ivDeviceBtn.setImageResource(R.mipmap.icon_beitong_device_default); //默认
                }
            }
        }
    }

    /**
     * Renders the panel again from AppState.handleName and the GattManager2 fields, then refreshes
     * the icon. It is called at construction, after the catalogue loads, and on device, info and
     * refresh events.
     */
    private void updateDeviceInfo() {
        // A different address invalidates the matched catalogue entry, so a name or picture from
        // the previous device is not shown.
        if (!TextUtils.equals(deviceAddress, AppState.handleName)) {
            currentSecrows = null;
        }
        deviceAddress = AppState.handleName;

        // No device: the connect prompt and the virtual mapping row are shown; the other rows keep
        // their previous visibility.
        if (TextUtils.isEmpty(deviceAddress)) {
            ll_layout_connect.setVisibility(View.GONE);
            ll_layout_noConnect.setVisibility(View.VISIBLE);
            virtualMappingLayout.setVisibility(View.VISIBLE);
        } else {
            ll_layout_connect.setVisibility(View.VISIBLE);
            ll_layout_noConnect.setVisibility(View.GONE);
            virtualMappingLayout.setVisibility(View.GONE);
            deviceTypeSettingLayout.setVisibility(View.GONE); // 已连接设备隐藏通用手柄设置入口
            // Betop-named devices get firmware, battery and version details; all other devices
            // take the generic branch below.
            if (BluetoothUtils.isBetopDeviceName(deviceAddress)) {
                ll_layout_dfu.setVisibility(View.VISIBLE);
                check_layout.setVisibility(BluetoothUtils.isPcHandle(deviceAddress)?View.GONE:View.VISIBLE);

                // Reads currentSecrows as the previous updateDeviceIcon call left it, because this
                // method refreshes the icon only at its end. After an address change it is null
                // here, so the address-derived name is used.
                if(currentSecrows!=null&&!TextUtils.isEmpty(currentSecrows.getTypename())){
                    textDeviceName.setText(currentSecrows.getTypename());
                }else {
                    String deviceTitle = ControllerNameMapper.getControllerName(deviceAddress);
                    textDeviceName.setText(deviceTitle);
                }

                // Addresses containing "E1" show neither the battery label nor the mapping row,
                // and updateMappingModeStatus keeps that row hidden for them.
                if(deviceAddress.contains("E1")){
                    textBettery.setVisibility(GONE);
                    ll_layout_mapping.setVisibility(GONE);
                }else {
                    textBettery.setVisibility(VISIBLE);
                    ll_layout_mapping.setVisibility(VISIBLE);
                }

                textArrowDeviceName.setVisibility(BluetoothUtils.isPcHandle(deviceAddress)?View.VISIBLE:View.GONE);
                version.setVisibility(VISIBLE);
                // Both values are hexadecimal strings: firmwareNumber "1A" with rawVersion "3"
                // gives "26.3". With an empty rawVersion, a non-PC handle shows "26.0" and a PC
                // handle shows GattManager2.versionText as it is.
                String firmwareNumber = GattManager2.firmwareNumber;
                String rawVersion = GattManager2.rawVersion;
                // No firmware number yet: addresses containing "2585N2" but not "2585N2S" show a
                // fixed "1.0", and the others show the unknown text.
                if (TextUtils.isEmpty(firmwareNumber)) {
                    if(deviceAddress.contains("2585N2")&&!deviceAddress.contains("2585N2S")){
                        version.setText(getResources().getString(R.string.cur_firmware_version, "1.0"));
                    }else {
                        version.setText(getResources().getString(R.string.cur_firmware_version, getResources().getText(R.string.unknown)));
                    }
                } else {
                    if (TextUtils.isEmpty(rawVersion)) {
                        if(BluetoothUtils.isPcHandle(deviceAddress)){
                            version.setText(getResources().getString(R.string.cur_firmware_version, GattManager2.versionText));
                        }else {
                            version.setText(getResources().getString(R.string.cur_firmware_version, Integer.parseInt(firmwareNumber, 16)+".0"));
                        }
                    } else {
                        version.setText(getResources().getString(R.string.cur_firmware_version,
                                Integer.parseInt(firmwareNumber, 16) + "." + Integer.parseInt(rawVersion, 16)));
                    }
                }
                // The battery reading is not written here; the label changes only through
                // refreshBatteryStats.
                GattManager2.getInstance().queryBattery();
                // ll_layout_dfu was made visible above; refreshFirmware, through showFirmwareInfo,
                // then hides it or swaps it for the repair row.
                refreshFirmware();
            }else {
                // Generic controllers show the raw address as their name and have no firmware,
                // battery or version rows.
                ll_layout_mapping.setVisibility(VISIBLE);
                check_layout.setVisibility(VISIBLE);
                ll_layout_dfu.setVisibility(View.GONE);
                ll_layout_dfu1.setVisibility(View.GONE);
                textBettery.setVisibility(GONE);
                version.setVisibility(GONE);
                textDeviceName.setText(deviceAddress);
                // 通用手柄显示手柄设置入口
                if (DeviceTypeManager.getDeviceType(AppState.handleName) == -1) {
                    deviceTypeSettingLayout.setVisibility(GONE);
                } else {
                    deviceTypeSettingLayout.setVisibility(VISIBLE);
                    deviceTypeSettingText.setText(AppState.handleType == 3
                            ? getResources().getText(R.string.joystick_single)
                            : getResources().getText(R.string.joystick_convent));
                }
            }
        }
        updateDeviceIcon();
    }

    /**
     * Shows the cached firmware record at once, then replaces it with the result of an
     * asynchronous upgrade check. It does nothing without a connected address, and an address with
     * no resolved device type hides both firmware rows.
     */
    public void refreshFirmware() {
        if (!TextUtils.isEmpty(deviceAddress)) {
            final String deviceType = FirmwareManager.getInstance().resolveDeviceType(deviceAddress);
            if (!TextUtils.isEmpty(deviceType)) {
                FirmwareBean cached = FirmwareManager.getCachedFirmware(deviceType);
                showFirmwareInfo(cached);
                FirmwareManager.checkUpgrade(deviceType, false, new FirmwareManager.CheckCallback() {
                    @Override
                    public void onUpdateAvailable(FirmwareBean firmware) {
                        showFirmwareInfo(firmware);
                    }

                    @Override
                    public void onNoUpdate() {
                        // No newer firmware: the cached record is read and shown again, so the
                        // repair row can appear when the versions are equal, and
                        // FirNumChangeEvent2 is posted to subscribers.
                        FirmwareBean current = FirmwareManager.getCachedFirmware(deviceType);
                        showFirmwareInfo(current);
                        BusProvider.post(new FirNumChangeEvent2());
                    }
                });
            } else {
                showFirmwareInfo(null);
            }
        }
    }

    /**
     * Puts the mapping and virtual mapping rows into one of three states. Without a socket
     * connection they offer mapping. When connected with an outdated inject file they offer an
     * update showing the new version. When connected and current they show activated plus the
     * virtual toggle. PC keyboards leave the rows untouched.
     */
    private void updateMappingModeStatus() {
        if (BluetoothUtils.isPcKeyboard()) {
            return;
        } else {
            // Shows a row that was hidden elsewhere, except for "E1" addresses; a null
            // deviceAddress counts as not E1.
            if (ll_layout_mapping.getVisibility() != View.VISIBLE
                    && (deviceAddress == null || !deviceAddress.contains("E1"))) {
                ll_layout_mapping.setVisibility(View.VISIBLE);
            }
            // This state is refreshed again on InjectStatusEvent and whenever the virtual toggle
            // changes.
            if (SocketClient.isConnect) {
                if (InjectFileManager.getInstance().isInjectOutdated()) {
                    // 映射有更新
                    mappingButton.setBackgroundResource(R.drawable.bg_000000_stroke3_r10);
                    mappingButton.setTextColor(getResources().getColorStateList(R.color.cl_while));
                    mappingButton.setText(KeyTemplateUtils.getString(R.string.update));
                    mappingTextView.setText(getResources().getString(R.string.mapping_update_text, " V" + SocketClient.injectVersionName));
                    mappingButton.setEnabled(true);
                    mappingButton.setVisibility(VISIBLE);
                    mappingImageTip.setVisibility(GONE);

                    virtualMappingButton.setBackgroundResource(R.drawable.bg_000000_stroke3_r10);
                    virtualMappingButton.setTextColor(getResources().getColorStateList(R.color.cl_while));
                    virtualMappingButton.setText(KeyTemplateUtils.getString(R.string.update));
                    virtualMappingButton.setEnabled(true);
                    virtualMappingButton.setVisibility(VISIBLE);
                    virtualToggle.setVisibility(GONE);
                    virtualTextView.setText(getResources().getString(R.string.mapping_update_text, " V" + SocketClient.injectVersionName));
                    virtualTipTextView.setText(getResources().getText(R.string.reactivate_tip));
                } else {
                    // 映射已激活
                    mappingButton.setTextColor(getResources().getColorStateList(R.color.color_bf834e));
                    mappingButton.setText(KeyTemplateUtils.getString(R.string.actived));
                    mappingTextView.setText(getResources().getString(R.string.mapping_high_level) + " V" + SocketClient.injectVersionName);
                    // Activated state: the button is cleared, disabled and hidden, and the tick
                    // image takes its place.
                    mappingButton.setBackground(null);
                    mappingButton.setEnabled(false);
                    mappingButton.setVisibility(GONE);
                    mappingImageTip.setVisibility(VISIBLE);

                    virtualMappingButton.setTextColor(getResources().getColorStateList(R.color.color_bf834e));
                    virtualMappingButton.setText(KeyTemplateUtils.getString(R.string.actived));
                    virtualMappingButton.setBackground(null);
                    virtualMappingButton.setEnabled(false);
                    virtualMappingButton.setVisibility(GONE);
                    virtualToggle.setVisibility(View.VISIBLE);
                    virtualTextView.setText(getResources().getString(R.string.virtual_button));
                    // The tip text follows the toggle: checked shows the disable hint, unchecked
                    // shows the enable hint.
                    if (virtualToggle.isChecked()) {
                        virtualTipTextView.setText(getResources().getText(R.string.disable_mapping_tip));
                    } else {
                        virtualTipTextView.setText(getResources().getText(R.string.enable_mapping_tip));
                    }
                }
            } else {
                // Not connected: both buttons invite mapping, and the toggle stays hidden until a
                // connection exists.
                mappingButton.setBackgroundResource(R.drawable.bg_000000_stroke3_r10);
                mappingButton.setTextColor(getResources().getColorStateList(R.color.cl_while));
                mappingButton.setText(KeyTemplateUtils.getString(R.string.mapping));
                mappingTextView.setText(R.string.mapping_high_level);
                mappingButton.setEnabled(true);
                mappingButton.setVisibility(VISIBLE);
                mappingImageTip.setVisibility(GONE);

                virtualMappingButton.setBackgroundResource(R.drawable.bg_000000_stroke3_r10);
                virtualMappingButton.setTextColor(getResources().getColorStateList(R.color.cl_while));
                virtualMappingButton.setText(KeyTemplateUtils.getString(R.string.mapping));
                virtualMappingButton.setEnabled(true);
                virtualMappingButton.setVisibility(VISIBLE);
                virtualToggle.setVisibility(GONE);
                virtualTextView.setText(getResources().getString(R.string.virtual_button));
                virtualTipTextView.setText(getResources().getText(R.string.virtual_tip));
            }
        }
    }

    /**
     * Compares the connected firmware with a server record and shows the update row, the repair
     * row or neither. Device numbers are hexadecimal: a current "0C" is 12, so server 12 shows
     * repair, server 13 shows update and server 11 hides both. An empty current number shows
     * update, and a null record hides both rows.
     */
    private void showFirmwareInfo(FirmwareBean firmwareBean) {
        String curNum = GattManager2.getInstance().getFirmwareNumber(); //固件
        if (firmwareBean == null) {
            ll_layout_dfu.setVisibility(View.GONE);
            ll_layout_dfu1.setVisibility(View.GONE);
        } else {
            // getFirmwareNum is parsed as a decimal integer; a non-numeric value throws
            // NumberFormatException here.
            int bujianNumInt = Integer.valueOf(firmwareBean.getFirmwareNum());
            // Sub-version for the label: the record's USB number, or, when that is empty, the
            // device's hexadecimal rawVersion converted to decimal, so "0A" becomes "10".
            String bujianRawVersion = firmwareBean.getUsbFirmwareNum();
            if(TextUtils.isEmpty(bujianRawVersion)){
                bujianRawVersion=GattManager2.rawVersion;
                if(!TextUtils.isEmpty(bujianRawVersion)){
                    bujianRawVersion=String.valueOf(Integer.parseInt(bujianRawVersion, 16));
                }
            }

            if (!TextUtils.isEmpty(curNum) && Integer.valueOf(curNum,16) >= bujianNumInt) { //已是最新
                if(Integer.valueOf(curNum,16) != bujianNumInt)
                {
                    ll_layout_dfu.setVisibility(View.GONE);
                    ll_layout_dfu1.setVisibility(View.GONE);
                    return;
                }
                // Equal versions: the selected state is set on the whole panel, and the repair row
                // replaces the update row.
                setSelected(true);
                dfuBtnDown.setText(KeyTemplateUtils.getString(R.string.repair)); //显示修复按钮
                dfuBtnDown1.setText(KeyTemplateUtils.getString(R.string.repair)); //显示修复按钮
                ll_layout_dfu1.setVisibility(View.VISIBLE);
                ll_layout_dfu.setVisibility(View.GONE);
            } else { //非最新，需要更新
                // Older or unknown current version: the update row is shown and the selected state
                // is cleared.
                setSelected(false);
                dfuBtnDown.setText(KeyTemplateUtils.getString(R.string.update));
                dfuBtnDown1.setText(KeyTemplateUtils.getString(R.string.update));
                ll_layout_dfu.setVisibility(View.VISIBLE);
                ll_layout_dfu1.setVisibility(View.GONE);
            }
            // The label is the server number plus the sub-version, so 12 with "10" gives "12.10",
            // or "12.0" when there is no sub-version. It is not reached when the device is newer
            // than the record.
            tvDfuNewVersion.setText(getResources().getString(R.string.dfu_new_version, TextUtils.isEmpty(bujianRawVersion)?bujianNumInt+".0":bujianNumInt+"."+ Integer.valueOf(bujianRawVersion))); //显示最新的内部版本
            tvDfuNewVersion1.setText(getResources().getString(R.string.dfu_new_version, TextUtils.isEmpty(bujianRawVersion)?bujianNumInt+".0":bujianNumInt+"."+Integer.valueOf(bujianRawVersion))); //显示最新的内部版本
        }

    }

    /**
     * Shows the battery icon for a level from BatteryEvent. A level of 0 or below hides it, and a
     * level that arrives while GattManager2 reports no connection is ignored, leaving the label as
     * it was.
     */
    private void updateBatteryLevel(int battery) {
        // 部分设备不显示电量
        if (BluetoothUtils.isPcKeyboard()) {
            textBettery.setVisibility(GONE);
            return;
        }
        if (!GattManager2.getInstance().isConnected()) {
            return;
        }
        if (battery <= 0) { //不显示电量
            textBettery.setVisibility(GONE);
            return;
        } else {
            textBettery.setVisibility(VISIBLE);
        }
        Drawable drawableBattery = null;
        // The ranges do not overlap, so any positive level sets exactly one icon: 1 to 20 uses
        // battery_1, 21 to 50 battery_2, 51 to 75 battery_3 and above 75 battery_4. For example,
        // 60 gives battery_3.
        if (battery <= 20) {
            drawableBattery = getResources().getDrawable(R.mipmap.battery_1);
            // setCompoundDrawables draws using the bounds set here rather than the intrinsic size,
            // and the top edge is placed at 2 instead of 0.
            drawableBattery.setBounds(0, 2, drawableBattery.getIntrinsicWidth(),
                    drawableBattery.getIntrinsicHeight());
            textBettery.setCompoundDrawables(null, null, drawableBattery, null);
        }
        if (battery > 20 && battery <= 50) {
            drawableBattery = getResources().getDrawable(R.mipmap.battery_2);
            drawableBattery.setBounds(0, 2, drawableBattery.getIntrinsicWidth(),
                    drawableBattery.getIntrinsicHeight());
            textBettery.setCompoundDrawables(null, null, drawableBattery, null);
        }
        if (battery > 50 && battery <= 75) {
            drawableBattery = getResources().getDrawable(R.mipmap.battery_3);
            drawableBattery.setBounds(0, 2, drawableBattery.getIntrinsicWidth(),
                    drawableBattery.getIntrinsicHeight());
            textBettery.setCompoundDrawables(null, null, drawableBattery, null);
        }
        if (battery > 75) {
            drawableBattery = getResources().getDrawable(R.mipmap.battery_4);
            drawableBattery.setBounds(0, 2, drawableBattery.getIntrinsicWidth(),
                    drawableBattery.getIntrinsicHeight());
            textBettery.setCompoundDrawables(null, null, drawableBattery, null);
        }
    }

    @Override
    public void onClick(View view) {
        // Routes each bound view to its action; ids without a case do nothing.
        switch (view.getId()) {
            case R.id.device_layout:
                // Only a PC handle opens the web page; currentSecrows is passed as the extra and
                // may be null if no catalogue entry matched.
                if (BluetoothUtils.isPcHandle(deviceAddress)) {
                    Intent intent = new Intent(getContext(), PCHandleWebViewActivity.class);
                    intent.putExtra("secrows", currentSecrows);
                    getContext().startActivity(intent);
                }
                break;
            case R.id.iv_close_icon:
                // 关闭按钮：淡出动画后收起面板
                ObjectAnimator alphaOut = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
                // The fade-out mirrors the 200 ms fade-in. The listener is added after start but
                // still receives onAnimationEnd when the fade finishes, and only then is the close
                // listener called.
                alphaOut.setDuration(200);
                alphaOut.start();
                alphaOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        notifyClose();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                break;
            case R.id.btn_check:
                selectHandleToCheck();
                break;
            case R.id.btn_connect:
                toConnectPage();
                break;
            case R.id.btn_dfu:
            case R.id.btn_dfu1:
                    // Firmware update routing by address substring. The first list opens the
                    // shared firmware update page, and BD3IN with chip number "02" is caught there
                    // before the BD3IN branch below. BD3NH and other BD3IN devices open
                    // FirmwareUpdateActivity with a type that depends on chip "01". Addresses that
                    // match none of these do nothing.
                    if(!TextUtils.isEmpty(deviceAddress)){
                        if(deviceAddress.contains("W1")
                                || deviceAddress.contains("K1")
                                || deviceAddress.contains("E1")
                                || deviceAddress.contains("BETOP 2585N2S")
                                || deviceAddress.contains("G1")
                                || deviceAddress.contains("H1")
                                ||(deviceAddress.contains("BD3IN") && "02".equals(GattManager2.getInstance().getChipNumber()))
                                ||deviceAddress.contains("BTP-T1")
                                ||deviceAddress.contains("BD3S")
                                ||deviceAddress.contains("BTP-H2")
                                ||deviceAddress.contains("BTP-G2")
                                ||deviceAddress.contains("A1N2")
                                ||deviceAddress.contains("2650NS")
                        ){
                            PageNavigator.showFirmwareUpdate(getContext(), deviceAddress);
                        }else if(deviceAddress.contains("BD3NH")){
                            // Chip "01" gets "newp1"; any other value, including null, gets "p1".
                            if ("01".equals(GattManager2.getInstance().getChipNumber())) {
                                getContext().startActivity(getIntent("newp1", FirmwareUpdateActivity.class));
                            }else{
                                getContext().startActivity(getIntent("p1", FirmwareUpdateActivity.class));
                            }
                        }else if(deviceAddress.contains("BD3IN")){
                            // Chip "01" gets "oldtwobdn3"; any other chip reaching this point gets
                            // "bdn3", since "02" was routed above.
                            if ("01".equals(GattManager2.getInstance().getChipNumber())) {
                                getContext().startActivity(getIntent("oldtwobdn3", FirmwareUpdateActivity.class));
                            }else{
                                getContext().startActivity(getIntent("bdn3", FirmwareUpdateActivity.class));
                            }
                        }
                    }
                break;
            case R.id.device_type_setting_layout:
                // The cast requires the panel to be created with an Activity context; any other
                // context type throws ClassCastException here.
                DeviceTypeManager.showDeviceTypePopup((Activity) getContext(), null);
                break;
            case R.id.layout_mapping:
                // Both mapping rows behave the same way. Without a socket connection the check
                // page opens; with an outdated inject file it opens with tag 1; when the file is
                // already current the click does nothing.
                if (!SocketClient.isConnect) {
                    // MainActivity.transitionPending is set before each launch from these rows.
                    MainActivity.transitionPending = true;
                    CheckConnectActivity.start(getContext(), getResources().getText(R.string.you_need).toString(), 5, "");
                } else if (InjectFileManager.getInstance().isInjectOutdated()) {
                    MainActivity.transitionPending = true;
                    CheckConnectActivity.startWithTag(getContext(), getResources().getText(R.string.you_need).toString(),
                            5, "", 1);
                }
                break;
            case R.id.layout_virtual_mapping:
                if (!SocketClient.isConnect) {
                    MainActivity.transitionPending = true;
                    CheckConnectActivity.start(getContext(), getResources().getText(R.string.you_need).toString(), 5, "");
                } else if (InjectFileManager.getInstance().isInjectOutdated()) {
                    MainActivity.transitionPending = true;
                    CheckConnectActivity.startWithTag(getContext(), getResources().getText(R.string.you_need).toString(),
                            5, "", 1);
                }
                break;
        }
    }

    /**
     * Builds an intent on the application context that carries the handler type under
     * "handlerType"; callers start it from the view's own context.
     */
    private Intent getIntent(String type,Class target) {
        Intent intent = new Intent(ZApplication.getAppContext(), target);
        intent.putExtra("handlerType", type);
        return intent;
    }

    /**
     * With more than one device, the user first picks which handle to test; otherwise the check
     * page opens directly.
     */
    private void selectHandleToCheck() {
        if (BluetoothUtils.hasMultipleDevices()) {
            PageNavigator.showHandleSelect(ZApplication.getAppContext());
        } else {
            getContext().startActivity(new Intent(getContext(), CheckHandlerActivity.class));
        }
    }

    /**
     * Opens the connect page with up to four catalogue rows as serializable extras: index 0 as
     * "data", 1 as "datawuota", 2 as "datayouota" and 3 as "datagatt". A list of two rows passes
     * only the first two keys. Without the catalogue or a network, a toast is shown instead, and
     * any exception is logged and not rethrown.
     */
    private void toConnectPage() {
        try {
            if (AppState.handleInfoList == null || !NetworkUtils.isNetworkAvailable()) {
                ToastUtils.showToast(KeyTemplateUtils.getString(R.string.check_network));
                return;
            }
            Bundle bundle = new Bundle();
            if (AppState.handleInfoList.size() >= 1) {
                bundle.putSerializable("data", AppState.handleInfoList.get(0));
            }
            if (AppState.handleInfoList.size() >= 4) {
                bundle.putSerializable("datagatt", AppState.handleInfoList.get(3));
            }
            if (AppState.handleInfoList.size() >= 3) {
                bundle.putSerializable("datayouota", AppState.handleInfoList.get(2));
            }
            if (AppState.handleInfoList.size() >= 2) {
                bundle.putSerializable("datawuota", AppState.handleInfoList.get(1));
            }
            PageNavigator.showConnectPage(getContext(),bundle);
        } catch (Exception e) {
            LogUtils2.logError("toConnectPage",""+e.getMessage());
        }
    }

    /**
     * This is the only caller of onClosePanel, and it passes null as the view argument.
     */
    private void notifyClose() {
        if (closeListener != null) {
            closeListener.onClosePanel(null);
        }
    }

    /**
     * Called once per completed close fade; the argument is always null when the call comes from
     * this class.
     */
    public interface OnClosePanelListener {
        void onClosePanel(View btnView);
    }

    /**
     * Otto delivers these only while the panel is registered, between onAttachedToWindow and
     * onDetachedFromWindow, which is why the constructor renders the initial state directly.
     */
    @Subscribe
    public void deviceChangeByOtto(DeviceChangeEvent event) {
        updateDeviceInfo();
    }

    @Subscribe
    public void injectStatusChangeByOtto(InjectStatusEvent event) {
        // Changes in inject file state affect only the mapping rows, not the device details.
        updateMappingModeStatus();
    }

    /**
     * Device, info and refresh events all lead to the same full render.
     */
    @Subscribe
    public void deviceInfoChangeByOtto(BleINFChangeEvent event) {
        updateDeviceInfo();
    }

    @Subscribe
    public void refreshDeviceUI(RefreshDeviceViewUIEvent event){
        updateDeviceInfo();
    }

    @Subscribe
    public void refreshBatteryStats(BatteryEvent event){
        // The level from the event is passed to updateBatteryLevel unchanged.
        updateBatteryLevel(event.getBattery());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration ties event delivery to window attachment, so a detached panel receives no
        // updates.
        BusProvider.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering first stops event delivery before the rest of the detach runs.
        BusProvider.unregister(this);
        super.onDetachedFromWindow();
    }
}
