/*
 * Holds one stop of a shipment as a Sugar ORM record and also acts as a parent row in an
 * expandable RecyclerView list. A stop refers to its shipment only by the shipmentId string. It
 * carries ordering (stopNum and a separate displayStopNum), planned and estimated times, and
 * per-stop progress: visited, loading, unloading, comment and unplanned activity. Apart from the
 * two Parent methods and toString, every member is a plain accessor.
 */
package com.galvirix.ilm.newpark.models;

import com.bignerdranch.expandablerecyclerview.model.Parent;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing Parent makes each stop an expandable group whose children are DumpClass items
 * supplied by getChildList.
 */
public class ShipmentStop extends SugarRecord implements Parent<DumpClass> {

    /**
     * Plain string, not a reference to a Shipment record, so stops are matched to their shipment
     * by comparing this value.
     */
    private String shipmentId;
    private String distFromPrevStop;
    private String locationGid;
    private String estimatedArrival;
    private String estimatedDeparture;
    private String plannedArrival;
    private String plannedDeparture;
    /**
     * stopNum is a nullable Integer. displayStopNum is a separate value starting at 0, so the
     * number shown need not match stopNum.
     */
    private Integer stopNum;
    private String stopType;
    private String sShipUnitGid;
    /**
     * Visited state is text starting as "false", so it must be compared as a string, not as a
     * Boolean.
     */
    private String isVisited = "false";
    private Integer displayStopNum = 0;
    private String overAllComment = "";
    /**
     * Primitive int, so it is never null and starts at 0, unlike the wrapper fields around it.
     */
    private int unplannedActivity = 0;
    /**
     * Both progress flags start false, but their setters accept null.
     */
    private Boolean loadingDone = false;
    private Boolean unLoadingDone = false;

    public String getOverAllComment() {
        return overAllComment;
    }

    public void setOverAllComment(String overAllComment) {
        this.overAllComment = overAllComment;
    }

    public int getUnplannedActivity() {
        return unplannedActivity;
    }

    public void setUnplannedActivity(int unplannedActivity) {
        this.unplannedActivity = unplannedActivity;
    }

    public Boolean getLoadingDone() {
        return loadingDone;
    }

    public void setLoadingDone(Boolean loadingDone) {
        this.loadingDone = loadingDone;
    }

    public Boolean getUnLoadingDone() {
        return unLoadingDone;
    }

    public void setUnLoadingDone(Boolean unLoadingDone) {
        this.unLoadingDone = unLoadingDone;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getEstimatedArrival() {
        return estimatedArrival;
    }

    public void setEstimatedArrival(String estimatedArrival) {
        this.estimatedArrival = estimatedArrival;
    }

    public String getDistFromPrevStop() {
        return distFromPrevStop;
    }

    public void setDistFromPrevStop(String distFromPrevStop) {
        this.distFromPrevStop = distFromPrevStop;
    }

    public String getEstimatedDeparture() {
        return estimatedDeparture;
    }

    public void setEstimatedDeparture(String estimatedDeparture) {
        this.estimatedDeparture = estimatedDeparture;
    }

    public String getLocationGid() {
        return locationGid;
    }

    public void setLocationGid(String locationGid) {
        this.locationGid = locationGid;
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

    public String getsShipUnitGid() {
        return sShipUnitGid;
    }

    public void setsShipUnitGid(String sShipUnitGid) {
        this.sShipUnitGid = sShipUnitGid;
    }

    public Integer getStopNum() {
        return stopNum;
    }

    public void setStopNum(Integer stopNum) {
        this.stopNum = stopNum;
    }

    public String getStopType() {
        return stopType;
    }

    public void setStopType(String stopType) {
        this.stopType = stopType;
    }

    /**
     * Builds a new list holding one new DumpClass on every call. Each stop therefore expands to
     * exactly one child row, and the child objects differ between calls.
     */
    @Override
    public List<DumpClass> getChildList() {
        List<DumpClass> list = new ArrayList<>();
        list.add(new DumpClass());
        return list;
    }

    /**
     * Every stop starts collapsed in the list.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public String getIsVisited() {
        return isVisited;
    }

    public void setIsVisited(String isVisited) {
        this.isVisited = isVisited;
    }

    public Integer getDisplayStopNum() {
        return displayStopNum;
    }

    public void setDisplayStopNum(Integer displayStopNum) {
        this.displayStopNum = displayStopNum;
    }

    /**
     * Prints only identity, departure, arrival, type, visit and loading state; distances, location
     * and comments are left out.
     */
    @Override
    public String toString() {
        return "ShipmentStop{" +
                "shipmentId='" + shipmentId + '\'' +
                ", plannedDeparture='" + plannedDeparture + '\'' +
                ", estimatedArrival='" + estimatedArrival + '\'' +
                ", stopType='" + stopType + '\'' +
                ", isVisited='" + isVisited + '\'' +
                ", stopNum=" + stopNum +
                ", loadingDone=" + loadingDone +
                ", unLoadingDone=" + unLoadingDone +
                '}';
    }
}
