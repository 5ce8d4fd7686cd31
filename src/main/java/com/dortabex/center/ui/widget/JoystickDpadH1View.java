package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 键位检测中 H1、H2 与 G1 单手布局的方向键（与 JoystickDpadView 相同的状态与绘制）。
 */
public class JoystickDpadH1View extends JoystickDpadView {

    public JoystickDpadH1View(Context context) {
        super(context);
    }

    public JoystickDpadH1View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
