/*
 * Stores one inspection answer for a shipment stop as a Sugar ORM row: the inspection's code and
 * description, a free comment, a float rating and its position in the list.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class InspectionRating extends SugarRecord {

    private String shipmentId;
    /**
     * This is a boxed Integer, so a row can have no stop (null). In contrast, sequence is a
     * primitive int that reads as 0 when unset.
     */
    private Integer stopNum;
    private String inspectionCode;
    private String inspectionDesc;
    private String inspectionComment;
    /**
     * A float, so fractional ratings such as 3.5 are kept as given.
     */
    private float inspectionRating;
    private int sequence;

    public InspectionRating() {
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setStopNum(Integer stopNum) {
        this.stopNum = stopNum;
    }

    public String getInspectionCode() {
        return inspectionCode;
    }

    public void setInspectionCode(String inspectionCode) {
        this.inspectionCode = inspectionCode;
    }

    public void setInspectionDesc(String inspectionDesc) {
        this.inspectionDesc = inspectionDesc;
    }

    public String getInspectionComment() {
        return inspectionComment;
    }

    public void setInspectionComment(String inspectionComment) {
        this.inspectionComment = inspectionComment;
    }

    public float getInspectionRating() {
        return inspectionRating;
    }

    public void setInspectionRating(float inspectionRating) {
        this.inspectionRating = inspectionRating;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
