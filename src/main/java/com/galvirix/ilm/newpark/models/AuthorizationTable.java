package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class AuthorizationTable extends SugarRecord {

    private String shipmentId;
    private String stopNumber;
    private String eventCode;

    public AuthorizationTable() {
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setStopNumber(String stopNumber) {
        this.stopNumber = stopNumber;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }
}
