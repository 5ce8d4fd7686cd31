/*
 * Stand-in for Callback of com.zhy:okhttputils 2.6.2 (not served): the hooks of a request, called
 * on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Reads the reply, on the network thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /** progress runs from 0 to 1; total is the size in bytes. */
    public void inProgress(float progress, long total, int id) {
    }
}
