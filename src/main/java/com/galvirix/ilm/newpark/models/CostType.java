package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class CostType extends SugarRecord {

    private String type;
    private String description;

    public CostType() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
