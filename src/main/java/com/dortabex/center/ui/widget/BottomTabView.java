/*
 * A bottom bar with a game tab, a settings tab and a connection tab. The connection tab's
 * background, label and icon show the current controller and service state. Taps are passed as
 * indexes 0, 1 and 2 to a single OnTabClickListener, and taps on the first two also move the
 * selected highlight. refreshStatus reads AppState.handleName and handleType,
 * SocketClient.isConnect, the "virtual_toggle" setting and InjectFileManager. checkFirmware stores
 * a result in tabState through a callback and then redraws. The view listens on the Otto bus only
 * while attached, and each event redraws the tab; device events also recheck firmware.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.bean.FirmwareBean;
import com.dortabex.center.application.AppState;
import com.dortabex.center.business.device.FirmwareManager;
import com.dortabex.center.business.device.InjectFileManager;
import com.dortabex.center.business.otto.BleINFChangeEvent;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.DeviceChangeEvent;
import com.dortabex.center.business.otto.InjectStatusEvent;
import com.dortabex.center.business.otto.SubClassChangeEvent;
import com.dortabex.center.business.otto.VirtualToggleChangeEvent;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.inject.SocketClient;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.BluetoothUtils;

public class BottomTabView extends LinearLayout implements View.OnClickListener {
    private View gameTab, settingTab;

    private View connectTab;
    private TextView statusText;
    private ImageView statusIcon;
    /**
     * Set to 1 by the firmware callback when an update exists and to 0 otherwise. Only the
     * handleType 0 branch of refreshStatus reads it.
     */
    private int tabState = 0; //0=正常状态 1=可更新

    public BottomTabView(Context context) {
        this(context, null);
    }

    public BottomTabView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every field is assigned here, so the other methods can assume the children exist.
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.index_bottom_tab, this);
        //切换游戏
        ViewUtils.findViewAndBindClick(this, R.id.rl_index_my_game, this);
        ViewUtils.findViewAndBindClick(this, R.id.rl_setting, this);
        gameTab = findViewById(R.id.index_game_image);
        settingTab = findViewById(R.id.setting_image);

        //连接管理
        connectTab = (View) ViewUtils.findViewAndBindClick(this, R.id.ll_index_device, this);
        statusText = (TextView) ViewUtils.findView(this, R.id.tv_connect_status);
        statusIcon = (ImageView) ViewUtils.findView(this, R.id.status_icon);
        // The game tab starts highlighted. Status is drawn once from current state, and
        // checkFirmware may then redraw it.
        setButtonSelect(gameTab);
        refreshStatus();
        checkFirmware();
    }

    /**
     * 刷新连接状态
     */
    private void refreshStatus() {
        // An empty handleName means no controller is attached. The tab then reflects the socket
        // service and the virtual toggle, which counts as on when the setting is absent.
        if (TextUtils.isEmpty(AppState.handleName)) {
            boolean isVirtualToggleOn = SettingsStore.getInstance().getBoolean("virtual_toggle", true);
            Log.i("TESTXB", "SocketClient.isConnect = " + SocketClient.isConnect + ", virtualToggle = " + isVirtualToggleOn + ", InjectFilesManager.getInstance().isUpdate() = " + InjectFileManager.getInstance().isInjectOutdated());
            //没有连接设备服务开启
            if (SocketClient.isConnect && isVirtualToggleOn && InjectFileManager.getInstance().isInjectOutdated()) {
                connectTab.setBackgroundResource(R.drawable.bg_has_update);
                statusText.setText(R.string.hasUpdate);
                statusIcon.setBackgroundResource(R.mipmap.icon_inject_update);
            } else if (SocketClient.isConnect && isVirtualToggleOn) {
                connectTab.setBackgroundResource(R.drawable.bg_socket_connected);
                statusText.setText(getResources().getText(R.string.actived));
                statusIcon.setBackgroundResource(R.mipmap.icon_socket_conn);
            } else {
                connectTab.setBackgroundResource(R.drawable.bg_disconnected);
                statusText.setText(R.string.disabled);
                statusIcon.setBackgroundResource(R.mipmap.icon_disabled);
            }
        } else if (AppState.handleType == 0) {
            // An update from either source overrides the activation check below and returns early.
            // The icon stays handle_connect in every handle branch.
            if (tabState == 1 || InjectFileManager.getInstance().isInjectOutdated()) {
                //有更新时
                connectTab.setBackgroundResource(R.drawable.bg_has_update);
                statusText.setText(R.string.hasUpdate);
                statusIcon.setBackgroundResource(R.mipmap.handle_connect);
                return;
            }

            // Not-activated needs all of these: not an E1 device, socket not connected, and at
            // least one of unsupported version, supported subclass or supported device. Example: a
            // non-E1 device, disconnected, with a supported version, an unsupported subclass and
            // isSupportedDevice true shows not activated. Any E1 device or a connected socket
            // shows connected.
            if (!BluetoothUtils.isE1Device() && !SocketClient.isConnect && (!BluetoothUtils.isVersionSupported() || BluetoothUtils.isDeviceSubClassSupported() || AppUtils.isSupportedDevice())) {

                connectTab.setBackgroundResource(R.drawable.bg_no_activation);
                statusText.setText(R.string.noActivation);
                statusIcon.setBackgroundResource(R.mipmap.handle_connect);

            } else {
                connectTab.setBackgroundResource(R.drawable.bg_connected);
                statusText.setText(R.string.connceted);
                statusIcon.setBackgroundResource(R.mipmap.handle_connect);
            }

        } else {// 如果是设置的连接了服务那么给个已连接 否则给个未激活
            // For any handleType other than 0, only the socket connection decides between
            // connected and not activated.
            if (SocketClient.isConnect) {
                connectTab.setBackgroundResource(R.drawable.bg_connected);
                statusText.setText(R.string.connceted);
                statusIcon.setBackgroundResource(R.mipmap.handle_connect);
            } else {
                connectTab.setBackgroundResource(R.drawable.bg_no_activation);
                statusText.setText(R.string.noActivation);
                statusIcon.setBackgroundResource(R.mipmap.handle_connect);
            }
        }
    }

    /**
     * Returns without calling back when there is no device address or no product key can be
     * resolved. With no product key, tabState is reset to 0 so an earlier update state is cleared.
     */
    public void checkFirmware() {
        String address = AppState.handleName;
        if (TextUtils.isEmpty(address)) return;
        // The product key is derived from the handle address, so a device change can change the
        // key. That is why the device events call this again.
        String productKey = FirmwareManager.getInstance().resolveDeviceType(address);
        if (TextUtils.isEmpty(productKey)) {
            tabState = 0;
            refreshStatus();
            return;
        }
        // Both callbacks write tabState before redrawing, so the tab follows whichever answer
        // arrived last.
        FirmwareManager.checkUpgrade(productKey, false, new FirmwareManager.CheckCallback() {
            @Override
            public void onUpdateAvailable(FirmwareBean firmware) {
                tabState = 1;
                refreshStatus();
            }

            @Override
            public void onNoUpdate() {
                tabState = 0;
                refreshStatus();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a tap does nothing, and the highlight does not move either. The
        // connection tab sends index 2 but never changes the highlight.
        int pos = -1;
        switch (v.getId()) {
            case R.id.rl_index_my_game:
                if (tabClickListener != null) {
                    pos = 0;
                    tabClickListener.onTabClick(pos);
                    setButtonSelect(gameTab);
                }
                break;
            case R.id.rl_setting:
                if (tabClickListener != null) {
                    pos = 1;
                    tabClickListener.onTabClick(pos);
                    setButtonSelect(settingTab);
                }
                break;
            case R.id.ll_index_device:
                if (tabClickListener != null) {
                    pos = 2;
                    tabClickListener.onTabClick(pos);
                }
                break;
        }
    }

    /**
     * Both tab images are cleared first, so exactly one of them stays selected when v is gameTab
     * or settingTab.
     */
    public void setButtonSelect(View v) {
        gameTab.setSelected(false);
        settingTab.setSelected(false);
        v.setSelected(true);
    }

    public interface OnTabClickListener {
        void onTabClick(int tabIndex);
    }

    /**
     * Public and may be null. onClick checks it on every tap, so it can be set at any time.
     */
    public OnTabClickListener tabClickListener;

    public void setOnTabClickListener(BottomTabView.OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    @Subscribe
    public void receiverInjectStatusChange(InjectStatusEvent event) {
        // The inject state only affects drawing, so no firmware check is needed here.
        refreshStatus();
    }

    @Subscribe
    public void receiverDeviceChange(DeviceChangeEvent event) {
        refreshStatus();
        // The device address may have changed, so the product key and tabState are refreshed after
        // the redraw.
        checkFirmware();
    }

    @Subscribe
    public void receiverDeviceInfo(BleINFChangeEvent event) {
        refreshStatus();
        checkFirmware();
    }

    @Subscribe
    public void receiverSubClassChange(SubClassChangeEvent event) {
        refreshStatus();
        checkFirmware();
    }

    @Subscribe
    public void virtualToggleChangeEvent(VirtualToggleChangeEvent event) {
        refreshStatus();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering before super on detach limits event delivery to
        // the time the view is in a window.
        BusProvider.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.unregister(this);
        super.onDetachedFromWindow();
    }
}
