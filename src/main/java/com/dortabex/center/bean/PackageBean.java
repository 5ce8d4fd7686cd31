package com.dortabex.center.bean;

/**
 * A game package the server has key templates for.
 */
public class PackageBean {
    private String packname;

    public String getPackname() {
        return packname;
    }

    public void setPackname(String packname) {
        this.packname = packname;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PackageBean)) return false;
        PackageBean other = (PackageBean) o;
        return packname == null ? other.packname == null : packname.equals(other.packname);
    }

    @Override
    public int hashCode() {
        return packname == null ? 0 : packname.hashCode();
    }
}
