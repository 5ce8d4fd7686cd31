package com.dortabex.center.utils;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The readable part of a failed request's message.
 */
public class ErrorMessageUtils {

    /** The "msg" of a JSON reply, else the message itself. */
    public static String getErrorMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        try {
            String msg = new JSONObject(message).optString("msg");
            return TextUtils.isEmpty(msg) ? message : msg;
        } catch (Exception e) {
            return message;
        }
    }
}
