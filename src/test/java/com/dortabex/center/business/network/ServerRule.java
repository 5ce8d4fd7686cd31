package com.dortabex.center.business.network;

import android.os.Looper;

import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.stub.ApiServer;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the API server stand-in for a test and points ServerConfig's setting at it.
 */
public class ServerRule extends ExternalResource {

    public ApiServer server;
    private String previous;

    @Override
    protected void before() throws Throwable {
        server = new ApiServer(0);
        previous = System.getProperty(ServerConfig.SERVER_PROPERTY);
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
    }

    @Override
    protected void after() {
        if (previous == null) {
            System.clearProperty(ServerConfig.SERVER_PROPERTY);
        } else {
            System.setProperty(ServerConfig.SERVER_PROPERTY, previous);
        }
        server.stop();
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
