/*
 * Lists the driver's locally stored shipments and refreshes them from a mobile server. A sync
 * starts from the button or from a launching intent that carries a sync notification action. It
 * first purges PENDING, ACKNOWLEDGE and DECLINED shipments. It then asks for the shipment list, by
 * truck or by party depending on how the driver logged in, and queues ids not stored locally in
 * shipmentsToDownload. ShipmentsAsync requests each queued shipment through getShipment, which
 * saves the shipment, stop, location, contact, unit, unit-line and packaged-item rows it parses.
 * The callbacks share the progress dialog, the sync button's state and the queue, and the last
 * completion refreshes the list and reports the count.
 */
package com.galvirix.ilm.newpark.non_fleet_driver.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.adapters.ShipmentAdapter;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.AuthorizationTable;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.PackedItems;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.NonFleetDriverHomeActivity;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.ShipmentsDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by NonFleetDriverHomeActivity, because onAttach casts its context to that type.
 * At least one Driver row must be stored before the view is created, since several methods read
 * the first Driver row with get(0).
 */
public class AssignedShipmentsFragment extends Fragment {

    /**
     * Shown in place of the list when refreshList finds no PENDING, ACCEPTED or ACKNOWLEDGE rows.
     */
    private TextView noShipmentMsg;
    /**
     * Host activity, set in onAttach before onCreateView runs. It is the context for the online
     * check and for the list adapter.
     */
    private NonFleetDriverHomeActivity parentActivity;
    private ListView lViewOfShipmentsAssigned;
    /**
     * Rows backing the current adapter. The item click handler indexes into it by position, so
     * refreshList replaces it together with the adapter to keep positions and rows aligned.
     */
    List<Shipment> shipmentList;
    /**
     * Disabled while a sync runs. It is enabled again when a sync ends with nothing to download,
     * when the list request or a download fails, or when the last queued download completes.
     */
    RelativeLayout buttonSyncShipments;
    RelativeLayout parentlayout;
    /**
     * Non-cancelable wait dialog created in onCreateView. refreshList dismisses it whenever rows
     * are found, and each download completion shows it again until the final one.
     */
    private ProgressDialog progress;
    /**
     * First stored Driver row. It supplies the server urls, the otm_url and otm_auth values, the
     * domain and the truck-login flag that picks which list request is sent.
     */
    private Driver driver;

    /**
     * Shipments listed by the server but not stored locally. Either list callback fills it,
     * ShipmentsAsync walks it, and it is emptied only when the completion count reaches the total.
     */
    private List<Shipment> shipmentsToDownload = new ArrayList<>();


