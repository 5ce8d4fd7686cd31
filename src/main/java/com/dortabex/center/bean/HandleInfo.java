package com.dortabex.center.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A group of controller models in the controller list.
 */
public class HandleInfo implements Serializable {
    private List<SecrowsBean> secrows;

    public List<SecrowsBean> getSecrows() {
        return secrows;
    }
}
