package com.dortabex.center.bean;

/**
 * 注入程序发来的鼠标坐标（showMouse# / move_mouse#）。
 */
public class MouseEvent {

    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
