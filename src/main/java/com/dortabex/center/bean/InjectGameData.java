package com.dortabex.center.bean;

import java.util.List;

/**
 * set_game 消息（游戏列表不压缩）。
 */
public class InjectGameData {

    private String action;
    private List<PackageBean> games;

    public void setAction(String action) {
        this.action = action;
    }

    public void setGames(List<PackageBean> games) {
        this.games = games;
    }
}
