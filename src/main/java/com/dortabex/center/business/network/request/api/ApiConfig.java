package com.dortabex.center.business.network.request.api;

import android.os.Build;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.business.network.NetWorkCode;
import com.dortabex.center.common.file.StorageDirs;
import com.dortabex.center.common.prefs.SettingsStore;
import com.dortabex.center.utils.LogUtils2;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One API request, made by RequestBuilder.build() and run by execute(callback). The call runs on
 * a background runner through OkHttp, and every callback hook runs on the main thread. A request
 * with a tag can be cancelled with cancelRequest(tag); its callback then hears nothing more.
 */
public class ApiConfig {

    private static final String TAG = "ApiConfig";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /** Running requests by tag. */
    private static final Map<String, List<ApiConfig>> RUNNING = new HashMap<>();

    private final RequestBuilder builder;
    private volatile Call call;
    private volatile boolean canceled;

    private ApiConfig(RequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * Cancels every running request made with this tag.
     */
    public static void cancelRequest(String tag) {
        List<ApiConfig> list;
        synchronized (RUNNING) {
            list = RUNNING.remove(tag);
        }
        if (list != null) {
            for (ApiConfig request : list) {
                request.canceled = true;
                Call c = request.call;
                if (c != null) {
                    c.cancel();
                }
            }
        }
    }

    public <T> void execute(final ResponseCallback<T> callback) {
        if (builder.tag != null) {
            synchronized (RUNNING) {
                List<ApiConfig> list = RUNNING.get(builder.tag);
                if (list == null) {
                    list = new ArrayList<>();
                    RUNNING.put(builder.tag, list);
                }
                list.add(this);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        ZApplication.runTaskHigh(new Runnable() {
            @Override
            public void run() {
                try {
                    if (builder.isCacheable() && !builder.forceRefresh) {
                        String cached = readCache();
                        if (cached != null) {
                            deliver(callback, cached, true);
                        }
                    }
                    fetch(callback);
                } finally {
                    if (builder.tag != null) {
                        synchronized (RUNNING) {
                            List<ApiConfig> list = RUNNING.get(builder.tag);
                            if (list != null && list.remove(ApiConfig.this) && list.isEmpty()) {
                                RUNNING.remove(builder.tag);
                            }
                        }
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish();
                        }
                    });
                }
            }
        });
    }

    private <T> void fetch(ResponseCallback<T> callback) {
        String body;
        int status;
        try {
            Request.Builder request = new Request.Builder().url(builder.url);
            if (builder.method == 1) {
                FormBody.Builder form = new FormBody.Builder();
                if (builder.params != null) {
                    for (Map.Entry<String, String> entry : builder.params.entrySet()) {
                        form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
                request.post(form.build());
            }
            OkHttpClient client = builder.retry ? CLIENT : CLIENT.newBuilder().retryOnConnectionFailure(false).build();
            if (canceled) {
                return;
            }
            call = client.newCall(request.build());
            Response response = call.execute();
            status = response.code();
            body = response.body() == null ? null : response.body().string();
            response.close();
        } catch (Exception e) {
            log("request failed: " + builder.url + " " + e);
            error(callback, String.valueOf(e.getMessage()), ResponseCallback.ERROR_IO);
            return;
        }
        log("reply " + status + " for " + builder.url + ": " + body);
        if (status < 200 || status >= 300 || body == null) {
            error(callback, "HTTP " + status, status);
        } else if (deliver(callback, body, false) && builder.isCacheable()) {
            writeCache(body);
        }
    }

    /**
     * Parses json into the callback's type and hands it to onSuccess or onFailure. Returns true
     * when it was a success.
     */
    private <T> boolean deliver(final ResponseCallback<T> callback, String json, final boolean fromCache) {
        final T result;
        try {
            result = new Gson().fromJson(json, callback.type);
        } catch (Exception e) {
            if (!fromCache) {
                error(callback, String.valueOf(e.getMessage()), ResponseCallback.ERROR_PARSE);
            }
            return false;
        }
        if (result == null) {
            if (!fromCache) {
                error(callback, "empty reply", ResponseCallback.ERROR_PARSE);
            }
            return false;
        }
        final boolean success = !(result instanceof BaseResult)
                || NetWorkCode.SUCCESS.getReturnCode().equals(((BaseResult) result).getCode());
        if (!success && fromCache) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(result, fromCache);
                } else {
                    callback.onFailure(result);
                }
            }
        });
        return success;
    }

    private void error(final ResponseCallback<?> callback, final String msg, final int code) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code);
                callback.onError(msg, code);
            }
        });
    }

    /** Runs a hook on the main thread unless the request was cancelled. */
    private void post(final Runnable hook) {
        ZApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!canceled) {
                    hook.run();
                }
            }
        });
    }

    private File cacheFile() {
        String key = builder.key != null ? builder.key : builder.url;
        return new File(StorageDirs.getRequestDir(), key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** The stored reply, or null when there is none or it is older than the cache age. */
    private String readCache() {
        File file = cacheFile();
        if (!file.isFile() || (builder.cacheDuration > 0
                && System.currentTimeMillis() - file.lastModified() > builder.cacheDuration)) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private void writeCache(String body) {
        try (OutputStream out = new FileOutputStream(cacheFile())) {
            out.write(body.getBytes("UTF-8"));
        } catch (IOException e) {
            log("cache not written: " + e);
        }
    }

    private void log(String msg) {
        if (builder.logEnabled) {
            LogUtils2.logDebug(TAG, msg);
        }
    }

    /**
     * The positional parameter list of a request. The server reads the values by their order; the
     * prefix methods add the values it expects in front of a call's own ones.
     */
    public static class RequestParams {

        public static final int PAGE_SIZE = 20;

        public List<String> params = new ArrayList<>();

        /** Starts an empty list. */
        public RequestParams begin() {
            params.clear();
            return this;
        }

        /** Ends the list. */
        public RequestParams end() {
            return this;
        }

        /** Appends a value as text; null appears as "null". */
        public RequestParams add(Object value) {
            params.add(String.valueOf(value));
            return this;
        }

        /** The device id the server gave at activation ("" before it). */
        public RequestParams addCommonParams() {
            return add(SettingsStore.getInstance().getString("key_device_id", ""));
        }

        /** The phone's model. */
        public RequestParams withCommon() {
            return add(Build.MODEL);
        }

        /** The signed-in account, as stored ("" when none). */
        public RequestParams addUserParams() {
            return add(SettingsStore.getInstance().getString("key_account_name", ""));
        }

        /** The first page, of PAGE_SIZE rows. */
        public RequestParams addPagingParams() {
            return add(1).add(PAGE_SIZE);
        }
    }

    /**
     * Collects a request's settings; build() makes the request.
     */
    public static class RequestBuilder {
        String url;
        String tag;
        String key;
        int method;
        HashMap<String, String> params;
        Boolean cacheable;
        boolean forceRefresh = true;
        long cacheDuration;
        boolean logEnabled;
        boolean retry = true;

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        /** The tag that cancelRequest takes. */
        public RequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The cache key; setting one turns the cache on unless setCacheable(false) says otherwise. */
        public RequestBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        /** 1 sends a POST form of the params, anything else a GET of the URL. */
        public RequestBuilder setMethod(int method) {
            this.method = method;
            return this;
        }

        public RequestBuilder setParams(HashMap<String, String> params) {
            this.params = params;
            return this;
        }

        /** Whether successful replies are stored, and may be read back. */
        public RequestBuilder setCacheable(boolean cacheable) {
            this.cacheable = cacheable;
            return this;
        }

        /** false: a stored reply younger than the cache age is delivered first, then the network's. */
        public RequestBuilder setForceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        /** The cache age in ms; an older stored reply is not read. 0: no limit. */
        public RequestBuilder setCacheDuration(long cacheDuration) {
            this.cacheDuration = cacheDuration;
            return this;
        }

        /** Kept for the callers that ask; the request layer has no screen to show a loading state on. */
        public RequestBuilder setShowLoading(boolean showLoading) {
            return this;
        }

        /** Logs the request's URL and reply. */
        public RequestBuilder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /** false: a failed connection is not retried. */
        public RequestBuilder retry(boolean retry) {
            this.retry = retry;
            return this;
        }

        boolean isCacheable() {
            return cacheable != null ? cacheable : key != null;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
