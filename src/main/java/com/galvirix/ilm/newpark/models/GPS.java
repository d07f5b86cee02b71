/*
 * Stores one captured location as a Sugar ORM row: latitude and longitude as text, the capture
 * time, and a JSON track string, which is the only value with a getter.
 */
package com.galvirix.ilm.newpark.models;

import com.orm.SugarRecord;

public class GPS extends SugarRecord {

    private String latitude;
    private String longitude;
    private Long locationTime;
    private String trackJson;

    public GPS() {
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLocationTime(Long locationTime) {
        this.locationTime = locationTime;
    }

    public String getTrackJson() {
        return trackJson;
    }

    public void setTrackJson(String trackJson) {
        this.trackJson = trackJson;
    }
}
