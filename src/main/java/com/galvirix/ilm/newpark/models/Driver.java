/*
 * Persists a signed-in driver account as a Sugar ORM row: credentials and server addresses, name
 * and contact fields, role, and flags about the login. getOtmAuthCode64 builds the login
 * credential from userName and password, so both setters must run before it is called. getFullName
 * joins the name parts, and getSearchData returns that same text for the list filter. The ORM maps
 * the fields themselves, so fields without getters are still stored.
 */
package com.galvirix.ilm.newpark.models;

import android.util.Base64;

import com.orm.SugarRecord;

import java.nio.charset.StandardCharsets;

public class Driver extends SugarRecord {

    private String userName;
    private String password;
    private String otmUrl;
    private String mobileServerUrl;
    private String domain;
    private String firstName;
    private String lastName;
    private String driverGID;
    private String contactGid;
    private String contact;
    private String contact1;
    private String email;
    private String role;
    private boolean loginUser;
    private boolean loggedInWithTruck;
    private String deviceAuthToken;

    /**
     * Sugar ORM needs this no-argument constructor to create instances when loading rows.
     */
    public Driver() {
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDriverGID(String driverGID) {
        this.driverGID = driverGID;
    }

    public String getContactGid() {
        return contactGid;
    }

    public void setContactGid(String contactGid) {
        this.contactGid = contactGid;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContact1() {
        return contact1;
    }

    public void setContact1(String contact1) {
        this.contact1 = contact1;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setLoginUser(boolean loginUser) {
        this.loginUser = loginUser;
    }

    public boolean getLoggedInWithTruck() {
        return loggedInWithTruck;
    }

    public void setLoggedInWithTruck(boolean loggedInWithTruck) {
        this.loggedInWithTruck = loggedInWithTruck;
    }

    public void setDeviceAuthToken(String deviceAuthToken) {
        this.deviceAuthToken = deviceAuthToken;
    }

    /**
     * Base64 of "userName:password", the otm_auth header that LoginActivity sends at login.
     */
    public String getOtmAuthCode64() {
        // String concatenation turns an unset field into the text "null", so a missing password
        // gives "user:null". Example: userName "ab" and password "cd" join to "ab:cd", whose UTF-8
        // bytes encode to "YWI6Y2Q="; NO_WRAP keeps the result on one line, as a header value
        // needs.
        return Base64.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String getFullName() {
        // A missing part prints as "null": firstName "Sam" with no lastName gives "Sam null".
        return firstName + " " + lastName;
    }

    /**
     * The text the driver list filter matches: the name shown in the row.
     */
    public String getSearchData() {
        // Delegates rather than repeating the join, so the filter text follows any change to
        // getFullName.
        return getFullName();
    }
}
