package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortabex.center.R;

/**
 * Focusable full-screen prompt that waits for one controller key for keyName: the released key's
 * code is reported; a tap on the screen cancels.
 */
public class SingleKeySettingView extends FrameLayout {

    public interface Listener {
        void onKeySelected(String keyName, int keyCode);

        void onCancel();
    }

    private final Listener listener;
    private final String keyName;

    public SingleKeySettingView(Context context, Listener listener, String keyName) {
        super(context);
        this.listener = listener;
        this.keyName = keyName;
        setBackgroundColor(0x99000000);
        TextView tip = new TextView(context);
        tip.setTextColor(Color.WHITE);
        tip.setText(context.getString(R.string.single_key_tip, keyName));
        addView(tip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setFocusableInTouchMode(true);
        requestFocus();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleKeySettingView.this.listener.onCancel();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            listener.onKeySelected(keyName, event.getKeyCode());
        }
        return true;
    }
}
