/*
 * Custom view showing a login prompt, inflated from a layout with a message, a go button and a
 * background. Taps go to onClick: the button calls onGoLogin, a tap on the root view calls
 * onClose, and taps on the inner background are consumed with no action. Both callbacks go to an
 * optional listener.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.common.view.ViewUtils;

public class LoginTip extends FrameLayout implements View.OnClickListener {

    /**
     * May be left unset; onClick checks for null before each callback.
     */
    public void setOnGoLoginListener(LoginTipListener loginTipListener) {
        this.listener = loginTipListener;
    }

    private LoginTipListener listener;
    private TextView logoText;
    private TextView accountText;
    private Button logoButton;
    private RelativeLayout bgLayout;
    private FrameLayout rootView;

    //提示框接口
    public interface LoginTipListener {
        void onGoLogin();

        void onClose();//关闭提示框
    }

    /**
     * Every constructor ends in the three-argument one, so initView runs exactly once whichever is
     * used.
     */
    public LoginTip(Context context) {
        this(context, null);
    }

    public LoginTip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginTip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.logo_dialog, this);
        bindViews();
    }

    /**
     * Also makes the go button visible, whatever its state was before.
     */
    public void setLogoTv(String content) {
        logoButton.setVisibility(VISIBLE);
        logoText.setText(content);
    }

    private void bindViews() {
        accountText = ViewUtils.findView(this, R.id.account_tv);
        logoText = ViewUtils.findView(this, R.id.logo_tv);
        // The background is bound to the click handler only so that its taps are consumed.
        bgLayout = ViewUtils.findViewAndBindClick(this, R.id.rl_bg, this);
        logoButton = ViewUtils.findViewAndBindClick(this, R.id.logo_go, this);
        rootView = ViewUtils.findViewAndBindClick(this, R.id.root_view, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_bg:
                break;
            case R.id.logo_go:
                if (listener != null) {
                    listener.onGoLogin();
                }
                break;
            case R.id.root_view:
                if (listener != null) {
                    listener.onClose();
                }
                break;
        }
    }
}
