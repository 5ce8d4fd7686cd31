package com.dortabex.center.business.network;

import android.os.Looper;

import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.bean.HandleInfo;
import com.dortabex.center.bean.PageItem;
import com.dortabex.center.business.device.ActivationReporter;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.common.file.StorageDirs;
import com.dortabex.center.common.prefs.SettingsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The request layer's rules, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /** Records the hooks a request calls, in order. */
    static class Recorder<T extends BaseResult> extends ResponseCallback<T> {
        final List<String> events = new ArrayList<>();
        final List<T> results = new ArrayList<>();

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onSuccess(T result, boolean fromCache) {
            events.add(fromCache ? "cache" : "network");
            results.add(result);
        }

        @Override
        public void onFailure(T result) {
            events.add("failure " + result.getCode());
        }

        @Override
        public void onError(String msg, int code) {
            events.add("error " + code);
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }

        Callable<Boolean> finished() {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return events.contains("finish");
                }
            };
        }
    }

    private Recorder<PageItem<HandleInfo>> handleList(long cacheDuration) throws Exception {
        Recorder<PageItem<HandleInfo>> cb = new Recorder<PageItem<HandleInfo>>() {
        };
        new ApiConfig.RequestBuilder()
                .setUrl(HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "handlelist",
                        new ApiConfig.RequestParams().addCommonParams().withCommon()))
                .setKey(HttpUtils.buildUrl("handlelist", ""))
                .setForceRefresh(false)
                .setCacheDuration(cacheDuration)
                .build().execute(cb);
        ServerRule.await(cb.finished());
        return cb;
    }

    @Test
    public void cacheIsReadFirstWhileYoungerThanItsAgeThenTheNetworkAnswers() throws Exception {
        Recorder<PageItem<HandleInfo>> first = handleList(60000);
        assertEquals(Arrays.asList("start", "network", "finish"), first.events);
        // Gson fills the callback's type argument down to the nested beans.
        assertEquals("BD3IN gamepad", first.results.get(0).getData().getRows().get(0).getSecrows().get(0).getTypename());

        Recorder<PageItem<HandleInfo>> second = handleList(60000);
        assertEquals(Arrays.asList("start", "cache", "network", "finish"), second.events);

        File stored = new File(StorageDirs.getRequestDir(), HttpUtils.buildUrl("handlelist", ""));
        assertTrue(stored.setLastModified(System.currentTimeMillis() - 120000));
        assertEquals(Arrays.asList("start", "network", "finish"), handleList(60000).events);
        assertEquals(3, rule.server.calls("handlelist").size());
    }

    @Test
    public void postSendsTheSignedForm() throws Exception {
        SettingsStore.getInstance().putString("key_device_id", "DEV9");
        ActivationReporter.getInstance().reportConnect();
        ServerRule.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rule.server.calls("report").size() == 1;
            }
        });
        // device id (the common prefix), activate flag, connect flag
        assertEquals(Arrays.asList(SettingsStore.getInstance().getString("key_device_id", ""), "1", ""),
                rule.server.calls("report").get(0).params);
    }

    @Test
    public void badCodesGoToFailureAndTransportErrorsToError() throws Exception {
        Recorder<BaseResult> unknown = new Recorder<BaseResult>() {
        };
        new ApiConfig.RequestBuilder().setUrl(HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "noSuchAct", new ApiConfig.RequestParams()))
                .build().execute(unknown);
        Recorder<BaseResult> badSign = new Recorder<BaseResult>() {
        };
        new ApiConfig.RequestBuilder().setUrl(HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "report", new ApiConfig.RequestParams())
                .replace("act=report", "act=click")).build().execute(badSign);
        Recorder<BaseResult> down = new Recorder<BaseResult>() {
        };
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        new ApiConfig.RequestBuilder().setUrl(HttpUtils.buildSignedUrl("http://127.0.0.1:" + closed.getLocalPort() + "/api", "report", new ApiConfig.RequestParams()))
                .build().execute(down);
        ServerRule.await(down.finished());
        ServerRule.await(unknown.finished());
        ServerRule.await(badSign.finished());

        assertEquals(Arrays.asList("start", "failure 404", "finish"), unknown.events);
        assertEquals(Arrays.asList("start", "failure 401", "finish"), badSign.events);
        assertEquals(Arrays.asList("start", "error " + ResponseCallback.ERROR_IO, "finish"), down.events);
    }

    @Test
    public void cancelledRequestCallsNoMoreHooks() throws Exception {
        Recorder<BaseResult> cb = new Recorder<BaseResult>() {
        };
        new ApiConfig.RequestBuilder().setTag("page")
                .setUrl(HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "report", new ApiConfig.RequestParams()))
                .build().execute(cb);
        ApiConfig.cancelRequest("page");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start"), cb.events);
        assertFalse(cb.events.contains("finish"));
    }
}
