/*
 * Stores an id and name pair as a Sugar ORM row.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class ThuId extends SugarRecord {

    /**
     * The accessor names getiD and setiD follow this field name exactly as written.
     */
    private String iD;
    private String name;

    public ThuId() {
    }

    public String getiD() {
        return iD;
    }

    public void setiD(String iD) {
        this.iD = iD;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
