package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class DeliveryTicket extends SugarRecord {

    private String shipmentId;
    private String deliveryTicketId;
    private String type;
    private String orderReleaseId;
    private String enRouteStatus;
    private String itemId;
    private String itemPartNumber;
    private String itemName;
    private String itemDescription;
    private String uom;
    private String itemCount;
    private String eta;

    public DeliveryTicket() {
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getDeliveryTicketId() {
        return deliveryTicketId;
    }

    public void setDeliveryTicketId(String deliveryTicketId) {
        this.deliveryTicketId = deliveryTicketId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOrderReleaseId(String orderReleaseId) {
        this.orderReleaseId = orderReleaseId;
    }

    public String getEnRouteStatus() {
        return enRouteStatus;
    }

    public void setEnRouteStatus(String enRouteStatus) {
        this.enRouteStatus = enRouteStatus;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemPartNumber() {
        return itemPartNumber;
    }

    public void setItemPartNumber(String itemPartNumber) {
        this.itemPartNumber = itemPartNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public String getItemCount() {
        return itemCount;
    }

    public void setItemCount(String itemCount) {
        this.itemCount = itemCount;
    }

    public String getETA() {
        return eta;
    }

    public void setETA(String eta) {
        this.eta = eta;
    }
}
