/*
 * Static helpers for key-template handling: reading resource strings, gzip-packing text, adjusting
 * a template's JSON for older devices, and renaming two key labels. The methods are independent
 * and share no state.
 */
package com.dortabex.center.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.KeyMappingData;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyTemplateUtils {

    public static String getString(int res) {
        return ZApplication.getAppContext().getResources().getString(res);
    }

    public static String compressGzip(String content) {
        // Empty or null input is returned unchanged. The original text is also returned if
        // compression fails, so callers cannot tell compressed output from plain by its type.
        if (TextUtils.isEmpty(content))
            return content;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            // content.getBytes() uses the platform default charset.
            gzip.write(content.getBytes());

            // The gzip stream must be closed before toByteArray so the trailer is written.
            // ISO-8859-1 then maps each byte to one char, so the binary data survives in a String.
            gzip.close();
            out.close();
            byte[] by = out.toByteArray();
            return new String(by, "ISO-8859-1");
        } catch (Exception e) {
            return content;
        }
    }

    public static KeyMappingData.KeyTemplate stripLegacyKeyFields(KeyMappingData.KeyTemplate template) {
        // Applies only when isLowVersionReconnectable is true; otherwise the same object is
        // returned. The template round-trips through JSON so fields can be removed by name.
        if (BluetoothUtils.isLowVersionReconnectable()) {
            Gson gson = new Gson();
            String json = gson.toJson(template);
            try {
                JSONObject normal = new JSONObject(json);
                if (normal.has("normalKeyList")) {
                    JSONArray keyList = normal.getJSONArray("normalKeyList");
                    if (keyList != null && keyList.length() > 0) {
                        for (int i = 0; i < keyList.length(); i++) {
                            JSONObject key = keyList.getJSONObject(i);
                            if (key.has("multiFunctionKeyList")) {
                                JSONArray funcList = key.getJSONArray("multiFunctionKeyList");
                                if (funcList != null && funcList.length() > 0) {
                                    for (int j = 0; j < funcList.length(); j++) {
                                        JSONObject func = funcList.getJSONObject(j);
                                        // In every multiFunctionKeyList entry, removing
                                        // gestureProp, gestureList or directionKey resets an
                                        // existing keyMode to 1, and removing copyNormalKey sets
                                        // isCopy to 0.
                                        if (func != null && func.has("gestureProp")) {
                                            func.remove("gestureProp");
                                            if (func.has("keyMode")) {
                                                func.put("keyMode", 1);
                                            }
                                        }
                                        if (func != null && func.has("gestureList")) {
                                            func.remove("gestureList");
                                            if (func.has("keyMode")) {
                                                func.put("keyMode", 1);
                                            }
                                        }
                                        if (func != null && func.has("copyNormalKey")) {
                                            func.remove("copyNormalKey");
                                            func.put("isCopy", 0);
                                        }
                                        if (func != null && func.has("directionKey")) {
                                            func.remove("directionKey");
                                            if (func.has("keyMode")) {
                                                func.put("keyMode", 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                json = normal.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            template = gson.fromJson(json, KeyMappingData.KeyTemplate.class);
        }
        return template;
    }

    public static String mapKeyLabel(String key) {
        // "Del" is shown as "←Back" and "Forward_Del" as "Del"; a null key throws.
        if(key.equals("Del")) {
            return "←Back";
        }else if(key.equals("Forward_Del")) {
            return "Del";
        }
        return key;
    }
}
