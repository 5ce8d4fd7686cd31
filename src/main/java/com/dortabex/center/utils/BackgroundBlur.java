/*
 * Builds a blurred backdrop for container. It paints mainView's background and its content view
 * into a bitmap shrunk 16 times and offset to the container's position, blurs that bitmap with
 * FastBlur, and sets the result as the container's background. Nothing happens until the container
 * has been measured with a non-zero size.
 */
package com.dortabex.center.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import jp.wasabeef.glide.transformations.internal.FastBlur;

public class BackgroundBlur {
    public static void blurBackground(Context context, View mainView, View container) {
        Drawable bgDrawable = mainView.getBackground();
        int scaleRatio = 16;
        int blurRadius = 6;
        if (container.getMeasuredWidth() != 0 && container.getMeasuredHeight() != 0) {
            // 将背景缩小绘制后再做模糊处理
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, container.getMeasuredWidth() / scaleRatio), Math.max(1, container
                    .getMeasuredHeight() / scaleRatio), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Translating before scaling works in bitmap pixels, hence the division: a container
            // at left 320 shifts the drawing 20 pixels left, so its region starts at the origin.
            canvas.translate(-container.getLeft() / (float) scaleRatio, -container.getTop() / (float) scaleRatio);
            canvas.scale(1 / (float) scaleRatio, 1 / (float) scaleRatio);
            bgDrawable.draw(canvas);
            ViewGroup group = mainView.findViewById(android.R.id.content);
            group.draw(canvas);
            bitmap = FastBlur.blur(bitmap, blurRadius, true);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            container.setBackground(drawable);
        }
    }
}
