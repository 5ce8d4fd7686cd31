/*
 * Bus event wrapping one GamepadBean, given at construction and replaceable by the setter; the
 * field is also package-visible.
 */
package com.dortabex.center.business.otto;

import com.dortabex.center.bean.GamepadBean;

public class GattJoystickEvent extends BaseEvent{

  GamepadBean gamepadBean;

  public GattJoystickEvent(GamepadBean gamepadBean) {
    this.gamepadBean = gamepadBean;
  }

  public GamepadBean getGamepadBean() {
    return gamepadBean;
  }

  public void setGamepadBean(GamepadBean gamepadBean) {
    this.gamepadBean = gamepadBean;
  }
}
