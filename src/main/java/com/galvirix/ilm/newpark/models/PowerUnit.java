/*
 * Stores one power unit as a Sugar ORM row with its number, description and unit id; only the id
 * has a getter.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class PowerUnit extends SugarRecord {

    private String unitNumber;
    private String description;
    private String unitID;

    public PowerUnit() {
    }

    public void setUnitNumber(String unitNumber) {
        this.unitNumber = unitNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnitID() {
        return unitID;
    }

    public void setUnitID(String unitID) {
        this.unitID = unitID;
    }
}
