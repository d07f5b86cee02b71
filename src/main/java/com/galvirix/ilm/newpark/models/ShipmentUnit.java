/*
 * A Sugar ORM record for one shipment unit inside a shipment. It holds the unit's pickup and drop
 * stop numbers, its dimensions and totals (all kept as strings), and the actual counts and
 * recorded flags for pickup and drop. It also serves as the parent row of an expandable
 * RecyclerView list. Its children are not stored on the object: getChildList loads them from the
 * database by matching this unit's shipUnitGid and shipmentId, so both keys must be set before the
 * row is expanded.
 */
package com.galvirix.ilm.newpark.models;

import com.bignerdranch.expandablerecyclerview.model.Parent;
import com.orm.SugarRecord;

import java.util.List;

public class ShipmentUnit extends SugarRecord implements Parent<ShipUnitLine> {

    /**
     * Together with shipUnitGid, this is the key that getChildList uses to find this unit's lines.
     */
    private String shipmentId;
    private String shipUnitGid;
    /**
     * Kept as a string, like the weight, volume and dimension fields, so callers must parse it
     * before doing any arithmetic.
     */
    private String shipUnitCount;
    private String activity;
    private String activityTime;
    private String shipFrom;
    private String shipTo;
    private String transportHandlingUnitGid;
    private String totalWeight;
    private String totalVolume;
    private String totalGrossVolume;
    /**
     * Both actual counts start at 0 rather than null, so a new unit can be read and added to
     * before any count is recorded. A setter can still store null.
     */
    private Integer actualCountAtPickUp = 0;
    private Integer actualCountAtDrop = 0;
    private String unitHeight;
    private String unitLength;
    private String unitWidth;
    private String dropStopNo;
    private String pickUpStopNo;
    /**
     * Both recorded flags start false, so an unrecorded stop reads as false rather than null.
     */
    private Boolean actualsRecordedPickup = false;
    private Boolean actualsRecordedDrop = false;

    public String getDropStopNo() {
        return dropStopNo;
    }

    public void setDropStopNo(String dropStopNo) {
        this.dropStopNo = dropStopNo;
    }

    public String getPickUpStopNo() {
        return pickUpStopNo;
    }

    public void setPickUpStopNo(String pickUpStopNo) {
        this.pickUpStopNo = pickUpStopNo;
    }

    public Boolean getActualsRecordedDrop() {
        return actualsRecordedDrop;
    }

    public void setActualsRecordedDrop(Boolean actualsRecordedDrop) {
        this.actualsRecordedDrop = actualsRecordedDrop;
    }

    public Boolean getActualsRecordedPickup() {
        return actualsRecordedPickup;
    }

    public void setActualsRecordedPickup(Boolean actualsRecordedPickup) {
        this.actualsRecordedPickup = actualsRecordedPickup;
    }

    public String getActivityTime() {
        return activityTime;
    }

    public void setActivityTime(String activityTime) {
        this.activityTime = activityTime;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getShipFrom() {
        return shipFrom;
    }

    public void setShipFrom(String shipFrom) {
        this.shipFrom = shipFrom;
    }

    public String getShipTo() {
        return shipTo;
    }

    public void setShipTo(String shipTo) {
        this.shipTo = shipTo;
    }

    public String getShipUnitCount() {
        return shipUnitCount;
    }

    public void setShipUnitCount(String shipUnitCount) {
        this.shipUnitCount = shipUnitCount;
    }

    public String getShipUnitGid() {
        return shipUnitGid;
    }

    public void setShipUnitGid(String shipUnitGid) {
        this.shipUnitGid = shipUnitGid;
    }

    public String getTotalGrossVolume() {
        return totalGrossVolume;
    }

    public void setTotalGrossVolume(String totalGrossVolume) {
        this.totalGrossVolume = totalGrossVolume;
    }

    public String getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(String totalVolume) {
        this.totalVolume = totalVolume;
    }

    public String getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(String totalWeight) {
        this.totalWeight = totalWeight;
    }

    public String getTransportHandlingUnitGid() {
        return transportHandlingUnitGid;
    }

    public void setTransportHandlingUnitGid(String transportHandlingUnitGid) {
        this.transportHandlingUnitGid = transportHandlingUnitGid;
    }

    public String getUnitHeight() {
        return unitHeight;
    }

    public void setUnitHeight(String unitHeight) {
        this.unitHeight = unitHeight;
    }

    public String getUnitLength() {
        return unitLength;
    }

    public void setUnitLength(String unitLength) {
        this.unitLength = unitLength;
    }

    public String getUnitWidth() {
        return unitWidth;
    }

    public void setUnitWidth(String unitWidth) {
        this.unitWidth = unitWidth;
    }

    public Integer getActualCountAtPickUp() {
        return actualCountAtPickUp;
    }

    public void setActualCountAtPickUp(Integer actualCountAtPickUp) {
        this.actualCountAtPickUp = actualCountAtPickUp;
    }

    public Integer getActualCountAtDrop() {
        return actualCountAtDrop;
    }

    public void setActualCountAtDrop(Integer actualCountAtDrop) {
        this.actualCountAtDrop = actualCountAtDrop;
    }

    /**
     * Prints only the ids, the activity, the endpoints and the two actual counts. Dimensions,
     * totals, stop numbers and flags are left out.
     */
    @Override
    public String toString() {
        return "ShipmentUnit{" +
                "shipmentId='" + shipmentId + '\'' +
                ", shipUnitGid='" + shipUnitGid + '\'' +
                ", shipUnitCount='" + shipUnitCount + '\'' +
                ", activity='" + activity + '\'' +
                ", shipFrom='" + shipFrom + '\'' +
                ", shipTo='" + shipTo + '\'' +
                ", actualCountAtPickUp=" + actualCountAtPickUp +
                ", actualCountAtDrop=" + actualCountAtDrop +
                '}';
    }

    /**
     * Runs a fresh query on every call and keeps no cached list. A ShipUnitLine whose ship_unit_id
     * holds this unit's shipUnitGid, but whose shipment_id differs, is not returned.
     */
    @Override
    public List<ShipUnitLine> getChildList() {
        return ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=? and shipment_id=?", shipUnitGid, shipmentId);
    }

    /**
     * Rows are drawn collapsed until the user expands them.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
