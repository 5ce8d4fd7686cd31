package com.dortabex.center.ui.widget;

import com.dortabex.center.bean.KeyMappingData.CopyNormalKey;
import com.dortabex.center.bean.KeyMappingData.MultiFunctionKey;

/**
 * A mode panel inside KeySettingView: it is filled from the key being edited and hands back a key
 * holding only the fields of its mode.
 */
public interface KeySettingBinding {

    void setMultiFunctionKey(MultiFunctionKey multiFunctionKey);

    void setCopyNormalKey(CopyNormalKey copyNormalKey);

    MultiFunctionKey getData();

    CopyNormalKey getDataByCopy();

    void setViewVisible(boolean visible);

    void release();
}
