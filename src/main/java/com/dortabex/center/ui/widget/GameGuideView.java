package com.dortabex.center.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dortabex.center.R;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.adapter.GuideAdapter;
import com.dortabex.center.utils.GlideUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen guide for a game: its images in a pager, a confirm button for the float window to
 * handle and, for a game's own guide (not the global one), a "don't show again" box.
 */
public class GameGuideView extends FrameLayout {
    public View confirmButton;
    private CheckBox noMoreBox;

    public GameGuideView(Context context, List<String> imageUrls, boolean global) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.game_guide_view, this);
        confirmButton = findViewById(R.id.btn_game_guide_confirm);
        noMoreBox = ViewUtils.findView(this, R.id.cb_game_guide);
        noMoreBox.setVisibility(global ? GONE : VISIBLE);
        ViewPager pager = ViewUtils.findView(this, R.id.game_guide_pager);
        // One image page per URL.
        List<View> pages = new ArrayList<>();
        for (String url : imageUrls) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            GlideUtils.loadImage(imageView, url);
            pages.add(imageView);
        }
        pager.setAdapter(new GuideAdapter(pages));
        CircleIndicator indicator = ViewUtils.findView(this, R.id.game_guide_indicator);
        indicator.setViewPager(pager);
    }

    /** Whether "don't show again" is ticked. */
    public boolean getSelectState() {
        return noMoreBox.isChecked();
    }
}
