/*
 * Holds one image-bearing event for the server as a Sugar ORM row: the shipment, event name, time,
 * status flag, the image text, and the body and URL of the request.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class ServerImageEvent extends SugarRecord {

    private String shipmentId;
    private String eventName;
    /**
     * Unlike ServerEvent, the event time here is text, so it keeps whatever format the caller
     * supplies.
     */
    private String timeOfEvent;
    private boolean status;
    private String image;
    private String body;
    private String url;

    public ServerImageEvent() {
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setTimeOfEvent(String timeOfEvent) {
        this.timeOfEvent = timeOfEvent;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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
