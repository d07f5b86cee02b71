/*
 * Persists one Realm record that combines a country code and country name with a contact's first
 * and last name, email address, contact id, job title, two phone numbers and a domain, all as
 * nullable strings. Every field has a plain getter and setter with no checks, and toString prints
 * all ten fields in a single line.
 */
package com.galvirix.ilm.newpark.mud_engineer.models;

import io.realm.RealmObject;

/**
 * Extending RealmObject makes each instance storable by Realm, with each field below becoming a
 * stored column.
 */
public class Country extends RealmObject {

    public String COUNTRY_CODE3_GID;
    public String COUNTRY_NAME;
    public String firstName;
    public String lastName;
    public String emailAddress;
    public String contactGid;
    public String jobTitle;
    public String phone1;
    public String phone2;
    /**
     * Unlike the other fields this one is package-private, so code outside the package reaches it
     * only through getDomain and setDomain.
     */
    String domain;

    public String getCOUNTRY_CODE3_GID() {
        return COUNTRY_CODE3_GID;
    }

    public void setCOUNTRY_CODE3_GID(String COUNTRY_CODE3_GID) {
        this.COUNTRY_CODE3_GID = COUNTRY_CODE3_GID;
    }

    public String getCOUNTRY_NAME() {
        return COUNTRY_NAME;
    }

    public void setCOUNTRY_NAME(String COUNTRY_NAME) {
        this.COUNTRY_NAME = COUNTRY_NAME;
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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getContactGid() {
        return contactGid;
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

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    @Override
    public String toString() {
        // String concatenation prints an unset field as the text null, for example
        // COUNTRY_NAME='null', rather than throwing.
        return "Country{" +
                "COUNTRY_CODE3_GID='" + COUNTRY_CODE3_GID + '\'' +
                ", COUNTRY_NAME='" + COUNTRY_NAME + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", emailAddress='" + emailAddress + '\'' +
                ", contactGid='" + contactGid + '\'' +
                ", jobTitle='" + jobTitle + '\'' +
                ", phone1='" + phone1 + '\'' +
                ", phone2='" + phone2 + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }
}
