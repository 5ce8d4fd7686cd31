package com.dortabex.center.bean;

/**
 * The id of a game-time record, returned by the first gameTime report of a session.
 */
public class LogId {
    private String logId;

    public String getLogId() {
        return logId;
    }
}
