/*
 * Keeps one captured image as a Sugar ORM row, tying the encoded image text and file name to a
 * shipment, stop, event code, event time and document definition. Callers fill it through the
 * setters; only the definition code and the image text have getters.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class ImageSaved extends SugarRecord {

    private String shipmentId;
    private String stopNum;
    private String eventCode;
    private String timeOfEvent;
    private String documentDefinitionCode;
    /**
     * The spelling "Defination" is part of both the field name and its setter, and the ORM column
     * follows the field name, so renaming it changes the stored column.
     */
    private String documentDefinationName;
    private String imageString;
    private String fileName;

    public ImageSaved() {
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setStopNum(String stopNum) {
        this.stopNum = stopNum;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public void setTimeOfEvent(String timeOfEvent) {
        this.timeOfEvent = timeOfEvent;
    }

    public String getDocumentDefinitionCode() {
        return documentDefinitionCode;
    }

    public void setDocumentDefinitionCode(String documentDefinitionCode) {
        this.documentDefinitionCode = documentDefinitionCode;
    }

    public void setDocumentDefinationName(String documentDefinationName) {
        this.documentDefinationName = documentDefinationName;
    }

    public String getImageString() {
        return imageString;
    }

    public void setImageString(String imageString) {
        this.imageString = imageString;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
