package com.dortabex.center.bean;

/**
 * 手柄按键/摇杆事件（注入端 "PcEvent#" 消息的 JSON）
 */
public class GamepadBean {
    private int keyCode;
    private int action;
    private Motion motion;

    public GamepadBean keyCode(int keyCode) {
        this.keyCode = keyCode;
        return this;
    }

    public GamepadBean action(int action) {
        this.action = action;
        return this;
    }

    public GamepadBean motion(float x, float y) {
        motion = new Motion();
        motion.x = x;
        motion.y = y;
        return this;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getAction() {
        return action;
    }

    public Motion getMotion() {
        return motion;
    }

    /** 摇杆位置，-1..1 */
    public static class Motion {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
