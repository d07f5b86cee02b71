package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class Currency extends SugarRecord {

    private String currencyGid;

    public Currency() {
    }

    public String getCurrencyGid() {
        return currencyGid;
    }

    public void setCurrencyGid(String currencyGid) {
        this.currencyGid = currencyGid;
    }
}
