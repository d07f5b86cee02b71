package com.galvirix.ilm.newpark.models;

import android.util.Base64;

import com.orm.SugarRecord;

import java.nio.charset.StandardCharsets;

public class Carrier extends SugarRecord {

    private String userName;
    private String password;
    private String otmUrl;
    private String mobileServerUrl;
    private String domain;
    private String contactGid;
    private String contact;
    private String email;
    private String firstName;
    private String carrierId;
    private String carrierName;
    private String city;
    private String countryCode;
    private String defaultUserRoleGid;

    public Carrier() {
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

    public String getContactGid() {
        return contactGid;
    }

    public void setContactGid(String contactGid) {
        this.contactGid = contactGid;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDefaultUserRoleGid(String defaultUserRoleGid) {
        this.defaultUserRoleGid = defaultUserRoleGid;
    }

    /**
     * Base64 of "userName:password", the otm_auth header that LoginActivity sends at login.
     */
    public String getOtmAuthCode64() {
        return Base64.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
