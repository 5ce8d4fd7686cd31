package com.dortabex.center.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dortabex.center.R;

/**
 * A message with OK (R.id.ok) and cancel buttons. The click listener gets either button, then the
 * dialog closes.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private View.OnClickListener clickListener;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    /** A null title hides the title line. */
    public ConfirmDialog withTitle(String title) {
        TextView titleText = (TextView) findViewById(R.id.tv_confirm_title);
        titleText.setText(title);
        titleText.setVisibility(title == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public ConfirmDialog withMessage(String message) {
        ((TextView) findViewById(R.id.tv_confirm_message)).setText(message);
        return this;
    }

    public ConfirmDialog withClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
        dismiss();
    }
}
