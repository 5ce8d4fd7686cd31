/*
 * Defines nine fixed pad directions: a neutral DEFAULT, four single directions and four diagonals,
 * each answering a numeric type, a float scale and a key-code string through abstract methods that
 * every constant overrides. The diagonals reuse single-direction values: each one's key code joins
 * two single codes, and each one's scale equals one of its parts.
 */
package com.dortabex.center.common.tools;

/**
 * 方向枚举类
 */

public enum STATE {
    /**
     * The neutral constant returns 0 for both numbers and a null key code, so callers reading
     * getKeyCode must handle null.
     */
    DEFAULT() {
        @Override
        public int getType() {
            return 0;
        }

        @Override
        public float getScale() {
            return 0;
        }

        @Override
        public String getKeyCode() {
            return null;
        }

    }, UP() {
        @Override
        public int getType() {
            return 1;
        }

        @Override
        public float getScale() {
            return 270;
        }

        @Override
        public String getKeyCode() {
            return "UP";
        }
    }, RIGHT() {
        @Override
        public int getType() {
            return 2;
        }

        @Override
        public float getScale() {
            return 0;
        }

        @Override
        public String getKeyCode() {
            return "RIGHT";
        }
    }, RIGHT_UP() {
        // Type codes 1 to 4 belong to the single directions and 5 to 8 to the diagonals, so they
        // do not follow declaration order.
        @Override
        public int getType() {
            return 5;
        }

        @Override
        public float getScale() {
            return 270;
        }

        @Override
        public String getKeyCode() {

            // Diagonal key codes are the two single codes joined by a comma, horizontal part
            // first.
            return "RIGHT,UP";
        }
    }, RIGHT_DOWN() {
        @Override
        public int getType() {
            return 6;
        }

        @Override
        public float getScale() {
            return 0;
        }

        @Override
        public String getKeyCode() {

            return "RIGHT,DOWN";
        }
    }, DOWN() {
        @Override
        public int getType() {
            return 3;
        }

        @Override
        public float getScale() {
            return 90;
        }

        @Override
        public String getKeyCode() {

            return "DOWN";
        }
    }, LEFT_DOWN() {
        @Override
        public int getType() {
            return 7;
        }

        @Override
        public float getScale() {
            return 90;
        }

        @Override
        public String getKeyCode() {

            return "LEFT,DOWN";
        }
    }, LEFT() {
        @Override
        public int getType() {
            return 4;
        }

        @Override
        public float getScale() {
            return 180;
        }

        @Override
        public String getKeyCode() {

            return "LEFT";
        }
    }, LEFT_UP() {
        @Override
        public int getType() {
            return 8;
        }

        @Override
        public float getScale() {
            return 180;
        }

        @Override
        public String getKeyCode() {

            return "LEFT,UP";
        }
    };

    /**
     * The nine types are the distinct values 0 to 8, but they differ from ordinal(): DOWN is sixth
     * in declaration order, so its ordinal is 5, while getType returns 3.
     */
    public abstract int getType();

    /**
     * RIGHT_UP shares UP's 270, RIGHT_DOWN shares RIGHT's 0, LEFT_DOWN shares DOWN's 90 and
     * LEFT_UP shares LEFT's 180.
     */
    public abstract float getScale();

    public abstract String getKeyCode();
}
