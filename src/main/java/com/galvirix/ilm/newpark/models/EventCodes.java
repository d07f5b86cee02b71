/*
 * Caches one event code definition as a Sugar ORM row: its code and display name, category,
 * sequence and type, whether an image is needed and for which type, whether a reason is needed
 * with its list of reasons, and a GPS flag. It only holds values; the setters fill it and the
 * getters expose it to callers.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class EventCodes extends SugarRecord {

    private String eventCode;
    private String eventName;
    private String category;
    /**
     * Kept as text; sorting it as text would place "10" before "9".
     */
    private String sequence;
    private String type;
    /**
     * Primitive booleans default to false, so an event stored without this value reads back as not
     * needing an image; reasonReq behaves the same way.
     */
    private boolean imageRequired;
    private String typeImageRequired;
    private boolean reasonReq;
    private String reasonList;
    private String isGps;

    public EventCodes() {
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getImageRequired() {
        return imageRequired;
    }

    public void setImageRequired(boolean imageRequired) {
        this.imageRequired = imageRequired;
    }

    public String getTypeImageRequired() {
        return typeImageRequired;
    }

    public void setTypeImageRequired(String typeImageRequired) {
        this.typeImageRequired = typeImageRequired;
    }

    public boolean getReasonReq() {
        return reasonReq;
    }

    public void setReasonReq(boolean reasonReq) {
        this.reasonReq = reasonReq;
    }

    public String getReasonList() {
        return reasonList;
    }

    public void setReasonList(String reasonList) {
        this.reasonList = reasonList;
    }

    public void setIsGps(String isGps) {
        this.isGps = isGps;
    }
}
