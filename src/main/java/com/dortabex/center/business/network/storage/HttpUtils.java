/*
 * Assembles signed request parameters for the API and renders them as a URL query or as a map.
 * buildRequestParams encrypts and URL-encodes a token, adds action, channel, timestamp and network
 * code, and signs these through buildSign. The token comes from buildDeviceInfo for the "activate"
 * action and from the "||"-joined parameter list otherwise. buildSignedUrl passes the map through
 * toQueryString, which encodes every value again, while getRequestParams returns the map directly.
 */
package com.dortabex.center.business.network.storage;

import android.util.Log;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.business.network.NetworkUtils;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.common.view.CryptoUtils;
import com.dortabex.center.utils.ChannelManager;
import com.dortabex.center.utils.DeviceInfoUtils;
import com.dortabex.center.utils.LogUtils2;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpUtils {

    public static String buildSignedUrl(String url, String act, ApiConfig.RequestParams params) {
        HashMap<String, String> hashMap = buildRequestParams(act, params == null ? null : params.params);
        String queryString = toQueryString(hashMap);
        LogUtils2.logDebug("#####11", url + "?" + queryString);
        return url + "?" + queryString;
    }

    public static HashMap<String, String> getRequestParams(String act, ApiConfig.RequestParams params) {
        HashMap<String, String> map = buildRequestParams(act, params == null ? null : params.params);
        Log.d("HttpUtils33", map.toString());
        return map;
    }

    /**
     * If encryption or encoding throws, the trace is printed and token stays null; the map then
     * carries a null token, which toQueryString sends as an empty value and buildSign appends as
     * the text "null".
     */
    private static HashMap<String, String> buildRequestParams(String act, List<String> list) {

        String token = null; //the token carries the device information on activation, otherwise the joined parameter list.
        try {
            token = URLEncoder.encode(CryptoUtils.encrypt(act.equals("activate") ? buildDeviceInfo() : (list == null ? "" : joinList(list))), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("act", act);
        requestParams.put("appid", ChannelManager.getChannel());
        // The same ts and nettype strings go into the map and into buildSign, so the signed values
        // match the ones that are sent.
        String ts = System.currentTimeMillis() + "";
        requestParams.put("ts", ts);
        String nettype = getNetworkType(NetworkUtils.getCurrentNetworkType().getName()) + "";
        requestParams.put("nettype", nettype);
        requestParams.put("token", token);
        requestParams.put("sign", buildSign(act, ts, token, nettype));
        requestParams.put("debug", "1");
        return requestParams;
    }

    /**
     * Concatenates act, appid, ts, mode and token with no separators, then a fixed suffix, and
     * digests the result. With act "list", ts "1700" and mode "1" the input starts "list", then
     * the appid, then "17001". appid is read from ChannelManager again rather than taken from the
     * map.
     */
    private static String buildSign(String act, String ts, String token, String mode) {

        String appid = ChannelManager.getChannel();

        String sign;
        sign = new StringBuffer().append(act).append(appid).append(ts).append(mode).append(token).append("YOUR_SIGN_SECRET").toString();


        sign = CryptoUtils.digest(sign);
        return sign;
    }

    /**
     * Fields are positional and each is followed by "||", so the string ends with the separator,
     * and the tenth field is always empty. Adding or removing a field shifts every later one for
     * whoever splits the string.
     */
    public static String buildDeviceInfo() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("1" + "||").
                append(DeviceInfoUtils.getOsVersion() + "||").
                append(DeviceInfoUtils.getImei(ZApplication.getAppContext()) + "||").
                append(DeviceInfoUtils.getImsi(ZApplication.getAppContext()) + "||").
                append(DeviceInfoUtils.getMacAddress(ZApplication.getAppContext()) + "||").
                append(DeviceInfoUtils.getScreenSize(ZApplication.getAppContext()) + "||").
                append(DeviceInfoUtils.getModel() + "||").
                append(DeviceInfoUtils.getBrand() + "||").
                append(DeviceInfoUtils.getAppVersionName(ZApplication.getAppContext()) + "||").
                append("" + "||").
                append(DeviceInfoUtils.getAndroidId(ZApplication.getAppContext()) + "||").
                append(DeviceInfoUtils.getCpuInfo() + "||").
                append(DeviceInfoUtils.getAppVersionCode(ZApplication.getAppContext()) + "||").
                append(CryptoUtils.encode(SettingsStore.getInstance().getString("key_account_name", "")) + "||");


        return buffer.toString();
    }

    /**
     * Each item gets a trailing "||": ["a","b"] gives "a||b||", an empty list gives "", and a null
     * item gives "null||".
     */
    public static String joinList(List<String> list) {
        StringBuffer sb = new StringBuffer();
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next() + "||");
        }
        return sb.toString();
    }

    /**
     * 用"||"拼接传入的各项并附加接口地址, 返回其摘要
     */
    public static String buildUrl(String... url) {
        StringBuffer sb = new StringBuffer();
        for (String s : url) {
            sb.append(s + "||");
        }
        String info = sb.toString() + "https://api.gamehub.example/";
        String s = CryptoUtils.digest(info);
        return s;
    }

    /**
     * Keys are not encoded; values are UTF-8 URL-encoded, and null values become empty, so {"a":
     * null} yields "a=". Pair order follows HashMap iteration. A null or empty map gives "", and
     * any Throwable gives null.
     */
    public static String toQueryString(HashMap<String, String> map) {
        try {
            StringBuilder queryBuilder = new StringBuilder();

            if (map != null && map.size() > 0) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // 编码 value
                    Object value = entry.getValue();
                    if (value == null) {
                        value = "";
                    }
                    queryBuilder.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8")).append("&");
                }

                queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            }
            return queryBuilder.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 返回上报的网络类型，本地协定为wifi为1 2g为2 3g为3 4g为4, 其他为0
     */
    private static int getNetworkType(String type) {
        int typeFinal = 0;
        switch (type) {
            case "wifi":
                typeFinal = 1;
                break;
            case "2g":
                typeFinal = 2;
                break;
            case "3g":
                typeFinal = 3;
                break;
            case "4g":
                typeFinal = 4;
                break;
            case "unavailable":
                typeFinal = 0;
                break;
        }
        return typeFinal;
    }
}
