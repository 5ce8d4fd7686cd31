package com.dortabex.center.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A controller model: names, pictures, the name part that identifies it, and a picture per mode.
 * firstConnect and typeNameTip are set by the list pages, not by the server.
 */
public class SecrowsBean implements Serializable {
    private String id;
    private String typename;
    private String handleName;
    private String identification;
    private String pic;
    private String upgradeMark;
    private List<HandleMod> handleModList;
    private boolean firstConnect;
    private String typeNameTip;

    public String getId() {
        return id;
    }

    public String getTypename() {
        return typename;
    }

    public String getHandleName() {
        return handleName;
    }

    public String getIdentification() {
        return identification;
    }

    public String getPic() {
        return pic;
    }

    public String getUpgradeMark() {
        return upgradeMark;
    }

    public List<HandleMod> getHandleModList() {
        return handleModList;
    }

    public boolean isFirstConnect() {
        return firstConnect;
    }

    public void setFirstConnect(boolean firstConnect) {
        this.firstConnect = firstConnect;
    }

    public String getTypeNameTip() {
        return typeNameTip;
    }

    public void setTypeNameTip(String typeNameTip) {
        this.typeNameTip = typeNameTip;
    }

    /** The picture shown when the controller is in the mode target (decimal text). */
    public static class HandleMod implements Serializable {
        private String target;
        private String image;

        public String getTarget() {
            return target;
        }

        public String getImage() {
            return image;
        }
    }
}
