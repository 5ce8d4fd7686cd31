/*
 * Shows a key's separate setting as a two-choice panel (down or up) beside a looping demo video,
 * and converts that choice to and from the key mapping beans. The constructor inflates the layout,
 * starts the video and reports the hot area as off to the controller. Taps on the two choices and
 * incoming beans both go through setSeparate, which keeps the one int that the getters later copy
 * into new beans. Showing the panel restarts the video and hiding it pauses it, while release
 * stops playback.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.bean.KeyMappingData.CopyNormalKey;
import com.dortabex.center.bean.KeyMappingData.MultiFunctionKey;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.utils.VideoBackgroundPlayer;

public class KeySettingSeparateView extends FrameLayout implements View.OnClickListener, KeySettingBinding {

    private KeySettingController controller;

    private InterceptLinearLayout rootLayout;
    private TextureVideoView video;
    private TextView videoDesc;

    private ImageView downImage;
    private ImageView upImage;

    /**
     * Chooses the demo clip and, when true, the description text colour.
     */
    private boolean keyboard;
    /**
     * 0 means down and 1 means up, as set by the two click targets. The field starts at 0, and
     * both getters copy it unchanged.
     */
    private int separate;

    public KeySettingSeparateView(Context context, KeySettingController controller, boolean keyboard, boolean interceptEvent) {
        super(context);
        this.controller = controller;
        this.keyboard = keyboard;

        // initViews must run first because initVideo and setIntercept use the views it finds.
        initViews();
        initVideo();
        if (interceptEvent) {
            rootLayout.setIntercept(true);
        }
    }

    private void initViews() {

        LayoutInflater.from(getContext()).inflate(R.layout.key_setting_separate, this);

        rootLayout = ViewUtils.findView(this, R.id.root_layout);
        video = ViewUtils.findView(this, R.id.separate_video);
        videoDesc = ViewUtils.findView(this, R.id.tv_video_des);
        ViewUtils.findViewAndBindClick(this, R.id.separate_down, this);
        ViewUtils.findViewAndBindClick(this, R.id.separate_up, this);
        downImage = ViewUtils.findView(this, R.id.separate_down_img);
        upImage = ViewUtils.findView(this, R.id.separate_up_img);
    }

    private void initVideo() {


        // A true keyboard flag selects the keyboard clip; otherwise the gamepad clip plays.
        new VideoBackgroundPlayer().playLoop(video, keyboard ? "Separate_Keyboard.mp4" : "SeparatedButton_GamePad.mp4");


        if (keyboard) {
            videoDesc.setTextColor(getResources().getColor(R.color.cl_decs));
        }
        notifyController();
    }

    @Override
    public void setMultiFunctionKey(MultiFunctionKey multiFunctionKey) {
        // Incoming values go through setSeparate so that the selection images follow them.
        setSeparate(multiFunctionKey.getSeparate());
    }

    @Override
    public void setCopyNormalKey(CopyNormalKey copyNormalKey) {
        setSeparate(copyNormalKey.getSeparate());
    }

    @Override
    public MultiFunctionKey getData() {
        MultiFunctionKey multiFunctionKey = new MultiFunctionKey();
        // Each call builds a new bean holding only the fixed mode 9 and the current choice.
        multiFunctionKey.setKeyMode(9);
        multiFunctionKey.setSeparate(separate);
        return multiFunctionKey;
    }

    @Override
    public CopyNormalKey getDataByCopy() {
        CopyNormalKey copyNormalKey = new CopyNormalKey();
        copyNormalKey.setKeyMode(9);
        copyNormalKey.setSeparate(separate);
        return copyNormalKey;
    }

    @Override
    public void setViewVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
        // When shown, the panel reclaims the controller's hot-area state and replays from the
        // start. When hidden, it only pauses.
        if (visible) {
            notifyController();

            video.seekTo(0);
            video.start();
        } else {
            video.pause();
        }
    }

    /**
     * Always reports the hot area off with size 0, because this panel has no area to size.
     */
    public void notifyController() {
        controller.setHotArea(false, 0);
    }

    @Override
    public void release() {
        video.stopPlayback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.separate_down:
                setSeparate(0);
                break;

            case R.id.separate_up:
                setSeparate(1);
                break;
        }
    }

    private void setSeparate(int separate) {
        // Nothing changes when the value is the same. Any nonzero value selects up; for example,
        // setSeparate(1) from 0 marks up as chosen and down as unchosen.
        if (this.separate != separate) {
            this.separate = separate;
            if (this.separate == 0) {
                downImage.setImageResource(R.mipmap.chosen);
                upImage.setImageResource(R.mipmap.choose);
            } else {
                downImage.setImageResource(R.mipmap.choose);
                upImage.setImageResource(R.mipmap.chosen);
            }
        }
    }
}
