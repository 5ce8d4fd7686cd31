package com.dortabex.center.business.device;

import com.dortabex.center.common.prefs.SettingsStore;

/**
 * 记录每个游戏最近一次从本应用打开的时间，我的游戏按它排序。
 */
public class GameOpenManager {

    private static final GameOpenManager instance = new GameOpenManager();

    private GameOpenManager() {
    }

    public static GameOpenManager getInstance() {
        return instance;
    }

    public void onGameOpened(String packageName) {
        SettingsStore.getInstance().putLong("open_time_" + packageName, System.currentTimeMillis());
        MineGameManager.getInstance().refreshGames(false, null);
    }

    public long getOpenTime(String packageName) {
        return SettingsStore.getInstance().getLong("open_time_" + packageName, 0L);
    }
}
