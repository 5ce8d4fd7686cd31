package com.dortabex.center.bean;

/**
 * 手势事件的触点坐标，sid 为触点编号。
 */
public class GesturePosition {

    private float x;
    private float y;
    private int sid;

    public GesturePosition(float x, float y, int sid) {
        this.x = x;
        this.y = y;
        this.sid = sid;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getSid() {
        return sid;
    }
}
