/*
 * Stores one map configuration row through Sugar ORM: a name, an app code, a licence number, GPS
 * and in-use flags, and a threshold value. Every field is boxed, so each reads null until set and
 * callers must null-check before unboxing. getGPSEnabled and setGPSEnabled are the accessors for
 * the isGPSEnabled field.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class Maps extends SugarRecord {

    private String mapName;
    private String appCode;
    private String licenceNumber;
    private Boolean isGPSEnabled;
    private Boolean inUse;
    private Integer threshHoldValue;

    public Integer getThreshHoldValue() {
        return threshHoldValue;
    }

    public void setThreshHoldValue(Integer threshHoldValue) {
        this.threshHoldValue = threshHoldValue;
    }

    public Boolean getInUse() {
        return inUse;
    }

    public void setInUse(Boolean inUse) {
        this.inUse = inUse;
    }

    public Boolean getGPSEnabled() {
        return isGPSEnabled;
    }

    public void setGPSEnabled(Boolean GPSEnabled) {
        isGPSEnabled = GPSEnabled;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public void setLicenceNumber(String licenceNumber) {
        this.licenceNumber = licenceNumber;
    }
}
