package com.dortabex.center.ui.inject;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.utils.LogUtils2;
import com.dortabex.center.utils.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 截屏
 */

public class ScreenCapture {
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private Intent projectionIntent;

    private MediaProjection mediaProjection;

    /**
     * intent must be the result data of a granted screen-capture request; it is passed on with
     * RESULT_OK. Below Lollipop mediaProjection stays null.
     */
    public ScreenCapture(Intent intent){
        projectionIntent = intent;

        {
            //确保屏幕数据准备好了
            if(AppState.captureWidth == 0 || AppState.captureHeight == 0){
                // AppState.captureWidth and captureHeight are filled from the screen size when either
                // is 0.
                int[] size = ScreenUtils.getScreenSize(false);
                AppState.captureWidth = size[0];
                AppState.captureHeight = size[1];
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mediaProjection = getProjectionManager().getMediaProjection(Activity.RESULT_OK, projectionIntent);
        }
    }

    @TargetApi(21)
    private void startVirtualDisplay(){
        try{
            // maxImages 1 holds only the newest frame, which suits acquireLatestImage. Created
            // anew for each capture; scheduleCapture releases both.
            imageReader = ImageReader.newInstance(AppState.captureWidth, AppState.captureHeight, PixelFormat.RGBA_8888, 1);
            virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                    AppState.captureWidth, AppState.captureHeight,
                    Resources.getSystem().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 截图
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void capture(final String path, final CaptureListener listener) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. Display setup runs after 5 ms, the first frame poll after 30 ms.
        final Handler virtualDisplayHandler = new Handler();
        //创建虚拟屏幕
        virtualDisplayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startVirtualDisplay();
            }
        }, 5);

        //延迟获取屏幕图像
        scheduleCapture(path, listener, virtualDisplayHandler);
    }

    /**
     * targetWidth goes to compress as the quality value, which PNG ignores. Nothing is saved for
     * an empty path; missing parent folders are created, then a media scan broadcast is sent.
     */
    private void saveBitmap(Bitmap bitmap, int targetWidth, String path){
        if(TextUtils.isEmpty(path))
            return;

        FileOutputStream outputStream = null;
        try {
            File target = new File(path);
            File parent = target.getParentFile();
            if(!parent.exists()){
                parent.mkdirs();
            }
            outputStream = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.PNG, targetWidth, outputStream);
            Intent scannerFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scannerFileIntent.setData(Uri.fromFile(target));
            ZApplication.getAppContext().sendBroadcast(scannerFileIntent);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(outputStream != null){
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private MediaProjectionManager getProjectionManager() {
        return (MediaProjectionManager) ZApplication.getAppContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleCapture(final String path, final CaptureListener listener, final Handler virtualDisplayHandler){
        virtualDisplayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final Image img = imageReader.acquireLatestImage();
                    if (null == img) {
                        scheduleCapture(path, listener, virtualDisplayHandler);
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int width = img.getWidth();
                                    int height = img.getHeight();
                                    final Image.Plane[] planes = img.getPlanes();
                                    final ByteBuffer buffer = planes[0].getBuffer();
                                    int pixelStride = planes[0].getPixelStride();
                                    int rowStride = planes[0].getRowStride();
                                    // Rows may be padded, e.g. width 1080, pixelStride 4,
                                    // rowStride 4352 gives rowPadding 32 bytes, so the bitmap is
                                    // 1088 pixels wide and is then cropped to 1080.
                                    int rowPadding = rowStride - pixelStride * width;
                                    final Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                                    bitmap.copyPixelsFromBuffer(buffer);
                                    Bitmap cutBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                                    img.close();
                                    if (cutBitmap != null) {
                                        Thread.sleep(20);
                                        // Called on this background thread, before the file is
                                        // written.
                                        listener.onCaptured(cutBitmap);
                                        saveBitmap(cutBitmap, 80, path);
                                    }
                                    if(!bitmap.isRecycled()) bitmap.recycle();
                                } catch (Exception e) {
                                    listener.onCaptureError();
                                    LogUtils2.logError(e.toString());
                                }finally {
                                    // Runs even on error; a later capture() builds a new display
                                    // and reader.
                                    virtualDisplay.release();
                                    imageReader.close();
                                }

                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },30);
    }

    public interface CaptureListener{
        void onCaptured(Bitmap bitmap);

        void onCaptureError();
    }

}
