/*
 * Starts or ends a trip for one stored shipment from a bottom sheet, depending on whether the
 * shipment's status is "CURRENT". onCreateView loads the first Driver row and the shipment named
 * by the "Shipment_id" argument, sets the button label and odometer hint, and sends the confirm
 * click to endTrip or startTrip. Both paths build a "BuyShipment" update, which goes through
 * modShipment only when an odometer value was recorded, and an "Event" object queued with
 * SessionManager.saveEvent. They then stop or start AppLocationService and relaunch MainActivity.
 * onAttach must run before the view is built, and setPositiveButton must be called before a trip
 * can finish, because both fields are used without checks.
 */
package com.galvirix.ilm.newpark.fleet_driver.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.MainActivity;
import com.galvirix.ilm.newpark.MyDialog;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.services.AppLocationService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.AuthorizationTable;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.PackedItems;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;
import com.galvirix.ilm.newpark.utilities.TLocationManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares its state in fields: the shipment, driver and locations are resolved once in onCreateView
 * and then read by the click handlers and trip methods.
 */
public class ShipmentStartEndDialog extends BottomSheetDialogFragment {

    /**
     * Loaded in onCreateView. Both trip paths change its status, and startTrip also changes the
     * odometer start and validity, saving it after each change.
     */
    private Shipment shipment;

    /**
     * The first stored Driver row. It supplies the domain and mobile server URL for requests, and
     * the truck-login flag that decides whether startTrip validates online.
     */
    private Driver driver;

    /**
     * Resolved from the shipment's source and destination location GIDs. Only their time zone GID
     * is used, in the start and end events respectively. When a lookup finds nothing the field
     * stays null and the event's timeZone is null.
     */
    private Location startLocation;
    private Location endLocation;
    private String shipmentId;
    /**
     * Set in onAttach by casting the context, so the host must be an AppCompatActivity or the cast
     * throws ClassCastException.
     */
    private AppCompatActivity parentActivity;

    /**
     * Called from endTrip and sendGpsEventOnTripStart once a trip change has been accepted, after
     * the parent activity has been finished.
     */
    private PositiveButton positiveButton;
    private NegativeButton negativeButton;
    /**
     * Filled only by startTrip with the position rounded to five decimals. They are kept in fields
     * because the asynchronous validation callback in startTrip reads them. endTrip declares
     * locals of the same names that hide these fields.
     */
    private Double longitudeDouble;
    private Double latitudeDouble;

    /**
     * Must be set before the user can confirm successfully, since positiveOnnClick is invoked
     * without a null check.
     */
    public void setPositiveButton(PositiveButton positiveButton) {
        this.positiveButton = positiveButton;
    }

