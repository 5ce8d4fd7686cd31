package com.dortabex.center.bean;

/**
 * 手势轨迹上的一个点（录制时的坐标、动作和时间）。
 */
public class GesturePoint {

    private float x;
    private float y;
    private int action;
    private long time;

    public GesturePoint(float x, float y, int action, long time) {
        this.x = x;
        this.y = y;
        this.action = action;
        this.time = time;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public long getTime() {
        return time;
    }
}
