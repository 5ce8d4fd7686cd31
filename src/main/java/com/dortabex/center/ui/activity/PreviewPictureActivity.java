package com.dortabex.center.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dortabex.center.ui.inject.ScreenCaptureManager;

/**
 * Exists only to ask for screen-capture consent, hand the result to ScreenCaptureManager and close
 * again.
 */
public class PreviewPictureActivity extends Activity{


    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PreviewPictureActivity.class);
        // NEW_TASK is needed because callers may start this from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideSystemUi();
        startProjectionRequest();
    }

    public void requestScreenShot(View view) {
        // No new consent prompt is shown while a capture is already running.
        if (!ScreenCaptureManager.getInstance().isCapturing()) {
            startProjectionRequest();
        }
    }

    public void startProjectionRequest() {
        // MediaProjection exists only from Lollipop on; on older releases no prompt opens and no
        // result is delivered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 18 must match the check in onActivityResult.
        startActivityForResult(mgr.createScreenCaptureIntent(), 18);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 18) {
            // -1 is RESULT_OK; a cancel or missing data reports null, so the manager always learns
            // that the request ended.
            if (resultCode == -1 && data != null) {
                ScreenCaptureManager.getInstance().onProjectionResult(data);
            }else{
                ScreenCaptureManager.getInstance().onProjectionResult(null);
            }
            finish();
        }
    }





    public void hideSystemUi() {
        final int flags;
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
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealMetrics(realDisplayMetrics);
        } else {
            display.getMetrics(realDisplayMetrics);
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations make this helper screen vanish without a visible transition.
        overridePendingTransition(0, 0);
    }
}
