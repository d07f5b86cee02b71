/*
 * Holds one shipment as a Sugar ORM record that Gson can also fill from JSON. The three annotated
 * fields take explicit JSON key names through @SerializedName. The values cover plan data such as
 * locations, times, weights and distances. They also cover trip and assignment state such as
 * driver, truck, meter readings and yes/no flags, and a vehicle profile of dimensions and hazard
 * data. Nearly every member is a plain accessor. getShipmentXId, getStartDate and getEndDate are
 * the only members that derive a value, and getShipmentXId needs shipmentId set before it is
 * called.
 */
package com.galvirix.ilm.newpark.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

/**
 * Extending SugarRecord makes each instance persistable through Sugar ORM, with each field below
 * stored as part of the row, so adding, renaming or retyping a field changes what is stored.
 */
public class Shipment extends SugarRecord {
    /*
    * shipment
    * status
    * shipment_receiver_contact
    * DeliveryETA
    * SourceLocation
    * DestinationLocation
    * StartDate
    * EndDate
    *
    * */
    @SerializedName("SHIPMENT_GID")
    @Expose
    private String shipmentId;

    /**
     * Counts, weights, volumes, distances and stop totals are kept as strings. Callers must parse
     * them themselves, and no unit, format or range is enforced here.
     */
    private String shipmentReceiverContact;
    private String noOfPackages;
    private String netWeight;
    private String totalWeight;
    private String totalVolume;
    private String netVolume;
    private String destinationLocationID;
    private String driverGID;
    private String earliestStartTime;
    private String firstEquipmentGroupID;
    private String latestStartTime;
    private String loadedDistance;
    private String numOrderReleases;
    private String perspective;
    private String reasonOfDecline;
    private String equipment;
    private String cost;
    private String currency;
    private String sourceLocationGID;
    private String totalDistance;
    /**
     * Kept as text but read back through getEndDate as a Long, so it must be null or a whole
     * number in decimal digits.
     */
    private String endDate;
    private String totalNoOfStops;
    private String totalNumReferenceUnits;
    private String totalPackagingUnitCount;
    private String totalShipmentUnits;
    /**
     * Kept as text but read back through getStartDate as a Long, under the same rule as endDate.
     */
    private String startDate;
    private String status;
    private String scanLevel;
    private String domain;
    private String unloadedDistance;
    private String mode;
    private String startPoint;
    private String pickupTime;
    private String deliveryTime;
    private String deliveryETA;
    /**
     * Starts as an empty string rather than null, so a record that never had a truck set still
     * returns "" from getTruckNumber.
     */
    private String truckNumber = "";
    private String driverName;
    private String tripStatus;
    private String startTime;
    /**
     * These percentages are Integer wrappers that start null, so unboxing one into an int before
     * it is set throws NullPointerException.
     */
    private Integer loadedDistancePercentage;
    private Integer volumeUtilizationPercentage;
    private Integer weightUtilizationPercentage;
    /**
     * Both assignment flags start false, but the setters accept null, and a null set here comes
     * straight back from the getters.
     */
    private Boolean driverAssigned = false;
    private Boolean truckAssigned = false;
    private String remarks;
    private String truckType;
    private Integer trailerCount;
    private String tunnelCategory;
    /**
     * Vehicle profile sizes are Float wrappers and stay null until set. No unit is fixed by this
     * class.
     */
    private Float limitedWeight;
    private Float height;
    private Float length;
    private Float width;
    private Float weightPerAxle;
    private String hereMode;
    private String shippedHazardousGoods;
    private String routeType;
    private String referenceTransmissionNo;
    private String transportMode;
    private String trafficEnabled;
    private String carrierName;

    /**
     * driverId and driverGID are independent strings, and nothing here keeps them in step with
     * each other or with driverName.
     */
    private String driverId;
    /**
     * Starts empty rather than null, so string comparisons on a fresh record do not throw.
     */
    private String routingStatus = "";
    /**
     * The four meter readings start explicitly null, so a reading that was never taken stays
     * distinguishable from a reading of 0.
     */
    private Integer odometerStartReading = null;
    private Integer odometerEndReading = null;
    private Integer fuelStartReading = null;
    private Integer fuelEndReading = null;
    /**
     * These flags start false instead of null. isHazardous is reachable through two accessor pairs
     * (getHazardous/setHazardous and getIsHazardous/setIsHazardous). isValidShipment is read
     * through both isValidShipment() and getValidShipment().
     */
    private Boolean isHazardous = false;
    private Boolean isTemperatureControl = false;
    private Boolean isTankerEndorsed = false;
    private Boolean isValidShipment = false;
    @SerializedName("SERVPROV_GID")
    @Expose
    private String servProvGid;
    @SerializedName("I_TRANSACTION_NO")
    @Expose
    private String transactionNo;


    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Reads the same field as getIsHazardous, so the two getters always agree.
     */
    public Boolean getHazardous() {
        return isHazardous;
    }

