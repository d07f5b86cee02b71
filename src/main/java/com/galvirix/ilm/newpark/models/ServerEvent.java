/*
 * Queues one event for the server as a Sugar ORM row: the shipment, event name and time, a status
 * flag, and the request body and URL to send it with.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class ServerEvent extends SugarRecord {

    private String shipmentId;
    private String eventName;
    /**
     * Primitive long, so an unset time reads as 0; status likewise defaults to false.
     */
    private long timeOfEvent;
    private boolean status;
    private String body;
    private String url;

    public ServerEvent() {
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setTimeOfEvent(long timeOfEvent) {
        this.timeOfEvent = timeOfEvent;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
