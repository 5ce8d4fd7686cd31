package com.dortabex.center.bean;

/**
 * The frame of every server reply: {"code": "...", "msg": "...", "data": ...}.
 */
public class BaseResult {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
