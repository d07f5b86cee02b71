/*
 * Persists a single text setting as a Sugar ORM row: the unit in which the location capture
 * frequency is given.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class LocationCaptureFrequencyModel extends SugarRecord {

    private String frequencyUnit;

    public LocationCaptureFrequencyModel() {
    }

    public String getFrequencyUnit() {
        return frequencyUnit;
    }

    public void setFrequencyUnit(String frequencyUnit) {
        this.frequencyUnit = frequencyUnit;
    }
}
