package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.utils.BackgroundBlur;

/**
 * Tip panel laid over a page: a message, a confirm and a cancel button and a close icon. Cancel
 * and close hide the panel before calling back; confirm only calls back.
 */
public class CommonTipsView extends FrameLayout implements View.OnClickListener {
    private TextView tipText;
    private TextView confirmButton;
    private TextView cancelButton;
    private ClickCallback clickCallback;

    public CommonTipsView(Context context) {
        this(context, null);
    }

    public CommonTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_tips_view, this);
        tipText = ViewUtils.findView(this, R.id.tv_tips);
        confirmButton = ViewUtils.findViewAndBindClick(this, R.id.btn_tips_confirm, this);
        cancelButton = ViewUtils.findViewAndBindClick(this, R.id.btn_tips_cancel, this);
        ViewUtils.findViewAndBindClick(this, R.id.iv_tips_close, this);
        // Taps on the panel stay here and never reach the page below.
        setClickable(true);
    }

    public CommonTipsView setTipText(int resId) {
        tipText.setText(resId);
        return this;
    }

    public CommonTipsView setButtonText(int resId) {
        confirmButton.setText(resId);
        return this;
    }

    public CommonTipsView setButtonText(String text) {
        confirmButton.setText(text);
        return this;
    }

    /** Leaves the confirm button alone. */
    public CommonTipsView setSingleButton() {
        cancelButton.setVisibility(GONE);
        return this;
    }

    public CommonTipsView setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
        return this;
    }

    /**
     * Blurs what decorView shows behind this panel into the panel's background, at the next
     * pre-draw, once the panel just made visible has been measured.
     */
    public void setBlurBg(final View decorView) {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                BackgroundBlur.blurBackground(getContext(), decorView, CommonTipsView.this);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.btn_tips_confirm) {
            setVisibility(GONE);
        }
        if (clickCallback == null) {
            return;
        }
        if (id == R.id.btn_tips_confirm) {
            clickCallback.onConfirmClick();
        } else if (id == R.id.btn_tips_cancel) {
            clickCallback.onCancelClick();
        } else {
            clickCallback.onCloseClick();
        }
    }

    public interface ClickCallback {
        void onConfirmClick();

        void onCancelClick();

        void onCloseClick();
    }
}
