/*
 * Bus event carrying one GamepadBean in a private field, set by the constructor and changeable
 * through the setter.
 */
package com.dortabex.center.business.otto;

import com.dortabex.center.bean.GamepadBean;

public class RockerEvent extends BaseEvent {

  private GamepadBean gamepadBean;

  public GamepadBean getGamepadBean() {
    return gamepadBean;
  }

  public void setGamepadBean(GamepadBean gamepadBean) {
    this.gamepadBean = gamepadBean;
  }

  public RockerEvent(GamepadBean gamepadBean) {
    this.gamepadBean = gamepadBean;
  }
}
