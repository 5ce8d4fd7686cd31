package com.dortabex.center.utils;

import com.dortabex.center.application.ZApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts an event with one attribute in the analytics service.
 */
public class StatEventUtils {

    public static void onEvent(String id, String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        MobclickAgent.onEvent(ZApplication.getAppContext(), id, map);
    }
}
