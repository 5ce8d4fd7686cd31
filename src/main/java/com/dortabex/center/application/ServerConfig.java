package com.dortabex.center.application;

import android.text.TextUtils;

/**
 * Addresses of the API server and its web pages. The server root is a setting, the system
 * property "dortabex.server" (e.g. "http://127.0.0.1:8088/"); without it the placeholder root
 * below is used.
 */
public class ServerConfig {

    public static final String SERVER_PROPERTY = "dortabex.server";
    private static final String DEFAULT_SERVER = "https://api.gamehub.example/";

    /** Controller page of the PC controller screen. */
    public static String handleUrl = getBaseUrl() + "handle/index.html";
    /** Same page for keypad devices. */
    public static String secondAssistantUrl = getBaseUrl() + "assistant/index.html";

    /** The server root, ending in '/'. */
    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_SERVER;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** The API address; every call names its action in the "act" parameter. */
    public static String getPubApiUrl() {
        return getBaseUrl() + "api";
    }
}
