package com.dortabex.center.utils;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * Glide 图片加载工具类。
 */
public class GlideUtils {

    /**
     * 加载网络图片
     *
     * @param view 目标ImageView
     * @param url 图片地址
     */
    public static void loadImage(ImageView view, String url) {
        // Uses category_default as the placeholder, with animation left on.
        loadImageWithPlaceholder(view, url, R.mipmap.category_default, true);
    }

    /**
     * 加载网络图片（带占位图资源）
     *
     * @param view 目标ImageView
     * @param url 图片地址
     * @param placeholderResId 占位图资源ID
     */
    public static void loadImage(ImageView view, String url, @DrawableRes int placeholderResId) {
        // The placeholder is resolved through the application context's resources, not the view's
        // context.
        loadImageWithDrawable(view, url, ZApplication.getAppContext().getResources().getDrawable(placeholderResId), true);
    }

    /**
     * 加载网络图片（带占位图）
     *
     * @param view 目标ImageView
     * @param url 图片地址
     * @param placeholderResId 占位图资源ID
     * @param animate 为 false 时关闭动画
     */
    public static void loadImageWithPlaceholder(ImageView view, String url, @DrawableRes int placeholderResId, boolean animate) {
        loadImageWithDrawable(view, url, ZApplication.getAppContext().getResources().getDrawable(placeholderResId), animate);
    }

    /**
     * 加载网络图片（使用Drawable作为占位图和加载失败图）
     *
     * @param view 目标ImageView
     * @param url 图片地址
     * @param placeholder 占位图Drawable
     * @param animate 为 false 时关闭动画
     */
    public static void loadImageWithDrawable(ImageView view, String url, Drawable placeholder, boolean animate) {
        // A null view returns silently without creating a request.
        if (view == null) return;
        // The same drawable is passed to both chained calls, covering the placeholder and the
        // failure image named in the doc comment.
        DrawableRequestBuilder<String> request = Glide.with(view.getContext())
                .load(url)
                .placeholder(placeholder)
                .error(placeholder);
        // Only animate == false changes the request. true keeps the default behaviour.
        if (!animate) {
            request.dontAnimate();
        }
        request.into(view);
    }

    /**
     * 加载网络图片，带圆角+固定占位图（资源ID）
     *
     * @param view 目标ImageView
     * @param url 图片地址
     * @param corner 圆角大小
     * @param placeholderResId 占位图资源ID
     */
    public static void loadRoundedImage(ImageView view, String url, int corner, @DrawableRes int placeholderResId) {
        // A null view returns before any request. corner is the radius, applied to all four
        // corners with margin 0. The resource id is used for both placeholder and failure image.
        if (view == null) return;
        Glide.with(ZApplication.getAppContext())
                .load(url)
                .centerCrop()
                .bitmapTransform(new Transformation[]{new CenterCrop(ZApplication.getAppContext()), new RoundedCornersTransformation(ZApplication.getAppContext(), corner, 0, RoundedCornersTransformation.CornerType.ALL)})
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .into(view);
    }

    /**
     * 加载网络图片，带圆角（无占位图）
     *
     * @param view 目标ImageView
     * @param url 图片地址
     * @param corner 圆角大小
     */
    public static void loadRoundedImageNoPlaceholder(ImageView view, String url, int corner) {
        // A null view returns before any request. Same rounding as above, but no placeholder or
        // failure image is set.
        if (view == null) return;
        Glide.with(ZApplication.getAppContext())
                .load(url)
                .centerCrop()
                .bitmapTransform(new Transformation[]{new CenterCrop(ZApplication.getAppContext()), new RoundedCornersTransformation(ZApplication.getAppContext(), corner, 0, RoundedCornersTransformation.CornerType.ALL)})
                .into(view);
    }

    /**
     * 加载网络图片，带圆角+Drawable占位图
     *
     * @param view 目标ImageView
     * @param url 图片地址
     * @param corner 圆角大小
     * @param placeholder 占位图Drawable
     */
    public static void loadRoundedImageWithDrawable(ImageView view, String url, int corner, Drawable placeholder) {
        // A null view returns before any request. Same rounding as above, with the drawable used
        // for both placeholder and failure image.
        if (view == null) return;
        Glide.with(ZApplication.getAppContext())
                .load(url)
                .centerCrop()
                .bitmapTransform(new Transformation[]{new CenterCrop(ZApplication.getAppContext()), new RoundedCornersTransformation(ZApplication.getAppContext(), corner, 0, RoundedCornersTransformation.CornerType.ALL)})
                .placeholder(placeholder)
                .error(placeholder)
                .into(view);
    }
}
