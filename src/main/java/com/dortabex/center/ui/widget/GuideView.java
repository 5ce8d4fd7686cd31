/*
 * Presents guide images as pages in a ViewPager with a circle indicator, building one ImageView
 * per URL up front. URLs ending in ".gif" are loaded as animated GIFs through Glide with
 * source-level disk caching, and all other URLs go through GlideUtils. The back and menu keys
 * dismiss the guide through the FloatWindow singleton. The close button scales the guide panel
 * down and then asks FloatWindow to minimize it, while show runs the reverse scale-in.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.ui.inject.FloatWindow;
import com.dortabex.center.utils.GlideUtils;

import java.util.ArrayList;

public class GuideView extends FrameLayout implements View.OnClickListener {
    private ViewPager viewPager;
    private String[] imageUrls;
    private ArrayList<View> pageViews;
    private CircleIndicator indicator;
    private RelativeLayout guideLayout;
    public ImageView closeButton;
    public ImageView closeButtonSecond;

    public GuideView(Context context, String[] imageUrls) {
        this(context, null, imageUrls);
    }

    public GuideView(Context context, AttributeSet attrs, String[] imageUrls) {
        this(context, attrs, 0, imageUrls);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr, String[] imageUrls) {
        super(context, attrs, defStyleAttr);
        this.imageUrls = imageUrls;
        LayoutInflater.from(getContext()).inflate(R.layout.guide_view, this);
        initViews();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both keys dismiss the guide, but the event is still passed to the superclass rather than
        // consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            FloatWindow.getInstance().dismissGuide();
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU){
            FloatWindow.getInstance().dismissGuide();
        }
        return super.dispatchKeyEvent(event);
    }

    private void initViews() {
        pageViews = new ArrayList<View>();
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        indicator = (CircleIndicator) findViewById(R.id.guide_indicator);
        closeButton = (ImageView) findViewById(R.id.close_img);
        guideLayout = (RelativeLayout) findViewById(R.id.guide_layout);
        closeButton.setOnClickListener(this);
        // Only close_img gets this view as its click listener here; closeButtonSecond is only
        // exposed as a public field.
        closeButtonSecond = (ImageView) findViewById(R.id.close_img2);
        // A null or empty array leaves pageViews empty, so the adapter reports zero pages.
        if (imageUrls != null && imageUrls.length > 0) {
            for (String url : imageUrls) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The check is case sensitive, so a URL ending in ".GIF" goes through GlideUtils
                // instead.
                if (url.endsWith(".gif")){
                    Glide.with(ZApplication.getAppContext())
                            .load(url).asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(imageView);
                }else{
                    GlideUtils.loadImage(imageView,url);
                }

                pageViews.add(imageView);
            }
            // With a single page the indicator is hidden. It is still bound to the pager below.
            if (imageUrls.length == 1) {
                indicator.setVisibility(GONE);
            }
        }


        GuidePagerAdapter guidePagerAdapter = new GuidePagerAdapter();
        viewPager.setAdapter(guidePagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setPageMargin(0);
        // Bound after the adapter is set, so the indicator can read the page count from it.
        indicator.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_img:
                close();
                break;
        }
    }

    private void close() {
        // Shrinks from full size to zero around a pivot at the panel's bottom-right corner (1f
        // relative on both axes). setFillAfter keeps the panel collapsed until minimizeGuide runs
        // when the animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1,0,1,0,ScaleAnimation.RELATIVE_TO_SELF,1f,ScaleAnimation.RELATIVE_TO_SELF,1f);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                FloatWindow.getInstance().minimizeGuide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        guideLayout.startAnimation(scaleAnimation);
    }

    public void show() {
        // The mirror of close: it grows from zero to full size around the same bottom-right pivot
        // over 300 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0,1,0,1,ScaleAnimation.RELATIVE_TO_SELF,1f,ScaleAnimation.RELATIVE_TO_SELF,1f);
        scaleAnimation.setDuration(300L);
        scaleAnimation.setFillAfter(true);
        guideLayout.startAnimation(scaleAnimation);

    }


    class GuidePagerAdapter extends PagerAdapterBase {

        @Override
        public int getCount() {
            if (pageViews != null) {
                return pageViews.size();
            } else {
                return 0;
            }

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page only; the view stays in pageViews and is added again by
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt page view and returns that same view as the page key, which
            // isViewFromObject matches by identity.
            container.addView(pageViews.get(position),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
