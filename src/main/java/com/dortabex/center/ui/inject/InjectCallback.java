package com.dortabex.center.ui.inject;

/**
 * Results of uploading or deleting a user mapping on the server.
 */
public interface InjectCallback {

    void onSaved();

    void onDeleted();

    void onFailed();

}
