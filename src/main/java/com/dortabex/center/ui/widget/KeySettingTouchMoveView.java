/*
 * Edits a touch-move key setting. Ordinary keys get a looping demo video. Keys accepted by
 * ExKeyUtils.isExKey get a language-specific picture, a position-edit button and a hot-area size
 * slider with minus and plus buttons. The slider drives the size: the buttons, incoming beans and
 * the controller's stored size all call setProgress, and the slider's listener updates
 * virtualSize, the label and, for those keys, the controller. The position comes from an incoming
 * MultiFunctionKey or from setmPosition, and the getters write it back with the fixed mode 13.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.bean.KeyMappingData.CopyNormalKey;
import com.dortabex.center.bean.KeyMappingData.MultiFunctionKey;
import com.dortabex.center.bean.KeyMappingData.Position;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.widget.seekbar.BubbleSeekBar;
import com.dortabex.center.utils.ExKeyUtils;
import com.dortabex.center.utils.VideoBackgroundPlayer;

public class KeySettingTouchMoveView extends FrameLayout implements View.OnClickListener, KeySettingBinding {

    /**
     * Callback for the edit-position button. The position it receives may be null.
     */
    public static interface OnEditPositionListener {
        void onPositionChanged(KeyMappingData.Position position);
    }

    private KeySettingController controller;

    private InterceptLinearLayout rootLayout;

    private TextureVideoView video;
    /**
     * virtualLayout holds the extra controls for the special keys. virtualSizeLayout is the size
     * part of it, which is hidden again for copy keys.
     */
    private View virtualLayout,virtualSizeLayout;
    private BubbleSeekBar seekBar;
    private ImageView clickImage;

    private TextView hotAreaSizeText;
    private TextView videoDesc;

    private boolean keyboard;
    private Position position;
    /**
     * Most branches below depend on how ExKeyUtils classifies this name.
     */
    private String keyName;
    private OnEditPositionListener listener;

    public KeySettingTouchMoveView(Context context, KeySettingController controller, boolean keyboard, boolean interceptEvent, String keyName) {
        super(context);
        this.keyName = keyName;
        this.controller = controller;
        this.keyboard = keyboard;
        // initState uses the views and the keyName, so it must run after initViews and after the
        // fields are set.
        initViews();
        initState();
        if (interceptEvent) {
            rootLayout.setIntercept(true);
        }
    }

    private void initViews() {

        LayoutInflater.from(getContext()).inflate(R.layout.key_setting_touch_click, this);

        rootLayout = ViewUtils.findView(this, R.id.root_layout);
        video = ViewUtils.findView(this, R.id.click_video);
        clickImage = ViewUtils.findView(this, R.id.click_Image);

        videoDesc = ViewUtils.findView(this, R.id.tv_video_des);
        findViewById(R.id.edit_position_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyEditPosition();
            }
        });


        seekBar = ViewUtils.findView(this, R.id.hot_area_size_seekbar);
        virtualLayout=ViewUtils.findView(this,R.id.about_virual_layout);
        virtualSizeLayout=ViewUtils.findView(this,R.id.virual_hot_area_size_layout);


        hotAreaSizeText = ViewUtils.findView(this, R.id.hot_area_size_tv);

        ViewUtils.findViewAndBindClick(this, R.id.hot_area_size_seekbar_min, this);
        ViewUtils.findViewAndBindClick(this, R.id.hot_area_size_seekbar_add, this);
    }

    private void notifyEditPosition() {
        // Does nothing when no listener is set. Copy keys report the CopyNormalKey's position and
        // other keys report the MultiFunctionKey's; each is null until its setter has run.
        if (listener != null) {
            listener.onPositionChanged(
                    ExKeyUtils.isExKeyCopy(keyName)
                            ? (copyKey != null ? copyKey.getMappingPos() : null)
                            : (multiKey != null ? multiKey.getMappingPos() : null)
            );
        }
    }

    /**
     * Current hot-area size. It starts at 50 and is overwritten by the slider listener.
     */
    private int virtualSize = 50;

    private void initState() {

        // The slider's bubble is hidden because hotAreaSizeText shows the value.
        seekBar.setIsShowBubbleView(false);

        new VideoBackgroundPlayer().playLoop(video, keyboard ? "Click_Keyboard.mp4" : "Click_GamePad.mp4");
                // The listener is registered before the first setProgress below, so any progress
                // callback that call triggers reaches virtualSize and the label.
                seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                    @Override
                    public void onProgressChanged(int progress, float progressFloat) {
                        virtualSize = progress;
                        hotAreaSizeText.setText(virtualSize + "");
                        // Only the special keys push each new size to the controller. Ordinary
                        // keys report size 0.
                        if (ExKeyUtils.isExKey(keyName)) {
                            notifyController();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(int progress, float progressFloat) {

                    }

                    @Override
                    public void onStopTrackingTouch(int progress, float progressFloat) {

                    }
                });



        // The slider starts from the controller's stored size instead of the field's default of
        // 50.
        seekBar.setProgress(controller.getHotAreaSize());

        // Ordinary keys see only the video and its text. Special keys swap these for the picture
        // and the extra controls.
        if (!ExKeyUtils.isExKey(keyName)) {
            virtualLayout.setVisibility(GONE);
            clickImage.setVisibility(GONE);
            video.setVisibility(VISIBLE);
            videoDesc.setVisibility(VISIBLE);
            videoDesc.setVisibility(VISIBLE);
        } else {
            clickImage.setVisibility(VISIBLE);
            // Chinese gets its own picture; every other language uses the English one.
            if (LocaleHelper.LANGUAGE_CHINESE == LocaleHelper.getLanguageCode(getContext())){
                clickImage.setBackgroundResource(R.mipmap.virtual_touch_move_zh);
            }else{
                clickImage.setBackgroundResource(R.mipmap.virtual_touch_move_en);
            }
            virtualLayout.setVisibility(VISIBLE);
            video.setVisibility(GONE);
            videoDesc.setVisibility(GONE);
            // Copy keys keep the position editor but lose the size row.
            if (ExKeyUtils.isExKeyCopy(keyName)) {
                virtualSizeLayout.setVisibility(GONE);
            }
        }


        // Reports the hot area on, with virtualSize for special keys and 0 otherwise.
        notifyController();
    }

    /**
     * Kept so that notifyEditPosition can report this bean's position.
     */
    private MultiFunctionKey multiKey;

    @Override
    public void setMultiFunctionKey(MultiFunctionKey multiFunctionKey) {
        multiKey = multiFunctionKey;
        // The check uses the bean's own key name, not keyName. A size outside 50 to 1000 is
        // ignored: for example, 30 leaves the slider as it was, while 200 moves it to 200.
        if (ExKeyUtils.isExKey(multiFunctionKey.getKeyName())) {
            position = multiFunctionKey.getMappingPos();
            int targetSize = multiFunctionKey.getVirtualSize();
            if (50 <= targetSize && targetSize <= 1000) {
                seekBar.setProgress(targetSize);
            }
        }
    }

    KeyMappingData.CopyNormalKey copyKey;
    @Override
    public void setCopyNormalKey(CopyNormalKey copyNormalKey) {
        // Only stored; the position is not taken from a copy bean here.
        copyKey = copyNormalKey;
    }

    @Override
    public MultiFunctionKey getData() {
        // The mode is always 13. Position and size are added only for special keys, and the
        // position only when one is set, so an ordinary key's bean carries just the mode.
        MultiFunctionKey key = new MultiFunctionKey();
        key.setKeyMode(13);
        if (position != null&&ExKeyUtils.isExKey(keyName)) {
            Log.d("KeySettingClickView", "mPosition.getX():" + position.getX());
            Log.d("KeySettingClickView", "mPosition.getY():" + position.getY());
            key.setMappingPos(position);
        }

        if (ExKeyUtils.isExKey(keyName)) {
            key.setVirtualSize(virtualSize);
        }

        return key;
    }

    @Override
    public CopyNormalKey getDataByCopy() {
        KeyMappingData.CopyNormalKey copyNormalKey = new CopyNormalKey();
        copyNormalKey.setKeyMode(13);
        // Copies get a position only when keyName is a copy key and a position has been set.
        if (position != null && ExKeyUtils.isExKeyCopy(keyName)) {
            copyNormalKey.setMappingPos(position);
        }
        return copyNormalKey;
    }

    @Override
    public void setViewVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            // Ordinary keys report again with size 0. Special keys instead reload the controller's
            // size into the slider.
            if (!ExKeyUtils.isExKey(keyName)) {
                notifyController();
            } else {
                seekBar.setProgress(controller.getHotAreaSize());
            }

            video.seekTo(0);
            video.start();
        } else {
            video.pause();
        }
    }

    public void notifyController() {
        // The hot area is always reported on; only the size depends on the key kind.
        if (ExKeyUtils.isExKey(keyName)) {
            controller.setHotArea(true, virtualSize);
        } else {
            controller.setHotArea(true, 0);
        }
    }

    @Override
    public void release() {
        video.stopPlayback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hot_area_size_seekbar_min:
                setVirtualSizeOffset(-1);
                break;

            case R.id.hot_area_size_seekbar_add:
                setVirtualSizeOffset(1);
                break;
        }
    }

    /**
     * Clamps the new size to the slider's range, with the float bounds cast to int. For example,
     * if virtualSize already equals the max, plus gives max+1, which clamps back to max, equals
     * the current size, and so skips setProgress.
     */
    private void setVirtualSizeOffset(int offset) {
        int targetSize = virtualSize + offset;
        if (targetSize < seekBar.getMin()) {
            targetSize =(int)seekBar.getMin();

        } else if (targetSize > seekBar.getMax()) {
            targetSize = (int) seekBar.getMax();
        }
        if (targetSize != virtualSize) {
            seekBar.setProgress(targetSize);
        }
    }

    public void setOnEditPositionListener(OnEditPositionListener listener) {
        this.listener = listener;
    }

    /**
     * Lets outside code read or replace the position that the getters write into the beans.
     */
    public Position getmPosition() {
        return position;
    }

    public void setmPosition(Position mPosition) {
        this.position = mPosition;
    }


}
