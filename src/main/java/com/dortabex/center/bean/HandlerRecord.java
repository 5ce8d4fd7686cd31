package com.dortabex.center.bean;

/**
 * When a controller of this name was last reported.
 */
public class HandlerRecord {
    private String name;
    private long time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
