package com.dortabex.center.bean;

import com.dortabex.center.common.bean.CommonItemType;

/**
 * A list row that carries no data, only its type (e.g. a header).
 */
public class GeneralBean extends CommonItemType {

    public GeneralBean(int itemType) {
        setRecItemType(itemType);
    }
}