    /**
     * Builds the dialog before the first refreshList call, because refreshList dismisses it when
     * rows exist and would fail on a missing dialog. The list is loaded before the driver because
     * it only reads the database.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        progress = new ProgressDialog(getActivity());
        progress.setMessage(getResources().getString(R.string.msg_please_wait));
        progress.setCancelable(false);


        View v = inflater.inflate(R.layout.fragment_select_shipments, container, false);
        TextView truckIcon = (TextView) v.findViewById(R.id.textView2);
        android.graphics.Typeface icons = android.graphics.Typeface.createFromAsset(getActivity().getResources().getAssets(), "fonts/fontawesome.ttf");
        // apply it to the view
        truckIcon.setTypeface(icons);
        noShipmentMsg = (TextView) v.findViewById(R.id.noCurrentShipment_msg);
        lViewOfShipmentsAssigned = (ListView) v.findViewById(R.id.listView_shipments);
        buttonSyncShipments = (RelativeLayout) v.findViewById(R.id.button_sync_shipments);
        parentlayout = (RelativeLayout) v.findViewById(R.id.select_shipment_progress_parent);
        refreshList();
        // Takes the first Driver row. With no rows stored, get(0) throws IndexOutOfBoundsException
        // and the view is never returned.
        List<Driver> list = Driver.listAll(Driver.class);
        driver = list.get(0);

        // A launching intent whose NOTIFICATION ACTION extra equals SYNC_NFD_SHIPMENT, ignoring
        // case, starts a sync at once. The steps repeat getAllShipments, except that the driver
        // row is read again first.
        Intent i = getActivity().getIntent();
        if (i != null && i.hasExtra("NOTIFICATION ACTION") && i.getStringExtra("NOTIFICATION ACTION").equalsIgnoreCase("SYNC_NFD_SHIPMENT")) {

            // parentActivity is already set here because onAttach runs before onCreateView in the
            // fragment lifecycle.
            if (SessionManager.isOnline(parentActivity)) {
                progress.show();
                buttonSyncShipments.setEnabled(false);
                driver = (Driver) Driver.listAll(Driver.class).get(0);
                if (driver.getLoggedInWithTruck()) {
                    getTruckBasedShipments(getActivity());
                } else {
                    getUserBasedShipments(getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                buttonSyncShipments.setEnabled(true);
            }

        }
        // The button is disabled before getAllShipments runs. If the device turns out to be
        // offline, getAllShipments enables it again after showing a toast.
        buttonSyncShipments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                buttonSyncShipments.setEnabled(false);
                getAllShipments(getActivity());
            }
        });

        // Opens the details screen for the tapped row and passes its shipment id under
        // SHIPMENT_ID. The position is valid because shipmentList is the list the current adapter
        // shows.
        lViewOfShipmentsAssigned.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), ShipmentsDetailsActivity.class);
                intent.putExtra("SHIPMENT_ID", shipmentList.get(position).getShipmentId());
                startActivity(intent);

            }
        });

        return v;
    }

    /**
     * Party-based list request: a GET carrying the driver's otm_url and otm_auth values. Its reply
     * is matched against stored shipments to fill shipmentsToDownload, and then either
     * ShipmentsAsync is started or the sync is closed out.
     */
    private void getUserBasedShipments(Context context) {
        // purgeShipments runs first and removes PENDING, ACKNOWLEDGE and DECLINED shipments. The
        // lookup below therefore finds only shipments kept in other statuses, such as ACCEPTED.
        // Only shipments not found locally go into shipmentsToDownload and get their details downloaded.
        purgeShipments();
        HashMap<String, String> params = new HashMap<String, String>();
        // Appending "" sends the url's string form, so a null getter result is sent as the text
        // null rather than failing the put.
        params.put("otm_url", driver.getOtmUrl() + "");
        params.put("otm_auth", driver.getOtmAuthCode64());
        TSNetworkHandler.getInstance(getActivity()).getResponse(driver.getMobileServerUrl() + "/otm/getInvPartyBasedShipments", params, TSNetworkHandler.TYPE_GET, tsResponse -> {
            try {
                // Status 100 is handled as success and -100 as failure. A successful body is JSON
                // with the list under xml2sql.TRANSACTION_SET.
                if (tsResponse.status == 100) {
                    JSONObject response = new JSONObject(tsResponse.response);
                    JSONObject trans_set = response.getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET");
                    // SHIPMENTS arrives either as an array or as a single object, and both
                    // branches queue ids the same way. If the key is absent, get throws
                    // JSONException and the catch reports that there is no new shipment.
                    if (trans_set.get("SHIPMENTS") != null && trans_set.get("SHIPMENTS") instanceof JSONArray) {
                        JSONArray shipmentJsonArray = trans_set.getJSONArray("SHIPMENTS");
                        for (int i = 0; i < shipmentJsonArray.length(); i++) {


                            Shipment shipment;


                            JSONObject shipmentJson = shipmentJsonArray.getJSONObject(i);
                            String shipId = shipmentJson.getString("SHIPMENT_GID");

                            // Example: the server lists A and B, and A is stored as ACCEPTED. A is
                            // left as it is, while B becomes a new PENDING Shipment that is only
                            // queued, not saved, so one download follows.
                            if (Shipment.listAll(Shipment.class).size() != 0 && Shipment.find(Shipment.class, "shipment_id=?", shipId).size() != 0) {
                                shipment = Shipment.find(Shipment.class, "shipment_id=?", shipId).get(0);

                            } else {

                                // This unsaved object carries just the id, PENDING status, service
                                // provider and transaction number into getShipment. getShipment
                                // copies the id, status and transaction number onto the row it
                                // saves, and PENDING keeps that row visible in refreshList.
                                shipment = new Shipment(shipId);
                                shipment.setStatus("PENDING");
                                shipment.setServProvGid(checkJson("SERVPROV_GID", shipmentJson));
                                shipment.setTransactionNo(checkJson("I_TRANSACTION_NO", shipmentJson));
                                shipmentsToDownload.add(shipment);
                            }

                        }


                    } else if (trans_set.get("SHIPMENTS") != null && trans_set.get("SHIPMENTS") instanceof JSONObject) {

                        Shipment shipment;

                        // Single-object form of the same lookup-or-queue step as the array loop
                        // above.
                        JSONObject shipmentJson = trans_set.getJSONObject("SHIPMENTS");
                        String shipId = shipmentJson.getString("SHIPMENT_GID");

                        if (Shipment.listAll(Shipment.class).size() != 0 && Shipment.find(Shipment.class, "shipment_id=?", shipId).size() != 0) {
                            shipment = Shipment.find(Shipment.class, "shipment_id=?", shipId).get(0);

                        } else {

                            shipment = new Shipment(shipId);
                            shipment.setStatus("PENDING");
                            shipment.setServProvGid(checkJson("SERVPROV_GID", shipmentJson));
                            shipment.setTransactionNo(checkJson("I_TRANSACTION_NO", shipmentJson));
                            shipmentsToDownload.add(shipment);

                        }

                    }
                    // With work queued, the dialog and the disabled button stay as they are until
                    // ShipmentsAsync's last completion closes out the sync.
                    if (shipmentsToDownload.size() > 0) {
                        new ShipmentsAsync().execute();
                    }

                    if (shipmentsToDownload.size() > 0) {
                        // Do Nothing
                    } else {
                        // Nothing to download, so the sync ends here: the dialog is closed, the
                        // button enabled and the list reloaded from the database.
                        progress.dismiss();
                        progress.cancel();
                        buttonSyncShipments.setEnabled(true);
                        refreshList();
                    }
                } else if (tsResponse.status == -100) {
                    // Failure status from the network handler: the button is enabled and the
                    // dialog closed, with no toast on this path.
                    buttonSyncShipments.setEnabled(true);
                    progress.dismiss();
                }
            } catch (JSONException e) {
                // Any parse failure, including a missing SHIPMENTS key, is shown as no new
                // shipment. The button is enabled, an open dialog is closed and the stored rows
                // are reloaded.
                Toast.makeText(context, R.string.no_new_shipment, Toast.LENGTH_SHORT).show();
                buttonSyncShipments.setEnabled(true);
                if (progress != null && progress.isShowing())
                    progress.dismiss();
                e.printStackTrace();
                refreshList();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database each time the fragment returns to the foreground, so rows
        // changed while another screen was in front appear on return.
        refreshList();
    }

    /**
     * The dialog's window goes with the activity. Dismissed here, a sync reply that arrives after
     * a rotation finds it closed instead of removing a window that is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progress.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        parentActivity = (NonFleetDriverHomeActivity) context;
    }

    /**
     * Completion callback that ShipmentsAsync hands to getShipment. getShipment calls it once for
     * each reply, either after a full parse or from its catch when the parse failed before
     * reporting.
     */
    interface SyncDone {
        void onDownloadComplete();
    }

    public void refreshList() {
        // Lists PENDING, ACCEPTED and ACKNOWLEDGE rows, so DECLINED rows are never shown.
        // start_date holds the date strings saved by getShipment, so the ordering is
        // case-insensitive text order, not date arithmetic.
        shipmentList = Shipment.findWithQuery(Shipment.class, "Select *  from Shipment where status = 'PENDING' OR status ='ACCEPTED' OR status= 'ACKNOWLEDGE'  ORDER BY start_date COLLATE NOCASE ASC");
        if (shipmentList.size() != 0) {
            noShipmentMsg.setVisibility(View.GONE);
            lViewOfShipmentsAssigned.setVisibility(View.VISIBLE);
            // A new adapter is built on each refresh over the freshly queried list, keeping the
            // adapter and shipmentList in step.
            ShipmentAdapter shipmentAdapter = new ShipmentAdapter(parentActivity, R.layout.item_shipment, shipmentList);
            lViewOfShipmentsAssigned.setAdapter(shipmentAdapter);
            // Closing the dialog here means any refresh that finds rows ends the wait indicator,
            // including a refresh made from a failed download's catch.
            progress.dismiss();
        } else {
            // With no rows the dialog is left as it is. Callers that end a sync dismiss it
            // themselves.
            lViewOfShipmentsAssigned.setVisibility(View.GONE);
            noShipmentMsg.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Truck-based list request: a POST whose JSON parameter carries the driver's domain and the
     * session's truck number. The reply is matched against stored shipments exactly as in
     * getUserBasedShipments, after the same purge.
     */
    public void getTruckBasedShipments(final Context context) {
        purgeShipments();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("otm_url", driver.getOtmUrl() + "");
        params.put("otm_auth", driver.getOtmAuthCode64());
        JSONObject jsonObject = new JSONObject();
        // A JSONException while building the body is only logged, and the request still goes out
        // with whatever keys were already added.
        try {
            jsonObject.put("DOMAIN", driver.getDomain());
            String truckNumber = SessionManager.getInstance(getActivity()).getTruckNumber();
            jsonObject.put("TRUCK_NO", truckNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("JSON", jsonObject.toString());
        // the auth code is kept out of the log
        TLog.d("Params For the GetShipment : ", jsonObject.toString());
        TSNetworkHandler.getInstance(getActivity()).getResponse(driver.getMobileServerUrl() + "/otm/getTruckBasedShipments", params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {
            @Override
            public void handleResponse(TSNetworkHandler.TSResponse tsResponse) {
                try {
                    if (tsResponse.status == 100) {
                        TLog.d("responseObject", String.valueOf(tsResponse.response + "" + "res" + tsResponse.response));
                        JSONObject response = new JSONObject(tsResponse.response);
                        // This endpoint's reply nests the list under dbxml:-prefixed keys, unlike
                        // the party-based reply.
                        JSONObject trans_set = response.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET");
                        // Array and single-object forms are queued the same way. A missing
                        // SHIPMENTS key throws into the catch below.
                        if (trans_set.get("SHIPMENTS") != null && trans_set.get("SHIPMENTS") instanceof JSONArray) {
                            JSONArray shipmentJsonArray = trans_set.getJSONArray("SHIPMENTS");

                            for (Integer i = 0; i < shipmentJsonArray.length(); i++) {

                                Shipment shipment;

                                JSONObject shipmentJson = shipmentJsonArray.getJSONObject(i);
                                String shipId = shipmentJson.getString("SHIPMENT_GID");

                                // Only ids with no stored row are queued. Stored ones survived the
                                // purge because their status is outside PENDING, ACKNOWLEDGE and
                                // DECLINED.
                                if (Shipment.listAll(Shipment.class).size() != 0 && Shipment.find(Shipment.class, "shipment_id=?", shipId).size() != 0) {
                                    shipment = Shipment.find(Shipment.class, "shipment_id=?", shipId).get(0);

                                } else {

                                    shipment = new Shipment(shipId);
                                    shipment.setStatus("PENDING");
                                    shipment.setServProvGid(checkJson("SERVPROV_GID", shipmentJson));
                                    shipment.setTransactionNo(checkJson("I_TRANSACTION_NO", shipmentJson));
                                    shipmentsToDownload.add(shipment);
                                }

                            }


                        } else if (trans_set.get("SHIPMENTS") != null && trans_set.get("SHIPMENTS") instanceof JSONObject) {


                                Shipment shipment;

                                // Single-object form: one shipment goes through the same
                                // lookup-or-queue step.
                                JSONObject shipmentJson = trans_set.getJSONObject("SHIPMENTS");
                                String shipId = shipmentJson.getString("SHIPMENT_GID");

                                if (Shipment.listAll(Shipment.class).size() != 0 && Shipment.find(Shipment.class, "shipment_id=?", shipId).size() != 0) {
                                    shipment = Shipment.find(Shipment.class, "shipment_id=?", shipId).get(0);

                                } else {

                                    shipment = new Shipment(shipId);
                                    shipment.setStatus("PENDING");
                                    shipment.setServProvGid(checkJson("SERVPROV_GID", shipmentJson));
                                    shipment.setTransactionNo(checkJson("I_TRANSACTION_NO", shipmentJson));
                                    shipmentsToDownload.add(shipment);
                                }


                        }
                        // Queued work hands the sync over to ShipmentsAsync. Otherwise the sync
                        // ends here with the dialog closed, the button enabled and the list
                        // reloaded.
                        if (shipmentsToDownload.size() > 0) {
                            new ShipmentsAsync().execute();
                        } else {
                            progress.dismiss();
                            buttonSyncShipments.setEnabled(true);
                            refreshList();
                        }
                    } else if (tsResponse.status == -100) {
                        // Failure status: a connection toast is shown, the button is enabled and
                        // an open dialog is closed.
                        Toast.makeText(context, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                        buttonSyncShipments.setEnabled(true);
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                            progress.cancel();

                        }

                    }
                } catch (JSONException e) {
                    // Parse failures are reported as no new shipment. The button is enabled and an
                    // open dialog is closed, but the list is not reloaded on this path.
                    Toast.makeText(context, R.string.no_new_shipment, Toast.LENGTH_SHORT).show();
                    buttonSyncShipments.setEnabled(true);
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Downloads one shipment's details and stores them. The queued placeholder becomes a full
     * Shipment row, and its contacts, stops, locations, units, unit lines, packaged items and
     * route keys are saved with it. The result is reported through done once for each reply.
     */
    private void getShipment(final Shipment shipmentArg, final SyncDone done) {
        // Uses its own lookup of the first Driver row for the urls and auth value, not the
        // fragment's driver field.
        final Driver driver = (Driver) Driver.listAll(Driver.class).get(0);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("otm_url", driver.getOtmUrl() + "");
        params.put("otm_auth", driver.getOtmAuthCode64() + "");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SHIPMENT_ID", shipmentArg.getShipmentId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("JSON", jsonObject.toString());
        TSNetworkHandler.getInstance(getActivity()).getResponse(driver.getMobileServerUrl() + "/otm/getShipment", params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {
            @Override
            public void handleResponse(TSNetworkHandler.TSResponse tsResponse) {
                // Set just before the success callback, so the catch below does not count the same
                // download a second time.
                boolean reported = false;
                try {
                    // The reply status is not checked. A body that is not JSON, or one without
                    // BuyShipment, throws and goes to the catch, which still reports the download
                    // as done.
                    JSONObject response = new JSONObject(tsResponse.response);
                    JSONObject jsonShipment = response.getJSONObject("BuyShipment");
                    TLog.d("getShipmentJson", " " + jsonShipment);
                    if (response.has("BuyShipment")) {

                        // A new Shipment is built rather than the queued one updated. Only the id,
                        // status and transaction number come from the queued placeholder.
                        Shipment shipment = new Shipment(shipmentArg.getShipmentId());
                        shipment.setStatus(shipmentArg.getStatus());
                        shipment.setRemarks(checkJson("SplInstructions", jsonShipment));
                        shipment.setTransactionNo(shipmentArg.getTransactionNo());
                        shipment.setServProvGid(checkJson("servprovGid", jsonShipment));
                        shipment.setEquipment(checkJson("equipmentType", jsonShipment));
                        // For a missing key checkJson gives a single-space marker, which trims to
                        // length 0 and skips this. When the key is present as an object, checkJson
                        // returns its JSON text, so the nested TruckNumber is read.
                        if (checkJson("TruckNumberRefNum", jsonShipment) != null && checkJson("TruckNumberRefNum", jsonShipment).trim().length() >= 1)
                            shipment.setTruckNumber(jsonShipment.getJSONObject("TruckNumberRefNum").getString("TruckNumber"));


                        if (checkJson("totalVolume", jsonShipment) != null) {
                            JSONObject jsonObjectVolume = jsonShipment.getJSONObject("totalVolume");
                            // Example: a value of 7.25 arrives as a Double, and checkJson keeps it
                            // as 7.25. getRoundValue turns 72.5 into 73, so 7.3, and the stored
                            // text is that number, one space, then the uom code.
                            shipment.setTotalVolume(getRoundValue(checkJson("value", jsonObjectVolume)) + " " + checkJson("uomCode", jsonObjectVolume));
                        } else {
                            shipment.setTotalVolume(" ");
                        }

                        if (checkJson("totalWeight", jsonShipment) != null) {
                            JSONObject jsonObjectWight = jsonShipment.getJSONObject("totalWeight");
                            // Same rounding as volume, but joined with two spaces. An integer
                            // value such as 40 comes back from getRoundValue as 40.0.
                            shipment.setTotalWeight(getRoundValue(checkJson("value", jsonObjectWight)) + "  " + checkJson("uomCode", jsonObjectWight));
                        } else {
                            shipment.setTotalWeight(" ");
                        }
                        if (jsonShipment.get("totalNetWeight") != null) {
                            JSONObject jsonObjectNetWeight = jsonShipment.getJSONObject("totalNetWeight");
                            shipment.setNetWeight(getRoundValue(checkJson("value", jsonObjectNetWeight)) + "  " + checkJson("uomCode", jsonObjectNetWeight));
                        }

                        // isJsonObject is false both for a missing key and for a non-object value,
                        // and both cases store the single-space text.
                        if (isJsonObject(jsonShipment, "totalNetVolume")) {
                            JSONObject jsonObjectNetVolume = jsonShipment.getJSONObject("totalNetVolume");
                            shipment.setNetVolume(getRoundValue(checkJson("value", jsonObjectNetVolume)) + "  " + checkJson("uomCode", jsonObjectNetVolume));
                        } else {
                            shipment.setNetVolume(" ");
                        }



                        // Mode is stored as its raw string, without checkJson's trimming.
                        if (checkJson("Mode", jsonShipment) != null) {


                            shipment.setMode(jsonShipment.getString("Mode"));
                        }

                        // Total distance follows the net-volume pattern: rounded to one decimal
                        // when it is an object, otherwise stored as a single space.
                        if (isJsonObject(jsonShipment, "totalDistance")) {
                            JSONObject jsonObjectTotalDistance = jsonShipment.getJSONObject("totalDistance");
                            shipment.setTotalDistance(getRoundValue(checkJson("value", jsonObjectTotalDistance)) + "  " + checkJson("uomCode", jsonObjectTotalDistance));
                        } else {
                            shipment.setTotalDistance(" ");
                        }


                        // For a missing key checkJson returns a single-space marker rather than
                        // empty text, so that key reaches Integer.valueOf and falls to 0 through
                        // NumberFormatException. Example: 85 as a JSON integer stores 85, while
                        // 85.5, as a number or as text, fails to parse and stores 0.
                        if (!checkJson("WeightUtilPercentage", jsonShipment).equalsIgnoreCase(""))
                            try {
                                shipment.setWeightUtilizationPercentage(Integer.valueOf(checkJson("WeightUtilPercentage", jsonShipment)));
                            } catch (NumberFormatException e) {
                                shipment.setWeightUtilizationPercentage(0);
                            }
                        else {
                            shipment.setWeightUtilizationPercentage(0);
                        }

                        // Same parse-or-zero rule as the weight utilization percentage.
                        if (!checkJson("VolumeUtilPercentage", jsonShipment).
                                equalsIgnoreCase("")) {
                            try {
                                shipment.setVolumeUtilizationPercentage(Integer.valueOf(checkJson("VolumeUtilPercentage", jsonShipment)));
                            } catch (NumberFormatException e) {
                                shipment.setVolumeUtilizationPercentage(0);
                            }
                        } else {
                            shipment.setVolumeUtilizationPercentage(0);
                        }
                        // The percentage sits in the object's value field. A value that does not
                        // parse as an integer stores 0.
                        if (checkJson("loadedDistancePercentage", jsonShipment) != null) {
                            JSONObject jsonObjectLoadedDistancePercentage = jsonShipment.getJSONObject("loadedDistancePercentage");
                            try {
                                shipment.setLoadedDistancePercentage(Integer.valueOf(checkJson("value", jsonObjectLoadedDistancePercentage)));
                            } catch (NumberFormatException e) {
                                shipment.setLoadedDistancePercentage(0);
                            }
                        } else {
                            shipment.setLoadedDistancePercentage(0);
                        }


                        // Here and in the two checks below, only Y in any case sets the flag, and
                        // any other text clears it.
                        if (checkJson("isHazardous", jsonShipment) != null) {
                            if (jsonShipment.getString("isHazardous").equalsIgnoreCase("Y"))
                                shipment.setIsHazardous(true);
                            else
                                shipment.setIsHazardous(false);
                        }

                        if (checkJson("isTemperatureControl", jsonShipment) != null) {
                            if (jsonShipment.getString("isTemperatureControl").equalsIgnoreCase("Y"))
                                shipment.setTemperatureControl(true);
                            else
                                shipment.setTemperatureControl(false);
                        }

                        if (checkJson("isTankerEndorsed", jsonShipment) != null) {
                            if (jsonShipment.getString("isTankerEndorsed").equalsIgnoreCase("Y"))
                                shipment.setTankerEndorsed(true);
                            else
                                shipment.setTankerEndorsed(false);
                        }

                        // The counts and ids below are stored as checkJson text. A missing key
                        // becomes the single-space marker, an integer keeps its digits, and a
                        // decimal is rounded to two places.
                        shipment.setTotalNoOfStops(checkJson("numStops", jsonShipment));
                        shipment.setTotalShipmentUnits(checkJson("totalShipUnitCount", jsonShipment));
                        shipment.setNoOfPackages(checkJson("totalItemPackageCount", jsonShipment));

                        shipment.setTotalNumReferenceUnits(checkJson("totalNumReferenceUnits", jsonShipment));
                        shipment.setTotalPackagingUnitCount(checkJson("totalPackagingUnitCount", jsonShipment));


                        shipment.setFirstEquipmentGroupID(checkJson("firstEquipmentGroupGid", jsonShipment));

                        shipment.setDomain(checkJson("domainName", jsonShipment));
                        shipment.setSourceLocationGID(checkJson("sourceLocationGid", jsonShipment));
                        // This destination is overwritten by the last stop's location when
                        // shipmentStop is an array.
                        shipment.setDestinationLocationID(checkJson("destLocationGid", jsonShipment));

                        shipment.setPerspective(checkJson("perspective", jsonShipment));
                        shipment.setNumOrderReleases(checkJson("numOrderReleases", jsonShipment));

                        // Any scan_level other than SHIP_UNIT_LINE, compared ignoring case, and a
                        // missing key both fall back to SHIP_UNIT.
                        if (jsonShipment.has("scan_level") && jsonShipment.getString("scan_level").equalsIgnoreCase("SHIP_UNIT_LINE")) {
                            shipment.setScanLevel("SHIP_UNIT_LINE");
                        } else {
                            shipment.setScanLevel("SHIP_UNIT");
                        }


                        // Contacts saved under this shipment id by an earlier download are removed
                        // before the involved parties are added again, so a repeat download does
                        // not duplicate them. Nothing is removed when the reply has no
                        // InvolvedParty.
                        if (jsonShipment.has("InvolvedParty") && ShipmentContact.listAll(ShipmentContact.class).size() > 0) {
                            ShipmentContact.deleteAll(ShipmentContact.class, "shipment_id=?", shipment.getShipmentId());
                        }

                        // InvolvedParty arrives as an array of parties or as a single party
                        // object. Each party becomes one contact row tied to the shipment id.
                        if (jsonShipment.has("InvolvedParty") && jsonShipment.get("InvolvedParty") instanceof JSONArray) {
                            JSONArray involvedPartyArray = jsonShipment.getJSONArray("InvolvedParty");
                            for (int i = 0; i < involvedPartyArray.length(); i++) {

                                JSONObject involvedPartyJsonObject = involvedPartyArray.getJSONObject(i);
                                ShipmentContact shipmentInvolvedPartyContact = new ShipmentContact();
                                shipmentInvolvedPartyContact.setShipmentId(shipmentArg.getShipmentId());
                                // Fields holding the literal text null are skipped, leaving the
                                // contact's default value, and phone2 also skips empty text. The
                                // same rules apply to every field in this block.
                                if (involvedPartyJsonObject.has("firstName") && !involvedPartyJsonObject.getString("firstName").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setFirstName(involvedPartyJsonObject.getString("firstName"));

                                if (involvedPartyJsonObject.has("lastName") && !involvedPartyJsonObject.getString("lastName").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setLastName(involvedPartyJsonObject.getString("lastName"));

                                if (involvedPartyJsonObject.has("InvolvedPartyQualGid") && !involvedPartyJsonObject.getString("InvolvedPartyQualGid").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setInvolvedPartyQualGid(involvedPartyJsonObject.getString("InvolvedPartyQualGid"));

                                if (involvedPartyJsonObject.has("emailAddress") && !involvedPartyJsonObject.getString("emailAddress").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setEmail(involvedPartyJsonObject.getString("emailAddress"));

                                if (involvedPartyJsonObject.has("contactGid") && !involvedPartyJsonObject.getString("contactGid").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setContactGid(involvedPartyJsonObject.getString("contactGid"));

                                if (involvedPartyJsonObject.has("jobTitle") && !involvedPartyJsonObject.getString("jobTitle").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setJobTitle(involvedPartyJsonObject.getString("jobTitle"));

                                if (involvedPartyJsonObject.has("languageSpoken") && !involvedPartyJsonObject.getString("languageSpoken").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setLanguage(involvedPartyJsonObject.getString("languageSpoken"));

                                if (involvedPartyJsonObject.has("phone1") && !involvedPartyJsonObject.getString("phone1").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setPhoneNo1(involvedPartyJsonObject.getString("phone1"));

                                if (involvedPartyJsonObject.has("phone2") && !involvedPartyJsonObject.getString("phone2").equalsIgnoreCase("null") && !involvedPartyJsonObject.getString("phone2").equalsIgnoreCase(""))
                                    shipmentInvolvedPartyContact.setPhoneNo2(involvedPartyJsonObject.getString("phone2"));

                                if (involvedPartyJsonObject.has("isPrimaryContact") && !involvedPartyJsonObject.getString("isPrimaryContact").equalsIgnoreCase("null"))
                                    shipmentInvolvedPartyContact.setIsPrimaryContact(involvedPartyJsonObject.getString("isPrimaryContact"));

                                shipmentInvolvedPartyContact.save();


                            }
                        } else if (jsonShipment.has("InvolvedParty") && jsonShipment.get("InvolvedParty") instanceof JSONObject) {

                            // Single-party form, with the same field rules as the array branch.
                            JSONObject involvedPartyJsonObject = jsonShipment.getJSONObject("InvolvedParty");
                            ShipmentContact shipmentInvolvedPartyContact = new ShipmentContact();
                            shipmentInvolvedPartyContact.setShipmentId(shipmentArg.getShipmentId());
                            if (involvedPartyJsonObject.has("firstName") && !involvedPartyJsonObject.getString("firstName").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setFirstName(involvedPartyJsonObject.getString("firstName"));

                            if (involvedPartyJsonObject.has("lastName") && !involvedPartyJsonObject.getString("lastName").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setLastName(involvedPartyJsonObject.getString("lastName"));

                            if (involvedPartyJsonObject.has("InvolvedPartyQualGid") && !involvedPartyJsonObject.getString("InvolvedPartyQualGid").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setInvolvedPartyQualGid(involvedPartyJsonObject.getString("InvolvedPartyQualGid"));

                            if (involvedPartyJsonObject.has("emailAddress") && !involvedPartyJsonObject.getString("emailAddress").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setEmail(involvedPartyJsonObject.getString("emailAddress"));

                            if (involvedPartyJsonObject.has("contactGid") && !involvedPartyJsonObject.getString("contactGid").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setContactGid(involvedPartyJsonObject.getString("contactGid"));

                            if (involvedPartyJsonObject.has("jobTitle") && !involvedPartyJsonObject.getString("jobTitle").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setJobTitle(involvedPartyJsonObject.getString("jobTitle"));

                            if (involvedPartyJsonObject.has("languageSpoken") && !involvedPartyJsonObject.getString("languageSpoken").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setLanguage(involvedPartyJsonObject.getString("languageSpoken"));

                            if (involvedPartyJsonObject.has("phone1") && !involvedPartyJsonObject.getString("phone1").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setPhoneNo1(involvedPartyJsonObject.getString("phone1"));

                            if (involvedPartyJsonObject.has("phone2") && !involvedPartyJsonObject.getString("phone2").equalsIgnoreCase("null") && !involvedPartyJsonObject.getString("phone2").equalsIgnoreCase(""))
                                shipmentInvolvedPartyContact.setPhoneNo2(involvedPartyJsonObject.getString("phone2"));

                            if (involvedPartyJsonObject.has("isPrimaryContact") && !involvedPartyJsonObject.getString("isPrimaryContact").equalsIgnoreCase("null"))
                                shipmentInvolvedPartyContact.setIsPrimaryContact(involvedPartyJsonObject.getString("isPrimaryContact"));

                            shipmentInvolvedPartyContact.save();

                        }


                        // Each time window is stored as its nested date string, or as empty text
                        // when the object or its date is missing.
                        if (isJsonObject(jsonShipment, "earliestStartTime") && checkJson("date", jsonShipment.getJSONObject("earliestStartTime")) != null) {
                            shipment.setEarliestStartTime(jsonShipment.getJSONObject("earliestStartTime").getString("date"));
                        } else {
                            shipment.setEarliestStartTime("");
                        }
                        // startDate is the column that refreshList sorts by.
                        if (checkJson("startTime", jsonShipment) != null && checkJson("date", jsonShipment.getJSONObject("startTime")) != null) {
                            shipment.setStartDate(checkJson("date", jsonShipment.getJSONObject("startTime")));
                        } else {
                            shipment.setStartDate("");
                        }

                        if (checkJson("endTime", jsonShipment) != null && checkJson("date", jsonShipment.getJSONObject("endTime")) != null) {
                            shipment.setEndDate(checkJson("date", jsonShipment.getJSONObject("endTime")));
                        } else {
                            shipment.setEndDate("");
                        }

                        if (checkJson("latestStartTime", jsonShipment) != null && checkJson("date", jsonShipment.getJSONObject("latestStartTime")) != null) {
                            shipment.setLatestStartTime(checkJson("date", jsonShipment.getJSONObject("latestStartTime")));
                        } else {
                            shipment.setLatestStartTime("");
                        }


                        // Distances are stored as the value and the uom code joined by two spaces,
                        // without the one-decimal rounding used for the totals.
                        if (checkJson("unloadedDistance", jsonShipment) != null && checkJson("value", jsonShipment.getJSONObject("unloadedDistance")) != null) {
                            JSONObject jsonObjectUnloadedDistance = jsonShipment.getJSONObject("unloadedDistance");
                            shipment.setUnloadedDistance(checkJson("value", jsonObjectUnloadedDistance) + "  " + checkJson("uomCode", jsonObjectUnloadedDistance));
                        } else {
                            shipment.setUnloadedDistance("");
                        }

                        if (checkJson("loadedDistance", jsonShipment) != null && checkJson("value", jsonShipment.getJSONObject("loadedDistance")) != null) {
                            JSONObject jsonObjectLoadedDistance = jsonShipment.getJSONObject("loadedDistance");
                            shipment.setLoadedDistance(checkJson("value", jsonObjectLoadedDistance) + "  " + checkJson("uomCode", jsonObjectLoadedDistance));
                        } else {
                            shipment.setLoadedDistance("");
                        }
                        // Saved before the child rows are parsed. The stop pass and the route-key
                        // parse save it again after they change fields.
                        shipment.save();
                        TLog.d("AssignedShipmentsFragment0", "shipment" + shipment);


                        // Units and unit lines catch their own exceptions, so a failure there does
                        // not stop the stop and location parsing that follows.
                        parseAndLoadShipUnits(jsonShipment, shipmentArg.getShipmentId());

                        // Stops are replaced only when shipmentStop is an array. Earlier stop rows
                        // for this shipment are deleted, and each new stop is saved as not
                        // visited.
                        if (jsonShipment.has("shipmentStop") && jsonShipment.get("shipmentStop") instanceof JSONArray) {


                            JSONArray shipmentStopJsonArray = jsonShipment.getJSONArray("shipmentStop");
                            TLog.d("shipmentStopJsonArray", "size" + shipmentStopJsonArray.length());
                            ShipmentStop.deleteAll(ShipmentStop.class, "shipment_id=?", shipment.getShipmentId());
                            List<ShipmentStop> shipmentStopList = new ArrayList<>();
                            // set when the first stop is an NFR stop, which then is left out of the display numbering
                            Boolean firstStopIsRincon = false;
                            for (Integer i = 0; i < shipmentStopJsonArray.length(); i++) {
                                JSONObject shipmentStopJsonObject = shipmentStopJsonArray.getJSONObject(i);


                                ShipmentStop shipmentStop = new ShipmentStop();
                                shipmentStop.setShipmentId(shipment.getShipmentId());

                                // An empty stopNum is stored as 0. Any other value must parse as
                                // an integer, or the whole download falls into the catch.
                                if (checkJson("stopNum", shipmentStopJsonObject) != null) {
                                    if (checkJson("stopNum", shipmentStopJsonObject).equalsIgnoreCase(""))
                                        shipmentStop.setStopNum(0);
                                    else
                                        shipmentStop.setStopNum(Integer.valueOf(checkJson("stopNum", shipmentStopJsonObject)));

                                }


                                // Each planned or estimated time is stored only when it arrives as
                                // an object, and only its date string is kept.
                                if (shipmentStopJsonObject.has("plannedArrival") && shipmentStopJsonObject.get("plannedArrival") instanceof JSONObject) {
                                    Log.e("checkPlannedDate", "---->" + shipmentStopJsonObject.getJSONObject("plannedArrival").getString("date"));
                                    shipmentStop.setPlannedArrival(shipmentStopJsonObject.getJSONObject("plannedArrival").getString("date"));
                                }

                                if (shipmentStopJsonObject.has("estimatedArrival") && shipmentStopJsonObject.get("estimatedArrival") instanceof JSONObject) {
                                    Log.e("checkPlannedDate", "---->" + shipmentStopJsonObject.getJSONObject("estimatedArrival").getString("date"));
                                    shipmentStop.setEstimatedArrival(shipmentStopJsonObject.getJSONObject("estimatedArrival").getString("date"));
                                }
                                if (shipmentStopJsonObject.has("plannedDeparture") && shipmentStopJsonObject.get("plannedDeparture") instanceof JSONObject) {
                                    Log.e("checkPlannedDate", "---->" + shipmentStopJsonObject.getJSONObject("plannedDeparture").getString("date"));
                                    shipmentStop.setPlannedDeparture(shipmentStopJsonObject.getJSONObject("plannedDeparture").getString("date"));
                                }
                                if (shipmentStopJsonObject.has("estimatedDeparture") && shipmentStopJsonObject.get("estimatedDeparture") instanceof JSONObject) {
                                    Log.e("checkPlannedDate", "---->" + shipmentStopJsonObject.getJSONObject("estimatedDeparture").getString("date"));
                                    shipmentStop.setEstimatedDeparture(shipmentStopJsonObject.getJSONObject("estimatedDeparture").getString("date"));
                                }
                                shipmentStop.setLocationGid(checkJson("locationGid", shipmentStopJsonObject));

                                shipmentStop.setStopType(checkJson("stopType", shipmentStopJsonObject));
                                // The value and the uom code are joined with no space between
                                // them.
                                if (shipmentStopJsonObject.get("distFromPrevStop") != null) {
                                    JSONObject distFromPrevStopJsonArray = shipmentStopJsonObject.getJSONObject("distFromPrevStop");
                                    shipmentStop.setDistFromPrevStop(checkJson("value", distFromPrevStopJsonArray) + checkJson("uomCode", distFromPrevStopJsonArray));
                                } else {
                                    shipmentStop.setDistFromPrevStop("");
                                }

                                // Only stop 1 can set the flag, and nothing resets it within this
                                // shipment.
                                if (shipmentStop.getStopNum() == 1 && shipmentStop.getStopType().equalsIgnoreCase("NFR")) {
                                    firstStopIsRincon = true;
                                }

                                // A stop whose number equals the stop count is taken as the last
                                // one and supplies the destination.
                                if (shipmentStop.getStopNum() == shipmentStopJsonArray.length()) {
                                    shipment.setDestinationLocationID(shipmentStop.getLocationGid());
                                }

                                shipmentStop.setIsVisited("false");
                                shipmentStop.save();
                                shipmentStopList.add(shipmentStop);
                                TLog.d("shipmentStopDJsonObject", "Object Value" + shipmentStopJsonObject.toString());
                            }
                            // Second pass, run after every stop is known so the flag applies to
                            // all of them. Example: stops 1 (NFR), 2 and 3 get display numbers 0,
                            // 1 and 2, and the source becomes stop 2's location. Without the flag,
                            // stop 1 supplies the source and display numbers equal stop numbers.
                            for (ShipmentStop item : shipmentStopList) {

                                if (firstStopIsRincon) {
                                    item.setDisplayStopNum(item.getStopNum() - 1);
                                    if (item.getStopNum() == 2) {
                                        shipment.setSourceLocationGID(item.getLocationGid());
                                    }
                                } else {
                                    if (item.getStopNum() == 1) {
                                        shipment.setSourceLocationGID(item.getLocationGid());
                                    }
                                    item.setDisplayStopNum(item.getStopNum());
                                }
                                // The last stop supplies the destination here unless it is NFR, in
                                // which case the value from the first pass stays.
                                if (item.getStopNum() == shipmentStopList.size()){
                                    if (!item.getStopType().equalsIgnoreCase("NFR")){
                                    shipment.setDestinationLocationID(item.getLocationGid());}
                                }
                                // Each stop is saved again to store its display number, and the
                                // shipment is saved after each stop so the source and destination
                                // changes persist.
                                item.save();
                                TLog.d("shipmentStopDJsonObject", "Object Value" + item.toString());
                                shipment.save();
                            }
                        }
                        // A single Location object is wrapped in an array so that one loop handles
                        // both shapes.
                        JSONArray locationJsonArray;
                        if (jsonShipment.get("Location") instanceof JSONObject) {
                            locationJsonArray = new JSONArray().put(jsonShipment.getJSONObject("Location"));
                        } else {
                            locationJsonArray = jsonShipment.getJSONArray("Location");
                        }
                        for (Integer i = 0; i < locationJsonArray.length(); i++) {
                            Location location;
                            JSONObject locationJsonObject = locationJsonArray.getJSONObject(i);
                            // A location already stored under the same gid is updated in place and
                            // reassigned to this shipment id, so there is one row per gid.
                            if (Location.listAll(Location.class).size() != 0 && Location.find(Location.class, "location_gid=?", locationJsonObject.getString("locationGid")).size() != 0) {

                                location = Location.find(Location.class, "location_gid=?", locationJsonObject.getString("locationGid")).get(0);
                            } else {
                                location = new Location();
                            }
                            location.setShipmentId(shipmentArg.getShipmentId());
                            location.setLocationGid(checkJson("locationGid", locationJsonObject));
                            location.setLocationName(checkJson("locationName", locationJsonObject));
                            location.setCity(checkJson("city", locationJsonObject));
                            location.setCountryCode3Gid(checkJson("countryCode3Gid", locationJsonObject));
                            location.setTimeZoneGid(checkJson("timeZoneGid", locationJsonObject));
                            // lat and lon must be numbers or numeric strings. Anything else throws
                            // and ends the download in the catch.
                            location.setLatitude(locationJsonObject.getDouble("lat"));
                            location.setLongitude(locationJsonObject.getDouble("lon"));
                            location.setProvince(checkJson("province", locationJsonObject));
                            location.setProvinceCode(checkJson("provinceCode", locationJsonObject));
                            location.setPostalCode(checkJson("postalCode", locationJsonObject));
                            // geoFence is parsed as an int from checkJson's text, so an integer
                            // such as 150 works and a decimal value throws NumberFormatException.
                            if (locationJsonObject.has("geoFence")) {
                                location.setUnitGeoFence(checkJson("geoFenceUom", locationJsonObject));
                                location.setGeoFence(Integer.parseInt(checkJson("geoFence", locationJsonObject)));
                            }

                            // The address arrives as plain text, as an object holding one
                            // AddressLines object, or as an object holding an AddressLines array.
                            if (locationJsonObject.get("locationAddress") != null && locationJsonObject.get("locationAddress") instanceof String) {
                                location.setAddressLine1(locationJsonObject.getString("locationAddress"));
                            } else if (isJsonObject(locationJsonObject, "locationAddress") && locationJsonObject.getJSONObject("locationAddress").get("AddressLines") != null && locationJsonObject.getJSONObject("locationAddress").get("AddressLines") instanceof JSONObject) {
                                location.setAddressLine1(locationJsonObject.getJSONObject("locationAddress").getJSONObject("AddressLines").getString("addressLine"));
                            } else if (isJsonObject(locationJsonObject, "locationAddress") && locationJsonObject.getJSONObject("locationAddress").get("AddressLines") != null && locationJsonObject.getJSONObject("locationAddress").get("AddressLines") instanceof JSONArray) {
                                JSONArray addressLinesArray = locationJsonObject.getJSONObject("locationAddress").getJSONArray("AddressLines");

                                // From the array only the first two entries are used. Each is kept
                                // only when its lineSequence matches its position, 1 or 2, and is
                                // stored with a trailing comma.
                                for (int j = 0; j < addressLinesArray.length(); j++) {
                                    if (j == 0) {
                                        JSONObject jsonObject2 = addressLinesArray.getJSONObject(0);
                                        if (jsonObject2.has("lineSequence") && jsonObject2.getString("lineSequence").equalsIgnoreCase("1")) {
                                            location.setAddressLine1(jsonObject2.getString("addressLine") + ",");
                                        }
                                    }
                                    if (j == 1) {
                                        JSONObject jsonObject2 = addressLinesArray.getJSONObject(1);
                                        if (jsonObject2.has("lineSequence") && jsonObject2.getString("lineSequence").equalsIgnoreCase("2")) {
                                            location.setAddressLine2(jsonObject2.getString("addressLine") + ",");
                                        }
                                    }
                                }
                            }

                            // The location is saved before its contacts, which reference its gid.
                            location.save();

                            // Contacts stored under this location's gid are removed before the
                            // primary and secondary contacts are parsed again, so repeat downloads
                            // replace them.
                            if (ShipmentContact.listAll(ShipmentContact.class).size() > 0) {

                                ShipmentContact.deleteAll(ShipmentContact.class, "location_id=?", location.getLocationGid());
                            }

                            // Primary contacts are tagged Primary and secondary ones
                            // SecondaryContact. Each kind may be a single object or an array.
                            if (locationJsonObject.has("primaryContact") && locationJsonObject.get("primaryContact") instanceof JSONObject) {

                                JSONObject contactJsonObject = locationJsonObject.getJSONObject("primaryContact");
                                parseContact(contactJsonObject, location, "Primary");

                            } else if (locationJsonObject.has("primaryContact") && locationJsonObject.get("primaryContact") instanceof JSONArray) {
                                JSONArray contactJsonArray = locationJsonObject.getJSONArray("primaryContact");
                                for (Integer m = 0; m < contactJsonArray.length(); m++) {
                                    JSONObject contactJsonObject = contactJsonArray.getJSONObject(m);
                                    parseContact(contactJsonObject, location, "Primary");
                                }
                            }
                            if (locationJsonObject.has("SecondaryContact") && locationJsonObject.get("SecondaryContact") instanceof JSONObject) {

                                JSONObject contactJsonObject = locationJsonObject.getJSONObject("SecondaryContact");
                                parseContact(contactJsonObject, location, "SecondaryContact");
                            } else if (locationJsonObject.has("SecondaryContact") && locationJsonObject.get("SecondaryContact") instanceof JSONArray) {
                                JSONArray contactJsonArray = locationJsonObject.getJSONArray("SecondaryContact");
                                for (Integer m = 0; m < contactJsonArray.length(); m++) {
                                    JSONObject contactJsonObject = contactJsonArray.getJSONObject(m);
                                    parseContact(contactJsonObject, location, "SecondaryContact");
                                }
                            }


                        }


                        // Packaged items and route keys come last. Both catch their JSON errors
                        // internally.
                        parsePackagedItems(jsonShipment, shipmentArg.getShipmentId());

                        parseKeysForRoute(jsonShipment, shipment);
                        // Marks the download as reported before the callback, so an exception
                        // thrown inside the callback is not counted a second time by the catch.
                        reported = true;
                        done.onDownloadComplete();
                    }
                } catch (Exception e) {
                    // Failure path for this download: the button is enabled, the list reloaded and
                    // the download still counted, so the completion total can still be reached. An
                    // open dialog is closed, and the next completion shows it again.
                    buttonSyncShipments.setEnabled(true);
                    refreshList();
                    if (!reported) {
                        done.onDownloadComplete();
                    }
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads route settings from ShipmentRefnum entries. Each RefnumQualifier is matched exactly,
     * case included, and its RefnumValue is copied into the matching field. An array and a single
     * object are both handled, and when a qualifier repeats the later entry wins.
     */
    private void parseKeysForRoute(JSONObject jsonShipment, Shipment shipment) {

        if (jsonShipment.has("ShipmentRefnum")) {

            JSONArray refArray = new JSONArray();
            try {
                if (jsonShipment.get("ShipmentRefnum") instanceof JSONArray) {
                    refArray = jsonShipment.getJSONArray("ShipmentRefnum");

                } else if (jsonShipment.get("ShipmentRefnum") instanceof JSONObject) {
                    JSONObject shipmRefObject = jsonShipment.getJSONObject("ShipmentRefnum");
                    refArray.put(shipmRefObject);
                }
                for (int k = 0; k < refArray.length(); k++) {

                    JSONObject shipRef = refArray.getJSONObject(k);
                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_HAZARDOUS_GOODS") && shipRef.has("RefnumValue")) {
                        shipment.setShippedHazardousGoods(shipRef.getString("RefnumValue"));
                    }

                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_TUNNEL_CATEGORY") && shipRef.has("RefnumValue")) {
                        shipment.setTunnelCategory(shipRef.getString("RefnumValue"));
                    }
                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_MODE") && shipRef.has("RefnumValue")) {
                        shipment.setHereMode(shipRef.getString("RefnumValue"));
                    }


                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_TRAILERS_COUNT") && shipRef.has("RefnumValue")) {
                        // getInt accepts a number or numeric text. Other text throws
                        // JSONException, which ends the loop through the catch below.
                        shipment.setTrailerCount(shipRef.getInt("RefnumValue"));
                    }

                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_LIMITED_WEIGHT") && shipRef.has("RefnumValue")) {
                        // Float.valueOf throws NumberFormatException for non-numeric text. That
                        // exception is not caught here and reaches getShipment's catch, as it does
                        // for the other float qualifiers.
                        shipment.setLimitedWeight(Float.valueOf(shipRef.getString("RefnumValue")));
                    }

                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_HEIGHT") && shipRef.has("RefnumValue")) {
                        shipment.setHeight(Float.valueOf(shipRef.getString("RefnumValue")));
                    }

                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_WIDTH") && shipRef.has("RefnumValue")) {
                        shipment.setWidth(Float.valueOf(shipRef.getString("RefnumValue")));
                    }
                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_LENGTH") && shipRef.has("RefnumValue")) {
                        shipment.setLength(Float.valueOf(shipRef.getString("RefnumValue")));
                    }

                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_TRUCK_TYPE") && shipRef.has("RefnumValue")) {
                        shipment.setTruckType(shipRef.getString("RefnumValue"));
                    }

                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_WEIGHT_PER_AXLE") && shipRef.has("RefnumValue")) {
                        shipment.setWeightPerAxle(Float.valueOf(shipRef.getString("RefnumValue")));
                    }

                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_TRANSPORT_MODE") && shipRef.has("RefnumValue")) {
                        shipment.setTransportMode(shipRef.getString("RefnumValue"));
                    }
                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_TRAFFIC_MODE") && shipRef.has("RefnumValue")) {
                        shipment.setTrafficEnabled(shipRef.getString("RefnumValue"));
                    }

                    if (shipRef.has("RefnumQualifier") && shipRef.getString("RefnumQualifier").equals("HERE_ROUTE_TYPE") && shipRef.has("RefnumValue")) {
                        shipment.setRouteType(shipRef.getString("RefnumValue"));
                    }
                    // The shipment is saved after every entry, so fields set before a failing
                    // entry are already stored.
                    shipment.save();


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one contact row tied to a location's gid and name, tagged with isPrimaryOrSecondary.
     */
    private void parseContact(JSONObject jsonObject, Location location, String isPrimaryOrSecondary) {

        try {
            ShipmentContact locationContact = new ShipmentContact();
            locationContact.setLocationId(location.getLocationGid());
            locationContact.setLocationName(location.getLocationName());
            // Names and job title skip the literal text null, and the phone fields skip empty
            // text. Contact gid, email and language are copied whenever the key is present.
            if (jsonObject.has("firstName") && !jsonObject.getString("firstName").equalsIgnoreCase("null"))
                locationContact.setFirstName(jsonObject.getString("firstName"));

            if (jsonObject.has("lastName") && !jsonObject.getString("lastName").equalsIgnoreCase("null"))
                locationContact.setLastName(jsonObject.getString("lastName"));

            if (jsonObject.has("jobTitle") && !jsonObject.getString("jobTitle").equalsIgnoreCase("null"))
                locationContact.setJobTitle(jsonObject.getString("jobTitle"));

            if (jsonObject.has("phone1") && jsonObject.getString("phone1") != null && !jsonObject.getString("phone1").equalsIgnoreCase(""))
                locationContact.setPhoneNo1(jsonObject.getString("phone1"));

            if (jsonObject.has("phone2") && jsonObject.getString("phone2") != null && !jsonObject.getString("phone2").equalsIgnoreCase(""))
                locationContact.setPhoneNo2(jsonObject.getString("phone2"));

            if (jsonObject.has("contactGid") && jsonObject.getString("contactGid") != null)
                locationContact.setContactGid(jsonObject.getString("contactGid"));

            if (jsonObject.has("emailAddress") && jsonObject.getString("emailAddress") != null)
                locationContact.setEmail(jsonObject.getString("emailAddress"));

            if (jsonObject.has("languageSpoken") && jsonObject.getString("languageSpoken") != null)
                locationContact.setLanguage(jsonObject.getString("languageSpoken"));

            locationContact.setIsPrimaryContact(isPrimaryOrSecondary);

            // Saved only when a phone key exists and at least one name is non-blank. Example: a
            // contact with only lastName and phone1 is saved, while one with both names but no
            // phone keys is dropped.
            if ((jsonObject.has("phone1") || jsonObject.has("phone2")) && (!locationContact.getFirstName().trim().equalsIgnoreCase("") || !locationContact.getLastName().trim().equalsIgnoreCase("")))
                locationContact.save();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds numeric text to one decimal place, with halves rounded up. Example: 12.36 times 10 is
     * 123.6, which rounds to 124, and dividing by 10 gives 12.4. Empty text is returned unchanged.
     * Any other input must parse as a double, or NumberFormatException is thrown.
     */
    String getRoundValue(String digit) {
        if (!digit.equalsIgnoreCase("")) {
            double value = (Math.round(Double.parseDouble(digit) * 10));
            value = value / 10;
            digit = value + "";
        }
        return digit + "";
    }


    /**
     * Saves one PackedItems row for each packaged item, holding its gid, its IsHazardous text and
     * the shipment id. PackagedItem may be an array or a single object.
     */
    private void parsePackagedItems(JSONObject jsonObject, String shipmentId) {
        try {
            if (checkJson("PackagedItem", jsonObject) != null && jsonObject.get("PackagedItem") instanceof JSONArray) {
                JSONArray packagedItemsJsonArray = jsonObject.getJSONArray("PackagedItem");
                for (int j = 0; j < packagedItemsJsonArray.length(); j++) {
                    JSONObject packagedItemJsonObject = packagedItemsJsonArray.getJSONObject(j);
                    if (packagedItemJsonObject.get("PackagedItemGid") != null) {
                        String packagedItemGid = packagedItemJsonObject.getString("PackagedItemGid");
                        // IsHazardous is required. Its absence throws JSONException, which ends
                        // the loop and keeps only the items already saved.
                        String isHazardous = packagedItemJsonObject.getString("IsHazardous");
                        PackedItems packedItems = new PackedItems();
                        packedItems.setIsHazardous(isHazardous);
                        packedItems.setPackagedItemGid(packagedItemGid);
                        packedItems.setShipmentId(shipmentId);
                        packedItems.save();
                    }
                }
            } else if (checkJson("PackagedItem", jsonObject) != null && jsonObject.get("PackagedItem") instanceof JSONObject) {
                JSONObject packagedItemJsonObject = jsonObject.getJSONObject("PackagedItem");
                if (packagedItemJsonObject.get("PackagedItemGid") != null) {
                    String packagedItemGid = packagedItemJsonObject.getString("PackagedItemGid");
                    String isHazardous = packagedItemJsonObject.getString("IsHazardous");
                    PackedItems packedItems = new PackedItems();
                    packedItems.setIsHazardous(isHazardous);
                    packedItems.setPackagedItemGid(packagedItemGid);
                    packedItems.setShipmentId(shipmentId);
                    packedItems.save();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when the key is missing, because get throws, and when the value is not a
     * JSON object.
     */
    public boolean isJsonObject(JSONObject itemShipment, String key) {
        try {
            return itemShipment.get(key) instanceof JSONObject;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Inserts or updates ship units keyed by unit gid and shipment id, then their unit lines keyed
     * by unit gid, shipment id and line number. Array and single-object forms are handled at both
     * levels. Any exception is logged and stops the remaining units without reaching getShipment.
     */
    private void parseAndLoadShipUnits(JSONObject jsonShipment, String shipId) {
        ShipmentUnit shipmentUnit;
        try {
            if (checkJson("sShipUnit", jsonShipment) != null && jsonShipment.get("sShipUnit") instanceof JSONArray) {
                JSONArray shipUnitJsonArray = jsonShipment.getJSONArray("sShipUnit");
                for (Integer j = 0; j < shipUnitJsonArray.length(); j++) {
                    // An existing unit for this gid and shipment is updated. Otherwise a new one
                    // is created and tied to the shipment.
                    List<ShipmentUnit> list = ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", shipUnitJsonArray.getJSONObject(j).getString("sShipUnitGid"), shipId);
                    if (list.size() != 0) {
                        shipmentUnit = list.get(0);
                    } else {
                        shipmentUnit = new ShipmentUnit();
                        shipmentUnit.setShipmentId(shipId);
                    }


                    shipmentUnit.setShipUnitCount(checkJson("shipUnitCount", shipUnitJsonArray.getJSONObject(j)));
                    // Actual pick-up and drop counts restart at 0 on each download, including for
                    // units that were already stored.
                    shipmentUnit.setActualCountAtDrop(0);
                    shipmentUnit.setActualCountAtPickUp(0);
                    if (shipUnitJsonArray.getJSONObject(j).get("sShipUnitGid") != null) {
                        shipmentUnit.setShipUnitGid(shipUnitJsonArray.getJSONObject(j).getString("sShipUnitGid"));
                        shipmentUnit.setShipFrom(checkJson("shipFrom", shipUnitJsonArray.getJSONObject(j)));
                        shipmentUnit.setShipTo(checkJson("shipTo", shipUnitJsonArray.getJSONObject(j)));
                        shipmentUnit.setTransportHandlingUnitGid(checkJson("transportHandlingUnitGid", shipUnitJsonArray.getJSONObject(j)));

                        shipmentUnit.setUnitWidth(checkJson("value", shipUnitJsonArray.getJSONObject(j).getJSONObject("unitLength")) + " " + checkJson("uomCode", shipUnitJsonArray.getJSONObject(j).getJSONObject("unitLength")));

                        shipmentUnit.setUnitWidth(checkJson("value", shipUnitJsonArray.getJSONObject(j).getJSONObject("unitWidth")) + " " + checkJson("uomCode", shipUnitJsonArray.getJSONObject(j).getJSONObject("unitWidth")));
                        shipmentUnit.setUnitHeight(checkJson("value", shipUnitJsonArray.getJSONObject(j).getJSONObject("unitHeight")) + " " + checkJson("uomCode", shipUnitJsonArray.getJSONObject(j).getJSONObject("unitHeight")));


                        // Totals use getRoundValue, so each needs a numeric value. A missing
                        // totalWeight, totalVolume or totalGrossVolume object throws and stops the
                        // unit parse.
                        shipmentUnit.setTotalWeight(getRoundValue(checkJson("value", shipUnitJsonArray.getJSONObject(j).getJSONObject("totalWeight"))) + " " + checkJson("uomCode", shipUnitJsonArray.getJSONObject(j).getJSONObject("totalWeight")));

                        shipmentUnit.setTotalVolume(getRoundValue(checkJson("value", shipUnitJsonArray.getJSONObject(j).getJSONObject("totalVolume"))) + " " + checkJson("uomCode", shipUnitJsonArray.getJSONObject(j).getJSONObject("totalVolume")));

                        shipmentUnit.setTotalGrossVolume(getRoundValue(checkJson("value", shipUnitJsonArray.getJSONObject(j).getJSONObject("totalGrossVolume"))) + " " + checkJson("uomCode", shipUnitJsonArray.getJSONObject(j).getJSONObject("totalGrossVolume")));


                        if (checkJson("sShipUnitLine", shipUnitJsonArray.getJSONObject(j)) != null && shipUnitJsonArray.getJSONObject(j).get("sShipUnitLine") instanceof JSONArray) {
                            JSONArray shipUnitLineJsonArray = shipUnitJsonArray.getJSONObject(j).getJSONArray("sShipUnitLine");
                            for (int k = 0; k < shipUnitLineJsonArray.length(); k++) {
                                ShipUnitLine shipUnitLineLoad;
                                JSONObject sShipUnitLineJsonObject = shipUnitLineJsonArray.getJSONObject(k);
                                // Lines are matched on unit gid, shipment id and line number, so a
                                // repeat download updates them instead of adding duplicates.
                                List<ShipUnitLine> listShipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitJsonArray.getJSONObject(j).getString("sShipUnitGid"), shipId, checkJson("sShipUnitLineNo", sShipUnitLineJsonObject));
                                if (listShipUnitLine.size() != 0) {
                                    shipUnitLineLoad = listShipUnitLine.get(0);
                                } else {
                                    shipUnitLineLoad = new ShipUnitLine();
                                    shipUnitLineLoad.setsShipUnitLineNo(checkJson("sShipUnitLineNo", sShipUnitLineJsonObject));
                                    shipUnitLineLoad.setShipUnitId(shipmentUnit.getShipUnitGid());
                                    shipUnitLineLoad.setShipmentId(shipId);
                                }
                                shipUnitLineLoad.setItemDescription(checkJson("ItemDescription", sShipUnitLineJsonObject));
                                shipUnitLineLoad.setUom(checkJson("UOM", sShipUnitLineJsonObject));
                                shipUnitLineLoad.setCustomerOrderNo(checkJson("CustomerOrderNo", sShipUnitLineJsonObject));
                                shipUnitLineLoad.setPackagedItemGid(checkJson("packagedItemGid", sShipUnitLineJsonObject));
                                shipUnitLineLoad.setOrderReleaseGid(checkJson("orderReleaseGid", sShipUnitLineJsonObject));
                                shipUnitLineLoad.setOrLineGid(checkJson("orLineGid", sShipUnitLineJsonObject));

                                shipUnitLineLoad.setPackagedItemCount(checkJson("packagedItemCount", sShipUnitLineJsonObject));
                                shipUnitLineLoad.setPackagingUnitCount(checkJson("packagingUnitCount",sShipUnitLineJsonObject));
                                // The actual packaged-item counts at pick-up and at drop both
                                // start equal to the expected count, and the THU counts start at
                                // 0. A count that is not integer text throws here.
                                shipUnitLineLoad.setActualPackagedItemCountAtPickUp(Integer.valueOf(shipUnitLineLoad.getPackagedItemCount()));
                                shipUnitLineLoad.setActualPackagedItemCountAtDrop(Integer.valueOf(shipUnitLineLoad.getPackagedItemCount()));
                                shipUnitLineLoad.setActualThuAtPickUp(0);
                                shipUnitLineLoad.setActualThuAtDrop(0);


                                TLog.e("AssignedShipents", "ShipUnitLine : " + shipUnitLineLoad.toString());
                                shipUnitLineLoad.save();


                            }
                            TLog.d("AssignedShipents", "ShipUnitLines : " + shipUnitJsonArray.toString());
                        } else if (checkJson("sShipUnitLine", shipUnitJsonArray.getJSONObject(j)) != null && shipUnitJsonArray.getJSONObject(j).get("sShipUnitLine") instanceof JSONObject) {
                            ShipUnitLine shipUnitLine;
                            JSONObject sShipUnitLine = shipUnitJsonArray.getJSONObject(j).getJSONObject("sShipUnitLine");
                            List<ShipUnitLine> listShipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitJsonArray.getJSONObject(j).getString("sShipUnitGid"), shipId, checkJson("sShipUnitLineNo", sShipUnitLine));
                            if (listShipUnitLine.size() != 0) {
                                shipUnitLine = listShipUnitLine.get(0);
                            } else {
                                shipUnitLine = new ShipUnitLine();
                                shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", sShipUnitLine));
                                shipUnitLine.setShipUnitId(shipmentUnit.getShipUnitGid());
                                shipUnitLine.setShipmentId(shipId);
                            }
                            shipUnitLine.setItemDescription(checkJson("ItemDescription", sShipUnitLine));
                            shipUnitLine.setUom(checkJson("UOM", sShipUnitLine));
                            shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", sShipUnitLine));
                            shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", sShipUnitLine));
                            shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", sShipUnitLine));
                            shipUnitLine.setOrLineGid(checkJson("orLineGid", sShipUnitLine));
                            shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", sShipUnitLine));
                            shipUnitLine.setActualPackagedItemCountAtPickUp(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                            shipUnitLine.setActualPackagedItemCountAtDrop(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                            shipUnitLine.setActualThuAtPickUp(0);
                            shipUnitLine.setActualThuAtDrop(0);
                            shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount",sShipUnitLine));
                            TLog.e("AssignedShipents", "ShipUnitLine : " + shipUnitLine.toString());
                            shipUnitLine.save();

                        }

                        // The unit is saved after its lines.
                        shipmentUnit.save();

                        TLog.e("AssignedShipents", "ShipUnit : " + shipmentUnit.toString());
                    }

                }
            } else if (checkJson("sShipUnit", jsonShipment) != null && jsonShipment.get("sShipUnit") instanceof JSONObject) {

                // Single-unit form, with the same lookup, count reset, rounding and line rules as
                // the array branch.
                JSONObject shipUnitJsonObject = jsonShipment.getJSONObject("sShipUnit");
                List<ShipmentUnit> list = ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", shipUnitJsonObject.getString("sShipUnitGid"), shipId);
                if (list.size() != 0) {
                    shipmentUnit = list.get(0);
                } else {
                    shipmentUnit = new ShipmentUnit();
                    shipmentUnit.setShipmentId(shipId);
                }
                shipmentUnit.setShipUnitCount(checkJson("shipUnitCount", shipUnitJsonObject));
                shipmentUnit.setActualCountAtDrop(0);
                shipmentUnit.setActualCountAtPickUp(0);
                if (shipUnitJsonObject.get("sShipUnitGid") != null) {
                    shipmentUnit.setShipUnitGid(shipUnitJsonObject.getString("sShipUnitGid"));

                    if (checkJson("shipFrom", shipUnitJsonObject) != null)
                        shipmentUnit.setShipFrom(checkJson("shipFrom", shipUnitJsonObject));
                    else {
                        shipmentUnit.setShipFrom("");
                    }

                    if (checkJson("shipTo", shipUnitJsonObject) != null)
                        shipmentUnit.setShipTo(checkJson("shipTo", shipUnitJsonObject));
                    else {


                        shipmentUnit.setShipTo("");
                    }
                    shipmentUnit.setTransportHandlingUnitGid(checkJson("transportHandlingUnitGid", shipUnitJsonObject));

                    shipmentUnit.setUnitWidth(checkJson("value", shipUnitJsonObject.getJSONObject("unitLength")) + " " + checkJson("uomCode", shipUnitJsonObject.getJSONObject("unitLength")));

                    shipmentUnit.setUnitWidth(checkJson("value", shipUnitJsonObject.getJSONObject("unitWidth")) + " " + checkJson("uomCode", shipUnitJsonObject.getJSONObject("unitWidth")));
                    shipmentUnit.setUnitHeight(checkJson("value", shipUnitJsonObject.getJSONObject("unitHeight")) + " " + checkJson("uomCode", shipUnitJsonObject.getJSONObject("unitHeight")));

                    shipmentUnit.setTotalWeight(getRoundValue(checkJson("value", shipUnitJsonObject.getJSONObject("totalWeight"))) + " " + checkJson("uomCode", shipUnitJsonObject.getJSONObject("totalWeight")));
                    shipmentUnit.setTotalVolume(getRoundValue(checkJson("value", shipUnitJsonObject.getJSONObject("totalVolume"))) + " " + checkJson("uomCode", shipUnitJsonObject.getJSONObject("totalVolume")));
                    shipmentUnit.setTotalGrossVolume(getRoundValue(checkJson("value", shipUnitJsonObject.getJSONObject("totalGrossVolume"))) + " " + checkJson("uomCode", shipUnitJsonObject.getJSONObject("totalGrossVolume")));

                    // Line handling is the same as in the array branch above.
                    if (checkJson("sShipUnitLine", shipUnitJsonObject) != null && shipUnitJsonObject.get("sShipUnitLine") instanceof JSONArray) {
                        JSONArray shipUnitLineJsonArray = shipUnitJsonObject.getJSONArray("sShipUnitLine");
                        for (int k = 0; k < shipUnitLineJsonArray.length(); k++) {
                            ShipUnitLine shipUnitLineLoad;
                            JSONObject sShipUnitLineJsonObject = shipUnitLineJsonArray.getJSONObject(k);
                            List<ShipUnitLine> listShipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitJsonObject.getString("sShipUnitGid"), shipId, checkJson("sShipUnitLineNo", sShipUnitLineJsonObject));
                            if (listShipUnitLine.size() != 0) {
                                shipUnitLineLoad = listShipUnitLine.get(0);
                            } else {
                                shipUnitLineLoad = new ShipUnitLine();
                                shipUnitLineLoad.setsShipUnitLineNo(checkJson("sShipUnitLineNo", sShipUnitLineJsonObject));
                                shipUnitLineLoad.setShipUnitId(shipmentUnit.getShipUnitGid());
                                shipUnitLineLoad.setShipmentId(shipId);
                            }
                            shipUnitLineLoad.setItemDescription(checkJson("ItemDescription", sShipUnitLineJsonObject));
                            shipUnitLineLoad.setUom(checkJson("UOM", sShipUnitLineJsonObject));
                            shipUnitLineLoad.setCustomerOrderNo(checkJson("CustomerOrderNo", sShipUnitLineJsonObject));
                            shipUnitLineLoad.setPackagedItemGid(checkJson("packagedItemGid", sShipUnitLineJsonObject));
                            shipUnitLineLoad.setOrderReleaseGid(checkJson("orderReleaseGid", sShipUnitLineJsonObject));
                            shipUnitLineLoad.setOrLineGid(checkJson("orLineGid", sShipUnitLineJsonObject));
                            shipUnitLineLoad.setPackagedItemCount(checkJson("packagedItemCount", sShipUnitLineJsonObject));
                            shipUnitLineLoad.setPackagingUnitCount(checkJson("packagingUnitCount",sShipUnitLineJsonObject));
                            shipUnitLineLoad.setActualPackagedItemCountAtPickUp(Integer.valueOf(shipUnitLineLoad.getPackagedItemCount()));
                            shipUnitLineLoad.setActualPackagedItemCountAtDrop(Integer.valueOf(shipUnitLineLoad.getPackagedItemCount()));
                            shipUnitLineLoad.setActualThuAtPickUp(0);
                            shipUnitLineLoad.setActualThuAtDrop(0);






                            shipUnitLineLoad.save();
                            TLog.e("AssignedShipents", "ShipUnitLine : " + shipUnitLineLoad.toString());

                        }
                    } else if (checkJson("sShipUnitLine", shipUnitJsonObject) != null && shipUnitJsonObject.get("sShipUnitLine") instanceof JSONObject) {
                        ShipUnitLine shipUnitLine;
                        JSONObject sShipUnitLine = shipUnitJsonObject.getJSONObject("sShipUnitLine");
                        List<ShipUnitLine> listShipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitJsonObject.getString("sShipUnitGid"), shipId, checkJson("sShipUnitLineNo", sShipUnitLine));
                        if (listShipUnitLine.size() != 0) {
                            shipUnitLine = listShipUnitLine.get(0);
                        } else {
                            shipUnitLine = new ShipUnitLine();
                            shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", sShipUnitLine));
                            shipUnitLine.setShipUnitId(shipmentUnit.getShipUnitGid());
                            shipUnitLine.setShipmentId(shipId);
                        }
                        shipUnitLine.setItemDescription(checkJson("ItemDescription", sShipUnitLine));
                        shipUnitLine.setUom(checkJson("UOM", sShipUnitLine));
                        shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", sShipUnitLine));
                        shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", sShipUnitLine));
                        shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", sShipUnitLine));
                        shipUnitLine.setOrLineGid(checkJson("orLineGid", sShipUnitLine));
                        shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", sShipUnitLine));
                        shipUnitLine.setActualPackagedItemCountAtPickUp(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                        shipUnitLine.setActualPackagedItemCountAtDrop(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                        shipUnitLine.setActualThuAtPickUp(0);
                        shipUnitLine.setActualThuAtDrop(0);
                        shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount",sShipUnitLine));
                        shipUnitLine.save();
                        TLog.e("AssignedShipents", "ShipUnitLine : " + shipUnitLine.toString());

                    }

                    TLog.e("AssignedShipents", "ShipUnit : " + shipmentUnit.toString());

                    // Saved after its lines, as in the array branch.
                    shipmentUnit.save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a value into text. Strings are trimmed, doubles rounded to two decimals, integers
     * written as digits, and arrays and objects written as their JSON text. Other types, such as
     * booleans, longs or JSON null, give empty text. A missing key gives a single space.
     */
    private String checkJson(String key, JSONObject jsonObject) {
        if (jsonObject.has(key)) {
            try {
                if (jsonObject.get(key) != null && jsonObject.get(key) instanceof String)
                    return jsonObject.getString(key).trim();
                else if (jsonObject.get(key) != null && jsonObject.get(key) instanceof Double) {
                    // Example: 3.14159 times 100 is 314.159, which rounds to 314, and dividing by
                    // 100 gives 3.14. A whole double such as 2 comes out as 2.0.
                    double number = (Math.round(jsonObject.getDouble(key) * 100));
                    number = number / 100;
                    return String.valueOf(number);
                } else if (jsonObject.get(key) != null && jsonObject.get(key) instanceof Integer)
                    return String.valueOf(jsonObject.getInt(key));
                else if (jsonObject.get(key) != null && jsonObject.get(key) instanceof JSONArray)
                    return jsonObject.getJSONArray(key).toString();
                else if (jsonObject.get(key) != null && jsonObject.get(key) instanceof JSONObject)
                    return jsonObject.getJSONObject(key).toString();
                else
                    return "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached for a missing key, and also after a caught JSONException.
        return " ";
    }

    /**
     * Deletes each shipment in PENDING, ACKNOWLEDGE or DECLINED status, together with the stop,
     * authorization, contact, packaged-item, unit and unit-line rows keyed by its id, so the
     * download that follows starts those shipments over. An exception is logged and leaves the
     * rest of the list in place.
     */
    public void purgeShipments() {
        try {
            List<Shipment> list = Shipment.find(Shipment.class, "status=? or status=? or status=?", "PENDING", "ACKNOWLEDGE", "DECLINED");
            for (Shipment shipment : list) {
                ShipmentStop.deleteAll(ShipmentStop.class, "shipment_id=?", shipment.getShipmentId());
                AuthorizationTable.deleteAll(AuthorizationTable.class, "shipment_id=?", shipment.getShipmentId());
                ShipmentContact.deleteAll(ShipmentContact.class, "shipment_id=?", shipment.getShipmentId());
                PackedItems.deleteAll(PackedItems.class, "shipment_id=?", shipment.getShipmentId());
                ShipmentUnit.deleteAll(ShipmentUnit.class, "shipment_id=?", shipment.getShipmentId());
                ShipUnitLine.deleteAll(ShipUnitLine.class, "shipment_id=?", shipment.getShipmentId());
                List<ShipmentStop> shipmentStopList = ShipmentStop.find(ShipmentStop.class, "shipment_id=?", shipment.getShipmentId());
                for (ShipmentStop stop : shipmentStopList) {
                    ShipmentContact.deleteAll(ShipmentContact.class, "location_id=?", stop.getLocationGid());
                }
                // The shipment row is deleted last, after the rows that refer to its id.
                Shipment.delete(shipment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts a sync when online, choosing the truck or party request from the driver's login flag.
     * When offline it shows a toast and leaves the button enabled.
     */
    public void getAllShipments(Activity activity) {

        if (SessionManager.isOnline(activity)) {
            progress.show();
            buttonSyncShipments.setEnabled(false);
            if (driver.getLoggedInWithTruck()) {
                getTruckBasedShipments(getActivity());
            } else {
                getUserBasedShipments(getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            buttonSyncShipments.setEnabled(true);
        }
    }


    /**
     * Walks shipmentsToDownload and calls getShipment for each entry. Completion is counted
     * through SyncDone callbacks, not through onPostExecute.
     */
    private class ShipmentsAsync extends AsyncTask<Void, String, Integer> {
        /**
         * done counts completions, and total is the queue size when the task starts.
         */
        int done = 0;
        int total = 0;

        @Override
        protected Integer doInBackground(Void... voids) {

            // Captured once, so the last completion is the one where done reaches this number.
            total = shipmentsToDownload.size();

            for (int i = 0; i < shipmentsToDownload.size(); i++) {
                Shipment shipment = shipmentsToDownload.get(i);

                getShipment(shipment, new SyncDone() {
                    @Override
                    public void onDownloadComplete() {
                        // After a rotation this fragment has no window left to show the dialog in.
                        if (!isAdded()) return;
                        done++;
                        // Shown again on each completion, because refreshList or a failed download
                        // may have closed it.
                        progress.show();
                        // Example: with three queued downloads, the third completion, successful
                        // or not, refreshes the list and reports 3.
                        if (done == total) {
                            refreshList();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // The message reads the queue size before the clear below. Swapping
                            // these two steps would make it report 0.
                            builder.setMessage(getActivity().getString(R.string.new_shipments) + shipmentsToDownload.size());
                            builder.setPositiveButton(R.string.ok, null);
                            // Emptied here so that the next sync starts with an empty queue.
                            shipmentsToDownload.clear();
                            builder.create().show();
                            buttonSyncShipments.setEnabled(true);
                        }

                    }
                });


            }
            // The result is not used.
            return 0;

        }


        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }

    }

}
