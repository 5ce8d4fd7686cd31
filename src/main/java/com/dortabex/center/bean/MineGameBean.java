package com.dortabex.center.bean;

import android.content.pm.ApplicationInfo;

import java.util.List;
import java.util.Map;

/**
 * 我的游戏：包名 → 应用信息，及最近添加/打开的包名。
 */
public class MineGameBean {

    private Map<String, ApplicationInfo> infos;
    private List<String> latelyAdd;
    private List<String> latelyOpen;

    public Map<String, ApplicationInfo> getInfos() {
        return infos;
    }

    public void setInfos(Map<String, ApplicationInfo> infos) {
        this.infos = infos;
    }

    public void setLatelyAdd(List<String> latelyAdd) {
        this.latelyAdd = latelyAdd;
    }

    public void setLatelyOpen(List<String> latelyOpen) {
        this.latelyOpen = latelyOpen;
    }
}
