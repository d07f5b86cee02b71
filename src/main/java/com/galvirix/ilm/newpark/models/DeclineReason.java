package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class DeclineReason extends SugarRecord {

    private String declineCode;
    private String declineDescription;

    public DeclineReason() {
    }

    public String getDeclineCode() {
        return declineCode;
    }

    public void setDeclineCode(String declineCode) {
        this.declineCode = declineCode;
    }

    public String getDeclineDescription() {
        return declineDescription;
    }

    public void setDeclineDescription(String declineDescription) {
        this.declineDescription = declineDescription;
    }
}
