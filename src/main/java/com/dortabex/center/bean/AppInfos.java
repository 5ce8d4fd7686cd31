package com.dortabex.center.bean;

import android.content.pm.ApplicationInfo;

import com.dortabex.center.common.bean.CommonItemType;

/**
 * An installed app as a row of the add-game list; add tells whether it is among my games.
 */
public class AppInfos extends CommonItemType {
    private boolean add;
    private transient ApplicationInfo applicationInfo;

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }
}
