/*
 * Tracks one line of a ship unit within a shipment, persisted by Sugar ORM. It holds the planned
 * identifiers and counts from the order, the counts actually recorded at pickup and at drop, and
 * flags showing whether each of those steps is done. A new line starts with type PLANNED; status,
 * pickupDone and dropDone false; the four actual counts null; and stopNumber 0. Planned counts are
 * Strings while actual counts are Integers, so comparing a planned count with an actual one
 * requires parsing the planned value first.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class ShipUnitLine extends SugarRecord {

    /**
     * The leading s carries into the accessors getsShipUnitLineNo and setsShipUnitLineNo, and into
     * the column name Sugar ORM derives from the field.
     */
    private String sShipUnitLineNo;
    private String shipmentId;
    private String orderReleaseGid;
    private String orLineGid;
    /**
     * Planned counts are stored as Strings; an empty or non-numeric value is kept as is, so
     * passing it to Integer.parseInt would throw NumberFormatException.
     */
    private String packagedItemCount;
    private String packagedItemGid;
    private String packagingUnitCount;
    private String packagingUnitGid;
    private String shipUnitId;
    private String matchType;
    private String uom;
    private String itemDescription;
    /**
     * Starts as PLANNED; setType can replace it with any String, and passing null clears it.
     */
    private String type = "PLANNED";
    /**
     * Null means no count has been recorded yet, which is distinct from a recorded 0; unboxing any
     * of the four actual counts before it is set throws NullPointerException.
     */
    private Integer actualThuAtDrop = null;
    /**
     * These boxed flags are initialised to false so a fresh line reads false rather than null,
     * though a setter can still store null.
     */
    private Boolean status = false;
    private Integer actualThuAtPickUp = null;
    private Integer actualPackagedItemCountAtDrop = null;
    private Integer actualPackagedItemCountAtPickUp = null;
    private Boolean pickupDone = false;
    private Boolean dropDone = false;
    /**
     * Primitive, so an unset stop number reads 0 rather than null.
     */
    private int stopNumber;


    public Integer getActualPackagedItemCountAtDrop() {
        return actualPackagedItemCountAtDrop;
    }

    public void setActualPackagedItemCountAtDrop(Integer actualPackagedItemCountAtDrop) {
        this.actualPackagedItemCountAtDrop = actualPackagedItemCountAtDrop;
    }

    public Integer getActualThuAtDrop() {
        return actualThuAtDrop;
    }

    public void setActualThuAtDrop(Integer actualThuAtDrop) {
        this.actualThuAtDrop = actualThuAtDrop;
    }

    public Boolean getDropDone() {
        return dropDone;
    }

    public void setDropDone(Boolean dropDone) {
        this.dropDone = dropDone;
    }

    public Boolean getPickupDone() {
        return pickupDone;
    }

    public void setPickupDone(Boolean pickupDone) {
        this.pickupDone = pickupDone;
    }

    public Integer getActualPackagedItemCountAtPickUp() {
        return actualPackagedItemCountAtPickUp;
    }

    public void setActualPackagedItemCountAtPickUp(Integer actualPackagedItemCountAtPickUp) {
        this.actualPackagedItemCountAtPickUp = actualPackagedItemCountAtPickUp;
    }

    public Integer getActualThuAtPickUp() {
        return actualThuAtPickUp;
    }

    public void setActualThuAtPickUp(Integer actualThuAtPickUp) {
        this.actualThuAtPickUp = actualThuAtPickUp;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getCustomerOrderNo() {
        return customerOrderNo;
    }

    public void setCustomerOrderNo(String customerOrderNo) {
        this.customerOrderNo = customerOrderNo;
    }

    /**
     * Declared among the accessors rather than with the other fields; Sugar ORM maps fields by
     * reflection, so where a field sits in the class does not affect its column.
     */
    private String customerOrderNo;

    public String getShipUnitId() {
        return shipUnitId;
    }

    public void setShipUnitId(String shipUnitId) {
        this.shipUnitId = shipUnitId;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getOrderReleaseGid() {
        return orderReleaseGid;
    }

    public void setOrderReleaseGid(String orderReleaseGid) {
        this.orderReleaseGid = orderReleaseGid;
    }

    public String getOrLineGid() {
        return orLineGid;
    }

    public void setOrLineGid(String orLineGid) {
        this.orLineGid = orLineGid;
    }

    public String getPackagedItemCount() {
        return packagedItemCount;
    }

    public void setPackagedItemCount(String packagedItemCount) {
        this.packagedItemCount = packagedItemCount;
    }

    public String getPackagedItemGid() {
        return packagedItemGid;
    }

    public void setPackagedItemGid(String packagedItemGid) {
        this.packagedItemGid = packagedItemGid;
    }

    public String getPackagingUnitCount() {
        return packagingUnitCount;
    }

    public void setPackagingUnitCount(String packagingUnitCount) {
        this.packagingUnitCount = packagingUnitCount;
    }

    public String getPackagingUnitGid() {
        return packagingUnitGid;
    }

    public void setPackagingUnitGid(String packagingUnitGid) {
        this.packagingUnitGid = packagingUnitGid;
    }

    public String getsShipUnitLineNo() {
        return sShipUnitLineNo;
    }

    public void setsShipUnitLineNo(String sShipUnitLineNo) {
        this.sShipUnitLineNo = sShipUnitLineNo;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    @Override
    public String toString() {
        // Prints only ten fields and leaves out itemDescription, uom, type, status, the pickup and
        // drop flags, stopNumber, actualThuAtDrop and several identifiers, so two lines that
        // differ only in those fields print the same.
        return "ShipUnitLine{" +
                "shipmentId='" + shipmentId + '\'' +
                ", shipUnitId='" + shipUnitId + '\'' +
                ", sShipUnitLineNo='" + sShipUnitLineNo + '\'' +
                ", orderReleaseGid='" + orderReleaseGid + '\'' +
                ", packagingUnitCount='" + packagingUnitCount + '\'' +
                ", actualPackagedItemCountAtDrop=" + actualPackagedItemCountAtDrop +
                ", actualThuAtPickUp=" + actualThuAtPickUp +
                ", packagedItemCount='" + packagedItemCount + '\'' +
                ", matchType='" + matchType + '\'' +
                ", actualPackagedItemCountAtPickUp=" + actualPackagedItemCountAtPickUp +
                '}';
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }
}
