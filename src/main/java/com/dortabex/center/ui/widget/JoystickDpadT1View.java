package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 键位检测中 T1 布局的方向键（与 JoystickDpadView 相同的状态与绘制）。
 */
public class JoystickDpadT1View extends JoystickDpadView {

    public JoystickDpadT1View(Context context) {
        super(context);
    }

    public JoystickDpadT1View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
