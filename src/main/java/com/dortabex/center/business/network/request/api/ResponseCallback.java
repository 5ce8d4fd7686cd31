package com.dortabex.center.business.network.request.api;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Receives the outcome of one request on the main thread. The reply is parsed into the type
 * argument of the anonymous subclass, e.g. new ResponseCallback&lt;PageItem&lt;HandleInfo&gt;&gt;() {...}.
 * Order: onStart, then onSuccess (a cached copy first where asked, then the network reply) or
 * onFailure (a reply whose code is not success) or onError (transport or parse error), then
 * onFinish.
 */
public abstract class ResponseCallback<T> {

    /** Transport error: no connection, timeout or an unreadable reply. */
    public static final int ERROR_IO = -1;
    /** The reply is not JSON of the expected type. */
    public static final int ERROR_PARSE = -2;

    final Type type;

    public ResponseCallback() {
        Type superType = getClass().getGenericSuperclass();
        type = superType instanceof ParameterizedType
                ? ((ParameterizedType) superType).getActualTypeArguments()[0] : Object.class;
    }

    public void onStart() {
    }

    /**
     * @param fromCache true when the result is a stored copy of an earlier reply
     */
    public abstract void onSuccess(T result, boolean fromCache);

    /**
     * The server answered, but its code is not success; result holds its code and msg.
     */
    public abstract void onFailure(T result);

    /**
     * @param code the HTTP status, or ERROR_IO / ERROR_PARSE
     */
    public void onError(int code) {
    }

    public void onError(String msg, int code) {
    }

    public void onFinish() {
    }
}
