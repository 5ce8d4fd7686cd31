package com.dortabex.center.bean;

/**
 * 当前游戏的屏幕配置：宽高、刘海尺寸和刘海显示状态。
 */
public class Configuration {

    private String pkgName;
    private int width;
    private int height;
    private int notchSize;
    private int displayStatus;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getNotchSize() {
        return notchSize;
    }

    public void setNotchSize(int notchSize) {
        this.notchSize = notchSize;
    }

    public int getDisplayStatus() {
        return displayStatus;
    }

    public void setDisplayStatus(int displayStatus) {
        this.displayStatus = displayStatus;
    }
}
