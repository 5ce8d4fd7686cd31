package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.bean.KeyMappingData.CopyNormalKey;
import com.dortabex.center.bean.KeyMappingData.MultiFunctionKey;
import com.dortabex.center.bean.KeyMappingData.Position;
import com.dortabex.center.common.view.ViewUtils;

/**
 * Setting panel of one key in the edit window. The mode row (wheelView) picks click (1), separate
 * (9), touch move (13) or gesture (3); the separate and touch-move panels are shown below it. The
 * key itself is changed only by applyTo, when the owner takes the save action. Subclasses hide
 * the rows their key has no use for.
 */
public abstract class KeySettingView extends FrameLayout implements KeySettingController, View.OnClickListener {

    /**
     * action is the id of the control: R.id.btn_save, R.id.btn_no_save (also for close),
     * R.id.key_setting_move, R.id.key_setting_copy, R.id.key_setting_delete, or
     * R.id.edit_position_view of the touch-move panel.
     */
    public interface OnSettingListener {
        void onSettingAction(KeySettingView view, int action);
    }

    TextView titleView;
    TextView hotAreaView;
    TextView sizeView;
    RadioGroup wheelView;
    View moveView;
    View copyView;
    View deleteView;

    private final CopyNormalKey info;
    private final boolean copy;
    private KeySettingSeparateView separateView;
    private KeySettingTouchMoveView touchMoveView;
    private KeySettingBinding binding;
    private int mode;
    private int hotAreaSize;
    private OnSettingListener listener;

    /**
     * info is the key being edited: a MultiFunctionKey for a main key, a plain CopyNormalKey for
     * its copy. The key image is cacheView, or else battleResource for a chosen main key and
     * defaultResource otherwise.
     */
    public KeySettingView(Context context, String keyName, Bitmap cacheView, CopyNormalKey info, int defaultResource,
                          int battleResource, boolean keyboard, boolean mainKeyChoose) {
        super(context);
        this.info = info;
        this.copy = !(info instanceof MultiFunctionKey);
        LayoutInflater.from(context).inflate(R.layout.key_setting_view, this);
        ImageView image = ViewUtils.findView(this, R.id.key_setting_img);
        if (cacheView != null) {
            image.setImageBitmap(cacheView);
        } else {
            image.setImageResource(mainKeyChoose ? battleResource : defaultResource);
        }
        titleView = ViewUtils.findView(this, R.id.key_setting_title);
        titleView.setText(keyName);
        hotAreaView = ViewUtils.findView(this, R.id.key_setting_hot_area);
        sizeView = ViewUtils.findView(this, R.id.key_setting_size);
        moveView = ViewUtils.findViewAndBindClick(this, R.id.key_setting_move, this);
        copyView = ViewUtils.findViewAndBindClick(this, R.id.key_setting_copy, this);
        deleteView = ViewUtils.findViewAndBindClick(this, R.id.key_setting_delete, this);

        int size = info.getVirtualSize();
        hotAreaSize = (50 <= size && size <= 1000) ? size : 50;
        FrameLayout panels = ViewUtils.findView(this, R.id.key_setting_panels);
        separateView = new KeySettingSeparateView(context, this, keyboard, false);
        touchMoveView = new KeySettingTouchMoveView(context, this, keyboard, false, keyName);
        touchMoveView.setOnEditPositionListener(new KeySettingTouchMoveView.OnEditPositionListener() {
            @Override
            public void onPositionChanged(Position position) {
                notifyAction(R.id.edit_position_view);
            }
        });
        for (KeySettingBinding panel : new KeySettingBinding[]{separateView, touchMoveView}) {
            if (copy) {
                panel.setCopyNormalKey(info);
            } else {
                panel.setMultiFunctionKey((MultiFunctionKey) info);
            }
            panel.setViewVisible(false);
            panels.addView((View) panel);
        }

        ChangeKeyView changeKeyView = ViewUtils.findView(this, R.id.key_setting_change);
        changeKeyView.setChangeKeyListener(new ChangeKeyView.ChangeKeyListener() {
            @Override
            public void onSave() {
                notifyAction(R.id.btn_save);
            }

            @Override
            public void onCancel() {
                notifyAction(R.id.btn_no_save);
            }

            @Override
            public void onClose() {
                notifyAction(R.id.btn_no_save);
            }
        });

        wheelView = ViewUtils.findView(this, R.id.key_setting_modes);
        wheelView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectMode(checkedId);
            }
        });
        int keyMode = info.getKeyMode();
        wheelView.check(keyMode == 9 ? R.id.mode_separate : keyMode == 13 ? R.id.mode_touch_move
                : keyMode == 3 ? R.id.mode_gesture : R.id.mode_click);
        hideUnusedViews(keyName);
    }

    abstract void hideUnusedViews(String keyName);

    private void selectMode(int checkedId) {
        mode = checkedId == R.id.mode_separate ? 9 : checkedId == R.id.mode_touch_move ? 13
                : checkedId == R.id.mode_gesture ? 3 : 1;
        binding = mode == 9 ? separateView : mode == 13 ? touchMoveView : null;
        separateView.setViewVisible(mode == 9);
        touchMoveView.setViewVisible(mode == 13);
        if (binding == null) {
            setHotArea(false, 0);
        }
    }

    public int getKeyMode() {
        return mode;
    }

    /**
     * Writes the chosen mode, and what its panel holds, into the key being edited.
     */
    public void applyTo() {
        info.setKeyMode(mode);
        if (binding != null) {
            CopyNormalKey data = copy ? binding.getDataByCopy() : binding.getData();
            info.setSeparate(data.getSeparate());
            if (data.getMappingPos() != null) {
                info.setMappingPos(data.getMappingPos());
            }
            if (data.getVirtualSize() > 0) {
                info.setVirtualSize(data.getVirtualSize());
            }
        }
    }

    /**
     * Stops the panels' videos; call when the view is taken away.
     */
    public void release() {
        separateView.release();
        touchMoveView.release();
    }

    public void setOnSettingListener(OnSettingListener listener) {
        this.listener = listener;
    }

    private void notifyAction(int action) {
        if (listener != null) {
            listener.onSettingAction(this, action);
        }
    }

    @Override
    public void onClick(View v) {
        notifyAction(v.getId());
    }

    @Override
    public void setHotArea(boolean enabled, int size) {
        if (size > 0) {
            hotAreaSize = size;
        }
        hotAreaView.setText(enabled ? R.string.key_hot_area_on : R.string.key_hot_area_off);
        sizeView.setText(enabled && size > 0 ? String.valueOf(size) : "");
    }

    @Override
    public int getHotAreaSize() {
        return hotAreaSize;
    }
}
