/*
 * Stores one document definition as a Sugar ORM row, a code paired with a display name; the empty
 * constructor lets the ORM build instances when it reads rows back.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class DocumentDefinitions extends SugarRecord {

    private String code;
    private String name;

    public DocumentDefinitions() {
    }

    public DocumentDefinitions(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
