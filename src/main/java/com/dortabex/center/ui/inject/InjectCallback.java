package com.dortabex.center.ui.inject;

/**
 * Callbacks for connection, disconnection and error events.
 */
public interface InjectCallback {

    void onConnected();

    void onDisconnected();

    void onError();

}
