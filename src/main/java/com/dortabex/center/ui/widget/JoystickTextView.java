package com.dortabex.center.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * 键位检测中的按键：按下时为选中态（由背景的 state_selected 显示），抬起后恢复。
 */
public class JoystickTextView extends AppCompatTextView {

    public JoystickTextView(Context context) {
        super(context);
    }

    public JoystickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAction(int action) {
        setSelected(action == KeyEvent.ACTION_DOWN);
    }
}
