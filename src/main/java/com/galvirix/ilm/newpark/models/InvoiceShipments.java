/*
 * Stores one shipment offered for invoicing as a Sugar ORM row: carrier, cost and currency as
 * text, a start time with its time zone, and three handling flags. Being Comparable lets a list of
 * these rows be sorted by start time, with rows that have no start time placed after dated ones.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class InvoiceShipments extends SugarRecord implements Comparable<InvoiceShipments> {

    private String shipmentId;
    private String carrier;
    private String cost;
    private String currency;
    /**
     * Boxed Long, so a shipment without a start time holds null; compareTo relies on that to place
     * it last.
     */
    private Long startTime;
    private String timeZone;
    private boolean hazardous;
    private boolean tankerEndorsed;
    private boolean temperatureControl;

    public InvoiceShipments() {
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean getHazardous() {
        return hazardous;
    }

    public void setHazardous(boolean hazardous) {
        this.hazardous = hazardous;
    }

    public boolean getTankerEndorsed() {
        return tankerEndorsed;
    }

    public void setTankerEndorsed(boolean tankerEndorsed) {
        this.tankerEndorsed = tankerEndorsed;
    }

    public void setTemperatureControl(boolean temperatureControl) {
        this.temperatureControl = temperatureControl;
    }

    /**
     * Orders by start time, earliest first like the app's other shipment lists; rows without a
     * start time go last.
     */
    @Override
    public int compareTo(InvoiceShipments other) {
        // Nulls are settled here first, because Long.compareTo throws NullPointerException when
        // either side is null.
        if (startTime == null || other.startTime == null) {
            // If this row has no time and the other does, the result is 1 (this sorts after). If
            // this row has a time and the other does not, the result is -1. Two rows without times
            // compare equal at 0.
            return startTime == null ? (other.startTime == null ? 0 : 1) : -1;
        }
        // Long.compareTo avoids the overflow that subtracting and casting to int could hit; for
        // example, 1000 against 2000 gives a negative result, so 1000 sorts first.
        return startTime.compareTo(other.startTime);
    }
}
