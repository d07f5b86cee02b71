/*
 * A Sugar ORM row that records one exception report: the app name, the mobile server URL, the
 * time, the stack trace and the local class name, all stored as strings.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class TException extends SugarRecord {
    String appName, mobileAppServerUrl, time, stacktrace, localClassName;

    public TException(String pAppName, String mobileAppServerUrl, String time, String stacktrace, String localClassName) {
        this.appName = pAppName;
        this.mobileAppServerUrl = mobileAppServerUrl;
        this.time = time;
        this.stacktrace = stacktrace;
        this.localClassName = localClassName;
    }
}
