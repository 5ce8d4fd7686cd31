package com.dortabex.center.business.otto;

/**
 * 添加游戏页回退事件
 */

public class AddGamePageBackEvent extends BaseEvent {
}
