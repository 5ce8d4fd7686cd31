package com.dortabex.center.business.device;

import com.dortabex.center.bean.UpdateInfo;

/**
 * Keeps the app update info that activation returns, for the main screen's update check.
 */
public class UpdateManager {

    private static final UpdateManager instance = new UpdateManager();

    private volatile UpdateInfo updateInfo;

    public static UpdateManager getInstance() {
        return instance;
    }

    /**
     * Keeps the latest info; null means the server offers no update.
     */
    public void handleUpdate(UpdateInfo info) {
        updateInfo = info;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }
}
