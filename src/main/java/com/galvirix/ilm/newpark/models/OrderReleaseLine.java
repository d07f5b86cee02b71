/*
 * Holds one record of an order release within a shipment, persisted by Sugar ORM. It carries the
 * identifiers linking shipment, order release, ship unit and location; the stop's number, type and
 * activity; and the planned, estimated and actual arrival and departure times. All times are kept
 * as raw Strings, so no parsing, time-zone handling or ordering happens here, and any comparison
 * between them stays textual unless the caller parses them first. Instances are built with the
 * implicit no-argument constructor Sugar ORM needs and are filled through setters only.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class OrderReleaseLine extends SugarRecord {

    private String shipmentId;
    private String deliveryTicket;
    private String orderReleaseId;
    private String shipUnitId;
    /**
     * The field is spelled shipUntLineNum, and Sugar ORM derives the column name from the field
     * name, so renaming the field changes the stored column.
     */
    private String shipUntLineNum;
    /**
     * The lowercase x is kept in the accessor names getxId and setxId so they match the field as
     * written.
     */
    private String xId;
    private String enRouteStatus;
    private String domain;
    /**
     * Boxed, so a line without a stop number stays null; ShipUnitLine's stopNumber is a primitive
     * int defaulting to 0, so the two classes do not agree on how a missing value reads.
     */
    private Integer stopNumber;
    private String stopType;
    private String activityType;
    /**
     * The planned, estimated and actual times are opaque Strings; no format is imposed, so an
     * empty or malformed value is stored exactly as given.
     */
    private String plannedArrival;
    private String plannedDeparture;
    private String estimatedArrival;
    private String estimatedDeparture;
    private String actualArrival;
    private String actualDeparture;
    /**
     * Free text like stopType and activityType; nothing here restricts its values.
     */
    private String type;
    /**
     * String key that shares its name with Location's locationGid field; no link between the two
     * is enforced here.
     */
    private String locationGid;


    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getDeliveryTicket() {
        return deliveryTicket;
    }

    public void setDeliveryTicket(String deliveryTicket) {
        this.deliveryTicket = deliveryTicket;
    }

    public String getOrderReleaseId() {
        return orderReleaseId;
    }

    public void setOrderReleaseId(String orderReleaseId) {
        this.orderReleaseId = orderReleaseId;
    }

    public String getShipUnitId() {
        return shipUnitId;
    }

    public void setShipUnitId(String shipUnitId) {
        this.shipUnitId = shipUnitId;
    }

    public String getShipUntLineNum() {
        return shipUntLineNum;
    }

    public void setShipUntLineNum(String shipUntLineNum) {
        this.shipUntLineNum = shipUntLineNum;
    }

    public String getxId() {
        return xId;
    }

    public void setxId(String xId) {
        this.xId = xId;
    }

    public String getEnRouteStatus() {
        return enRouteStatus;
    }

    public void setEnRouteStatus(String enRouteStatus) {
        this.enRouteStatus = enRouteStatus;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Integer getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(Integer stopNumber) {
        this.stopNumber = stopNumber;
    }

    public String getStopType() {
        return stopType;
    }

    public void setStopType(String stopType) {
        this.stopType = stopType;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getPlannedArrival() {
        return plannedArrival;
    }

    public void setPlannedArrival(String plannedArrival) {
        this.plannedArrival = plannedArrival;
    }

    public String getPlannedDeparture() {
        return plannedDeparture;
    }

    public void setPlannedDeparture(String plannedDeparture) {
        this.plannedDeparture = plannedDeparture;
    }

    public String getEstimatedArrival() {
        return estimatedArrival;
    }

    public void setEstimatedArrival(String estimatedArrival) {
        this.estimatedArrival = estimatedArrival;
    }

    public String getEstimatedDeparture() {
        return estimatedDeparture;
    }

    public void setEstimatedDeparture(String estimatedDeparture) {
        this.estimatedDeparture = estimatedDeparture;
    }

    public String getActualArrival() {
        return actualArrival;
    }

    public void setActualArrival(String actualArrival) {
        this.actualArrival = actualArrival;
    }

    public String getActualDeparture() {
        return actualDeparture;
    }

    public void setActualDeparture(String actualDeparture) {
        this.actualDeparture = actualDeparture;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLocationGid() {
        return locationGid;
    }

    public void setLocationGid(String locationGid) {
        this.locationGid = locationGid;
    }

    @Override
    public String toString() {
        // Prints all nineteen declared fields in declaration order, without the SugarRecord id.
        // String values are quoted, so a null String shows as 'null', while stopNumber prints
        // bare, as null or as a number.
        return "OrderReleaseLine{" +
                "shipmentId='" + shipmentId + '\'' +
                ", deliveryTicket='" + deliveryTicket + '\'' +
                ", orderReleaseId='" + orderReleaseId + '\'' +
                ", shipUnitId='" + shipUnitId + '\'' +
                ", shipUntLineNum='" + shipUntLineNum + '\'' +
                ", xId='" + xId + '\'' +
                ", enRouteStatus='" + enRouteStatus + '\'' +
                ", domain='" + domain + '\'' +
                ", stopNumber=" + stopNumber +
                ", stopType='" + stopType + '\'' +
                ", activityType='" + activityType + '\'' +
                ", plannedArrival='" + plannedArrival + '\'' +
                ", plannedDeparture='" + plannedDeparture + '\'' +
                ", estimatedArrival='" + estimatedArrival + '\'' +
                ", estimatedDeparture='" + estimatedDeparture + '\'' +
                ", actualArrival='" + actualArrival + '\'' +
                ", actualDeparture='" + actualDeparture + '\'' +
                ", type='" + type + '\'' +
                ", locationGid='" + locationGid + '\'' +
                '}';
    }
}
