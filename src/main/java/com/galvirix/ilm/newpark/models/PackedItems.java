/*
 * Records one packaged item against a shipment for Sugar ORM, keyed by packagedItemGid and
 * shipmentId, with a hazardous marker. isHazardous is a String rather than a boolean, so callers
 * must compare its text, and getIsHazardous keeps the field's own name. toString prints all three
 * fields.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class PackedItems extends SugarRecord {

    private String packagedItemGid;
    private String isHazardous;
    private String shipmentId;

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getIsHazardous() {
        return isHazardous;
    }

    public void setIsHazardous(String isHazardous) {
        this.isHazardous = isHazardous;
    }

    public String getPackagedItemGid() {
        return packagedItemGid;
    }

    public void setPackagedItemGid(String packagedItemGid) {
        this.packagedItemGid = packagedItemGid;
    }

    @Override
    public String toString() {
        return "PackedItems{" +
                "packagedItemGid='" + packagedItemGid + '\'' +
                ", isHazardous='" + isHazardous + '\'' +
                ", shipmentId='" + shipmentId + '\'' +
                '}';
    }
}
