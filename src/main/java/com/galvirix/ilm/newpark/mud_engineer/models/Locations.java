/*
 * Realm model for a selectable location, holding its id, domain name, location name and city, plus
 * an isSelected flag that starts false. All fields are package-private and read or written only
 * through plain accessors.
 */
package com.galvirix.ilm.newpark.mud_engineer.models;

import io.realm.RealmModel;

public class Locations implements RealmModel {
    String LOCATION_XID;
    String DOMAIN_NAME;
    String LOCATION_NAME;
    String CITY;
    /**
     * This is a primitive boolean, so it is never null and defaults to false until
     * setSelected(true) is called.
     */
    boolean isSelected;

    public String getCITY() {
        return CITY;
    }

    public void setCITY(String CITY) {
        this.CITY = CITY;
    }

    public String getDOMAIN_NAME() {
        return DOMAIN_NAME;
    }

    public void setDOMAIN_NAME(String DOMAIN_NAME) {
        this.DOMAIN_NAME = DOMAIN_NAME;
    }

    public String getLOCATION_NAME() {
        return LOCATION_NAME;
    }

    public void setLOCATION_NAME(String LOCATION_NAME) {
        this.LOCATION_NAME = LOCATION_NAME;
    }

    public String getLOCATION_XID() {
        return LOCATION_XID;
    }

    public void setLOCATION_XID(String LOCATION_XID) {
        this.LOCATION_XID = LOCATION_XID;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

}
