package com.dortabex.center.bean;

/**
 * The latest app version code, its release note, and the APK's address and size for the in-app
 * download.
 */
public class UpdateInfo {
    private int appver;
    private String msg;
    private String url;
    private String size;

    public int getAppver() {
        return appver;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }

    public String getSize() {
        return size;
    }
}
