/*
 * Shows one stored shipment to a carrier user and lets them accept or decline its tender, assign a
 * truck or driver, or withdraw an existing truck or driver assignment. onCreate loads the first
 * Carrier row and the Shipment whose ID arrives in the intent. It then runs setupUI to bind views
 * and build the header pager, viewData to fill the header, and showStops to fill the expandable
 * stop list, in that order because each later step uses views or data set by an earlier one.
 * Accept, decline and truck assignment build JSON, hand it to SessionManager.saveEvent, update the
 * local Shipment and return to CarrierActivity. The two withdraw actions instead post straight
 * through TSNetworkHandler and change the local record only after the user confirms the server's
 * success message.
 */
package com.galvirix.ilm.newpark.carrier.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.carrier.adapters.CarrierStopAdapter;
import com.galvirix.ilm.newpark.carrier.fragments.AssignTruckFragment;
import com.galvirix.ilm.newpark.carrier.fragments.ShipmentDetailsFragment;
import com.galvirix.ilm.newpark.carrier.fragments.UtilizationViewFragment;
import com.galvirix.ilm.newpark.fleet_driver.fragments.DeclineReasonDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.fragments.ShipmentsContactDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.DeclineReason;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields: the shipment and carrier loaded in onCreate are read and changed
 * by the action handlers, and the view fields are bound once in setupUI.
 */
public class ShipmentsDetailsActivity extends BaseActivity {