    /**
     * Writes the same field as setIsHazardous; whichever setter runs last wins.
     */
    public void setHazardous(Boolean hazardous) {
        isHazardous = hazardous;
    }

    public Integer getLoadedDistancePercentage() {
        return loadedDistancePercentage;
    }

    public void setLoadedDistancePercentage(Integer loadedDistancePercentage) {
        this.loadedDistancePercentage = loadedDistancePercentage;
    }

    public Integer getWeightUtilizationPercentage() {
        return weightUtilizationPercentage;
    }

    public void setWeightUtilizationPercentage(Integer weightUtilizationPercentage) {
        this.weightUtilizationPercentage = weightUtilizationPercentage;
    }

    public Integer getVolumeUtilizationPercentage() {
        return volumeUtilizationPercentage;
    }

    public void setVolumeUtilizationPercentage(Integer volumeUtilizationPercentage) {
        this.volumeUtilizationPercentage = volumeUtilizationPercentage;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(String totalDistance) {
        this.totalDistance = totalDistance;
    }

    public Boolean getTruckAssigned() {
        return truckAssigned;
    }

    public void setTruckAssigned(Boolean truckAssigned) {
        this.truckAssigned = truckAssigned;
    }

    public Boolean getDriverAssigned() {
        return driverAssigned;
    }

    public void setDriverAssigned(Boolean driverAssigned) {
        this.driverAssigned = driverAssigned;
    }

    /**
     * Returns "" rather than null until a truck number is set, unless null is set explicitly.
     */
    public String getTruckNumber() {
        return truckNumber;
    }

    public void setTruckNumber(String truckNumber) {
        this.truckNumber = truckNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getRoutingStatus() {
        return routingStatus;
    }

    public void setRoutingStatus(String routingStatus) {
        this.routingStatus = routingStatus;
    }

    public Integer getFuelEndReading() {
        return fuelEndReading;
    }

    public void setFuelEndReading(Integer fuelEndReading) {
        this.fuelEndReading = fuelEndReading;
    }

    public Integer getFuelStartReading() {
        return fuelStartReading;
    }

    public void setFuelStartReading(Integer fuelStartReading) {
        this.fuelStartReading = fuelStartReading;
    }

    public Integer getOdometerEndReading() {
        return odometerEndReading;
    }

    public void setOdometerEndReading(Integer odometerEndReading) {
        this.odometerEndReading = odometerEndReading;
    }

    public Integer getOdometerStartReading() {
        return odometerStartReading;
    }

    public void setOdometerStartReading(Integer odometerStartReading) {
        this.odometerStartReading = odometerStartReading;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getEquipment() {
        return equipment;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public String getReferenceTransmissionNo() {
        return referenceTransmissionNo;
    }

    public void setReferenceTransmissionNo(String referenceTransmissionNo) {
        this.referenceTransmissionNo = referenceTransmissionNo;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Strips the domain prefix from shipmentId. With domain "D1" and shipmentId "D1.S100" it
     * returns "S100". replace removes every literal occurrence of "D1.", not only a leading one,
     * so "D1.X.D1.Y" gives "X.Y".
     */
    public String getShipmentXId() {
        if (domain != null) {
            // A null shipmentId throws NullPointerException here. A domain that does not occur in
            // the id leaves the id unchanged.
            return shipmentId.replace(domain + ".", "");
        } else {
            // split takes a regular expression, hence the escaped dot. "D1.S100" gives "S100", but
            // "D1.S100.V2" also gives only "S100", and an id with no dot yields a one-element
            // array, so index 1 throws ArrayIndexOutOfBoundsException.
            return shipmentId.split("\\.")[1];
        }
    }

    /**
     * Alternate accessor for isHazardous, sharing the field with getHazardous.
     */
    public Boolean getIsHazardous() {
        return isHazardous;
    }

    /**
     * Writes the same field as setHazardous.
     */
    public void setIsHazardous(Boolean hazardous) {
        isHazardous = hazardous;
    }

    public String getLatestStartTime() {
        return latestStartTime;
    }

    public void setLatestStartTime(String latestStartTime) {
        this.latestStartTime = latestStartTime;
    }

    public String getLoadedDistance() {
        return loadedDistance;
    }

    public void setLoadedDistance(String loadedDistance) {
        this.loadedDistance = loadedDistance;
    }

    public String getNumOrderReleases() {
        return numOrderReleases;
    }

    public void setNumOrderReleases(String numOrderReleases) {
        this.numOrderReleases = numOrderReleases;
    }

    public String getPerspective() {
        return perspective;
    }

    public void setPerspective(String perspective) {
        this.perspective = perspective;
    }

    public String getTotalNumReferenceUnits() {
        return totalNumReferenceUnits;
    }

    public void setTotalNumReferenceUnits(String totalNumReferenceUnits) {
        this.totalNumReferenceUnits = totalNumReferenceUnits;
    }

    public String getTotalPackagingUnitCount() {
        return totalPackagingUnitCount;
    }

    public void setTotalPackagingUnitCount(String totalPackagingUnitCount) {
        this.totalPackagingUnitCount = totalPackagingUnitCount;
    }

    public String getUnloadedDistance() {
        return unloadedDistance;
    }

    public void setUnloadedDistance(String unloadedDistance) {
        this.unloadedDistance = unloadedDistance;
    }

    public String getTransactionNo() {
        return transactionNo;
    }

    public void setTransactionNo(String transactionNo) {
        this.transactionNo = transactionNo;
    }

    public String getServProvGid() {
        return servProvGid;
    }

    public void setServProvGid(String servProvGid) {
        this.servProvGid = servProvGid;
    }


    /**
     * Returns the full identifier including any domain prefix; getShipmentXId gives the stripped
     * form.
     */
    public String getShipmentId() {
        return shipmentId;
    }

    /**
     * No format is checked here, but getShipmentXId later expects the id to contain the domain
     * prefix or at least one dot.
     */
    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }


    public String getShipmentReceiverContact() {
        return shipmentReceiverContact;
    }

    public void setShipmentReceiverContact(String shipmentReceiverContact) {
        this.shipmentReceiverContact = shipmentReceiverContact;
    }

    public String getNoOfPackages() {
        return noOfPackages;
    }

    public void setNoOfPackages(String noOfPackages) {
        this.noOfPackages = noOfPackages;
    }

    public String getNetWeight() {
        return netWeight;
    }

    public void setNetWeight(String netWeight) {
        this.netWeight = netWeight;
    }

    public String getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(String totalWeight) {
        this.totalWeight = totalWeight;
    }

    public String getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(String totalVolume) {
        this.totalVolume = totalVolume;
    }

    public String getNetVolume() {
        return netVolume;
    }

    public void setNetVolume(String netVolume) {
        this.netVolume = netVolume;
    }

    public String getDestinationLocationID() {
        return destinationLocationID;
    }

    public void setDestinationLocationID(String destinationLocationID) {
        this.destinationLocationID = destinationLocationID;
    }

    public String getDriverGID() {
        return driverGID;
    }

    public void setDriverGID(String driverGID) {
        this.driverGID = driverGID;
    }

    public String getEarliestStartTime() {
        return earliestStartTime;
    }

    public void setEarliestStartTime(String earliestStartTime) {
        this.earliestStartTime = earliestStartTime;
    }

    public String getFirstEquipmentGroupID() {
        return firstEquipmentGroupID;
    }

    public void setFirstEquipmentGroupID(String firstEquipmentGroupID) {
        this.firstEquipmentGroupID = firstEquipmentGroupID;
    }

    public String getReasonOfDecline() {
        return reasonOfDecline;
    }

    public void setReasonOfDecline(String reasonOfDecline) {
        this.reasonOfDecline = reasonOfDecline;
    }

    public String getSourceLocationGID() {
        return sourceLocationGID;
    }

    public void setSourceLocationGID(String sourceLocationGID) {
        this.sourceLocationGID = sourceLocationGID;
    }

    public String getTotalNoOfStops() {
        return totalNoOfStops;
    }

    public void setTotalNoOfStops(String totalNoOfStops) {
        this.totalNoOfStops = totalNoOfStops;
    }

    public String getTotalShipmentUnits() {
        return totalShipmentUnits;
    }

    public void setTotalShipmentUnits(String totalShipmentUnits) {
        this.totalShipmentUnits = totalShipmentUnits;
    }

    /**
     * Parses the stored text with Long.valueOf on each call. "12345" gives 12345L, and null stays
     * null, but "" or "12.5" throws NumberFormatException. The setter takes a String while this
     * returns a Long, so the two types differ.
     */
    public Long getStartDate() {
        if (startDate != null) {
            return Long.valueOf(startDate);
        }
        return null;
    }

    /**
     * Any string is accepted here. It is only checked later, when getStartDate parses it.
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Same parsing rule as getStartDate. "678" gives 678L, null gives null, and non-digit text
     * throws NumberFormatException.
     */
    public Long getEndDate() {
        if (endDate != null) {
            return Long.valueOf(endDate);
        }
        return null;
    }

    /**
     * Any string is accepted; bad values surface only when getEndDate parses them.
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Declared among the accessors rather than with the other fields, but it is still an ordinary
     * instance field and stored like them.
     */
    private String contents;

    /**
     * Sets only the identifier; every other field keeps its declared default, such as "" for
     * truckNumber and false for the flags.
     */
    public Shipment(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    /**
     * Sugar ORM creates instances through the empty constructor when it loads rows, so this
     * constructor has to stay even though it sets nothing.
     */
    public Shipment() {
    }

    /**
     * Sets identifier and status together; the remaining fields keep their declared defaults.
     */
    public Shipment(String shipmentId, String status) {
        this.shipmentId = shipmentId;
        this.status = status;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getDeliveryETA() {
        return deliveryETA;
    }

    public void setDeliveryETA(String deliveryETA) {
        this.deliveryETA = deliveryETA;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public String getScanLevel() {
        return scanLevel;
    }

    public void setScanLevel(String scanLevel) {
        this.scanLevel = scanLevel;
    }

    public Boolean getTemperatureControl() {
        return isTemperatureControl;
    }

    public void setTemperatureControl(Boolean temperatureControl) {
        isTemperatureControl = temperatureControl;
    }

    /**
     * Returns a Boolean wrapper rather than boolean, so after setValidShipment(null) it yields
     * null and an if-test on it throws NullPointerException.
     */
    public Boolean isValidShipment() {
        return isValidShipment;
    }

    /**
     * Shared by both validity getters, isValidShipment and getValidShipment.
     */
    public void setValidShipment(Boolean validShipment) {
        isValidShipment = validShipment;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Starts false, but like the other flag setters its setter accepts null.
     */
    public Boolean getTankerEndorsed() {
        return isTankerEndorsed;
    }

    public void setTankerEndorsed(Boolean tankerEndorsed) {
        isTankerEndorsed = tankerEndorsed;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public String getTruckType() {
        return truckType;
    }

    public void setTruckType(String truckType) {
        this.truckType = truckType;
    }

    /**
     * Integer wrapper that stays null until set, unlike the flags, which have defaults.
     */
    public Integer getTrailerCount() {
        return trailerCount;
    }

    public void setTrailerCount(Integer trailerCount) {
        this.trailerCount = trailerCount;
    }

    public String getTunnelCategory() {
        return tunnelCategory;
    }

    public void setTunnelCategory(String tunnelCategory) {
        this.tunnelCategory = tunnelCategory;
    }

    public Float getLimitedWeight() {
        return limitedWeight;
    }

    public void setLimitedWeight(Float limitedWeight) {
        this.limitedWeight = limitedWeight;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public Float getLength() {
        return length;
    }

    public void setLength(Float length) {
        this.length = length;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public Float getWeightPerAxle() {
        return weightPerAxle;
    }

    public void setWeightPerAxle(Float weightPerAxle) {
        this.weightPerAxle = weightPerAxle;
    }

    public String getHereMode() {
        return hereMode;
    }

    public void setHereMode(String hereMode) {
        this.hereMode = hereMode;
    }

    public String getShippedHazardousGoods() {
        return shippedHazardousGoods;
    }

    public void setShippedHazardousGoods(String shippedHazardousGoods) {
        this.shippedHazardousGoods = shippedHazardousGoods;
    }

    /**
     * Reads the same field as isValidShipment(), so both return the same object.
     */
    public Boolean getValidShipment() {
        return isValidShipment;
    }

    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public String getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(String transportMode) {
        this.transportMode = transportMode;
    }

    public String getTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(String trafficEnabled) {
        this.trafficEnabled = trafficEnabled;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    /**
     * Prints only the validity flag, trip status, start time and the vehicle profile fields. The
     * identifier, locations and assignment data are left out, so two shipments with the same
     * profile print identically.
     */
    @Override
    public String toString() {
        return "Shipment{" +
                "isValidShipment=" + isValidShipment +
                ", tripStatus='" + tripStatus + '\'' +
                ", startTime='" + startTime + '\'' +
                ", truckType='" + truckType + '\'' +
                ", trailerCount=" + trailerCount +
                ", tunnelCategory='" + tunnelCategory + '\'' +
                ", limitedWeight=" + limitedWeight +
                ", height=" + height +
                ", length=" + length +
                ", width=" + width +
                ", weightPerAxle=" + weightPerAxle +
                ", hereMode='" + hereMode + '\'' +
                ", shippedHazardousGoods='" + shippedHazardousGoods + '\'' +
                '}';
    }
}
