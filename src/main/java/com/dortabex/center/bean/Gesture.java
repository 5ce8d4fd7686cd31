package com.dortabex.center.bean;

import java.util.List;

/**
 * 发送给注入程序的一个手势事件（按下/移动/抬起），按时间排序。
 */
public class Gesture implements Comparable<Gesture> {

    private int action;
    private long time;
    private List<GesturePosition> gesturePositionList;
    private int sid;
    private int type;
    private int relateJostick;
    private int rockerSize;
    private int opposite;

    public Gesture(int action, long time, List<GesturePosition> gesturePositionList, int sid) {
        this.action = action;
        this.time = time;
        this.gesturePositionList = gesturePositionList;
        this.sid = sid;
    }

    public int getAction() {
        return action;
    }

    public long getTime() {
        return time;
    }

    public List<GesturePosition> getGesturePositionList() {
        return gesturePositionList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRelateJostick() {
        return relateJostick;
    }

    public void setRelateJostick(int relateJostick) {
        this.relateJostick = relateJostick;
    }

    public int getRockerSize() {
        return rockerSize;
    }

    public void setRockerSize(int rockerSize) {
        this.rockerSize = rockerSize;
    }

    public int getOpposite() {
        return opposite;
    }

    public void setOpposite(int opposite) {
        this.opposite = opposite;
    }

    @Override
    public int compareTo(Gesture o) {
        return Long.compare(time, o.time);
    }
}
