/*
 * Holds one place record as a plain bean: its identifiers, name, address parts, coordinates,
 * contact details, geofence values and a selection flag. Sugar ORM persists it through
 * SugarRecord, and it can also be serialized or handled as a Realm model. Callers build it with
 * one of three constructors and then fill the remaining fields through setters. Nothing is
 * validated or derived, so each getter returns exactly what was last set, or null for any String
 * or boxed field never assigned. toString prints a subset of the fields for logging.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

import io.realm.RealmModel;

import java.io.Serializable;

public class Location extends SugarRecord implements Serializable, RealmModel {

    private String locationGid;
    private String locationName;
    private String city;
    private String province;
    private String countryCode3Gid;
    /**
     * Latitude and longitude are boxed Doubles, so a location without coordinates reads back null
     * rather than 0.0, and unboxing either without a null check throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;
    private String provinceCode;
    private String postalCode;
    private String timeZoneGid;
    private String addressLine1;
    private String addressLine2;
    private String contactId;
    private String phone1;
    private String phone2;
    private String emailId;
    private String shipmentId;
    /**
     * unitGeoFence is free text and geoFence is a nullable Integer; the class neither relates the
     * two nor checks either value.
     */
    private String unitGeoFence;
    private Integer geoFence;
    private String domain;
    private String locationXid;
    /**
     * Primitive flag, so it starts false and is never null; its accessors are isSelected and
     * setSelected, following the boolean bean convention rather than getIsSelected.
     */
    private boolean isSelected;
    private String projectNumber;
    private String rigName;

    /**
     * Sets only these six fields; every other String, Double and Integer field stays null, and
     * isSelected stays false.
     */
    public Location(String city, String locationGid, Double latitude, Double longitude, String locationName, String countryCode3Gid) {
        this.city = city;
        this.locationGid = locationGid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationName = locationName;
        this.countryCode3Gid = countryCode3Gid;
    }

    /**
     * Builds a location known only by its locationGid; all other fields are null until set.
     */
    public Location(String locationGid) {
        this.locationGid = locationGid;
    }

    /**
     * Sugar ORM and Realm use this no-argument constructor to instantiate records when loading
     * them. The other constructors suppress the implicit default, so removing this one would break
     * those reads.
     */
    public Location() {

    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode3Gid() {
        return countryCode3Gid;
    }

    public void setCountryCode3Gid(String countryCode3Gid) {
        this.countryCode3Gid = countryCode3Gid;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getLocationGid() {
        return locationGid;
    }

    public void setLocationGid(String locationGid) {
        this.locationGid = locationGid;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getTimeZoneGid() {
        return timeZoneGid;
    }

    public void setTimeZoneGid(String timeZoneGid) {
        this.timeZoneGid = timeZoneGid;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getUnitGeoFence() {
        return unitGeoFence;
    }

    public void setUnitGeoFence(String unitGeoFence) {
        this.unitGeoFence = unitGeoFence;
    }

    public Integer getGeoFence() {
        return geoFence;
    }

    public void setGeoFence(Integer geoFence) {
        this.geoFence = geoFence;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLocationXid() {
        return locationXid;
    }

    public void setLocationXid(String locationXid) {
        this.locationXid = locationXid;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getRigName() {
        return rigName;
    }

    public void setRigName(String rigName) {
        this.rigName = rigName;
    }

    @Override
    public String toString() {
        // Includes the address, contact and geofence fields but leaves out domain, locationXid,
        // isSelected, projectNumber and rigName, so two locations that differ only in those print
        // alike. A null String prints inside the quotes, for example city='null'.
        return "Location{" +
                "locationName='" + locationName + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", countryCode3Gid='" + countryCode3Gid + '\'' +
                ", locationGid='" + locationGid + '\'' +
                ", provinceCode='" + provinceCode + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", timeZoneGid='" + timeZoneGid + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", addressLine1='" + addressLine1 + '\'' +
                ", contactId='" + contactId + '\'' +
                ", emailId='" + emailId + '\'' +
                ", shipmentId='" + shipmentId + '\'' +
                ", addressLine2='" + addressLine2 + '\'' +
                ", phone1='" + phone1 + '\'' +
                ", phone2='" + phone2 + '\'' +
                ", unitGeoFence='" + unitGeoFence + '\'' +
                ", geoFence=" + geoFence +
                '}';
    }
}