    public void setNegativeButton(NegativeButton negativeButton) {
        this.negativeButton = negativeButton;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateView, so parentActivity is available when resources and dialogs are
        // built there.
        parentActivity = (AppCompatActivity) context;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View fragmentsView = inflater.inflate(R.layout.fragment_start_trip_end_trip, container, false);
        // Only the first Driver row is used. With no rows, driver stays null.
        if (Driver.listAll(Driver.class).size() > 0) {
            driver = Driver.listAll(Driver.class).get(0);
        }
        if (getArguments() != null) {
            // Without arguments shipmentId stays null, and the lookup below is run with a null
            // argument.
            shipmentId = getArguments().getString("Shipment_id");
        }
        LinearLayout confirmBtn = (LinearLayout) fragmentsView.findViewById(R.id.button_confirm_shipment_start_end);
        LinearLayout cancelBtn = (LinearLayout) fragmentsView.findViewById(R.id.button_cancel_shipment_start_end);
        // Precondition: a stored shipment with this id must exist, because get(0) on an empty
        // result throws IndexOutOfBoundsException.
        List<Shipment> shipments = Shipment.find(Shipment.class, "shipment_id=?", shipmentId);
        shipment = shipments.get(0);
        // A CURRENT shipment is in end-trip mode. The same odometer field then collects the end
        // reading, and the start reading is shown as its hint for comparison.
        if (shipment.getStatus().equalsIgnoreCase("CURRENT")) {
            ((TextView) fragmentsView.findViewById(R.id.start_trip_button_text)).setText(parentActivity.getResources().getString(R.string.endTrip));

            EditText odo_endReading = (EditText) fragmentsView.findViewById(R.id.editText_start_shipment_readings_odometer);
            if(shipment.getOdometerStartReading()!=null){
            odo_endReading.setHint(shipment.getOdometerStartReading() + "");
            // Places the cursor after any existing text.
            odo_endReading.setSelection(odo_endReading.getText().length());
        }
        } else
            ((TextView) fragmentsView.findViewById(R.id.start_trip_button_text)).setText(parentActivity.getResources().getString(R.string.start_trip));


			// Each lookup runs twice, once to test for a match and once to fetch it.
			if(Location.find(Location.class, "location_gid=?", shipment.getSourceLocationGID()).size()!=0)
            startLocation = (Location) Location.find(Location.class, "location_gid=?", shipment.getSourceLocationGID()).get(0);

			if(Location.find(Location.class, "location_gid=?", shipment.getDestinationLocationID()).size()!=0)
				endLocation = (Location) Location.find(Location.class, "location_gid=?", shipment.getDestinationLocationID()).get(0);

        // The status is checked again at click time to choose the path. endTrip closes the screen
        // itself on success, and on rejection it keeps the sheet open so the reading can be
        // corrected.
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shipment.getStatus().equalsIgnoreCase("CURRENT"))
                    endTrip(fragmentsView);
                else {
                    // In this branch the displayed shipment is not CURRENT, so any match is
                    // another shipment. Only one trip may be in progress, and starting is refused
                    // with a warning.
                    List<Shipment> currentShipments = Shipment.find(Shipment.class, " status=?", "CURRENT");
                    if (currentShipments.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                        builder.setTitle(R.string.title_warning)
                                .setMessage(R.string.warning_current_shipment_in_progress)
                                .setPositiveButton(getResources().getString(R.string.ok), null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        startTrip(fragmentsView);
                        // Dismissed right after startTrip returns, even while its online
                        // validation callback is still pending. The callback works through
                        // parentActivity, not this fragment's views.
                        dismiss();
                    }
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the sheet without changing the shipment or calling either
                // callback.
                dismiss();
            }
        });
        return fragmentsView;
    }

    /**
     * Validates the odometer end reading and completes the trip if it is accepted. Example with a
     * start reading of 1000: an empty field is rejected as required, "1000" is rejected as not
     * greater than the start reading, and "1250" is accepted and sent as odometerEnd. With no
     * start reading, the trip ends whatever is entered, and a non-empty entry is still sent.
     */
    private void endTrip(View fragmentsView) {


        // Tracking is stopped before the odometer check and started again below when the end
        // reading is rejected.
        Intent intent = new Intent(parentActivity, AppLocationService.class);
        // Stopped first so tracking ends before the trip does. The rejection branch below restarts
        // it with the same intent.
        parentActivity.stopService(intent);

        JSONObject updateShipmentObject;
        JSONObject requestObject;
        // Decides everything after the JSON step: whether the end event is queued, the shipment
        // completed and the screen closed.
        Boolean isEndTripEventTransmissionRequired = false;
        EditText odo_endReading = (EditText) fragmentsView.findViewById(R.id.editText_start_shipment_readings_odometer);
        try {
            updateShipmentObject = new JSONObject();
            requestObject = new JSONObject();
            // The update uses the shipment's external id and the driver's domain.
            updateShipmentObject.put("shipmentId", shipment.getShipmentXId());
            updateShipmentObject.put("domainName", driver.getDomain());

            TLog.d("!!!odo Start:" + shipment.getOdometerStartReading(), "odo End:" + odo_endReading.getText().toString());

            // A start reading exists but nothing was entered, so the end reading is required.
            if (shipment.getOdometerStartReading() != null && odo_endReading.getText().toString().trim().length() == 0) {
                Toast.makeText(parentActivity, R.string.required, Toast.LENGTH_SHORT).show();
                isEndTripEventTransmissionRequired = false;
            } else if (shipment.getOdometerStartReading() != null && odo_endReading.getText().toString().trim().length() != 0 && Integer.parseInt(odo_endReading.getText().toString()) <= shipment.getOdometerStartReading()) {
                Toast.makeText(parentActivity, getResources().getString(R.string.msg_grater_than_start_reading), Toast.LENGTH_SHORT).show();
                isEndTripEventTransmissionRequired = false;
            }else if(shipment.getOdometerStartReading() == null||(odo_endReading.getText().toString().trim().length() !=0 && Integer.parseInt(odo_endReading.getText().toString()) > shipment.getOdometerStartReading())) {
                    TLog.d("else odo Start:" + shipment.getOdometerStartReading(), "odo End:" + odo_endReading.getText().toString());
                    isEndTripEventTransmissionRequired = true;
                    if (odo_endReading.getText().toString().trim().length() != 0) {
                        updateShipmentObject.put("odometerEnd", odo_endReading.getText().toString().trim());
                    }
                }
            // Wrapped under "BuyShipment", the same envelope startTrip uses.
            requestObject.put("BuyShipment", updateShipmentObject);

                // The update is queued only when an end reading was accepted and recorded. An
                // accepted trip without a reading still gets its end event below.
                if ((updateShipmentObject.has("odometerEnd") || updateShipmentObject.has("fuelEnd")) && isEndTripEventTransmissionRequired) {
                    modShipment(requestObject);
                } else {
                    TLog.d("No Transmission", "Shipment");
                }



        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Can be null when no fix is available, and then the event carries no coordinates.
        android.location.Location mCurrentLocation = TLocationManager.getInstance(parentActivity).getCurrentLocation();
        Double longitudeDouble = null;
        Double latitudeDouble = null;
        if (mCurrentLocation != null) {
            Double longitude = mCurrentLocation.getLongitude();
            Double latitude = mCurrentLocation.getLatitude();
            // Rounds to five decimals by formatting and parsing again. For example, 12.3456789
            // formats as "12.34568" and parses to 12.34568. Locale.US symbols keep a '.' separator
            // so parseDouble accepts the text in any device locale.
            longitudeDouble = Double.parseDouble(new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US)).format(longitude));
            latitudeDouble = Double.parseDouble(new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US)).format(latitude));
        }
        // A default that is replaced by the first stored EventCodes row in the TRIP_END category,
        // if one exists.
        String eventTypeCode = "MOB_E_TRIP_END";
        JSONObject eventOBJ;
        JSONObject requestEvenObejct;
        eventOBJ = new JSONObject();
        requestEvenObejct = new JSONObject();
        try {
            List<EventCodes> eventCodesList = EventCodes.find(EventCodes.class, " category=?", "TRIP_END");
            if (eventCodesList.size() > 0) {
                eventTypeCode = eventCodesList.get(0).getEventCode();
            }
            eventOBJ.put("eventCode", eventTypeCode);
            eventOBJ.put("shipmentGid", shipment.getShipmentXId());
            eventOBJ.put("domainName", shipment.getDomain());
            eventOBJ.put("eventDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
            // org.json removes a key whose value is null, so without an end location the event has
            // no timeZone entry.
            eventOBJ.put("timeZone", endLocation != null ? endLocation.getTimeZoneGid() : null);
            eventOBJ.put("eventEntrySysDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
            // Only latitude is tested because both coordinates are assigned together.
            if (latitudeDouble != null) {
                eventOBJ.put("eventEntryLatLong", latitudeDouble + "," + longitudeDouble);
            }
            requestEvenObejct.put("Event", eventOBJ);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = driver.getMobileServerUrl() + "/otm/addEvent";
        // On rejection, tracking is resumed, the shipment stays CURRENT and the sheet stays open
        // for another attempt.
        if (!isEndTripEventTransmissionRequired) {
            Toast.makeText(parentActivity, getResources().getString(R.string.err_odometer_reading), Toast.LENGTH_SHORT).show();
            parentActivity.startService(intent);
        } else {
            // The end event is queued under the local shipment id. Delivery is left to
            // SessionManager.
            SessionManager.saveEvent(requestEvenObejct, url, eventTypeCode, shipment.getShipmentId());

            // trackDetails is called on a newly built instance, not on the running service, to
            // record the final point.
            AppLocationService locationService = new AppLocationService();
            if (latitudeDouble != null) {
                locationService.trackDetails(latitudeDouble, longitudeDouble);
            }
            // Saved as COMPLETED before the cleanup query so that this shipment counts among the
            // most recent three.
            shipment.setStatus("COMPLETED");
            shipment.save();
            // Keep only the three most recent completed shipments and their related records
            List<Shipment> shipments = Shipment.findWithQuery(Shipment.class, " select *  from shipment where status='COMPLETED'  ORDER BY start_date COLLATE NOCASE DESC");
            if (shipments.size() > 3) {
                for (int i = 3; i < shipments.size(); i++) {
                    Shipment shipment1 = shipments.get(i);
                    List<ShipmentStop> stops = ShipmentStop.find(ShipmentStop.class, "shipment_id=?", shipment1.getShipmentId());
                    for (ShipmentStop stop : stops) {
                        // This removes the contacts at the stop's location that were stored under
                        // this shipment.
                        ShipmentContact.deleteAll(ShipmentContact.class, "location_id=? and shipment_id=?", stop.getLocationGid(), shipment1.getShipmentId());
                        ShipmentStop.delete(stop);
                    }
                    // Any contacts for the shipment left after the stop-level deletes are removed
                    // next, along with its authorizations, packed items, units and unit lines.
                    AuthorizationTable.deleteAll(AuthorizationTable.class, "shipment_id=?", shipment1.getShipmentId());
                    ShipmentContact.deleteAll(ShipmentContact.class, "shipment_id=?", shipment1.getShipmentId());
                    Shipment.deleteAll(Shipment.class, "shipment_id=?", shipment1.getShipmentId());
                    PackedItems.deleteAll(PackedItems.class, "shipment_id=?", shipment1.getShipmentId());
                    ShipmentUnit.deleteAll(ShipmentUnit.class, "shipment_id=?", shipment1.getShipmentId());
                    ShipUnitLine.deleteAll(ShipUnitLine.class, "shipment_id=?", shipment1.getShipmentId());
                    // The row has already been removed by shipment_id. This also deletes it
                    // through the entity itself.
                    Shipment.delete(shipment1);
                }
            }
            Toast.makeText(parentActivity, R.string.msg_trip_end, Toast.LENGTH_SHORT).show();
            // CLEAR_TOP returns to an existing MainActivity instance, and the host activity is
            // then finished.
            Intent intent1 = new Intent(parentActivity, MainActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            parentActivity.finish();
            positiveButton.positiveOnnClick();
        }
    }

    /**
     * Queues a shipment update to the modTripInfo endpoint through SessionManager.saveEvent with
     * an empty event type. The progress dialog is cancelled right after it is shown, and the
     * method returns false in every case, a value that callers ignore.
     */
    private boolean modShipment(JSONObject requestObject) {
        final ProgressDialog progressDialog = new ProgressDialog(parentActivity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.show();
        String url = driver.getMobileServerUrl() + "/otm/modTripInfo";
        progressDialog.cancel();
        SessionManager.saveEvent(requestObject, url, "", shipment.getShipmentId());
        return false;
    }

    /**
     * Marks the shipment CURRENT, records the optional odometer start reading, builds the start
     * event and, when online, may validate the shipment before committing. Example: entering
     * "1000" stores 1000 and queues odometerStart "1000". An empty field stores null, sends no
     * update and later lets endTrip accept any end reading.
     */
    private void startTrip(View fragmentsView) {
        EditText odo_endReading = (EditText) fragmentsView.findViewById(R.id.editText_start_shipment_readings_odometer);
        JSONObject updateShipmentObject;
        JSONObject requestObject;
        try {
            // The status is changed in memory first. It is persisted by whichever save follows in
            // the branch below.
            shipment.setStatus("CURRENT");
            updateShipmentObject = new JSONObject();
            requestObject = new JSONObject();
            updateShipmentObject.put("shipmentId", shipment.getShipmentXId());
            // Unlike endTrip, the domain here comes from the session's user domain rather than the
            // driver row.
            updateShipmentObject.put("domainName", SessionManager.getInstance(parentActivity).getUserDomain());
            if (odo_endReading.getText().toString().trim().length() != 0) {
                updateShipmentObject.put("odometerStart", odo_endReading.getText().toString().trim());
                // Parses the untrimmed text, while the emptiness test above uses the trimmed text.
                shipment.setOdometerStartReading(Integer.parseInt(odo_endReading.getText().toString()));
                shipment.save();
            } else {
                shipment.setOdometerStartReading(null);
                shipment.save();
            }

            requestObject.put("BuyShipment", updateShipmentObject);
            if (updateShipmentObject.has("odometerStart")) {
                modShipment(requestObject);
            } else {
                TLog.d("No transmission", "Shipment");
            }

            // Written to the fields, not locals, so the validation callback below can read the
            // coordinates later.
            android.location.Location mCurrentLocation = TLocationManager.getInstance(parentActivity).getCurrentLocation();
            if (mCurrentLocation != null) {
                Double longitude = mCurrentLocation.getLongitude();
                Double latitude = mCurrentLocation.getLatitude();
                longitudeDouble = Double.parseDouble(new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US)).format(longitude));
                latitudeDouble = Double.parseDouble(new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US)).format(latitude));
            }
            JSONObject eventOBJ;
            JSONObject requestEvenObejct;
            String eventTypeCode = "MOB_E_TRIP_START";
            eventOBJ = new JSONObject();
            requestEvenObejct = new JSONObject();
            try {
                // Uses the first TRIP_START code if one is stored. The queued event's type label
                // below stays "MOB_E_TRIP_START" either way.
                List<EventCodes> eventCodesList = EventCodes.find(EventCodes.class, " category=?", "TRIP_START");
                if (eventCodesList.size() > 0) {
                    eventTypeCode = eventCodesList.get(0).getEventCode();
                }
                eventOBJ.put("eventCode", eventTypeCode);
                eventOBJ.put("shipmentGid", shipment.getShipmentXId());
                eventOBJ.put("domainName", shipment.getDomain());
                eventOBJ.put("eventDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
                eventOBJ.put("timeZone", startLocation != null ? startLocation.getTimeZoneGid() : null);
                eventOBJ.put("eventEntrySysDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
                if (longitudeDouble != null && latitudeDouble != null) {
                    eventOBJ.put("eventEntryLatLong", latitudeDouble + "," + longitudeDouble);
                }
                requestEvenObejct.put("Event", eventOBJ);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Offline, the start event is queued without server validation and the trip starts at
            // once.
            boolean isOnline = SessionManager.isOnline(parentActivity);
            if (isOnline){
                // Sends an implicit broadcast with the action string "ACTION_BAR" before
                // validation begins.
                parentActivity.sendBroadcast(new Intent().setAction("ACTION_BAR"));

                final ProgressDialog progressDialog = new ProgressDialog(parentActivity);
                progressDialog.setMessage(getResources().getString(R.string.msg_please_wait));
                progressDialog.show();

                // Drivers logged in with a truck skip server validation, and the shipment is
                // marked valid directly.
                if (!driver.getLoggedInWithTruck()) {
                    CommonFunctions.getInstance(parentActivity).getShipmentStatus(shipment.getShipmentId(), new CommonFunctions.ValidateShipment() {
                        @Override
                        public void getShipmentValidationStatus(Boolean valid) {
                            // On a valid shipment it is recorded as the current shipment in
                            // preferences, flagged valid, and its start event is queued.
                            if (valid) {
                                AppPreferences.getInstance(parentActivity).store("CURRENT_SHIPMENT", shipment.getShipmentId());
                                AppPreferences.getInstance(parentActivity).store("IS_CURRENT_SHIPMENT_VALID", valid.booleanValue());
                                shipment.setValidShipment(valid);
                                shipment.save();
                                String url = driver.getMobileServerUrl() + "/otm/addEvent";
                                SessionManager.saveEvent(requestEvenObejct, url, "MOB_E_TRIP_START", shipment.getShipmentId());
                                Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.msg_trip_start), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                sendGpsEventOnTripStart(latitudeDouble, longitudeDouble);
                                TLog.d("Validation Transmission ", "Shipment : " + shipment.toString());
                            } else {
                                // On an invalid shipment its local row is deleted and MyDialog
                                // opens with the shipment id. The start event is not queued,
                                // tracking is not started and the positive callback is not called.
                                shipment.delete();
                                progressDialog.dismiss();
                                Intent validateActivity = new Intent(parentActivity, MyDialog.class);
                                validateActivity.putExtra("SHIPMENT_ID", shipment.getShipmentId());
                                validateActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                parentActivity.startActivity(validateActivity);
                            }
                        }
                    });
                } else {
                    // Same commit as the valid-callback branch, but synchronous and always marked
                    // valid.
                    AppPreferences.getInstance(parentActivity).store("CURRENT_SHIPMENT", shipment.getShipmentId());
                    AppPreferences.getInstance(parentActivity).store("IS_CURRENT_SHIPMENT_VALID", true);
                    shipment.setValidShipment(true);
                    shipment.save();
                    String url = driver.getMobileServerUrl() + "/otm/addEvent";
                    SessionManager.saveEvent(requestEvenObejct, url, "MOB_E_TRIP_START", shipment.getShipmentId());
                    Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.msg_trip_start), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    sendGpsEventOnTripStart(latitudeDouble, longitudeDouble);
                }
            } else {
                // Queues the event without storing CURRENT_SHIPMENT in preferences or setting the
                // valid flag.
                String url = driver.getMobileServerUrl() + "/otm/addEvent";
                SessionManager.saveEvent(requestEvenObejct, url, "MOB_E_TRIP_START", shipment.getShipmentId());
                Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.msg_trip_start), Toast.LENGTH_SHORT).show();
                sendGpsEventOnTripStart(latitudeDouble, longitudeDouble);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the tracking service, posts the start point when there is a fix, returns to
     * MainActivity, closes the parent, and then notifies the positive callback.
     */
    private void sendGpsEventOnTripStart(Double latitudeDouble, Double longitudeDouble){
        // Tracking starts here, the counterpart of the service stop at the beginning of endTrip.
        Intent intent = new Intent(parentActivity, AppLocationService.class);
        parentActivity.startService(intent);
        AppLocationService locationService = new AppLocationService();
        if (latitudeDouble != null) {
            locationService.trackDetails(latitudeDouble, longitudeDouble);
        }

        Intent in = new Intent(parentActivity, MainActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parentActivity.startActivity(in);
        parentActivity.finish();
        positiveButton.positiveOnnClick();
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface NegativeButton {
        void negativeOnClick();
    }

    /**
     * Implemented by hosts to react after a trip has been started or ended.
     */
    public interface PositiveButton {
        void positiveOnnClick();
    }


}
