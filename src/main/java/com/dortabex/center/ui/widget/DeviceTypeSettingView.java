package com.dortabex.center.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.common.bean.GameInfoList;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.utils.BackgroundBlur;
import com.dortabex.center.utils.DeviceTypeManager;
import com.dortabex.center.utils.GameOpenUtils;
import com.dortabex.center.utils.InputDeviceUtils;

/**
 * Popup content asking what kind of controller the connected third-party device is: a
 * conventional one (type 1) or a single joystick (type 3). The choice is stored for the device
 * name and becomes the handle type; when the popup was opened for a game, the game is opened
 * again with the type now set.
 */
public class DeviceTypeSettingView extends FrameLayout implements View.OnClickListener {
    private final Activity activity;
    private final GameInfoList gameInfo;
    private OnCloseListener closeListener;

    public interface OnCloseListener {
        void onClose(View view);
    }

    public DeviceTypeSettingView(Activity activity, final View decorView, GameInfoList gameInfo) {
        super(activity);
        this.activity = activity;
        this.gameInfo = gameInfo;
        LayoutInflater.from(activity).inflate(R.layout.device_type_setting_view, this);
        ViewUtils.findViewAndBindClick(this, R.id.tv_type_convent, this);
        ViewUtils.findViewAndBindClick(this, R.id.tv_type_single, this);
        ViewUtils.findViewAndBindClick(this, R.id.iv_type_close, this);
        // The page behind is blurred into the background once this view has been measured.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                BackgroundBlur.blurBackground(getContext(), decorView, DeviceTypeSettingView.this);
                return true;
            }
        });
    }

    public void setCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.iv_type_close) {
            int type = id == R.id.tv_type_single ? 3 : 1;
            DeviceTypeManager.saveDeviceType(AppState.handleName, type);
            InputDeviceUtils.setOtherDeviceClass(type);
            InputDeviceUtils.resetDeviceSubClass();
        }
        if (closeListener != null) {
            closeListener.onClose(this);
        }
        if (id != R.id.iv_type_close && gameInfo != null) {
            GameOpenUtils.openGame(activity, gameInfo);
        }
    }
}
