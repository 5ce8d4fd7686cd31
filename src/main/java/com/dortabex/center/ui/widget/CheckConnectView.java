/*
 * A guide card with three hint lines, a switch button, a progress spinner, a selected mark, and an
 * expandable area filled from the tutorials in AppState.phoneCourse. Most setters return this so
 * calls can be chained. showTutorial rebuilds the expandable area: tutorials 1 and 2 add every
 * step, while tutorial 3 adds only the one step picked by its step argument. setSwitchState and
 * setSwitchingState share the switch button and the selected mark, so whichever runs last decides
 * what is visible. Taps on the switch go to an OnViewClickListener.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.bean.PhoneCourseBean;
import com.dortabex.center.common.view.ViewUtils;

import java.util.List;

/**
 * 引导检测连接状态的view
 */
public class CheckConnectView extends LinearLayout {
    private TextView hint1Text;//引导提示1
    private TextView hint2Text;//引导提示2
    private TextView hint3Text;//引导提示3
    private ImageView floatImage;//浮标图片
    private LinearLayout expansionLayout;
    private TextView switchText;//切换按钮
    private ProgressBar switchProgress; //切换进度栏
    private ImageView iconImage;
    private InterceptFrameLayout interceptLayout;
    private ImageView selectedImage;

    private OnViewClickListener viewClickListener;

    public CheckConnectView(Context context) {
        this(context, null);
    }

