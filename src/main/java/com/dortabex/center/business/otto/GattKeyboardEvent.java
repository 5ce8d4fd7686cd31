/*
 * Bus event holding a single GamepadBean, passed to the constructor and readable or replaceable
 * through its accessors.
 */
package com.dortabex.center.business.otto;

import com.dortabex.center.bean.GamepadBean;

public class GattKeyboardEvent extends BaseEvent {

  GamepadBean gamepadBean;

  public GattKeyboardEvent(GamepadBean gamepadBean) {
    this.gamepadBean = gamepadBean;
  }

  public GamepadBean getGamepadBean() {
    return gamepadBean;
  }

  public void setGamepadBean(GamepadBean gamepadBean) {
    this.gamepadBean = gamepadBean;
  }
}
