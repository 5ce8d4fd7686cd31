package com.dortabex.center.common.bean;

import java.io.Serializable;

/**
 * A row of a list adapter; recItemType picks the row's view (e.g. 2001 header, 2002 app row).
 */
public class CommonItemType implements Serializable {
    private int recItemType;

    public int getRecItemType() {
        return recItemType;
    }

    public void setRecItemType(int recItemType) {
        this.recItemType = recItemType;
    }
}
