package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class CostObject extends SugarRecord {

    private String gid;
    private String shipmentGid;
    private String lineNumber;
    private String costDescription;
    private Double costValue;
    private Currency currency;
    private CostType costType;

    public CostObject() {
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setShipmentGid(String shipmentGid) {
        this.shipmentGid = shipmentGid;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getCostDescription() {
        return costDescription;
    }

    public void setCostDescription(String costDescription) {
        this.costDescription = costDescription;
    }

    public Double getCostValue() {
        return costValue;
    }

    public void setCostValue(Double costValue) {
        this.costValue = costValue;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public CostType getCostType() {
        return costType;
    }

    public void setCostType(CostType costType) {
        this.costType = costType;
    }
}
