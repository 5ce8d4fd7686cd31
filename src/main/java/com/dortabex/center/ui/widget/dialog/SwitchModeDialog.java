package com.dortabex.center.ui.widget.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dortabex.center.R;

/**
 * Asks, before a game opens, whether it runs with key mapping (first mode) or natively (second
 * mode). Shown over the given decor view.
 */
public class SwitchModeDialog implements View.OnClickListener {
    private final View decorView;
    private final PopupWindow popupWindow;
    private OnModeSelectListener listener;

    public SwitchModeDialog(Context context, View decorView) {
        this.decorView = decorView;
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_switch_mode, null);
        content.findViewById(R.id.btn_first_mode).setOnClickListener(this);
        content.findViewById(R.id.btn_second_mode).setOnClickListener(this);
        content.findViewById(R.id.btn_mode_cancel).setOnClickListener(this);
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        popupWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.btn_first_mode) {
            listener.onFirstModeSelected(v);
        } else if (v.getId() == R.id.btn_second_mode) {
            listener.onSecondModeSelected(v);
        }
    }

    public interface OnModeSelectListener {
        void onFirstModeSelected(View view);

        void onSecondModeSelected(View view);
    }
}
