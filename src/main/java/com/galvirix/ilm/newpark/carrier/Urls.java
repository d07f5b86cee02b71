/*
 * Holds server endpoint paths as string constants. Members of an interface are implicitly public
 * static final, so any class can read them, for example as Urls.login. Most of the paths start
 * with "/otm/"; the two carrier active shipment and shipment entries below have no leading slash.
 * Each path names one server operation, such as a lookup, an add, a delete or authentication.
 */
package com.galvirix.ilm.newpark.carrier;

public interface Urls {


    String ADD_DEBRIEF = "/otm/addDebrief";
    String GET_CARRIER_ACTIVE_SHIPMENTS = "otm/getCarrierActiveShipments";
    String GET_SHIPMENT = "otm/getShipment";


    /**
     * The two withdraw constants point at delete operations: one for shipment reference numbers
     * and one for shipment involved parties.
     */
    String WITH_DRAW_TRUCK = "/otm/deleteShRefNum";
    String WITH_DRAW_SHIPMENT = "/otm/deleteShInvParty";

    String GET_TRUCK_LOCATION = "/otm/getLatestTruckLocation";
    String getUom = "/otm/getUom";
    String getCostType = "/otm/getCostType";
    String getPowerUnits = "/otm/getPowerUnits";
    String getShInvoices = "/otm/getShInvoices";
    String manageInvoice = "/otm/manageInvoice";
    String shipmentForInvoice = "/otm/getShForInvoicing";

    String getDocDefinations = "/otm/getDocumentDef";


    String GET_POD_DETAILS = "/otm/getPodDetails";
    String GET_POD_SIGNATURE = "/otm/getPodSignature";
    String GET_SHIPMENTS_ETA = "/otm/getShipmentsETA";


    String addRefNo = "/otm/addRefnum";
    String addAttribute = "/otm/addShAttribute";
    String addDocument = "/otm/addDoc";
    String addRemark = "/otm/addRemark";
    String addStatus = "/otm/addStatus";
    String addEvent = "/otm/addEvent";
    String addDevice = "/otm/addDevice";
    String addDeviceTrack = "/otm/deviceTrack";


    String getProfilePic = "/otm/getProfilePic";
    String getShipmentStatus = "/otm/getShStatus";
    String getInvolvedPartyBasedShipments = "/otm/getInvPartyBasedShipments";
    String getTruckBasedShipments = "/otm/getTruckBasedShipments";

    String getEventCodes = "/otm/getEventCodes";
    String getGetCarrierDrivers = "/otm/getCarrierDrivers";
    String getCarrierDetails = "/otm/getCarrierDetails";
    String getCarrierShipments = "/otm/getCarrierShipments";

    /**
     * This is the same path as GET_SHIPMENT except for the leading slash.
     */
    String getShipment = "/otm/getShipment";
    String login = "/otm/login";
    String addShipmentInvalovedParty = "/otm/addShInvParty";
    String removeFCM = "/otm/removeFcm";
    String manageTender = "/otm/manageTender";
    String getPrefrances = "/otm/getPreferences";
    String isShipmentValid = "/otm/isShipmentValid";
    /**
     * This is the same path as GET_CARRIER_ACTIVE_SHIPMENTS except for the leading slash.
     */
    String getDriverAssignedShipments = "/otm/getCarrierActiveShipments";
    String COUNTRY_CODES = "/otm/getCountryCodes";
    String getEnrouteStatus = "/otm/getEnrouteStatus";

    String INBOUND_SHIPMENTS = "/otm/getLocShpLinesInbound";
    String OUTBOUND_SHIPMENTS = "/otm/getLocShpLinesOutbound";
    String getTHU = "/otm/getTHU";
    String GET_REG_LOCATION = "/otm/getRigLocations";
    String upLoadDocument = "/otm/uploadDoc";
    String modTripInfo = "/otm/modTripInfo";

    /**
     * These two authentication paths are separate from the login path above.
     */
    String OTM_AUTHENTICATE = "/otm/authenticate";
    String AUTHENTICATE_MUD = "/otm/authenticateMudEngineer";


}
