package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class AddEventsTable extends SugarRecord {

    private String shipmentId;
    private Integer stopNo;
    private String eventCode;
    private String eventName;
    private String date;
    private boolean status;

    public AddEventsTable() {
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public Integer getStopNo() {
        return stopNo;
    }

    public void setStopNo(Integer stopNo) {
        this.stopNo = stopNo;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
