package com.dortabex.center.bean;

/**
 * set_keyboard 消息：action 与模板 JSON（或其 gzip 字符串）。
 */
public class SendKeyboardData {

    private String action;
    private String keys;

    public void setAction(String action) {
        this.action = action;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }
}
