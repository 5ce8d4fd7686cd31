package com.dortabex.center.bean;

/**
 * set_game 消息（游戏列表 gzip 后按 ISO-8859-1 转成字符串）。
 */
public class InjectGameData2 {

    private String action;
    private String games;

    public void setAction(String action) {
        this.action = action;
    }

    public void setGames(String games) {
        this.games = games;
    }
}
