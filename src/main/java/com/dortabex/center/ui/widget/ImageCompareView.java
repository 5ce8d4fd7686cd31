/*
 * Shows a screenshot-comparison panel: the user starts a screen capture, the captured frame goes
 * to InjectGameManager for comparison, and the user then marks the result valid or invalid before
 * it is uploaded through StatisticsHelper. Five inner layouts act as steps, and onClick,
 * captureCallback and onAttachedToWindow switch between them. A capture runs from
 * startScreenCapture through a delayed ScreenCaptureManager capture to captureCallback, which
 * posts its view changes to the UI thread. CompareListener tells the host when to dismiss and when
 * capture and comparison end. The view listens on the Otto bus only while attached.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.business.device.StatisticsHelper;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.ScreenCAPEvent;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.inject.InjectKeyManager;
import com.dortabex.center.ui.inject.KeyMappingManager;
import com.dortabex.center.ui.inject.ScreenCapture;
import com.dortabex.center.ui.inject.ScreenCaptureManager;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.BluetoothUtils;
import com.dortabex.center.utils.GlideUtils;
import com.dortabex.center.utils.KeyTemplateUtils;

public class ImageCompareView extends FrameLayout implements View.OnClickListener {

    /**
     * Step panels: compare (start), loading, error, finish (mark valid or invalid) and invalid;
     * each attach resets them to the compare step.
     */
    private LinearLayout loadingLayout;
    private LinearLayout compareLayout;
    private LinearLayout errorLayout;
    private LinearLayout finishLayout;
    private LinearLayout invalidLayout;
    private ImageView sampleImage;
    private TextView tipsText;

    /**
     * Set when captureCallback delivers a result, possibly null; the valid and invalid buttons
     * read it.
     */
    private CompareResult compareRecord;

    private CompareListener compareListener;
    /**
     * Uptime of the last accepted start click.
     */
    private long lastClickTime;

    public ImageCompareView(@NonNull Context context, CompareListener compareListener) {
        super(context);
        this.compareListener = compareListener;
        initViews();
    }

    private void initViews() {
        // Inflates into this FrameLayout itself, so the views found below are its descendants.
        LayoutInflater.from(getContext()).inflate(R.layout.window_image_compare, this);
        tipsText = (TextView) ViewUtils.findView(this, R.id.tv_compare_tips);
        compareLayout = (LinearLayout) ViewUtils.findView(this, R.id.ll_compare);
        sampleImage = (ImageView) ViewUtils.findView(this, R.id.iv_sample);
        loadingLayout = (LinearLayout) ViewUtils.findView(this, R.id.ll_loading);
        errorLayout = (LinearLayout) ViewUtils.findView(this, R.id.ll_compare_error);
        finishLayout = (LinearLayout) ViewUtils.findView(this, R.id.ll_compare_finish);
        invalidLayout = (LinearLayout) ViewUtils.findView(this, R.id.ll_compare_invalid);
        ViewUtils.findViewAndBindClick(this, R.id.tv_start_compare, this);
        ViewUtils.findViewAndBindClick(this, R.id.tv_compare_cancel, this);
        ViewUtils.findViewAndBindClick(this, R.id.tv_valid, this);
        ViewUtils.findViewAndBindClick(this, R.id.tv_invalid, this);
        ViewUtils.findViewAndBindClick(this, R.id.tv_compare_err_back, this);
        ViewUtils.findViewAndBindClick(this, R.id.tv_compare_invalid_back, this);
        //加载示例图片
        GlideUtils.loadImage(sampleImage, getSimpleImageUrl(),
                LocaleHelper.LANGUAGE_CHINESE == LocaleHelper.getLanguageCode(getContext()) ?
                        R.mipmap.compare_default_img_zh :
                        R.mipmap.compare_default_img_en
        );
        // A game-specific tip replaces the default tip text when the AppUtils check passes.
        if (AppUtils.isPubgRunning()) {
            tipsText.setText(KeyTemplateUtils.getString(R.string.compare_start_pubg_tip));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_start_compare:
                if (isClickAllowed()) {
                    // Without a running capture only a shot request is made and the compare step
                    // stays visible; receiverScreenCAPEvent starts capture the same way as the
                    // else branch.
                    if (!ScreenCaptureManager.getInstance().isCapturing()) {
                        //开启录屏
                        ScreenCaptureManager.getInstance().requestShot();
                    }
                    else {
                        compareLayout.setVisibility(GONE);
                        startScreenCapture();
                    }
                }
                break;
            case R.id.tv_compare_cancel://取消
                compareListener.onDismiss();
                break;
            case R.id.tv_valid://截图有效
                // Dismisses, then records validity 1 and uploads; the finish step is shown only
                // for a non-null record.
                finishLayout.setVisibility(GONE);
                compareListener.onDismiss();
                compareRecord.validity = 1;
                StatisticsHelper.getInstance().uploadImageCompare(compareRecord);
                break;
            case R.id.tv_invalid://截图无效
                // Records validity 2 and uploads; the invalid step stays up until its back button
                // dismisses.
                finishLayout.setVisibility(GONE);
                invalidLayout.setVisibility(VISIBLE);
                compareRecord.validity = 2;
                StatisticsHelper.getInstance().uploadImageCompare(compareRecord);
                break;
            case R.id.tv_compare_err_back://返回
                // Returns to the compare step so the user can try again.
                errorLayout.setVisibility(GONE);
                compareLayout.setVisibility(VISIBLE);
                break;
            case R.id.tv_compare_invalid_back://返回
                invalidLayout.setVisibility(GONE);
                compareListener.onDismiss();
                break;
        }
    }

    private boolean isClickAllowed() {
        // Accepts a click only after more than 2000 ms of uptime since the last accepted one;
        // example: accepted at 10000, 11500 refused, 12001 accepted. Refused clicks do not reset
        // the timer.
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime > 2000) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    private void startScreenCapture() {
        // The host is told first; the frame is grabbed 100 ms later.
        compareListener.onStartCapture();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The rotation is read when the delayed task runs and is passed with the bitmap.
                int rotation = AppState.screenRotation;
                // On success the loading step appears before comparison starts; a capture error is
                // reported as a null result, which skips onCaptureStarted and leads to the error
                // step.
                ScreenCaptureManager.getInstance().capture(null, new ScreenCapture.CaptureListener() {
                    @Override
                    public void onCaptured(Bitmap bitmap) {
                        captureCallback.onCaptureStarted();
                        InjectGameManager.getInstance().captureAndCompare(bitmap, rotation, captureCallback);
                    }

                    @Override
                    public void onCaptureError() {
                        captureCallback.onCaptureSucceeded(null);
                    }
                });
            }
        }, 100);
    }

    /**
     * Otto subscriber, active only between attach and detach.
     */
    @com.squareup.otto.Subscribe
    public void receiverScreenCAPEvent(ScreenCAPEvent capEvent) {
        compareLayout.setVisibility(GONE);
        startScreenCapture();
    }

    @Override
    protected void onAttachedToWindow() {
        // Each attach starts over at the compare step.
        BusProvider.register(this);
        super.onAttachedToWindow();
        loadingLayout.setVisibility(GONE);
        errorLayout.setVisibility(GONE);
        finishLayout.setVisibility(GONE);
        invalidLayout.setVisibility(GONE);
        compareLayout.setVisibility(VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.unregister(this);
        super.onDetachedFromWindow();
    }

    private CaptureCallback captureCallback = new CaptureCallback() {
        @Override
        public void onCaptureStarted() {
            // post queues the change on the UI thread, so the callbacks work whichever thread
            // calls them.
            post(new Runnable() {
                @Override
                public void run() {
                    compareListener.onCaptureFinished();
                    loadingLayout.setVisibility(VISIBLE);
                }
            });
        }

        @Override
        public void onCaptureSucceeded(final CompareResult record) {
            post(new Runnable() {
                @Override
                public void run() {
                    compareListener.onCompareFinished();
                    loadingLayout.setVisibility(GONE);
                    // A result goes to the finish step, where the user marks it valid or invalid
                    // and it is uploaded; no result goes to the error step.
                    compareRecord = record;
                    (record == null ? errorLayout : finishLayout).setVisibility(VISIBLE);
                }
            });
        }
    };

    private String getSimpleImageUrl() {
        KeyMappingData data = null;
        // Picks the recommended mapping table by controller mode: known controller, then device
        // subclass support, then the general table; each is keyed by the current game package and
        // may be null.
        if (BluetoothUtils.isKnownControllerMode()) {
            if (KeyMappingManager.recommendMappings != null) {
                data = KeyMappingManager.recommendMappings.get(AppState.gamePackage);
            }
        }
        else {
            if (BluetoothUtils.isDeviceSubClassSupported()) {
                if (InjectKeyManager.singleRecommendMappings != null) {
                    data = InjectKeyManager.singleRecommendMappings.get(AppState.gamePackage);
                }
            }
            else {
                if (InjectKeyManager.recommendMappings != null) {
                    data = InjectKeyManager.recommendMappings.get(AppState.gamePackage);
                }
            }
        }
        String imgUrl = null;
        // The image comes from the game helper for this device model; any missing level yields
        // null.
        if (data != null && data.getGameHelpers() != null && data.getGameHelpers().get(Build.MODEL) != null) {
            imgUrl = data.getGameHelpers().get(Build.MODEL).getImgUrl();
        }

        return imgUrl;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is reported as handled, so touches on this panel do not reach views behind
        // it.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     *@desc 对比按钮监听
     */
    public interface CompareListener {
        void onDismiss();

        void onStartCapture();

        void onCaptureFinished();

        void onCompareFinished();
    }

    public interface CaptureCallback {
        void onCaptureStarted();

        void onCaptureSucceeded(CompareResult result);
    }

    /**
     * validity stays 0 until onClick sets 1 (valid) or 2 (invalid) before upload.
     */
    public static class CompareResult {
        public int type;
        public int validity;
        public String key;
        public String title;
        public String imageUrl;
        public Bitmap bitmap;
        public CompareRect leftRegion;
        public CompareRect centerRegion;
        public CompareRect rightRegion;
    }

    public static class CompareRect {
        public int x;
        public int y;
        public int width;
        public int height;
        public int offset;
    }
}
