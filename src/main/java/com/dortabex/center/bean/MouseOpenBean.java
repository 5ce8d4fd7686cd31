package com.dortabex.center.bean;

import java.util.List;

/**
 * 键鼠模板中呼出鼠标的组合键。
 */
public class MouseOpenBean {

    private List<String> keyOne;
    private List<String> keyTwo;

    public List<String> getKeyOne() {
        return keyOne;
    }

    public List<String> getKeyTwo() {
        return keyTwo;
    }
}
