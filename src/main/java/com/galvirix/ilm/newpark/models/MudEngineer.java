/*
 * Persists a signed-in mud engineer account as a Sugar ORM row: credentials, server addresses,
 * domain, name, email, contact id, job title and two phone numbers. getOtmAuthCode64 derives the
 * login credential from userName and password, so both must be set before it is called; the other
 * members only store and return values.
 */
package com.galvirix.ilm.newpark.models;

import android.util.Base64;

import com.orm.SugarRecord;

import java.nio.charset.StandardCharsets;

public class MudEngineer extends SugarRecord {

    private String userName;
    /**
     * Written only through setPassword and read only inside getOtmAuthCode64; there is no getter.
     */
    private String password;
    private String otmUrl;
    private String mobileServerUrl;
    private String domain;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String contactGid;
    private String jobTitle;
    private String phone1;
    private String phone2;

    /**
     * Sugar ORM builds instances through this no-argument constructor when reading rows.
     */
    public MudEngineer() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOtmUrl() {
        return otmUrl;
    }

    public void setOtmUrl(String otmUrl) {
        this.otmUrl = otmUrl;
    }

    public String getMobileServerUrl() {
        return mobileServerUrl;
    }

    public void setMobileServerUrl(String mobileServerUrl) {
        this.mobileServerUrl = mobileServerUrl;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setContactGid(String contactGid) {
        this.contactGid = contactGid;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    /**
     * Base64 of "userName:password", the otm_auth header that LoginActivity sends at login.
     */
    public String getOtmAuthCode64() {
        // Uses the same encoding as Driver: "ab" and "cd" become "ab:cd" and then "YWI6Y2Q=". An
        // unset field appears as "null" in the joined text.
        return Base64.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
