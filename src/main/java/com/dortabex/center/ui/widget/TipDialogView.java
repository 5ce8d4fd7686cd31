package com.dortabex.center.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dortabex.center.R;
import com.dortabex.center.common.view.ViewUtils;

/**
 * Tip dialog that the float window lays over a game; its button calls the listener, which removes
 * the window.
 */
public class TipDialogView extends FrameLayout {
    private TipDialogClickListener clickListener;

    public interface TipDialogClickListener {
        void onClick();
    }

    public TipDialogView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.tip_dialog_view, this);
        ViewUtils.findViewAndBindClick(this, R.id.btn_tip_ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick();
                }
            }
        });
    }

    public void setTipDialogClickListener(TipDialogClickListener listener) {
        this.clickListener = listener;
    }
}
