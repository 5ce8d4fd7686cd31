package com.dortabex.center.bean;

/**
 * One choice of a SelectPopup: its name, a description, an image and an id; selected marks the
 * default choice.
 */
public class BaseItemBean {
    private String itemName;
    private String itemDesc;
    private int itemImg;
    private int itemId;
    private boolean selected;

    public BaseItemBean(String itemName, String itemDesc, int itemImg, int itemId, boolean selected) {
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemImg = itemImg;
        this.itemId = itemId;
        this.selected = selected;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemImg() {
        return itemImg;
    }
}
