package com.dortabex.center.bean;

/**
 * A key-mapping area of a game, named by its key selection.
 */
public class GameAreaBean {
    private String keyselect;
    private String keyname;
    private String typephoto;

    public String getKeyselect() {
        return keyselect;
    }

    /** Name shown under the area's picture (AreaItemView1/2). */
    public String getKeyname() {
        return keyname;
    }

    /** URL of the area's picture. */
    public String getTypephoto() {
        return typephoto;
    }
}
