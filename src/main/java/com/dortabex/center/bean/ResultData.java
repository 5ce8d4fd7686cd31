package com.dortabex.center.bean;

/**
 * The data of a ResultItem. Activation fills deviceid, mallUrl, gestureSwitch, ad and update; a
 * game description fills recordTime and imgPath.
 */
public class ResultData {
    private String deviceid;
    private String mallUrl;
    private int gestureSwitch;
    private AdInfo ad;
    private UpdateInfo update;
    private String recordTime;
    private String imgPath;

    public String getDeviceid() {
        return deviceid;
    }

    public String getMallUrl() {
        return mallUrl;
    }

    public int getGestureSwitch() {
        return gestureSwitch;
    }

    public AdInfo getAd() {
        return ad;
    }

    public UpdateInfo getUpdate() {
        return update;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public String getImgPath() {
        return imgPath;
    }
}
