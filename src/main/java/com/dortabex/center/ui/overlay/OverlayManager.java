package com.dortabex.center.ui.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.ChangeVirtualViewBgEvent;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.NotchUtils;
import com.squareup.otto.Subscribe;

/**
 * 虚拟手柄的背景遮罩：一个不可触摸的全屏悬浮层。注入程序用 virMotion|背景|透明度 设置它，
 * 进游戏时隐藏，扳机松开后可再显示。
 */
public class OverlayManager {

    private static OverlayManager instance;
    private View overlayView;
    /** "0" 为透明背景，其他为深色背景 */
    private String background = "0";
    /** 0..100 */
    private int alpha = 50;

    private OverlayManager() {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BusProvider.register(OverlayManager.this);
            }
        });
    }

    public static synchronized OverlayManager getInstance() {
        if (instance == null) {
            instance = new OverlayManager();
        }
        return instance;
    }

    @Subscribe
    public void onBackgroundChanged(ChangeVirtualViewBgEvent event) {
        background = event.background;
        alpha = event.alpha;
        applyBackground();
    }

    public void setVisible(final boolean visible) {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (overlayView == null && visible) {
                    addView();
                }
                if (overlayView != null) {
                    overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /** 恢复默认背景并隐藏 */
    public void reset() {
        background = "0";
        alpha = 50;
        applyBackground();
        setVisible(false);
    }

    public void dismiss() {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (overlayView != null) {
                    try {
                        getWindowManager().removeView(overlayView);
                    } catch (Exception e) {
                        LogUtils2.logError("OverlayManager dismiss err " + e);
                    }
                    overlayView = null;
                }
            }
        });
    }

    private void addView() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        NotchUtils.applyNotch(params);
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        overlayView = new View(ZApplication.getAppContext());
        try {
            getWindowManager().addView(overlayView, params);
            applyBackground();
        } catch (Exception e) {
            LogUtils2.logError("OverlayManager add err " + e);
            overlayView = null;
        }
    }

    private void applyBackground() {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (overlayView != null) {
                    overlayView.setBackgroundColor("0".equals(background) ? Color.TRANSPARENT : Color.BLACK);
                    overlayView.setAlpha(Math.max(0, Math.min(100, alpha)) / 100f);
                }
            }
        });
    }

    private WindowManager getWindowManager() {
        return (WindowManager) ZApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
