package com.dortabex.center.ui.inject;

import android.content.Context;
import android.content.Intent;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.ScreenCAPEvent;
import com.dortabex.center.ui.activity.PreviewPictureActivity;

/**
 * 截屏管理
 */
public class ScreenCaptureManager {
    private static final ScreenCaptureManager INSTANCE = new ScreenCaptureManager();

    private ScreenCapture capture;


    public static ScreenCaptureManager getInstance(){
        return INSTANCE;
    }

    public boolean isCapturing(){
        return capture != null;
    }

    /**
     * Ignored while a ScreenCapture exists. Sends "requestShot=1", then opens the preview activity
     * after 100 ms.
     */
    public void requestShot(){
        if(capture != null)
            return;
        FloatWindow.getInstance().sendInjectAction("requestShot=1");
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = ZApplication.getAppContext();
                Intent intent = PreviewPictureActivity.createIntent(context);
                context.startActivity(intent);
            }
        }, 100);
    }

    /**
     * Only the first non-null result creates a ScreenCapture; capture is never reset here.
     * "requestShot=0" is sent 200 ms later in every case, including null data.
     */
    public void onProjectionResult(Intent data){
        if(data != null && capture == null){
            capture = new ScreenCapture(data);
            ZApplication.runDelayed(new Runnable() {
                @Override
                public void run() {
                    BusProvider.post(new ScreenCAPEvent());
                }
            }, 200);
        }
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                FloatWindow.getInstance().sendInjectAction("requestShot=0");
            }
        },200);
    }

    /**
     * Does nothing until a projection result has been received.
     */
    public void capture(String path, ScreenCapture.CaptureListener listener){
        if(capture != null){
            capture.capture(path, listener);
        }
    }

}
