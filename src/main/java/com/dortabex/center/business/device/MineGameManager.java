package com.dortabex.center.business.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dortabex.center.application.AppState;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.common.bean.GameInfoList;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.inject.SocketClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 我的游戏：由已添加的应用生成游戏列表（最近打开的在前），
 * 存入 AppState.gameInfoList，并把列表发给注入程序（set_game）。
 */
public class MineGameManager {

    private static final MineGameManager instance = new MineGameManager();
    private List<GameInfoList> games = new ArrayList<>();

    /** 刷新完成回调（主线程） */
    public interface OnGamesRefreshListener {
        void onGamesRefreshed(List<GameInfoList> games);
    }

    private MineGameManager() {
    }

    public static MineGameManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        refreshGames(false, null);
    }

    /**
     * 在后台重建列表；push 为 true 且注入程序已连接时，同时发送新的游戏列表。
     */
    public void refreshGames(final boolean push, final OnGamesRefreshListener listener) {
        ZApplication.runTaskLow(new Runnable() {
            @Override
            public void run() {
                final List<GameInfoList> list = buildGames();
                games = list;
                AppState.gameInfoList = list;
                if (push && SocketClient.isConnect) {
                    pushToInjector();
                }
                if (listener != null) {
                    ZApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGamesRefreshed(list);
                        }
                    });
                }
            }
        });
    }

    private List<GameInfoList> buildGames() {
        PackageManager pm = ZApplication.getAppContext().getPackageManager();
        List<GameInfoList> list = new ArrayList<>();
        Map<String, ApplicationInfo> infos = InjectGameManager.getInstance().getMineGame().getInfos();
        for (Map.Entry<String, ApplicationInfo> entry : new ArrayList<>(infos.entrySet())) {
            GameInfoList game = new GameInfoList();
            game.setPackname(entry.getKey());
            game.setApplicationInfo(entry.getValue());
            game.setGamename(entry.getValue() == null ? entry.getKey()
                    : String.valueOf(entry.getValue().loadLabel(pm)));
            game.setLocalGame(true);
            game.setLaunchTime(GameOpenManager.getInstance().getOpenTime(entry.getKey()));
            list.add(game);
        }
        Collections.sort(list, new Comparator<GameInfoList>() {
            @Override
            public int compare(GameInfoList a, GameInfoList b) {
                return Long.compare(b.getLaunchTime(), a.getLaunchTime());
            }
        });
        return list;
    }

    /** 按包名查找我的游戏，没有时返回 null */
    public GameInfoList findGame(String packageName) {
        for (GameInfoList game : games) {
            if (game != null && game.getPackname() != null && game.getPackname().equals(packageName)) {
                return game;
            }
        }
        return null;
    }

    /** 把当前游戏列表发给注入程序 */
    public void pushToInjector() {
        InjectGameManager.getInstance().sendGameList(new ArrayList<>(games));
    }
}
