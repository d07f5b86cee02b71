/*
 * Stores one contact for a shipment location as a Sugar ORM row: the shipment and location, the
 * contact's id and names, party qualifier, email, job title, language, two phone numbers and a
 * primary-contact marker. Callers fill each field through its setter. The getters cover only the
 * location name, the names, the job title and the phones.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class ShipmentContact extends SugarRecord {

    private String shipmentId;
    private String locationId;
    private String locationName;
    private String contactGid;
    private String firstName;
    private String lastName;
    private String involvedPartyQualGid;
    private String email;
    private String jobTitle;
    private String language;
    private String phoneNo1;
    private String phoneNo2;
    /**
     * The primary marker is text, not a boolean, so callers compare its value as a string; when
     * unset it is null.
     */
    private String isPrimaryContact;

    /**
     * Sugar ORM builds instances through this no-argument constructor when reading rows.
     */
    public ShipmentContact() {
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setContactGid(String contactGid) {
        this.contactGid = contactGid;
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

    public void setInvolvedPartyQualGid(String involvedPartyQualGid) {
        this.involvedPartyQualGid = involvedPartyQualGid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPhoneNo1() {
        return phoneNo1;
    }

    public void setPhoneNo1(String phoneNo1) {
        this.phoneNo1 = phoneNo1;
    }

    public String getPhoneNo2() {
        return phoneNo2;
    }

    public void setPhoneNo2(String phoneNo2) {
        this.phoneNo2 = phoneNo2;
    }

    public void setIsPrimaryContact(String isPrimaryContact) {
        this.isPrimaryContact = isPrimaryContact;
    }
}
