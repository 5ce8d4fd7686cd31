package com.dortabex.center.bean;

/**
 * The time a page was on screen, in seconds.
 */
public class BrowseTimeData {
    private String pageName;
    private long startTime;
    private long endTime;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTotalTime() {
        return endTime - startTime;
    }
}
