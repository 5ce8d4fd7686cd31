package com.dortabex.center.ui.widget;

/**
 * What a mode panel tells the setting view that hosts it: whether the mode has a hot area, and
 * its size.
 */
public interface KeySettingController {

    void setHotArea(boolean enabled, int size);

    int getHotAreaSize();
}
