/*
 * Caches one carrier invoice as a Sugar ORM row: its id and number, date, cost with currency,
 * carrier, the shipment it belongs to, payment status, and two flags about approval and editing.
 * Getters expose the values callers read back; carrier and shipmentGid can only be set.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class Invoice extends SugarRecord {

    private String gid;
    private String number;
    /**
     * The date stays as the text it was given; nothing here parses or checks it.
     */
    private String date;
    /**
     * Boxed Double, so a missing cost stays null rather than 0.0; unboxing a null into a double
     * throws NullPointerException.
     */
    private Double cost;
    private String currency;
    private String carrier;
    private String shipmentGid;
    private String paymentStatus;
    /**
     * Both flags are strings rather than booleans, so callers compare text values instead of
     * testing true or false.
     */
    private String isCarrierApprovalNeeded;
    private String isEditingAllowed;

    public Invoice() {
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setShipmentGid(String shipmentGid) {
        this.shipmentGid = shipmentGid;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getIsCarrierApprovalNeeded() {
        return isCarrierApprovalNeeded;
    }

    public void setIsCarrierApprovalNeeded(String isCarrierApprovalNeeded) {
        this.isCarrierApprovalNeeded = isCarrierApprovalNeeded;
    }

    public String getIsEditingAllowed() {
        return isEditingAllowed;
    }

    public void setIsEditingAllowed(String isEditingAllowed) {
        this.isEditingAllowed = isEditingAllowed;
    }
}
