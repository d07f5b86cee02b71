package com.galvirix.ilm.newpark.non_fleet_driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.activities.DropActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.EventSummaryActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.PickUpActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.UnPlannedPickUpActivity;
import com.galvirix.ilm.newpark.fleet_driver.adapters.AuthorizationStopsAdapter;
import com.galvirix.ilm.newpark.fleet_driver.adapters.EventRecyclerAdapter;
import com.galvirix.ilm.newpark.fleet_driver.adapters.StopsExpandableAdapter;
import com.galvirix.ilm.newpark.fleet_driver.fragments.AddEventsDialog;
import com.galvirix.ilm.newpark.fleet_driver.fragments.DeclineReasonDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.fragments.ShipmentStartEndDialog;
import com.galvirix.ilm.newpark.fleet_driver.fragments.ShipmentsContactDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.non_fleet_driver.fragments.ExpectedDelayFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shipment screen of both driver roles (extra SHIPMENT_ID): the header, the pick and drop
 * stops with their actions and events, and the trip start, summary, unplanned pick/drop and
 * per-stop authorization.
 */
public class ShipmentsDetailsActivity extends BaseActivity implements EventRecyclerAdapter.OnPickOrDropClick, EventRecyclerAdapter.OnShowReasons {

    private String shipmentId;
    private Shipment shipment;
    private StopsExpandableAdapter stopsExpandableAdapter;
    /**
     * The adapter keeps this list object. onResume refills it in place, so the adapter and the
     * events list that image results are handed to stay the same.
     */
    private final List<ShipmentStop> stopList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(ShipmentsDetailsActivity.this));
        setContentView(R.layout.activity_shipment_details_driver);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.shipment_details));

        shipmentId = getIntent().getStringExtra("SHIPMENT_ID");
        // The shipment must already be stored locally; get(0) throws when no row matches.
        shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);
        setupHeader();

        final ExpandableListView stopsExpandableListView = (ExpandableListView) findViewById(R.id.stops_recycleview);
        stopsExpandableAdapter = new StopsExpandableAdapter(this, stopList, stopsExpandableListView);
        stopsExpandableListView.setAdapter(stopsExpandableAdapter);
        // Keep only one stop group expanded at a time
        stopsExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup)
                    stopsExpandableListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });

        // A trip can be started until it is CURRENT or finished; unplanned lines and
        // authorizations belong to the running trip.
        boolean current = shipment.getStatus().equalsIgnoreCase("CURRENT");
        boolean finished = shipment.getStatus().equalsIgnoreCase("COMPLETED") || shipment.getStatus().equalsIgnoreCase("DECLINED");
        findViewById(R.id.button_driver_start_trip).setVisibility(current || finished ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_driver_unplanned).setVisibility(current ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_driver_authorize).setVisibility(current ? View.VISIBLE : View.GONE);

        findViewById(R.id.button_driver_start_trip).setOnClickListener(view -> showStartTripDialog());
        findViewById(R.id.button_driver_summary).setOnClickListener(view -> {
            Intent intent = new Intent(ShipmentsDetailsActivity.this, EventSummaryActivity.class);
            intent.putExtra("SHIPMENT_ID", shipmentId);
            startActivity(intent);
        });
        findViewById(R.id.button_driver_unplanned).setOnClickListener(view -> showUnplannedStops());
        findViewById(R.id.button_driver_authorize).setOnClickListener(view -> showAuthorization());

        // A fleet driver accepts or declines a PENDING shipment.
        boolean pending = shipment.getStatus().equalsIgnoreCase("PENDING") && Driver.listAll(Driver.class).get(0).getRole().equalsIgnoreCase("DRIVER");
        findViewById(R.id.buttons_shipment_details_accept_decline).setVisibility(pending ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_accept_shipment).setOnClickListener(view -> new AlertDialog.Builder(this)
                .setMessage(R.string.accept_shipment)
                .setPositiveButton(R.string.accept, (dialog, which) -> respondToShipment("A", null))
                .setNegativeButton(R.string.cancel, null)
                .show());
        findViewById(R.id.button_decline_shipment).setOnClickListener(view -> showDeclineShipmentDialog());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every return, so a stop confirmed meanwhile shows as visited.
        stopList.clear();
        List<ShipmentStop> shipmentStopList = ShipmentStop.findWithQuery(ShipmentStop.class, "Select *  from " +
                "Shipment_stop where shipment_id=? ORDER BY " +
                "stop_num  ASC", shipmentId);
        for (ShipmentStop shipmentStop : shipmentStopList) {
            // Only pickup and delivery stops are shown
            if (shipmentStop.getStopType().contains("P") || shipmentStop.getStopType().contains("D")) {
                stopList.add(shipmentStop);
            }
        }
        stopsExpandableAdapter.notifyDataSetChanged();
    }

    private void setupHeader() {
        ((TextView) findViewById(R.id.landing_page_shipment_id)).setText(shipment.getShipmentXId());
        ImageView hazardous = (ImageView) findViewById(R.id.image_is_hazardous);
        ImageView tankerEndorsed = (ImageView) findViewById(R.id.image_header_tanker_endorsed);
        if (shipment.getIsHazardous())
            hazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan));
        else
            hazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan_disabled));
        if (shipment.getTankerEndorsed())
            tankerEndorsed.setImageDrawable(getResources().getDrawable(R.drawable.image_tanler_endorsed));
        else
            tankerEndorsed.setImageDrawable(getResources().getDrawable(R.drawable.image_tanker_endorse_disable));

        callButton = (TextView) findViewById(R.id.landing_page_button_call);
        locationButton = (TextView) findViewById(R.id.landing_page_button_map);
        callButton.setTypeface(typeface);
        locationButton.setTypeface(typeface);

        callButton.setOnClickListener(view -> {
            if (ShipmentContact.find(ShipmentContact.class, "Shipment_id=?", shipmentId).size() > 0) {
                ShipmentsContactDialogFragment dialogFragment = new ShipmentsContactDialogFragment();
                Bundle args = new Bundle();
                args.putString("SHIPMENT_ID", shipmentId);
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "Shipment Contacts");
            } else {
                Toast.makeText(ShipmentsDetailsActivity.this, getResources().getString(R.string.no_contacts_available), Toast.LENGTH_SHORT).show();
            }
        });

        locationButton.setOnClickListener(view -> {
            Intent intent = new Intent(ShipmentsDetailsActivity.this, SessionManager.getInstance(this).getMap(this));
            intent.putExtra("SHIPMENT_ID", shipmentId);
            startActivity(intent);
        });
    }

    /**
     * On a start the dialog itself returns to MainActivity and finishes this screen; its positive
     * button only dismisses it.
     */
    private void showStartTripDialog() {
        ShipmentStartEndDialog shipmentStartEndDialog = new ShipmentStartEndDialog();
        shipmentStartEndDialog.setPositiveButton(() -> shipmentStartEndDialog.dismiss());
        Bundle bundle = new Bundle();
        bundle.putString("Shipment_id", shipmentId);
        shipmentStartEndDialog.setArguments(bundle);
        shipmentStartEndDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Unplanned lines are recorded at a stop not yet confirmed, which UnPlannedPickUpActivity then
     * confirms.
     */
    private void showUnplannedStops() {
        final List<ShipmentStop> openStops = new ArrayList<>();
        List<String> stopNames = new ArrayList<>();
        for (ShipmentStop stop : stopList) {
            if (!stop.getIsVisited().equalsIgnoreCase("true")) {
                openStops.add(stop);
                Location location = Location.find(Location.class, "location_gid=?", stop.getLocationGid()).get(0);
                stopNames.add(stop.getDisplayStopNum() + " : " + location.getLocationName());
            }
        }
        if (openStops.size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.driver_msg_no_open_stops), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.driver_select_stop)
                .setItems(stopNames.toArray(new String[stopNames.size()]), (dialog, which) -> {
                    ShipmentStop stop = openStops.get(which);
                    Intent intent = new Intent(ShipmentsDetailsActivity.this, UnPlannedPickUpActivity.class);
                    intent.putExtra("SHIPMENT_ID", shipmentId);
                    intent.putExtra("stopNumber", stop.getStopNum());
                    intent.putExtra("locationId", stop.getLocationGid());
                    // The stop's pick and drop event codes, as PickUpActivity and DropActivity use.
                    intent.putExtra("pickEventCode", "MOB_E_LOADING_END");
                    intent.putExtra("dropEventCode", "MOB_E_UNLOADING_END");
                    startActivity(intent);
                })
                .show();
    }

    /**
     * A decline is only sent once a reason is chosen in the dialog; with none selected the user is
     * only shown a message.
     */
    private void showDeclineShipmentDialog() {
        DeclineReasonDialogFragment declineDialogFragment = new DeclineReasonDialogFragment();
        declineDialogFragment.setPositiveButton(() -> {
            if (declineDialogFragment.getDeclineCode() != null) {
                respondToShipment("D", declineDialogFragment.getDeclineCode().getDeclineCode());
            } else {
                Toast.makeText(ShipmentsDetailsActivity.this, R.string.msg_please_select_one_reason, Toast.LENGTH_SHORT).show();
            }
        });
        declineDialogFragment.show(getSupportFragmentManager(), "Decline Reason");
    }

    /**
     * The driver's answer goes out as the carrier's does, a queued /otm/manageTender with the
     * transaction number and service provider stored at sync: type A (ACCEPTED) or D with the
     * reason (DECLINED, then listed in the history). The screen then returns to the list.
     */
    private void respondToShipment(String type, String declineCode) {
        JSONObject mJsonPost = new JSONObject();
        JSONObject mTenderPost = new JSONObject();
        try {
            mTenderPost.put("tenderType", "Ordinary");
            mTenderPost.put("shipmentGid", shipment.getShipmentId());
            mTenderPost.put("transactionNumber", shipment.getTransactionNo());
            mTenderPost.put("type", type);
            mTenderPost.put("servprovGid", shipment.getServProvGid());
            mTenderPost.put("reasonCodeGid", declineCode);
            mJsonPost.put("tender", mTenderPost);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        shipment.setStatus(type.equals("A") ? "ACCEPTED" : "DECLINED");
        shipment.save();
        Driver driver = Driver.listAll(Driver.class).get(0);
        SessionManager.saveEvent(mJsonPost, driver.getMobileServerUrl() + "/otm/manageTender", shipment.getStatus(), shipmentId);
        sendBroadcast(new Intent().setAction(SendDataService.action_network));
        finish();
    }

    private void showAuthorization() {
        // The first AUTHORIZATION event code is used, and the default applies when none is stored.
        String eventCode = "MOB_E_AUTHORIZATION";
        List<EventCodes> eventCodesList = EventCodes.find(EventCodes.class, "category=?", "AUTHORIZATION");
        if (eventCodesList.size() > 0) {
            eventCode = eventCodesList.get(0).getEventCode();
        }
        ExpandableListView authorizationList = new ExpandableListView(this);
        authorizationList.setGroupIndicator(null);
        authorizationList.setAdapter(new AuthorizationStopsAdapter(this, stopList, shipmentId, eventCode));
        new AlertDialog.Builder(this)
                .setTitle(R.string.driver_authorization)
                .setView(authorizationList)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The pick and drop rows of a stop's events open the same screens as the stop's pick/drop
     * action.
     */
    @Override
    public void onPickOrDropClickListener(String eventCode, ShipmentStop shipmentStop) {
        Intent intent;
        if (eventCode.equalsIgnoreCase("MOB_E_LOADING_END")) {
            intent = new Intent(this, PickUpActivity.class);
        } else {
            intent = new Intent(this, DropActivity.class);
        }
        intent.putExtra("locationId", shipmentStop.getLocationGid());
        intent.putExtra("SHIPMENT_ID", shipmentStop.getShipmentId());
        intent.putExtra("stopNumber", shipmentStop.getStopNum());
        startActivity(intent);
    }

    /**
     * The reason picked in the list goes to AddEventsDialog, whose confirm then sends the delay.
     */
    @Override
    public void onShow(Integer stopNumber) {
        new ExpectedDelayFragment().show(getFragmentManager(), "Expected Delay");
    }

    /**
     * AddEventsDialog starts the camera (REQUEST_CAMERA) and the signature screen (1000) from this
     * activity, so their results arrive here and are handed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == AddEventsDialog.REQUEST_CAMERA || requestCode == 1000)) {
            stopsExpandableAdapter.setImageIntent(requestCode);
        }
    }
}
