package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 键位检测中 分体按键布局的方向键（与 JoystickDpadView 相同的状态与绘制）。
 */
public class JoystickDpadDiffView extends JoystickDpadView {

    public JoystickDpadDiffView(Context context) {
        super(context);
    }

    public JoystickDpadDiffView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