    private LinearLayout layoutButtonsAcceptDecline;
    private LinearLayout buttonDeclineTrip, assignTruckDriverLayout, assignDriverLayout, assignTruckLayout;
    private LinearLayout buttonStartTrip;
    private TextView tvShipmentID;
    private ImageView hazardous, temperature;
    private ExpandableListView stopsExpandableListView;
    /**
     * Shipment ID taken from the SHIPMENT_ID extra; it keys the local queries and is passed on to
     * the detail fragments, the driver picker and the queued events.
     */
    private String shipmentId;
    /**
     * Decline code last tapped in the list dialog of declineShipmentDialog; it stays null until a
     * row is tapped and then keeps that value for the life of the activity.
     */
    private String reasonCodesSelect;
    private Shipment shipment;
    private Carrier carrier;
    private Menu menu;
    private DeclineReasonDialogFragment declineDialogFragment;
    /**
     * Shared by the withdraw click handlers and their network callbacks: each click creates and
     * shows a new dialog, and the callback dismisses whichever dialog the field holds when the
     * reply arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_details_carrier);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String title = getResources().getString(R.string.shipment_details);
        setUpActionBar(toolbar, title);
        // Takes the first stored Carrier row; with no rows, get(0) throws
        // IndexOutOfBoundsException, so a carrier must already be saved before this screen opens.
        carrier = Carrier.listAll(Carrier.class).get(0);

        // Must name a shipment that exists locally, since the lookup below takes the first match
        // without checking for an empty result.
        shipmentId = getIntent().getStringExtra("SHIPMENT_ID");
        // Installs TExceptionHandler as the JVM-wide default, so uncaught exceptions on any thread
        // without its own handler go to it, not only those raised by this screen.
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(ShipmentsDetailsActivity.this));
        // Must be present: equalsIgnoreCase is called on it below, and a null extra throws
        // NullPointerException.
        String activityStartedFrom = getIntent().getStringExtra("cameFrom");


        // Loads the shipment matching the ID; as with the carrier lookup, an empty result makes
        // get(0) throw.
        shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);

        // setupUI must come first because viewData and showStops write into the views it binds.
        setupUI();
        viewData();
        showStops(shipment);
        // A cameFrom of "new", in any letter case, shows the accept/decline buttons and hides the
        // assignment buttons; any other value does the reverse.
        if (activityStartedFrom.equalsIgnoreCase("new")) {
            assignTruckDriverLayout.setVisibility(View.GONE);
            layoutButtonsAcceptDecline.setVisibility(View.VISIBLE);
        } else {
            assignTruckDriverLayout.setVisibility(View.VISIBLE);
            layoutButtonsAcceptDecline.setVisibility(View.GONE);
        }

        // Runs after the cameFrom branch, so an existing truck or driver assignment hides the
        // assignment buttons whatever screen the user came from.
        if (shipment.getTruckAssigned() || shipment.getDriverAssigned()) {
            assignTruckDriverLayout.setVisibility(View.GONE);
        }

        // Each withdraw button appears only for the assignment it undoes, so both show at once
        // when a truck and a driver are both set.
        if (shipment.getDriverAssigned()) {
            findViewById(R.id.button_withdraw_shipment).setVisibility(View.VISIBLE);
        }

        if (shipment.getTruckAssigned()) {
            findViewById(R.id.button_withdraw_shipment_truck).setVisibility(View.VISIBLE);
        }

        // Hands the shipment ID and date range to the driver picker; the "" + prefix turns each
        // date into text, so a null date is sent as the string "null".
        assignDriverLayout.setOnClickListener(view -> {
            Intent intent = new Intent(ShipmentsDetailsActivity.this, AssignDriversListActivity.class);
            intent.putExtra("SHIPMENT_ID", shipmentId);
            intent.putExtra("START_DATE", "" + shipment.getStartDate());
            intent.putExtra("END_DATE", "" + shipment.getEndDate());
            startActivity(intent);
        });

        // The truck dialog's confirm path ends in assignTruck, which queues the change and closes
        // this screen.
        assignTruckLayout.setOnClickListener(view -> showAssignTruckDialog());

        // Replaces the decline listener set in viewData()
        buttonDeclineTrip.setOnClickListener(view -> showDeclineShipmentDialog(shipmentId));

        // Opens the contact dialog only when at least one ShipmentContact row exists for this
        // shipment; otherwise a short toast says none are available.
        callButton.setOnClickListener(view -> {
            if (ShipmentContact.find(ShipmentContact.class, "Shipment_id=?", shipment.getShipmentId()).size() > 0) {
                ShipmentsContactDialogFragment dialogFragment = new ShipmentsContactDialogFragment();
                Bundle args = new Bundle();
                args.putString("SHIPMENT_ID", shipment.getShipmentId());
                dialogFragment.setArguments(args);
                dialogFragment.show(getSupportFragmentManager(), "Shipment Contacts");
            } else {
                Toast.makeText(ShipmentsDetailsActivity.this, getResources().getString(R.string.no_contacts_available), Toast.LENGTH_SHORT).show();
            }
        });

        locationButton.setOnClickListener(view -> {
            // The map screen class comes from SessionManager.getMap, so which activity opens
            // depends on session state rather than on this screen.
            SessionManager sessionManager = SessionManager.getInstance(this);
            Intent intent = new Intent(ShipmentsDetailsActivity.this, sessionManager.getMap(ShipmentsDetailsActivity.this));
            intent.putExtra("SHIPMENT_ID", shipment.getShipmentId());
            startActivity(intent);
        });


        // The progress dialog is created before the request so the callback in
        // withDrawDriverAssignmentFromShipment has a dialog to dismiss.
        findViewById(R.id.button_withdraw_shipment).setOnClickListener(view -> {
            progressDialog = new ProgressDialog(ShipmentsDetailsActivity.this);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
            withDrawDriverAssignmentFromShipment();
        });

        // Same pattern as the driver withdraw button, but it calls the truck withdrawal request.
        findViewById(R.id.button_withdraw_shipment_truck).setOnClickListener(view -> {
            progressDialog = new ProgressDialog(ShipmentsDetailsActivity.this);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
            withDrawTruckAssignmentFromShipment();
        });


    }

    /**
     * Asks the server to remove the driver party from the shipment. The payload is {"Shipment":
     * {ShipmentGid, InvPartyQual, ContactGid}}, where InvPartyQual is the shipment domain plus
     * ".DRIVER", so a domain of "ABC" gives "ABC.DRIVER". The request is sent at once rather than
     * queued, and the local record is cleared only after the user taps OK on the server's success
     * message.
     */
    private void withDrawDriverAssignmentFromShipment() {
        JSONObject mJsonPost = new JSONObject();
        JSONObject mJsonPost_sub = new JSONObject();
        try {
            mJsonPost_sub.put("ShipmentGid", shipment.getShipmentId());
            mJsonPost_sub.put("InvPartyQual", shipment.getDomain() + ".DRIVER");
            // ContactGid falls back to the stored driver name when the driver GID is null or
            // empty.
            if (shipment.getDriverGID() != null && shipment.getDriverGID().length() > 0)
                mJsonPost_sub.put("ContactGid", shipment.getDriverGID());
            else
                mJsonPost_sub.put("ContactGid", shipment.getDriverName());

            mJsonPost.put("Shipment", mJsonPost_sub);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL comes from the carrier field, while the otm_url and otm_auth params come from
        // the local carrier below, which re-reads the first Carrier row and shadows the field.
        String METHOD_URL = carrier.getMobileServerUrl() + "/otm/deleteShInvParty";
        List<Carrier> carriers = Carrier.listAll(Carrier.class);

        Carrier carrier = carriers.get(0);
        HashMap<String, String> params = new HashMap<>();
        params.put("otm_url", carrier.getOtmUrl() + "");

        params.put("otm_auth", carrier.getOtmAuthCode64());
        params.put("JSON", mJsonPost.toString());

        TLog.e("params", "params" + mJsonPost.toString());
        TSNetworkHandler.getInstance(this).getResponse(METHOD_URL, params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {
            @Override
            public void handleResponse(TSNetworkHandler.TSResponse response) {

                // Only status 100 parses the reply body; status -100 logs the raw reply and
                // dismisses the progress dialog.
                if (response.status == 100){
                    try {
                    if (response.response != null && response.response.length() > 0) {
                        JSONObject jsonObject = new JSONObject(response.response);

                        if (jsonObject.has("status_code")) {
                            String statusCode = jsonObject.getString("status_code");
                            // A success code dismisses the progress dialog; if the reply also has
                            // a message it is shown in a confirm dialog, and without one the
                            // screen stays open with the local record unchanged.
                            if (statusCode.equalsIgnoreCase("success")) {
                                progressDialog.dismiss();
                                if (jsonObject.has("message")) {
                                    String message = jsonObject.getString("message");
                                    AlertDialog builder = new AlertDialog.Builder(ShipmentsDetailsActivity.this)
                                            .setMessage(message)
                                            .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                                                // Clears the driver GID and name, marks the shipment
                                                // CURRENT and not driver-assigned, and saves the row
                                                // before leaving.
                                                dialog.dismiss();
                                                shipment.setDriverGID(null);
                                                shipment.setDriverName(null);
                                                shipment.setStatus("CURRENT");
                                                shipment.setDriverAssigned(false);
                                                shipment.save();
                                                // FLAG_ACTIVITY_CLEAR_TOP reuses a CarrierActivity
                                                // already in the task by removing the activities
                                                // above it; the Action extra ActiveTab goes with it,
                                                // and finish() closes this screen.
                                                Intent intent = new Intent(ShipmentsDetailsActivity.this, CarrierActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.putExtra("Action", "ActiveTab");
                                                ShipmentsDetailsActivity.this.startActivity(intent);
                                                finish();
                                            })
                                            .create();
                                    builder.show();
                                }
                            } else {
                                // For any code other than success the server message is toasted;
                                // if message is absent, getString throws and the catch below
                                // handles it.
                                Toast.makeText(ShipmentsDetailsActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body or a missing message key lands here; the guard dismisses
                    // the progress dialog only if one exists and is still showing.
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                }
                    }else if (response.status == -100){
                    TLog.e("failure123", "params" + response.response);
                    progressDialog.dismiss();
                     }
            }
        });


    }


    /**
     * Asks the server to delete the vehicle reference number from the shipment, in the same way as
     * the driver withdrawal: {"Shipment": {ShipmentGid, RefNumQual, RefNumValue}}, with RefNumQual
     * built as the shipment domain plus ".VEHICLE_NUMBER".
     */
    private void withDrawTruckAssignmentFromShipment() {
        JSONObject mJsonPost = new JSONObject();
        JSONObject mJsonPost_sub = new JSONObject();
        try {
            mJsonPost_sub.put("ShipmentGid", shipment.getShipmentId());
            mJsonPost_sub.put("RefNumQual", shipment.getDomain() + ".VEHICLE_NUMBER");
            // RefNumValue is left out when no truck number is stored, leaving only ShipmentGid and
            // RefNumQual in the payload.
            if (shipment.getTruckNumber() != null && shipment.getTruckNumber().length() > 0)
                mJsonPost_sub.put("RefNumValue", shipment.getTruckNumber());

            mJsonPost.put("Shipment", mJsonPost_sub);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts to deleteShRefNum with the same otm_url, otm_auth and JSON params as the driver
        // withdrawal.
        String METHOD_URL = carrier.getMobileServerUrl() + "/otm/deleteShRefNum";
        List<Carrier> carriers = Carrier.listAll(Carrier.class);

        Carrier carrier = carriers.get(0);
        HashMap<String, String> params = new HashMap<>();
        params.put("otm_url", carrier.getOtmUrl() + "");

        params.put("otm_auth", carrier.getOtmAuthCode64());
        params.put("JSON", mJsonPost.toString());

        TLog.e("params", "params" + mJsonPost.toString());
        TSNetworkHandler.getInstance(this).getResponse(METHOD_URL, params, TSNetworkHandler.TYPE_POST, response -> {

            // As with the driver withdrawal, status 100 parses the body and -100 only logs and
            // dismisses.
            if (response.status == 100){
            try {
                if (response.response != null && response.response.length() > 0) {
                    JSONObject jsonObject = new JSONObject(response.response);

                    if (jsonObject.has("status_code")) {
                        String statusCode = jsonObject.getString("status_code");
                        if (statusCode.equalsIgnoreCase("success")) {
                            progressDialog.dismiss();
                            if (jsonObject.has("message")) {
                                String message = jsonObject.getString("message");
                                AlertDialog builder = new AlertDialog.Builder(ShipmentsDetailsActivity.this)
                                        .setMessage(message)
                                        .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                                            // On OK, the truck number is cleared, the status is
                                            // set back to CURRENT and truckAssigned to false, and
                                            // the row is saved before the screen returns to the
                                            // active tab.
                                            dialog.dismiss();
                                            shipment.setTruckNumber(null);
                                            shipment.setStatus("CURRENT");
                                            shipment.setTruckAssigned(false);
                                            shipment.save();
                                            Intent intent = new Intent(ShipmentsDetailsActivity.this, CarrierActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("Action", "ActiveTab");
                                            startActivity(intent);
                                            finish();
                                        })
                                        .create();
                                builder.show();
                            }
                        } else {
                            // A message missing from a non-success reply throws here, and the
                            // catch below dismisses the progress dialog instead.
                            Toast.makeText(ShipmentsDetailsActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            }
                }else if (response.status == -100){
                TLog.e("failure123", "params" + response.response);
                progressDialog.dismiss();
            }
        });


    }
	
	/**
	 * Opens AssignTruckFragment; its positive callback passes the truck number the fragment
	 * supplies into assignTruck, and no negative action is set.
	 */
	private void showAssignTruckDialog() {
        AssignTruckFragment assignTruckFragment = new AssignTruckFragment();
        assignTruckFragment.setPositiveButton(new AssignTruckFragment.PositiveButton() {
            @Override
            public void positiveOnnClick(String truckNumber) {
                assignTruck(truckNumber);
            }
        });

        assignTruckFragment.setNegativeButton(null);
        assignTruckFragment.show(getSupportFragmentManager(), "Assign Truck");
    }

    /**
     * Used by the decline button wired in onCreate. The fragment is kept in a field so the
     * callback can read the chosen reason after the user confirms.
     */
    private void showDeclineShipmentDialog(String shipmentId) {
        declineDialogFragment = new DeclineReasonDialogFragment();
        declineDialogFragment.setPositiveButton(() -> {
            // With no selection a toast asks for a reason and nothing is sent; with one, the
            // reason's code string goes to declineShipment, which closes the screen.
            if (declineDialogFragment.getDeclineCode() != null) {
                declineShipment(shipmentId, declineDialogFragment.getDeclineCode().getDeclineCode());
            } else {
                Toast.makeText(ShipmentsDetailsActivity.this, R.string.msg_please_select_one_reason, Toast.LENGTH_SHORT).show();
            }
        });
        declineDialogFragment.setNegativeButton(null);
        declineDialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Builds a single-choice list from the stored DeclineReason rows and declines with the picked
     * code. When no reasons are stored, a no_reason toast is shown and no dialog opens.
     */
    private void declineShipmentDialog(final String shipmentId) {
        if (DeclineReason.listAll(DeclineReason.class).size() > 0) {
            List<DeclineReason> declineReasonList = DeclineReason.listAll(DeclineReason.class);
            if (declineReasonList != null && declineReasonList.size() > 0) {
                // Descriptions and codes are filled in parallel, so a tapped index maps straight
                // to a code: with reasons [Late, Capacity], tapping row 1 selects reasonCodes[1].
                String[] reasonsList = new String[declineReasonList.size()];
                final String[] reasonCodes = new String[declineReasonList.size()];

                for (int i = 0; i < declineReasonList.size(); i++) {
                    reasonsList[i] = declineReasonList.get(i).getDeclineDescription();
                    reasonCodes[i] = declineReasonList.get(i).getDeclineCode();
                }

                if (reasonsList.length > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                            .setTitle(R.string.reason)
                            .setSingleChoiceItems(reasonsList, 0, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Kept in a field, so a choice made in an earlier showing of
                                    // the dialog carries over if the next one is confirmed without
                                    // a tap.
                                    reasonCodesSelect = reasonCodes[which];
                                    TLog.d("Decline", "reasoncode select" + reasonCodesSelect + which);
                                }
                            })

                            .setPositiveButton(R.string.decline, (dialog, which) -> {
                                // Hides the accept/decline buttons and marks the in-memory
                                // shipment DECLINED; declineShipment then reloads and saves its
                                // own copy.
                                shipment.setStatus("DECLINED");
                                layoutButtonsAcceptDecline.setVisibility(View.GONE);
                                // Row 0 is pre-checked on screen but recorded only when tapped, so
                                // a null selection falls back to the first code, which matches
                                // what the user sees.
                                if (reasonCodesSelect == null) reasonCodesSelect =
                                        reasonCodes[0];
                                declineShipment(shipmentId, reasonCodesSelect);
                            })

                            .setNegativeButton(R.string.cancel, (dialog, which) -> {

                            });
                    builder.create().show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_reason), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_reason), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Declines the tender. It re-reads the shipment and carrier instead of using the fields and
     * builds {"tender": {...}} with type "D" and the given reason code. It marks the row DECLINED
     * and hands the payload to SessionManager.saveEvent with the manageTender URL and a DECLINED
     * tag, without posting it here.
     */
    private void declineShipment(String shipmentId, String declineCode) {
        Shipment shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);
        Carrier carrier = Carrier.listAll(Carrier.class).get(0);
        HashMap<String, String> params = new HashMap<>();
        params.put("otm_url", carrier.getOtmUrl() + "");
        params.put("otm_auth", carrier.getOtmAuthCode64());

        JSONObject mJsonPost = new JSONObject();
        JSONObject mTenderPost = new JSONObject();

        try {
            mTenderPost.put("tenderType", "Ordinary");
            mTenderPost.put("shipmentGid", shipment.getShipmentId());
            mTenderPost.put("transactionNumber", shipment.getTransactionNo());
            mTenderPost.put("type", "D");
            mTenderPost.put("servprovGid", shipment.getServProvGid());
            mTenderPost.put("reasonCodeGid", declineCode);
            mJsonPost.put("tender", mTenderPost);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both the status and the routing status are set to DECLINED and saved before the event is
        // handed off.
        shipment.setStatus("DECLINED");
        shipment.setRoutingStatus("DECLINED");
        shipment.save();
        params.put("JSON", mJsonPost.toString());
        TLog.e("CREDENTIALS Decline", mJsonPost.toString());
        SessionManager.saveEvent(mJsonPost, carrier.getMobileServerUrl() + "/otm/manageTender", "DECLINED", shipmentId);

        // Returns to CarrierActivity with Action PastTab, unlike accept and truck assignment,
        // which use ActiveTab.
        Intent intent = new Intent(this, CarrierActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Action", "PastTab");
        startActivity(intent);
        finish();
    }

    /**
     * Asks for confirmation; on Accept it hides the accept/decline buttons and saves the shipment
     * as CURRENT before acceptShipment queues the tender. Cancel only closes the dialog.
     */
    private void acceptShipmentDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.accept_shipment).setPositiveButton(R.string.accept, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                layoutButtonsAcceptDecline.setVisibility(View.GONE);
                shipment.setStatus("CURRENT");
                shipment.save();
                acceptShipment();

            }
        }).setNegativeButton(R.string.cancel, null);
        dialog.create().show();
    }

    /**
     * Builds the same tender shape as declineShipment, but with type "A" and no reason code, and
     * hands it to SessionManager.saveEvent under ACCEPT_SHIPMENT before returning to the active
     * tab.
     */
    private void acceptShipment() {
        JSONObject mJsonPost = new JSONObject();
        TLog.e(" transNo" + shipment.getTransactionNo(), "serverGID" + shipment.getServProvGid());
        try {
            JSONObject mTenderPost = new JSONObject();

            mTenderPost.put("tenderType", "Ordinary");
            mTenderPost.put("shipmentGid", shipment.getShipmentId());
            mTenderPost.put("transactionNumber", shipment.getTransactionNo());
            mTenderPost.put("type", "A");
            mTenderPost.put("servprovGid", shipment.getServProvGid());
            mJsonPost.put("tender", mTenderPost);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String METHOD_URL = carrier.getMobileServerUrl() + "/otm/manageTender";
        TLog.d("Showing Acceptence", "Shipment");
        // Tells the system the options menu has changed, so onCreateOptionsMenu is called again.
        invalidateOptionsMenu();
        SessionManager.saveEvent(mJsonPost, METHOD_URL, "ACCEPT_SHIPMENT", shipmentId);

        Intent intent = new Intent(this, CarrierActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Action", "ActiveTab");
        startActivity(intent);
        finish();
    }


    /**
     * Fills the header view inflated in setupUI and wires the accept and decline buttons, so it
     * must run after setupUI.
     */
    private void viewData() {
        tvShipmentID.setText(shipment.getShipmentXId());

        // Opens the accept dialog and at once broadcasts an ACTION_BAR intent, before the user has
        // confirmed or cancelled.
        buttonStartTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptShipmentDialog();
                Intent intent = new Intent();
                intent.setAction("ACTION_BAR");
                sendBroadcast(intent);
            }
        });

        buttonDeclineTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineShipmentDialog(shipmentId);
            }
        });

        // Each feature icon gets an enabled or disabled drawable according to the shipment's
        // hazardous and tanker-endorsed flags.
        if (shipment.getIsHazardous()) {
            hazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan));
        } else {
            hazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan_disabled));
        }
        if (shipment.getTankerEndorsed()) {
            temperature.setImageDrawable(getResources().getDrawable(R.drawable.image_tanler_endorsed));
        } else {
            temperature.setImageDrawable(getResources().getDrawable(R.drawable.image_tanker_endorse_disable));
        }

    }

    /**
     * Binds views and builds the header. The header layout is inflated and added to the stop list
     * as a header view, so the shipment ID, call and map buttons, icons and the two-page pager
     * scroll together with the stops.
     */
    private void setupUI() {

        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(R.layout.current_shipment_details_header_carrier, stopsExpandableListView, false);

        stopsExpandableListView = (ExpandableListView) findViewById(R.id.stops_recycleview);
        stopsExpandableListView.addHeaderView(view);

        // Header widgets are looked up in the inflated header view, not in the activity layout.
        hazardous = (ImageView) view.findViewById(R.id.image_is_hazardous);
        temperature = (ImageView) view.findViewById(R.id.image_header_tanker_endorsed);
        tvShipmentID = (TextView) view.findViewById(R.id.landing_page_shipment_id);

        callButton = (TextView) view.findViewById(R.id.landing_page_button_call);
        locationButton = (TextView) view.findViewById(R.id.landing_page_button_map);

        callButton.setTypeface(typeface);
        locationButton.setTypeface(typeface);
        layoutButtonsAcceptDecline = (LinearLayout) findViewById(R.id.buttons_shipment_details_accept_decline);
        buttonStartTrip = (LinearLayout) findViewById(R.id.button_start_shipment);
        buttonDeclineTrip = (LinearLayout) findViewById(R.id.button_end_shipment);
        // These lookups replace the two just above, so the accept and decline buttons are the
        // views that viewData and onCreate attach listeners to.
        buttonStartTrip = (LinearLayout) findViewById(R.id.button_accept_shipment);
        buttonDeclineTrip = (LinearLayout) findViewById(R.id.button_decline_shipment);
        assignTruckDriverLayout = (LinearLayout) findViewById(R.id.assign_truck_driver);
        assignDriverLayout = (LinearLayout) findViewById(R.id.assign_driver);
        assignTruckLayout = (LinearLayout) findViewById(R.id.assign_truck);


        // Both pages get the same SHIPMENT_ID argument; the pager shows them in list order,
        // details first and utilization second.
        List<Fragment> fragments = new ArrayList<>();
        ShipmentDetailsFragment shipmentDetailsFragment = new ShipmentDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SHIPMENT_ID", shipmentId);
        shipmentDetailsFragment.setArguments(bundle);
        fragments.add(shipmentDetailsFragment);

        UtilizationViewFragment utilizationViewFragment = new UtilizationViewFragment();
        Bundle bundleUtilization = new Bundle();
        bundleUtilization.putString("SHIPMENT_ID", shipmentId);
        utilizationViewFragment.setArguments(bundleUtilization);
        fragments.add(utilizationViewFragment);

        ViewPager mPager = (ViewPager) view.findViewById(R.id.viewPager);
        MyPageAdapter adapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        mPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabDots);
        // Links the TabLayout to the pager so its tabs follow the adapter's pages.
        tabLayout.setupWithViewPager(mPager);
    }


    /**
     * Fills the stop list from the ShipmentStop rows for this shipment, ordered by stop_num
     * ascending. If the table has no rows at all, the query is skipped and the adapter gets an
     * empty list.
     */
    private void showStops(Shipment shipment) {
        ArrayList<ShipmentStop> shipmentStopArrayList = new ArrayList<>();

        if (ShipmentStop.listAll(ShipmentStop.class).size() > 0) {

            final String shipmentId = shipment.getShipmentId();

            List<ShipmentStop> shipmentStopList = ShipmentStop.findWithQuery(ShipmentStop.class, "Select *  from " +
                    "Shipment_stop where shipment_id=? ORDER BY " +
                    "stop_num  ASC", shipmentId);
            for (ShipmentStop shipmentStop : shipmentStopList) {
                // Only pickup and delivery stops are shown
                if (shipmentStop.getStopType().contains("P")||shipmentStop.getStopType().contains("D")) {
                    shipmentStopArrayList.add(shipmentStop);
                }
            }
        }
        CarrierStopAdapter shipmentStopCarrierAdapter = new CarrierStopAdapter(this,
                shipmentStopArrayList, stopsExpandableListView);
        stopsExpandableListView.setAdapter(shipmentStopCarrierAdapter);

        // Keep only one stop group expanded at a time
        stopsExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Starts at -1, so the first expand calls collapseGroup(-1), which matches no group.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: expanding group 2 and then group 5 collapses 2 and records 5; expanding
                // 5 again skips the collapse.
                if (groupPosition != previousGroup)
                    stopsExpandableListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });
    }

    /**
     * Assigns a truck. It builds {"Refnum": {Object: SHIPMENT, ObjectGid, RefnumQual,
     * RefnumValue}}, with the qualifier made from the carrier's domain plus ".VEHICLE_NUMBER", and
     * hands it to SessionManager.saveEvent under ASSIGN_TRUCK. It then records the truck on the
     * local shipment and returns to the active tab.
     */
    private void assignTruck(String truckNumber) {
        HashMap<String, String> params = new HashMap<>();
        params.put("otm_url", carrier.getOtmUrl());
        params.put("otm_auth", carrier.getOtmAuthCode64());
        JSONObject mJsonPost = new JSONObject();
        try {
            JSONObject mJsonPost_sub = new JSONObject();
            mJsonPost_sub.put("Object", "SHIPMENT");
            mJsonPost_sub.put("ObjectGid", shipment.getShipmentId());
            mJsonPost_sub.put("RefnumQual", carrier.getDomain() + ".VEHICLE_NUMBER");
            mJsonPost_sub.put("RefnumValue", truckNumber);
            mJsonPost.put("Refnum", mJsonPost_sub);
            params.put("JSON", mJsonPost.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String METHOD_URL = carrier.getMobileServerUrl() + "/otm/addRefnum";
        SessionManager.saveEvent(mJsonPost, METHOD_URL, "ASSIGN_TRUCK", shipmentId);
        // The local row is marked assigned at once, so when this screen is reopened onCreate hides
        // the assignment buttons and shows the truck withdraw button.
        shipment.setTruckNumber(truckNumber);
        shipment.setTruckAssigned(true);
        shipment.save();
        Intent intent = new Intent(this, CarrierActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Action", "ActiveTab");
        startActivity(intent);
        finish();
    }

    /**
     * Defers to BaseActivity for menu items; returning true lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Pager adapter over the fixed fragment list built in setupUI; getItem returns the stored
     * instances by position, and getCount is the list size, which is two here.
     */
    class MyPageAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        MyPageAdapter(FragmentManager fm, List<Fragment> fragments1) {
            super(fm);
            this.fragments = fragments1;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

}