    public CheckConnectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckConnectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.check_connect_view, this);
        hint1Text = (TextView) ViewUtils.findView(this, R.id.hint1);
        hint2Text = (TextView) ViewUtils.findView(this, R.id.hint2);
        hint3Text = (TextView) ViewUtils.findView(this, R.id.hint3);
        floatImage = (ImageView) ViewUtils.findView(this, R.id.float_image);
        switchText = (TextView) ViewUtils.findView(this, R.id.switch_text);
        expansionLayout = (LinearLayout) ViewUtils.findView(this, R.id.expansion_layout);
        iconImage = (ImageView) ViewUtils.findView(this, R.id.iv_icon);
        selectedImage = (ImageView) ViewUtils.findView(this, R.id.selected_image);
        interceptLayout = (InterceptFrameLayout) ViewUtils.findView(this, R.id.interceptFrameLayout);
        // The listener is read at click time, so setOnViewClickListener may be called after
        // construction.
        switchText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onSwitchClick();
                }
            }
        });
        // Used only by setSwitchingState, which shows it while a switch is in progress.
        switchProgress = (ProgressBar) ViewUtils.findView(this, R.id.switch_progress);
    }

    /**
     * 获取切换机器的教程
     */
    public CheckConnectView showTutorial(int index, int step) {

        // This return happens before removeAllViews, so rows from an earlier call stay. Returns
        // after the clear instead leave the area empty.
        if (AppState.phoneCourse == null) {
            return this;
        }
        if (expansionLayout == null) {
            return this;
        }
        // Cleared before the lookups, so any later early return, such as a short list or an
        // unknown index, leaves the area empty.
        expansionLayout.removeAllViews();
        List<PhoneCourseBean.Tutorial> list = AppState.phoneCourse.getTutorial();
        if (list == null) return this;
        PhoneCourseBean.Tutorial tutorial = null;
        // The index is 1-based: 1, 2 and 3 read list positions 0, 1 and 2. Example: index 3 with a
        // two-item list leaves tutorial null, so the call returns with nothing added. Other index
        // values behave the same way.
        switch (index) {
            case 1:
                if (list.size() > 0) {
                    tutorial = list.get(0);
                }

                break;

            case 2:
                if (list.size() > 1) {
                    tutorial = list.get(1);
                }
                break;

            case 3:
                if (list.size() > 2) {
                    tutorial = list.get(2);
                }
                break;

        }

        if (tutorial == null) return this;
        List<PhoneCourseBean.Step> steps = tutorial.getStep();
        if (steps == null) return this;

        //切换教程第三步需要根据步骤来执行
        if (index == 3) {
            PhoneCourseBean.Step item = null;
            switch (step) {
                case 1:
                    if (steps.size() > 0) {
                        item = steps.get(0);

                    }
                    break;
                case 2:
                    if (steps.size() > 1) {
                        item = steps.get(1);
                    }
                    break;
                case 3:
                    if (steps.size() > 2) {
                        item = steps.get(2);
                    }
                    break;
            }

            if (item != null) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.check_connect_item_view, null);
                TextView tipsText = (TextView) view.findViewById(R.id.tips);
                tipsText.setText(item.getContent() + "");
                ImageView tipsImage = (ImageView) view.findViewById(R.id.tips_image);
                if (item.getImage()!=null) {
                    // Paths ending in ".gif" load as animated GIFs and others as still images.
                    // DiskCacheStrategy.SOURCE caches the downloaded source. A null image path
                    // leaves the image view empty.
                    if (item.getImage().endsWith(".gif")) {
                        Glide.with(getContext()).load(item.getImage()).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(tipsImage);
                    } else {
                        Glide.with(getContext()).load(item.getImage()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(tipsImage);
                    }
                }
                expansionLayout.addView(view);
            }
            return this;
        }
        // Tutorials 1 and 2 get one row per step, in list order.
        for (int i = 0; i < steps.size(); i++) {
            PhoneCourseBean.Step item = steps.get(i);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.check_connect_item_view, null);
            TextView tipsText = (TextView) view.findViewById(R.id.tips);
            tipsText.setText(item.getContent() + "");
            ImageView tipsImage = (ImageView) view.findViewById(R.id.tips_image);
            if (item.getImage() != null) {
                if (item.getImage().endsWith(".gif")) {
                    Glide.with(getContext()).load(item.getImage()).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(tipsImage);
                } else {
                    Glide.with(getContext()).load(item.getImage()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(tipsImage);
                }
            }

            expansionLayout.addView(view);
        }


        return this;
    }

    public CheckConnectView setHint1(String content) {
        hint1Text.setText(content);
        return this;
    }

    public CheckConnectView setHint2(String content) {
        hint2Text.setText(content);
        return this;
    }

    public CheckConnectView setHint3(String content) {
        hint3Text.setText(content);
        return this;
    }

    public CheckConnectView setSwitchText(String content) {
        switchText.setText(content);
        return this;
    }

    public CheckConnectView setHint2Visibility(int visibility) {
        hint2Text.setVisibility(visibility);
        return this;
    }

    /**
     * Only VISIBLE counts as expanded. setExpansion uses GONE for the collapsed state.
     */
    public boolean getExpansion() {
        return expansionLayout.getVisibility()==View.VISIBLE;
    }

    public CheckConnectView setExpansion(boolean isExpansion) {
        if (isExpansion) {
            expansionLayout.setVisibility(VISIBLE);
        } else {
            expansionLayout.setVisibility(GONE);
        }
        return this;
    }

    public CheckConnectView setSwitchVisibility(int visibility) {
        switchText.setVisibility(visibility);
        return this;
    }

    /**
     * 设置选定状态，0代表未选定 其他值代表选定
     */
    public CheckConnectView setSwitchState(int state) {
        // Zero shows the switch button and hides the mark. Any other value does the reverse.
        if (state == 0) {
            selectedImage.setVisibility(GONE);
            switchText.setVisibility(VISIBLE);
        } else {
            selectedImage.setVisibility(VISIBLE);
            switchText.setVisibility(GONE);
        }
        return this;
    }

    /**
     *设置切换机器状态
     *1 切换中并显示进度条
     *其他值 隐藏进度条并显示选定图标
     */
    public CheckConnectView setSwitchingState(int state){
        // Both branches hide the switch button. After a switch finishes, the button stays hidden
        // until setSwitchState(0) or setSwitchVisibility shows it again. The label and background
        // are still reset so they are ready when it reappears.
        if(1 == state){
            selectedImage.setVisibility(GONE);
            switchText.setVisibility(GONE);
            switchText.setText(getContext().getResources().getText(R.string.switching).toString());
            switchProgress.setVisibility(VISIBLE);
            switchText.setBackground(null);
        }else{
            selectedImage.setVisibility(VISIBLE);
            switchText.setVisibility(GONE);
            switchProgress.setVisibility(GONE);
            switchText.setText(getContext().getResources().getText(R.string.switch_to).toString());
            switchText.setBackgroundResource(R.drawable.bg_000000_stroke3_r10);

        }
        return this;
    }

    public CheckConnectView setSwitchLabel(String text) {
        switchText.setText(text);
        return this;
    }

    public CheckConnectView setIconBackground(int res) {
        iconImage.setBackgroundResource(res);
        return this;
    }

    public interface OnViewClickListener {
        void onSwitchClick();
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.viewClickListener = listener;
    }
}
