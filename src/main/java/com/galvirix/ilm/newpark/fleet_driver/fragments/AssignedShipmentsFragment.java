/*
 * Shows the driver's pending and accepted shipments from the local database and keeps them in step
 * with the mobile server. A sync runs getAssignedShipments, which purges PENDING shipments and
 * their dependent rows, posts the driver's domain and user id, and queues each returned shipment
 * id that has no local row into shipmentsToDownload. ShipmentsAsync then calls getShipment for
 * each queued shipment. Each detail reply is written as Shipment, ShipmentStop, Location,
 * ShipmentContact, ShipmentUnit, ShipUnitLine and PackedItems rows and reported through SyncDone.
 * When the completion count reaches the queue size, refreshList redraws the list and a dialog
 * reports how many shipments arrived. All these steps share the progress dialog and the sync
 * button's enabled state, and each error path resets both.
 */
package com.galvirix.ilm.newpark.fleet_driver.fragments;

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
import com.galvirix.ilm.newpark.fleet_driver.activities.DriverHomeActivity;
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
import com.galvirix.ilm.newpark.non_fleet_driver.activities.ShipmentsDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by DriverHomeActivity, because onAttach casts the context to that type and any
 * other host makes the cast throw ClassCastException.
 */
public class AssignedShipmentsFragment extends Fragment {

    /**
     * Shows the rows of shipmentsList, and the click handler uses an item's position directly as
     * an index into that list.
     */
    private ListView lViewOfShipmentsAssigned;
    /**
     * Replaced by a fresh query result on every refreshList call, and the adapter is given the
     * same list, so list positions and click indexes line up.
     */
    private List<Shipment> shipmentsList;
    /**
     * Filled by the list reply handler and read by ShipmentsAsync; its size when the downloads
     * start is the total that the completion count must reach.
     */
    private List<Shipment> shipmentsToDownload = new ArrayList<>();
    /**
     * Created on the first refresh that finds shipments and reused after that through updateList.
     */
    private ShipmentAdapter shipmentListAdapter;
    /**
     * Disabled while a sync is running and re-enabled by each path that ends one, so a tap cannot
     * start a second sync over a running one.
     */
    private RelativeLayout buttonSyncShipments;
    /**
     * Read when the fragment object is constructed, so at least one Driver row must be stored by
     * then; the first row supplies the server URL, the OTM credentials, the domain and the user
     * name for the list request.
     */
    private Driver driver =  Driver.listAll(Driver.class).get(0);
    /**
     * Built in onCreateView and shared by the list request, the per-shipment downloads and
     * refreshList, and any of these may dismiss it.
     */
    private ProgressDialog progress;
    /**
     * Set in onAttach, which runs before onCreateView, so the dialog and adapter built from it
     * there have a context.
     */
    private DriverHomeActivity parentActivity;
    /**
     * Shown in place of the list whenever refreshList finds no shipments.
     */
    private  TextView noShipmentMsg;

    /**
     * Builds the views, shows the stored shipments, starts a sync when the launching intent asks
     * for one, and wires the sync button and the list clicks. The views are looked up before
     * refreshList runs because refreshList toggles both the list and the empty message.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // parentActivity has already been set by onAttach. The dialog cannot be cancelled by the
        // user, so only the code paths below close it.
        progress = new ProgressDialog(parentActivity);
        progress.setMessage(getResources().getString(R.string.msg_please_wait));
        progress.setCancelable(false);

        View v = inflater.inflate(R.layout.fragment_select_shipments, container, false);

        lViewOfShipmentsAssigned = (ListView) v.findViewById(R.id.listView_shipments);
        buttonSyncShipments = (RelativeLayout)v.findViewById(R.id.button_sync_shipments);
        TextView textView2 = (TextView)v.findViewById(R.id.textView2);

        // The font file is loaded from the app assets each time the view is created.
        Typeface font  = Typeface.createFromAsset(getActivity().getResources().getAssets(),"fonts/fontawesome.ttf");
        textView2.setTypeface(font);

        noShipmentMsg = (TextView) v.findViewById(R.id.noCurrentShipment_msg);


        // Runs only after the list and the empty message are found, because it sets the visibility
        // of both.
        refreshList();

        // The launching intent may carry a NOTIFICATION ACTION extra, and only the value
        // SYNC_SHIPMENT, compared without case, starts a sync as if the button had been tapped.
        // The activity's intent is read on every view creation, so recreating the view under that
        // same intent starts the sync again.
        Intent i = getActivity().getIntent();
        if(i != null && i.getStringExtra("NOTIFICATION ACTION") != null){
            TLog.d("AssignedShipents Driver", "Notification Msg : " + i.getStringExtra("NOTIFICATION ACTION"));
            if(i.getStringExtra("NOTIFICATION ACTION").equalsIgnoreCase("SYNC_SHIPMENT")){
                // When offline, a toast is shown instead of a request and the button stays usable.
                if(SessionManager.isOnline(parentActivity)) {
                    buttonSyncShipments.setEnabled(false);
                    getAssignedShipments();
                }else {
                    Toast.makeText(getActivity(), R.string.msg_please_check_internet_connection,Toast.LENGTH_SHORT).show();
                    buttonSyncShipments.setEnabled(true);
                }
            }
        }


        // The button is disabled before getAssignedShipments is called, so taps made while the
        // request runs do nothing. This online check uses getActivity and the notification path
        // uses parentActivity, and both refer to the same hosting activity.
        buttonSyncShipments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SessionManager.isOnline(getActivity()))
                {
                    buttonSyncShipments.setEnabled(false);
                    getAssignedShipments();

                }
                else
                {
                    Toast.makeText(getActivity(), R.string.msg_please_check_internet_connection,Toast.LENGTH_SHORT).show();
                    buttonSyncShipments.setEnabled(true);
                }
            }
        });


        // position indexes shipmentsList, which refreshList keeps equal to the adapter's data, and
        // the details screen receives that shipment's id under the SHIPMENT_ID extra.
        lViewOfShipmentsAssigned.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent shipmentdetailsIntent=new Intent(getActivity(),ShipmentsDetailsActivity.class);
                shipmentdetailsIntent.putExtra("SHIPMENT_ID", shipmentsList.get(position).getShipmentId());
                startActivity(shipmentdetailsIntent);

            }
        });
        return v;
    }

    /**
     * Re-reads the database whenever the fragment comes back to the front, so status changes made
     * on the details screen show without a sync. On first display this runs after the refresh in
     * onCreateView, so the query runs twice.
     */
    @Override
    public void onResume() {
        super.onResume();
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
        parentActivity=(DriverHomeActivity)context;
    }

    /**
     * Shows shipments whose status is PENDING or ACCEPTED, ordered by start_date text ascending
     * and ignoring case. Returns the number found. A result of 0 shows the empty message in place
     * of the list.
     */
    public int refreshList(){
        //get shipments from db
        shipmentsList = Shipment.findWithQuery(Shipment.class,"Select *  from Shipment " +
                "where status = 'PENDING' OR status ='ACCEPTED' " +
                "  ORDER BY start_date COLLATE NOCASE ASC");

        if(shipmentsList.size() > 0) {

            noShipmentMsg.setVisibility(View.GONE);
            lViewOfShipmentsAssigned.setVisibility(View.VISIBLE);

            // The adapter is built once, with parentActivity as its context, and later results are
            // passed to it through updateList.
            if (shipmentListAdapter == null) {
                TLog.d("AssignedShipents", "Shipments List : " + shipmentsList.toString());
                shipmentListAdapter = new ShipmentAdapter(parentActivity, R.layout.item_shipment, shipmentsList);
                lViewOfShipmentsAssigned.setAdapter(shipmentListAdapter);
            } else {
                shipmentListAdapter.updateList(shipmentsList);
            }

            // This is the point where a finished download closes the dialog, because shipments
            // saved by a sync are PENDING and so make the list non-empty. When the result is
            // empty, this branch is skipped and the dialog is left as it was.
            progress.dismiss();

        }
        else {
            lViewOfShipmentsAssigned.setVisibility(View.GONE);
            noShipmentMsg.setVisibility(View.VISIBLE);
        }

        return shipmentsList.size();


    }

    /**
     * Starts a sync by showing the dialog, purging pending shipments and posting the driver's
     * identity to getCarrierActiveShipments. The callback below queues the new ids and hands them
     * to ShipmentsAsync. Callers disable buttonSyncShipments first, and each ending path enables
     * it again.
     */
    public void getAssignedShipments(){
        progress.show();
        // The purge runs before the request, so PENDING shipments and their rows are gone even if
        // the request then fails. ACCEPTED shipments are kept and are not downloaded again below,
        // because their ids still have local rows.
        purgeShipments();
        HashMap<String, String> params = new HashMap<>();
        // Joining with the empty string turns a null URL or auth code into the text null instead
        // of putting a null value in the map.
        params.put("otm_url", ""+driver.getOtmUrl());
        params.put("otm_auth", ""+driver.getOtmAuthCode64());
        JSONObject json=new JSONObject();
        // A failure while building this object is only logged, and the request still goes out with
        // the keys added before the failure.
        try {
            json.put("DOMAIN", driver.getDomain());
            json.put("DRIVER_USERID", driver.getUserName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("JSON",json.toString());
        TLog.d("AssignedShipmentsFragment", "params : "+params.toString());
        TLog.d("AssignedShipents " , "ProgressDialog is showing : "+progress.isShowing());

        // TYPE_POST makes this a POST. Status 100 is treated as a reply to parse and -100 as a
        // connection failure.
        TSNetworkHandler.getInstance(parentActivity).getResponse(driver.getMobileServerUrl()+"/otm/getCarrierActiveShipments", params, TSNetworkHandler.TYPE_POST.intValue(), new TSNetworkHandler.ResponseHandler() {
            @Override
            public void handleResponse(TSNetworkHandler.TSResponse csResponse) {
                try
                {
                    if(csResponse.status == 100)
                    {TLog.d("AssignedShipents" ,"Response " + csResponse.response);
                    // The reply must nest dbxml:TRANSACTION_SET inside dbxml:xml2sql. If either is
                    // missing, getJSONObject throws JSONException and the catch below treats the
                    // reply as having no new shipments.
                    JSONObject transSet = (new JSONObject(csResponse.response))
                            .getJSONObject("dbxml:xml2sql")
                            .getJSONObject("dbxml:TRANSACTION_SET");
                    // shipmentsToDownload holds only the shipments new in this sync. It is cleared here and
                    // again once the completion dialog is built.
                    shipmentsToDownload.clear();
                    // SHIPMENTS arrives as an array for several shipments and as a single object
                    // for one, so both forms are handled. If the key is absent, get throws
                    // JSONException, which reaches the catch below and shows the no_new_shipment
                    // toast.
                    if (transSet.get("SHIPMENTS") != null && transSet.get("SHIPMENTS") instanceof JSONArray ) {
                        JSONArray shipArray = transSet.getJSONArray("SHIPMENTS");
                        TLog.d("AssignedShipents" ,"Multiple Shipment " );

                        for (Integer i = 0; i < shipArray.length(); i++) {
                            JSONObject jsonObject = shipArray.getJSONObject(i);
                            String shipmentID = jsonObject.getString("SHIPMENT_GID");

                            // A shipment is queued only when no local row has its id, and the
                            // listAll test skips the lookup when the table is empty. For example,
                            // reply ids A and B with A already stored as ACCEPTED queue only B.
                            if(Shipment.listAll(Shipment.class).size() == 0 ||
                                    Shipment.find(Shipment.class, "shipment_id=?", shipmentID).size() == 0)
                            {


                                // Only the id, status, service provider and transaction number are
                                // set here. getShipment copies the transaction number and the
                                // status from this object into the full record it builds.
                                Shipment s = new Shipment(shipmentID);
                                s.setStatus("PENDING");
                                s.setServProvGid(checkJson("SERVPROV_GID", jsonObject));
                                s.setTransactionNo(checkJson("I_TRANSACTION_NO",jsonObject));
                                shipmentsToDownload.add(s);
                            }
                            else
                            {
                                Shipment s  = Shipment.find(Shipment.class, "shipment_id=?", shipmentID).get(0);
                            }
                        }
                    }
                    else if (transSet.get("SHIPMENTS") != null && transSet.get("SHIPMENTS") instanceof  JSONObject) {
                        // Applies the same test and fields as the array branch to a single
                        // shipment object.
                        JSONObject jsonObject = transSet.getJSONObject("SHIPMENTS");
                        String shipmentID = jsonObject.getString("SHIPMENT_GID");
                        TLog.d("AssignedShipents" ,"Single Shipment " );
                        if(Shipment.listAll(Shipment.class).size() == 0 ||
                                Shipment.find(Shipment.class, "shipment_id=?", shipmentID).size() == 0)
                        {


                            Shipment s = new Shipment(shipmentID);
                            s.setServProvGid(checkJson("SERVPROV_GID", jsonObject));
                            s.setTransactionNo(checkJson("I_TRANSACTION_NO", jsonObject));

                            s.setStatus("PENDING");
                            shipmentsToDownload.add(s);
                        }
                        else
                        {
                            Shipment s  = Shipment.find(Shipment.class, "shipment_id=?", shipmentID).get(0);
                        }
                    }

                    // The downloads start even when nothing was queued. In that case
                    // ShipmentsAsync ends the sync in onPostExecute, because its total is 0.
                    ShipmentsAsync task = new ShipmentsAsync();
                    task.execute();
                }
                else if (csResponse.status == -100) {
                    // A connection failure ends the sync here. The shipments purged above are not
                    // restored, and the list is not refreshed on this path.
                    Toast.makeText(getActivity(), R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                    buttonSyncShipments.setEnabled(true);
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                        progress.cancel();
                    }
                }
            }
                catch (JSONException e) {
                    // Any JSON failure, including a reply without SHIPMENTS, ends the sync with a
                    // refreshed list and the no_new_shipment message.
                    refreshList();
                    Toast.makeText(getActivity(), R.string.no_new_shipment,Toast.LENGTH_SHORT).show();
                    buttonSyncShipments.setEnabled(true);
                    if(progress!=null && progress.isShowing()){
                        progress.dismiss();
                        progress.cancel();
                    }
                e.printStackTrace();
            }
            }
        });
    }

    /**
     * Downloads one shipment's details from getShipment, writes them to the database and then
     * calls syncDone. The URL and credentials come from a Driver row read again here rather than
     * from the field. If the reply status is not 100, or parsing throws any exception, it closes
     * the dialog, refreshes the list and enables the button without calling syncDone.
     */
    private void getShipment(final Shipment shipment, final  SyncDone syncDone){

        Driver driver =  Driver.listAll(Driver.class).get(0);
        HashMap<String, String> params = new HashMap<>();
        params.put("otm_url", ""+driver.getOtmUrl());
        params.put("otm_auth", ""+driver.getOtmAuthCode64());
        JSONObject json = new JSONObject();
        try {
            json.put("SHIPMENT_ID", shipment.getShipmentId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("JSON",json.toString());

        TLog.d("AssignedShipents", "getShipment params : " + params);
        TLog.d("AssignedShipents", "getShipment params : " + json.toString());

        TSNetworkHandler.getInstance(getActivity()).getResponse(driver.getMobileServerUrl()+"/otm/getShipment", params, TSNetworkHandler.TYPE_POST.intValue(), new TSNetworkHandler.ResponseHandler() {
            @Override
            public void handleResponse(TSNetworkHandler.TSResponse csResponse) {

                try
                {
                    TLog.d("getShipmentJson"," " + csResponse.response);
                    if(csResponse.status == 100)
                    {
                        // The whole reply is parsed into shipmentDetails, which is used only for
                        // the BuyShipment key test below.
                        JSONObject shipmentDetails = new JSONObject(csResponse.response);

                        // getJSONObject throws when BuyShipment is missing, which sends that reply
                        // to the catch at the end of this handler.
                        JSONObject BuyShipment = (new JSONObject(csResponse.response)).getJSONObject("BuyShipment");

                        TLog.d("getShipmentJson"," " + BuyShipment);


                        if(shipmentDetails.has("BuyShipment")){

                            // The record is built new instead of loading a stored row. The
                            // transaction number and status come from the queued shipment, and
                            // every other field comes from BuyShipment.
                            Shipment dShipment = new Shipment(shipment.getShipmentId());
                            dShipment.setServProvGid(checkJson("servprovGid", BuyShipment));
                            dShipment.setTransactionNo(shipment.getTransactionNo());
                            dShipment.setStatus(shipment.getStatus());
                            dShipment.setDriverGID(checkJson("driverGid", BuyShipment));

                            //total No of Stops
                            dShipment.setTotalNoOfStops(checkJson("numStops", BuyShipment));
                            // Counts are stored as the text that checkJson returns, so a decimal
                            // count is rounded to two places; for example 3.456 is stored as 3.46.
                            dShipment.setTotalShipmentUnits(checkJson("totalShipUnitCount", BuyShipment));
                            dShipment.setNoOfPackages(checkJson("totalItemPackageCount", BuyShipment));
                            dShipment.setTotalNumReferenceUnits(checkJson("totalNumReferenceUnits", BuyShipment));
                            dShipment.setTotalPackagingUnitCount(checkJson("totalPackagingUnitCount", BuyShipment));

                            dShipment.setFirstEquipmentGroupID(checkJson("firstEquipmentGroupGid", BuyShipment));

                            //Scan Level
                            if (BuyShipment.has("scan_level") && BuyShipment.getString("scan_level").equalsIgnoreCase("SHIP_UNIT_LINE"))
                                dShipment.setScanLevel("SHIP_UNIT_LINE");
                            else
                                dShipment.setScanLevel("SHIP_UNIT");
                            // Only a scan_level of SHIP_UNIT_LINE (in any case) keeps that value.
                            // Anything else, including a missing key, stores SHIP_UNIT.
                            TLog.e("AssignedShipents ", "Scan Level" + dShipment.getScanLevel());
                            //-- Total Volume
                            if (isJsonObject(BuyShipment, "totalVolume")) {

                                // Taken only when totalVolume is an object. Otherwise a blank
                                // value is stored. The same holds for totalWeight, totalNetVolume,
                                // totalDistance and loadedDistancePercentage below. For example, a
                                // weight value of 7.264 becomes "7.26" in checkJson, then "7.3",
                                // and is joined to its unit with two spaces.
                                JSONObject jsonForTotVol = new JSONObject();
                                jsonForTotVol = BuyShipment.getJSONObject("totalVolume");
                                String totVol = getRoundValue(checkJson("value", jsonForTotVol)) + " " + checkJson("uomCode", jsonForTotVol);
                                dShipment.setTotalVolume(totVol);
                            } else
                                dShipment.setTotalVolume(" ");

                            //-- Total Weight
                            if (isJsonObject(BuyShipment, "totalWeight")) {

                                JSONObject jsonForTotWt = new JSONObject();
                                jsonForTotWt = BuyShipment.getJSONObject("totalWeight");
                                String totWt = getRoundValue(checkJson("value", jsonForTotWt)) + "  " + checkJson("uomCode", jsonForTotWt);
                                dShipment.setTotalWeight(totWt);
                            } else
                                dShipment.setTotalWeight(" ");

                            //-- Net Weight
                            if (isJsonObject(BuyShipment, "totalNetWeight")) {

                                // Skipped when totalNetWeight is absent, leaving the net weight
                                // unset.
                                JSONObject jsonForNetWt = new JSONObject();
                                jsonForNetWt = BuyShipment.getJSONObject("totalNetWeight");
                                String netWt = getRoundValue(checkJson("value", jsonForNetWt)) + "  " + checkJson("uomCode", jsonForNetWt);
                                dShipment.setNetWeight(netWt);
                            }

                            //-- Net Volume

                            if (isJsonObject(BuyShipment, "totalNetVolume")) {

                                JSONObject jsonForNetVol = new JSONObject();
                                jsonForNetVol = BuyShipment.getJSONObject("totalNetVolume");
                                String netVol = getRoundValue(checkJson("value", jsonForNetVol)) + "  " + checkJson("uomCode", jsonForNetVol);
                                dShipment.setNetVolume(netVol);

                            } else
                                dShipment.setNetVolume(" ");

                            //-- Distance

                            if (isJsonObject(BuyShipment, "totalDistance")) {

                                JSONObject jsonForTotDist = new JSONObject();
                                jsonForTotDist = BuyShipment.getJSONObject("totalDistance");
                                String totDist = getRoundValue(checkJson("value", jsonForTotDist)) + "  " + checkJson("uomCode", jsonForTotDist);
                                dShipment.setTotalDistance(totDist);

                            } else
                                dShipment.setTotalDistance(" ");

                            //-- Weight Utilization Percentage

                            if (checkJson("WeightUtilPercentage", BuyShipment).equalsIgnoreCase("") || checkJson("WeightUtilPercentage", BuyShipment).equalsIgnoreCase("NaN")) {
                                // Reached when WeightUtilPercentage is missing, empty or "NaN".
                                // Otherwise the value is parsed as a number and rounded to a
                                // whole percentage, so "85" gives 85 and "85.5" gives 86.
                                dShipment.setWeightUtilizationPercentage(0);
                            } else {

                                // Reached only for a value other than empty or NaN; text that
                                // cannot be parsed as a number makes parseDouble throw, which
                                // reaches the outer catch.
                                dShipment.setWeightUtilizationPercentage((int) Math.round(Double.parseDouble(checkJson("WeightUtilPercentage", BuyShipment))));

                            }
                            //-- Volume Utilization Percentage
                            if (checkJson("VolumeUtilPercentage", BuyShipment).equalsIgnoreCase("") || checkJson("VolumeUtilPercentage", BuyShipment).equalsIgnoreCase("NaN")) {
                                dShipment.setVolumeUtilizationPercentage(0);
                            } else {
                                dShipment.setVolumeUtilizationPercentage((int) Math.round(Double.parseDouble(checkJson("VolumeUtilPercentage", BuyShipment))));

                            }
                            //-- loadedDistancePercentage

                            if (isJsonObject(BuyShipment, "loadedDistancePercentage")) {

                                JSONObject loadedDist = new JSONObject();
                                loadedDist = BuyShipment.getJSONObject("loadedDistancePercentage");
                                // Only the text NaN maps to 0. Any other value must be
                                // whole-number text, because Integer.valueOf rejects text such as
                                // 45.5. The NumberFormatException then reaches the outer catch
                                // before the shipment has been saved anywhere.
                                if(checkJson("value", loadedDist).equalsIgnoreCase("NaN"))
                                    dShipment.setLoadedDistancePercentage(0);
                                else
                                dShipment.setLoadedDistancePercentage(Integer.valueOf(checkJson("value", loadedDist)));

                            } else
                                dShipment.setLoadedDistancePercentage(0);

                            //-- Hazardous
                            if (checkJson("isHazardous", BuyShipment) != null) {

                                // Only Y, in any case, marks the shipment hazardous, and every
                                // other value stores false.
                                if (BuyShipment.getString("isHazardous").equalsIgnoreCase("Y")) {
                                    dShipment.setIsHazardous(Boolean.TRUE);
                                } else
                                    dShipment.setIsHazardous(Boolean.FALSE);

                            }
                            //-- TemperatureControl
                            if (checkJson("isTemperatureControl", BuyShipment) != null) {

                                // Uses the same Y test for temperature control.
                                if (BuyShipment.getString("isTemperatureControl").equalsIgnoreCase("Y")) {
                                    dShipment.setTemperatureControl(Boolean.TRUE);
                                } else
                                    dShipment.setTemperatureControl(Boolean.FALSE);

                            }
                            // Domain
                            dShipment.setDomain(checkJson("domainName", BuyShipment));

                            //Set up Start Location

                            dShipment.setSourceLocationGID(checkJson("sourceLocationGid", BuyShipment));

                            //Set up End Location

                            dShipment.setDestinationLocationID(checkJson("destLocationGid", BuyShipment));

                            // The stop parsing below can replace both the source and the
                            // destination set here with locations taken from the stops.
                            TLog.e("AssignedShipents ", "Start Location" + dShipment.getSourceLocationGID());
                            TLog.e("AssignedShipents ", "End  Location" + dShipment.getDestinationLocationID());


                            // Contacts tied to this shipment id are replaced only when the reply
                            // carries InvolvedParty; without that key, the contacts already stored
                            // are kept.
                            if (BuyShipment.has("InvolvedParty") && ShipmentContact.listAll(ShipmentContact.class).size() > 0) {
                                ShipmentContact.deleteAll(ShipmentContact.class, "shipment_id=?", dShipment.getShipmentId());
                            }
                            // Each party becomes a ShipmentContact keyed by shipment id. A field
                            // is copied only when it is present and is not the literal text null,
                            // and phone2 is also skipped when it is empty.
                            if (BuyShipment.has("InvolvedParty") && BuyShipment.get("InvolvedParty") instanceof  JSONArray){
                                JSONArray inpArray = BuyShipment.getJSONArray("InvolvedParty");
                                for(int i=0; i< inpArray.length(); i++){
                                    JSONObject json = inpArray.getJSONObject(i);
                                    ShipmentContact shContact = new ShipmentContact();
                                    shContact.setShipmentId(shipment.getShipmentId());
                                    if(json.has("firstName") && !json.getString("firstName").equalsIgnoreCase("null"))
                                        shContact.setFirstName(json.getString("firstName"));
                                    if(json.has("lastName") && !json.getString("lastName").equalsIgnoreCase("null"))
                                        shContact.setLastName(json.getString("lastName"));
                                    if(json.has("InvolvedPartyQualGid") && !json.getString("InvolvedPartyQualGid").equalsIgnoreCase("null"))
                                        shContact.setInvolvedPartyQualGid(json.getString("InvolvedPartyQualGid"));
                                    if(json.has("emailAddress") && !json.getString("emailAddress").equalsIgnoreCase("null"))
                                        shContact.setEmail(json.getString("emailAddress"));
                                    if(json.has("contactGid") && !json.getString("contactGid").equalsIgnoreCase("null"))
                                        shContact.setContactGid(json.getString("contactGid"));
                                    if(json.has("jobTitle") && !json.getString("jobTitle").equalsIgnoreCase("null"))
                                        shContact.setJobTitle(json.getString("jobTitle"));
                                    if(json.has("languageSpoken") && !json.getString("languageSpoken").equalsIgnoreCase("null"))
                                        shContact.setLanguage(json.getString("languageSpoken"));
                                    if(json.has("phone1") && !json.getString("phone1").equalsIgnoreCase("null"))
                                        shContact.setPhoneNo1(json.getString("phone1"));
                                    if(json.has("phone2") && !json.getString("phone2").equalsIgnoreCase("null") && !json.getString("phone2").equalsIgnoreCase(""))
                                        shContact.setPhoneNo2(json.getString("phone2"));
                                    if(json.has("isPrimaryContact") && !json.getString("isPrimaryContact").equalsIgnoreCase("null"))
                                        shContact.setIsPrimaryContact(json.getString("isPrimaryContact"));
                                    shContact.save();

                                }

                            }else if(BuyShipment.has("InvolvedParty") && BuyShipment.get("InvolvedParty") instanceof JSONObject){
                                // Applies the same field rules as the array branch to a single
                                // party object.
                                JSONObject json = BuyShipment.getJSONObject("InvolvedParty");
                                ShipmentContact shContact = new ShipmentContact();
                                shContact.setShipmentId(shipment.getShipmentId());
                                if(json.has("firstName") && !json.getString("firstName").equalsIgnoreCase("null"))
                                    shContact.setFirstName(json.getString("firstName"));
                                if(json.has("lastName") && !json.getString("lastName").equalsIgnoreCase("null"))
                                    shContact.setLastName(json.getString("lastName"));
                                if(json.has("InvolvedPartyQualGid") && !json.getString("InvolvedPartyQualGid").equalsIgnoreCase("null"))
                                    shContact.setInvolvedPartyQualGid(json.getString("InvolvedPartyQualGid"));
                                if(json.has("emailAddress") && !json.getString("emailAddress").equalsIgnoreCase("null"))
                                    shContact.setEmail(json.getString("emailAddress"));
                                if(json.has("contactGid") && !json.getString("contactGid").equalsIgnoreCase("null"))
                                    shContact.setContactGid(json.getString("contactGid"));
                                if(json.has("jobTitle") && !json.getString("jobTitle").equalsIgnoreCase("null"))
                                    shContact.setJobTitle(json.getString("jobTitle"));
                                if(json.has("languageSpoken") && !json.getString("languageSpoken").equalsIgnoreCase("null"))
                                    shContact.setLanguage(json.getString("languageSpoken"));
                                if(json.has("phone1") && !json.getString("phone1").equalsIgnoreCase("null"))
                                    shContact.setPhoneNo1(json.getString("phone1"));
                                if(json.has("phone2") && !json.getString("phone2").equalsIgnoreCase("null") && !json.getString("phone2").equalsIgnoreCase(""))
                                    shContact.setPhoneNo2(json.getString("phone2"));
                                if(json.has("isPrimaryContact") && !json.getString("isPrimaryContact").equalsIgnoreCase("null"))
                                    shContact.setIsPrimaryContact(json.getString("isPrimaryContact"));
                                shContact.save();
                            }

                            //      Shipment Timings Data

                            //EarliestShipmentTimings
                            if (checkJson("earliestShipemtnsSizeime", BuyShipment) != null && checkJson("date", BuyShipment.getJSONObject("earliestStartTime")) != null) {
                                // Retrieving information from Earliest Start Time from Json
                                String datearliest = BuyShipment.getJSONObject("earliestStartTime").getString("date");

                                dShipment.setEarliestStartTime(datearliest);


                            } else
                                dShipment.setEarliestStartTime("");

                            //StartTime
                            if (checkJson("startTime", BuyShipment) != null && checkJson("date", BuyShipment.getJSONObject("startTime")) != null) {
                                // Retrieving information from Start Time from Json
                                String start_dateT_date = checkJson("date", BuyShipment.getJSONObject("startTime"));
                                // start_date is the column that refreshList sorts on as text,
                                // ignoring case, so the list order follows this date string's
                                // characters. A date that checkJson turns into empty text sorts
                                // ahead of every dated shipment.
                                dShipment.setStartDate(start_dateT_date);


                            } else
                                dShipment.setStartDate("");

                            //EndTime

                            if (checkJson("endTime", BuyShipment) != null && checkJson("date", BuyShipment.getJSONObject("endTime")) != null) {
                                // Retrieving information from End Time from Json
                                String end_dateT_date = checkJson("date", BuyShipment.getJSONObject("endTime"));
                                dShipment.setEndDate(end_dateT_date);

                            } else
                                dShipment.setEndDate("");

                            //LatestStartTime

                            if (checkJson("latestStartTime", BuyShipment) != null && checkJson("date", BuyShipment.getJSONObject("latestStartTime")) != null) {
                                // Retrieving information from Latest Start Time from Json
                                String date_latest_start_t = checkJson("date", BuyShipment.getJSONObject("latestStartTime"));
                                dShipment.setLatestStartTime(date_latest_start_t);

                            } else
                                dShipment.setLatestStartTime("");

                            dShipment.setPerspective(checkJson("perspective", BuyShipment));

                            dShipment.setNumOrderReleases(checkJson("numOrderReleases", BuyShipment));


                            // These distances are not passed through getRoundValue, so they keep
                            // checkJson's two decimals; a value of 12.3456 with unit KM is stored
                            // as 12.35, two spaces and KM.
                            if(checkJson("unloadedDistance",BuyShipment)!=null && checkJson("value",BuyShipment.getJSONObject("unloadedDistance"))!=null) {
                                JSONObject json = BuyShipment.getJSONObject("unloadedDistance");
                                String val = checkJson("value", json) + "  " + checkJson("uomCode", json) ;
                                dShipment.setUnloadedDistance(val);
                            }else
                                dShipment.setUnloadedDistance("");


                            // Built the same way as the unloaded distance, from the loadedDistance
                            // object.
                            if(checkJson("loadedDistance",BuyShipment)!=null && checkJson("value",BuyShipment.getJSONObject("loadedDistance"))!=null) {

                                JSONObject json = BuyShipment.getJSONObject("loadedDistance");
                                String val = checkJson("value", json) + "  " + checkJson("uomCode", json) ;
                                dShipment.setLoadedDistance(val);
                            }else
                                dShipment.setLoadedDistance("");

                            // Ship units and their ship unit lines
                            parseAndLoadShipUnits(BuyShipment, shipment.getShipmentId());

                            // Set when stop 1 has type NFR. The second pass below then lowers each
                            // display number by one and takes the source location from stop 2.
                            Boolean firtsNFR = false;

                            // Stops are rebuilt only when shipmentStop is an array. The old rows
                            // for the shipment are deleted first, each stop is then saved, and a
                            // second pass adjusts every stop once the NFR flag is known.
                            if (BuyShipment.has("shipmentStop") && BuyShipment.get("shipmentStop") instanceof JSONArray){

                                List<ShipmentStop> shipmentStopList = new ArrayList<>();
                                JSONArray shipmentStopArray = BuyShipment.getJSONArray("shipmentStop");
                                ShipmentStop.deleteAll(ShipmentStop.class, "shipment_id=?", dShipment.getShipmentId());

                                for (Integer i = 0; i < shipmentStopArray.length(); i++) {
                                    JSONObject shipmentStopObject = shipmentStopArray.getJSONObject(i);

                                    ShipmentStop shipmentStop = new ShipmentStop();
                                    shipmentStop.setShipmentId(dShipment.getShipmentId());

                                    // An empty or missing stopNum stores 0, and text that is not
                                    // an integer makes Integer.valueOf throw into the outer catch.
                                    if (checkJson("stopNum", shipmentStopObject) != null) {
                                        if (checkJson("stopNum", shipmentStopObject).equalsIgnoreCase("")) {
                                            shipmentStop.setStopNum(0);
                                        } else
                                            shipmentStop.setStopNum(Integer.valueOf(checkJson("stopNum", shipmentStopObject)));
                                    }




                                    // Each of the four times is read from the date field of its
                                    // object, and only when the key holds an object; otherwise
                                    // that time stays unset.
                                    if (shipmentStopObject.has("plannedArrival") && shipmentStopObject.get("plannedArrival") instanceof JSONObject) {
                                        String checkPlannedDate = shipmentStopObject.getJSONObject("plannedArrival").getString("date");
                                        Log.e("checkPlannedDate", "---->"+checkPlannedDate);
                                        shipmentStop.setPlannedArrival(shipmentStopObject.getJSONObject("plannedArrival").getString("date"));
                                    }
                                    if (shipmentStopObject.has("estimatedArrival") && shipmentStopObject.get("estimatedArrival") instanceof JSONObject) {
                                        String checkEstlDate = shipmentStopObject.getJSONObject("estimatedArrival").getString("date");
                                        Log.e("checkPlannedDate", "---->"+checkEstlDate);
                                        shipmentStop.setEstimatedArrival(shipmentStopObject.getJSONObject("estimatedArrival").getString("date"));
                                    }
                                    if (shipmentStopObject.has("plannedDeparture") && shipmentStopObject.get("plannedDeparture") instanceof JSONObject) {
                                        String checkPLANDate = shipmentStopObject.getJSONObject("plannedDeparture").getString("date");
                                        Log.e("checkPlannedDate", "---->"+checkPLANDate);
                                        shipmentStop.setPlannedDeparture(shipmentStopObject.getJSONObject("plannedDeparture").getString("date"));
                                    }
                                    if (shipmentStopObject.has("estimatedDeparture") && shipmentStopObject.get("estimatedDeparture") instanceof JSONObject) {
                                        String checkESTIDate = shipmentStopObject.getJSONObject("estimatedDeparture").getString("date");
                                        Log.e("checkPlannedDate", "---->"+checkESTIDate);
                                        shipmentStop.setEstimatedDeparture(shipmentStopObject.getJSONObject("estimatedDeparture").getString("date"));
                                    }
                                    shipmentStop.setLocationGid(checkJson("locationGid", shipmentStopObject));
                                    shipmentStop.setStopType(checkJson("stopType", shipmentStopObject));
                                    // The value and unit are joined with no space, so 12.5 and KM
                                    // give 12.5KM.
                                    if (shipmentStopObject.get("distFromPrevStop") != null) {

                                        JSONObject loadedDist = new JSONObject();
                                        loadedDist = shipmentStopObject.getJSONObject("distFromPrevStop");
                                        shipmentStop.setDistFromPrevStop(checkJson("value", loadedDist) + checkJson("uomCode", loadedDist));

                                    } else
                                        shipmentStop.setDistFromPrevStop("");

                                    // The first pass only records whether stop 1 is NFR, because
                                    // the display number of every stop depends on that.
                                    if (shipmentStop.getStopNum() == 1 && shipmentStop.getStopType().equalsIgnoreCase("NFR")) {

                                        firtsNFR = true;

                                    }
                                    // In this pass, the stop whose number equals the stop count
                                    // sets the destination whatever its type. The second pass
                                    // replaces it only when that last stop is not NFR.
                                    if(shipmentStop.getStopNum() == shipmentStopArray.length())

                                        dShipment.setDestinationLocationID(shipmentStop.getLocationGid());

                                    // Every downloaded stop starts as not visited, stored as the
                                    // text false.
                                    shipmentStop.setIsVisited("false");
                                    shipmentStop.save();
                                    shipmentStopList.add(shipmentStop);

                                    TLog.d("shipmentStopDJsonObject", "Object Value" + shipmentStopObject.toString());


                                }
                                // For example, stops 1 (NFR), 2 and 3 get display numbers 0, 1 and
                                // 2, take the source from stop 2 and the destination from stop 3.
                                // Without a leading NFR, the numbers stay unchanged and stop 1
                                // gives the source.
                                for (ShipmentStop shipmentStop : shipmentStopList) {

                                    if (firtsNFR) {
                                        shipmentStop.setDisplayStopNum(shipmentStop.getStopNum() - 1);
                                        if (shipmentStop.getStopNum() == 2) {
                                            dShipment.setSourceLocationGID(shipmentStop.getLocationGid());
                                        }

                                    } else {

                                        if (shipmentStop.getStopNum() == 1)
                                            dShipment.setSourceLocationGID(shipmentStop.getLocationGid());
                                        shipmentStop.setDisplayStopNum(shipmentStop.getStopNum());
                                    }
                                    if (shipmentStop.getStopNum() == shipmentStopList.size() && !shipmentStop.getStopType().equalsIgnoreCase("NFR"))
                                        dShipment.setDestinationLocationID(shipmentStop.getLocationGid());

                                    TLog.d("shipmentStopDJsonObject", "Object Value" + shipmentStop.toString());
                                    shipmentStop.save();
                                    // The shipment is saved on each pass, so its source and
                                    // destination are written as they change, and it is saved once
                                    // more when parsing ends.
                                    dShipment.save();

                                }

                            }



                            // Location must be an array here. A single object or a missing key
                            // throws JSONException, which reaches the outer catch, so this
                            // download ends without calling syncDone.
                            JSONArray locationArray=BuyShipment.getJSONArray("Location");
                            for (Integer i = 0; i < locationArray.length(); i++) {
                                JSONObject jsonObject = locationArray.getJSONObject(i);
                                Location dLocation = null;
                                // Locations are shared by gid. An existing row is updated in
                                // place, and its shipment id is overwritten with the shipment
                                // being parsed.
                                if(Location.listAll(Location.class).size()== 0 ||
                                        Location.find(Location.class,"location_gid=?",jsonObject.getString("locationGid")).size() == 0)
                                {
                                    dLocation = new Location();
                                }
                                else

                                    dLocation=Location.find(Location.class,"location_gid=?",jsonObject.getString("locationGid")).get(0);

                                TLog.d("AssignedShipents", "Location : " + jsonObject);



                                dLocation.setShipmentId(shipment.getShipmentId());
                                dLocation.setLocationGid(checkJson("locationGid", jsonObject));
                                dLocation.setLocationName(checkJson("locationName", jsonObject));
                                dLocation.setCity(checkJson("city", jsonObject));
                                dLocation.setCountryCode3Gid(checkJson("countryCode3Gid", jsonObject));
                                dLocation.setTimeZoneGid(checkJson("timeZoneGid", jsonObject));

                                // lat and lon are both required. getDouble throws JSONException
                                // when either is missing or cannot be read as a number.
                                dLocation.setLatitude(jsonObject.getDouble("lat"));
                                dLocation.setLongitude(jsonObject.getDouble("lon"));
                                dLocation.setProvince(checkJson("province", jsonObject));
                                dLocation.setProvinceCode(checkJson("provinceCode", jsonObject));
                                dLocation.setPostalCode(checkJson("postalCode", jsonObject));

                                // geoFence must come out of checkJson as integer text; a value
                                // such as 150.5 makes parseInt throw into the outer catch.
                                if(jsonObject.has("geoFence")){
                                    dLocation.setUnitGeoFence(checkJson("geoFenceUom", jsonObject));
                                    dLocation.setGeoFence(Integer.parseInt(checkJson("geoFence", jsonObject)));
                                }

                                // locationAddress may be plain text, an object holding one
                                // AddressLines object, or an object holding an AddressLines array.
                                if(jsonObject.get("locationAddress")!=null && jsonObject.get("locationAddress") instanceof  String){
                                    dLocation.setAddressLine1(jsonObject.getString("locationAddress"));
                                }
                                else if(isJsonObject(jsonObject,"locationAddress") && jsonObject.getJSONObject("locationAddress").get("AddressLines")!=null && jsonObject.getJSONObject("locationAddress").get("AddressLines") instanceof  JSONObject ){
                                    dLocation.setAddressLine1(jsonObject.getJSONObject("locationAddress").getJSONObject("AddressLines").getString("addressLine"));
                                }
                                else if(isJsonObject(jsonObject,"locationAddress") && jsonObject.getJSONObject("locationAddress").get("AddressLines")!=null && jsonObject.getJSONObject("locationAddress").get("AddressLines") instanceof  JSONArray){
                                    // Only the first two array entries are used, each only when
                                    // its lineSequence is 1 or 2 in that position, and each is
                                    // stored with a comma appended. For example, a first line Dock
                                    // Road is stored as Dock Road followed by a comma. Any later
                                    // entries are ignored.
                                    JSONArray addrLines = jsonObject.getJSONObject("locationAddress").getJSONArray("AddressLines");
                                    for (int j = 0; j < addrLines.length(); j++) {
                                        if (j == 0) {
                                            JSONObject o1 = addrLines.getJSONObject(0);
                                            if (o1.has("lineSequence") && o1.getString("lineSequence").equalsIgnoreCase("1")) {
                                                dLocation.setAddressLine1(o1.getString("addressLine") + ",");
                                            }
                                        }
                                        if (j == 1) {
                                            JSONObject o2 = addrLines.getJSONObject(1);
                                            if (o2.has("lineSequence") && o2.getString("lineSequence").equalsIgnoreCase("2"))
                                                dLocation.setAddressLine2(o2.getString("addressLine") + ",");
                                        }
                                    }
                                }
                                // The location is saved before its contacts are parsed, because
                                // parseContact reads its gid and name.
                                dLocation.save();

                                // This location's contacts are replaced: rows whose location id is
                                // its gid are deleted, and the primary and secondary contacts are
                                // then added again. The listAll test skips the delete when no
                                // contacts are stored at all.
                                if(ShipmentContact.listAll(ShipmentContact.class).size()>0){
                                    ShipmentContact.deleteAll(ShipmentContact.class, "location_id=?", dLocation.getLocationGid());
                                }
                                if(jsonObject.has("primaryContact") && jsonObject.get("primaryContact") instanceof  JSONObject){
                                    JSONObject contact = jsonObject.getJSONObject("primaryContact");
                                    // The type argument is stored in the isPrimaryContact field.
                                    // primaryContact entries get Primary and SecondaryContact
                                    // entries get SecondaryContact.
                                    parseContact(contact, dLocation, "Primary");
                                }
                                else if(jsonObject.has("primaryContact") && jsonObject.get("primaryContact") instanceof  JSONArray){
                                    JSONArray contactArray = jsonObject.getJSONArray("primaryContact");
                                    for(int k=0; k< contactArray.length(); k++){
                                        JSONObject contact = contactArray.getJSONObject(k);
                                        parseContact(contact, dLocation, "Primary");
                                    }
                                }
                                if(jsonObject.has("SecondaryContact") && jsonObject.get("SecondaryContact") instanceof  JSONObject){
                                    JSONObject contact = jsonObject.getJSONObject("SecondaryContact");
                                    parseContact(contact, dLocation, "SecondaryContact");
                                }
                                else if(jsonObject.has("SecondaryContact") && jsonObject.get("SecondaryContact") instanceof  JSONArray){
                                    JSONArray contactArray = jsonObject.getJSONArray("SecondaryContact");
                                    for(int k=0; k< contactArray.length(); k++){
                                        JSONObject contact = contactArray.getJSONObject(k);
                                        parseContact(contact, dLocation, "SecondaryContact");
                                    }
                                }

                            }

                            parsePackegedItems(BuyShipment, shipment.getShipmentId());

                            //Save Shipment
                            dShipment.save();
                            // Reached only after the shipment and all its related rows are
                            // written. This is the only call that advances the ShipmentsAsync
                            // completion count.
                            syncDone.onDownloadComplete();
                        }
                    }


                    else {

                        // A status other than 100 ends the whole sync here, not just this
                        // shipment, and syncDone is not called for it.
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                            progress.cancel();
                        }

                        refreshList();

                        buttonSyncShipments.setEnabled(true);
                    }
                }
                catch (Exception e) {
                    // Any exception from parsing, such as a missing key or a number that cannot be
                    // parsed, ends the sync the same way. Rows written before the failure stay in
                    // the database.
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                        progress.cancel();
                    }
                    refreshList();
                    buttonSyncShipments.setEnabled(true);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one location contact and saves it only when it has a phone key and a first or last
     * name that is not blank. Names and job title reject the literal text null, phones must be
     * non-empty, and gid, email and language are copied whenever present. A JSON error is logged
     * and the contact is dropped.
     */
    private void parseContact(JSONObject jObject, Location dLocation, String type){
        try {
            ShipmentContact shipmentContact = new ShipmentContact();
            shipmentContact.setLocationId(dLocation.getLocationGid());
            shipmentContact.setLocationName(dLocation.getLocationName());

            if(jObject.has("firstName") && !jObject.getString("firstName").equalsIgnoreCase("null"))
                shipmentContact.setFirstName(jObject.getString("firstName"));
            if(jObject.has("lastName") && !jObject.getString("lastName").equalsIgnoreCase("null"))
                shipmentContact.setLastName(jObject.getString("lastName"));
            if(jObject.has("jobTitle") && !jObject.getString("jobTitle").equalsIgnoreCase("null"))
                shipmentContact.setJobTitle(jObject.getString("jobTitle"));
            if(jObject.has("phone1") && jObject.getString("phone1")!=null && !jObject.getString("phone1").equalsIgnoreCase("") )
                shipmentContact.setPhoneNo1(jObject.getString("phone1"));
            if(jObject.has("phone2") &&jObject.getString("phone2")!=null && !jObject.getString("phone2").equalsIgnoreCase(""))
                shipmentContact.setPhoneNo2(jObject.getString("phone2"));
            if(jObject.has("contactGid") && jObject.getString("contactGid")!=null)
                shipmentContact.setContactGid(jObject.getString("contactGid"));
            if(jObject.has("emailAddress") && jObject.getString("emailAddress")!=null)
                shipmentContact.setEmail(jObject.getString("emailAddress"));
            if(jObject.has("languageSpoken") && jObject.getString("languageSpoken")!=null)
                shipmentContact.setLanguage(jObject.getString("languageSpoken"));
            shipmentContact.setIsPrimaryContact(type);
            // A contact with phone1 and only a last name is saved, while one with both names but
            // no phone key is not.
            if((jObject.has("phone1") ||jObject.has("phone2")) && (!shipmentContact.getFirstName().trim().equalsIgnoreCase("") || !shipmentContact.getLastName().trim().equalsIgnoreCase("")))
                shipmentContact.save();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rounds numeric text to one decimal place by scaling by ten. For example, 7.26 becomes 72.6,
     * rounds to 73 and returns 7.3, while 5 returns 5.0. Empty text comes back unchanged, and
     * non-numeric text throws NumberFormatException to the caller.
     */
    String getRoundValue(String value){
        if(!value.equalsIgnoreCase("")){
            double val = Double.parseDouble(value);
            long tempVal = (Math.round(val*10));
            val=tempVal;
            val=  (double) (val/10);
            value="" + val;
        }

        return "" + value;
    }

    /**
     * Inserts one PackedItems row for each PackagedItem entry, whether it is an array or a single
     * object, without looking for existing rows. In the sync path it runs only for shipments that
     * had no local row. Each entry needs both PackagedItemGid and IsHazardous or getString throws,
     * and the catch then stops the loop, so entries after a bad one are skipped while earlier ones
     * stay saved.
     */
    private void parsePackegedItems(JSONObject BuyShipment, String shipmentId){
        try {

            if(checkJson("PackagedItem", BuyShipment)!=null && BuyShipment.get("PackagedItem") instanceof JSONArray){
                JSONArray jsonArray = BuyShipment.getJSONArray("PackagedItem");
                for(int i=0; i< jsonArray.length(); i++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    if(object.get("PackagedItemGid")!=null) {
                        String packGid = object.getString("PackagedItemGid");
                        String isHazardous = object.getString("IsHazardous");
                        PackedItems packItem = new PackedItems();
                        packItem.setIsHazardous(isHazardous);
                        packItem.setPackagedItemGid(packGid);
                        packItem.setShipmentId(shipmentId);
                        packItem.save();
                    }
                }
            }else if(checkJson("PackagedItem", BuyShipment)!=null && BuyShipment.get("PackagedItem") instanceof JSONObject){
                JSONObject object = BuyShipment.getJSONObject("PackagedItem");
                if(object.get("PackagedItemGid")!=null) {
                    String packGid = object.getString("PackagedItemGid");
                    String isHazardous = object.getString("IsHazardous");
                    PackedItems packItem = new PackedItems();
                    packItem.setIsHazardous(isHazardous);
                    packItem.setPackagedItemGid(packGid);
                    packItem.setShipmentId(shipmentId);
                    packItem.save();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false both when the key is missing, since get throws and the catch answers false,
     * and when the value is of any type other than JSONObject.
     */
    public boolean isJsonObject (JSONObject jsonObject,String key) {
        try {
            return jsonObject.get(key) instanceof JSONObject;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Inserts or updates ShipmentUnit rows from sShipUnit, matched by unit gid and shipment id,
     * together with their ShipUnitLine rows, matched by unit gid, shipment id and line number.
     * sShipUnit and each unit's sShipUnitLine may be arrays or single objects. Every exception is
     * caught here, so a bad unit stops the remaining units but getShipment carries on with the
     * shipment.
     */
    private void parseAndLoadShipUnits(JSONObject buyShipmentRes, String shipmentId) {
        // Shipment Unit Information

        try {
            if (checkJson("sShipUnit", buyShipmentRes) != null && buyShipmentRes.get("sShipUnit") instanceof JSONArray) {
                JSONArray shipUnitArray = buyShipmentRes.getJSONArray("sShipUnit");
                for (Integer i = 0; i < shipUnitArray.length(); i++) {
                    JSONObject shipUnitObjectForShipmentUnit = shipUnitArray.getJSONObject(i);
                    ShipmentUnit shipmentUnit = null;
                    if (ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"), shipmentId).size() != 0) {
                        shipmentUnit = ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"), shipmentId).get(0);
                    } else {
                        shipmentUnit = new ShipmentUnit();
                        shipmentUnit.setShipmentId(shipmentId);
                    }
                    shipmentUnit.setShipUnitCount(checkJson("shipUnitCount", shipUnitObjectForShipmentUnit));
                    // The planned count seeds the actual counts at pickup and at drop. An empty or
                    // non-integer shipUnitCount makes Integer.valueOf throw, which stops unit
                    // parsing at this unit.
                    shipmentUnit.setActualCountAtDrop(Integer.valueOf(shipmentUnit.getShipUnitCount()));
                    shipmentUnit.setActualCountAtPickUp(Integer.valueOf(shipmentUnit.getShipUnitCount()));

                    if (shipUnitObjectForShipmentUnit.get("sShipUnitGid") != null) {


                        shipmentUnit.setShipUnitGid(shipUnitObjectForShipmentUnit.getString("sShipUnitGid"));
                        shipmentUnit.setShipFrom(checkJson("shipFrom", shipUnitObjectForShipmentUnit));
                        shipmentUnit.setShipTo(checkJson("shipTo", shipUnitObjectForShipmentUnit));
                        shipmentUnit.setTransportHandlingUnitGid(checkJson("transportHandlingUnitGid", shipUnitObjectForShipmentUnit));

                        // unitLength, unitWidth, unitHeight, totalWeight, totalVolume and
                        // totalGrossVolume are all required objects, and getJSONObject throws if
                        // any is missing. The dimensions keep checkJson's text, while the weights
                        // and volumes are rounded again to one decimal.
                        JSONObject JSON_UNIT_LEN = shipUnitObjectForShipmentUnit.getJSONObject("unitLength");
                        String unitLength = checkJson("value", JSON_UNIT_LEN) + " " + checkJson("uomCode", JSON_UNIT_LEN);
                        shipmentUnit.setUnitLength(unitLength);

                        JSONObject JSON_UNIT_WID = shipUnitObjectForShipmentUnit.getJSONObject("unitWidth");
                        String unitWidth = checkJson("value", JSON_UNIT_WID) + " " + checkJson("uomCode", JSON_UNIT_WID);
                        shipmentUnit.setUnitWidth(unitWidth);

                        JSONObject JSON_UNIT_HEI = shipUnitObjectForShipmentUnit.getJSONObject("unitHeight");
                        String unitHeight = checkJson("value", JSON_UNIT_HEI) + " " + checkJson("uomCode", JSON_UNIT_HEI);
                        shipmentUnit.setUnitHeight(unitHeight);

                        JSONObject JSON_TOTAL_WEIGHT = shipUnitObjectForShipmentUnit.getJSONObject("totalWeight");
                        String totalWeight = getRoundValue(checkJson("value", JSON_TOTAL_WEIGHT)) + " " + checkJson("uomCode", JSON_TOTAL_WEIGHT);
                        shipmentUnit.setTotalWeight(totalWeight);

                        JSONObject JSON_TOTAL_VOLUME = shipUnitObjectForShipmentUnit.getJSONObject("totalVolume");
                        String totalVolume = getRoundValue(checkJson("value", JSON_TOTAL_VOLUME)) + " " + checkJson("uomCode", JSON_TOTAL_VOLUME);
                        shipmentUnit.setTotalVolume(totalVolume);

                        JSONObject JSON_TOTAL_GROSS_VOLUME = shipUnitObjectForShipmentUnit.getJSONObject("totalGrossVolume");
                        String totalGrossVolume = getRoundValue(checkJson("value", JSON_TOTAL_GROSS_VOLUME)) + " " + checkJson("uomCode", JSON_TOTAL_GROSS_VOLUME);
                        shipmentUnit.setTotalGrossVolume(totalGrossVolume);

                        if (checkJson("sShipUnitLine", shipUnitObjectForShipmentUnit) != null) {

                            if (shipUnitObjectForShipmentUnit.get("sShipUnitLine") instanceof JSONArray) {

                                JSONArray shipmentUnitArray = shipUnitObjectForShipmentUnit.getJSONArray("sShipUnitLine");
                                for (int j = 0; j < shipmentUnitArray.length(); j++) {

                                    JSONObject shipUnitObject = shipmentUnitArray.getJSONObject(j);

                                    ShipUnitLine shipUnitLine = null;
                                    // A line is looked up by the unit's gid, the shipment id and
                                    // sShipUnitLineNo, so a line that is synced again updates the
                                    // same row. A new line gets type PLANNED and the unit's gid as
                                    // its ship_unit_id, which is the same value this query
                                    // matches.
                                    if (ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"), shipmentId, checkJson("sShipUnitLineNo", shipUnitObject)).size()!=0 ) {
                                        shipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"),shipmentId, checkJson("sShipUnitLineNo", shipUnitObject)).get(0);
                                    } else {
                                        shipUnitLine = new ShipUnitLine();
                                        shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", shipUnitObject));
                                        shipUnitLine.setShipUnitId(shipmentUnit.getShipUnitGid());
                                        shipUnitLine.setShipmentId(shipmentId);
                                        shipUnitLine.setType("PLANNED");
                                    }

                                    shipUnitLine.setItemDescription(checkJson("ItemDescription", shipUnitObject));
                                    shipUnitLine.setUom(checkJson("UOM", shipUnitObject));
                                    shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", shipUnitObject));
                                    shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", shipUnitObject));
                                    shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", shipUnitObject));
                                    shipUnitLine.setOrLineGid(checkJson("orLineGid", shipUnitObject));
                                    shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", shipUnitObject));
                                    shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount", shipUnitObject));
                                    // The actual packaged item counts at pickup and drop start
                                    // equal to the planned count, and the actual THU counts start
                                    // at 0. A packagedItemCount that is not an integer throws and
                                    // ends unit parsing.
                                    shipUnitLine.setActualPackagedItemCountAtPickUp(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                                    shipUnitLine.setActualPackagedItemCountAtDrop(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                                    shipUnitLine.setActualThuAtPickUp(0);
                                    shipUnitLine.setActualThuAtDrop(0);
                                    shipUnitLine.save();
                                }
                                TLog.d("AssignedShipents", "ShipUnitLines : " + shipUnitArray.toString());
                            } else if (shipUnitObjectForShipmentUnit.get("sShipUnitLine") instanceof JSONObject) {
                                ShipUnitLine shipUnitLine = null;
                                JSONObject shipUnitObject = shipUnitObjectForShipmentUnit.getJSONObject("sShipUnitLine");

                                if (ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"),shipmentId, checkJson("sShipUnitLineNo", shipUnitObject)).size()!=0 ) {
                                    shipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"),shipmentId, checkJson("sShipUnitLineNo", shipUnitObject)).get(0);
                                } else {
                                    shipUnitLine = new ShipUnitLine();
                                    shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", shipUnitObject));
                                    shipUnitLine.setShipUnitId(shipmentUnit.getShipUnitGid());
                                    shipUnitLine.setShipmentId(shipmentId);
                                    shipUnitLine.setType("PLANNED");

                                }

                                shipUnitLine.setUom(checkJson("UOM", shipUnitObject));

                                shipUnitLine.setItemDescription(checkJson("ItemDescription", shipUnitObject));
                                shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", shipUnitObject));
                                shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", shipUnitObject));
                                shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", shipUnitObject));
                                shipUnitLine.setOrLineGid(checkJson("orLineGid", shipUnitObject));
                                shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", shipUnitObject));
                                shipUnitLine.setActualPackagedItemCountAtPickUp(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                                shipUnitLine.setActualPackagedItemCountAtDrop(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                                shipUnitLine.setActualThuAtPickUp(0);
                                shipUnitLine.setActualThuAtDrop(0);
                                shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount", shipUnitObject));
                                shipUnitLine.save();
                            }
                        }

                        // The unit is saved after its lines.
                        shipmentUnit.save();
                    }


                }
            }


            else if(checkJson("sShipUnit", buyShipmentRes) != null && buyShipmentRes.get("sShipUnit") instanceof JSONObject) {
                // Applies the same steps as the array branch to a single sShipUnit object.
                ShipmentUnit shipmentUnit = null;

                JSONObject shipUnitObjectForShipmentUnit = buyShipmentRes.getJSONObject("sShipUnit");
                if (ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"), shipmentId).size() != 0) {
                    shipmentUnit = ShipmentUnit.find(ShipmentUnit.class, "ship_unit_gid=? and shipment_id=? ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"), shipmentId).get(0);
                } else {
                    shipmentUnit = new ShipmentUnit();
                    shipmentUnit.setShipmentId(shipmentId);
                }
                shipmentUnit.setShipUnitCount(checkJson("shipUnitCount", shipUnitObjectForShipmentUnit));
                shipmentUnit.setActualCountAtDrop(Integer.valueOf(shipmentUnit.getShipUnitCount()));
                shipmentUnit.setActualCountAtPickUp(Integer.valueOf(shipmentUnit.getShipUnitCount()));

                if (shipUnitObjectForShipmentUnit.get("sShipUnitGid") != null) {
                    shipmentUnit.setShipUnitGid(shipUnitObjectForShipmentUnit.getString("sShipUnitGid"));

                    if (checkJson("shipFrom", shipUnitObjectForShipmentUnit) != null)
                        shipmentUnit.setShipFrom(checkJson("shipFrom", shipUnitObjectForShipmentUnit));
                    else
                        shipmentUnit.setShipFrom("");
                    if (checkJson("shipTo", shipUnitObjectForShipmentUnit) != null)
                        shipmentUnit.setShipTo(checkJson("shipTo", shipUnitObjectForShipmentUnit));
                    else
                        shipmentUnit.setShipTo("");
                    shipmentUnit.setTransportHandlingUnitGid(checkJson("transportHandlingUnitGid", shipUnitObjectForShipmentUnit));

                    JSONObject JSON_UNIT_LEN = shipUnitObjectForShipmentUnit.getJSONObject("unitLength");
                    String unitLength = checkJson("value", JSON_UNIT_LEN) + " " + checkJson("uomCode", JSON_UNIT_LEN);
                    shipmentUnit.setUnitLength(unitLength);

                    JSONObject JSON_UNIT_WID = shipUnitObjectForShipmentUnit.getJSONObject("unitWidth");
                    String unitWidth = checkJson("value", JSON_UNIT_WID) + " " + checkJson("uomCode", JSON_UNIT_WID);
                    shipmentUnit.setUnitWidth(unitWidth);

                    JSONObject JSON_UNIT_HEI = shipUnitObjectForShipmentUnit.getJSONObject("unitHeight");
                    String unitHeight = checkJson("value", JSON_UNIT_HEI) + " " + checkJson("uomCode", JSON_UNIT_HEI);
                    shipmentUnit.setUnitHeight(unitHeight);

                    JSONObject JSON_TOTAL_WEIGHT = shipUnitObjectForShipmentUnit.getJSONObject("totalWeight");
                    String totalWeight = getRoundValue(checkJson("value", JSON_TOTAL_WEIGHT)) + " " + checkJson("uomCode", JSON_TOTAL_WEIGHT);
                    shipmentUnit.setTotalWeight(totalWeight);

                    JSONObject JSON_TOTAL_VOLUME = shipUnitObjectForShipmentUnit.getJSONObject("totalVolume");
                    String totalVolume = getRoundValue(checkJson("value", JSON_TOTAL_VOLUME)) + " " + checkJson("uomCode", JSON_TOTAL_VOLUME);
                    shipmentUnit.setTotalVolume(totalVolume);

                    JSONObject JSON_TOTAL_GROSS_VOLUME = shipUnitObjectForShipmentUnit.getJSONObject("totalGrossVolume");
                    String totalGrossVolume = getRoundValue(checkJson("value", JSON_TOTAL_GROSS_VOLUME)) + " " + checkJson("uomCode", JSON_TOTAL_GROSS_VOLUME);
                    shipmentUnit.setTotalGrossVolume(totalGrossVolume);

                    if (checkJson("sShipUnitLine", shipUnitObjectForShipmentUnit) != null) {

                        if (shipUnitObjectForShipmentUnit.get("sShipUnitLine") instanceof JSONArray) {

                            JSONArray shipmentUnitArray = shipUnitObjectForShipmentUnit.getJSONArray("sShipUnitLine");
                            for (int j = 0; j < shipmentUnitArray.length(); j++) {

                                JSONObject shipUnitObject = shipmentUnitArray.getJSONObject(j);

                                ShipUnitLine shipUnitLine = null;
                                if (ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"),shipmentId, checkJson("sShipUnitLineNo", shipUnitObject)).size()!=0 ) {
                                    shipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"),shipmentId, checkJson("sShipUnitLineNo", shipUnitObject)).get(0);
                                } else {
                                    shipUnitLine = new ShipUnitLine();
                                    shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", shipUnitObject));
                                    shipUnitLine.setShipUnitId(shipmentUnit.getShipUnitGid());
                                    shipUnitLine.setShipmentId(shipmentId);
                                    shipUnitLine.setType("PLANNED");

                                }
                                shipUnitLine.setUom(checkJson("UOM", shipUnitObject));
                                shipUnitLine.setItemDescription(checkJson("ItemDescription", shipUnitObject));
                                shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", shipUnitObject));
                                shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", shipUnitObject));
                                shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", shipUnitObject));
                                shipUnitLine.setOrLineGid(checkJson("orLineGid", shipUnitObject));
                                shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", shipUnitObject));
                                shipUnitLine.setActualPackagedItemCountAtPickUp(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                                shipUnitLine.setActualPackagedItemCountAtDrop(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                                shipUnitLine.setActualThuAtPickUp(0);
                                shipUnitLine.setActualThuAtDrop(0);
                                shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount", shipUnitObject));
                                shipUnitLine.save();
                            }

                        } else if (checkJson("sShipUnitLine", shipUnitObjectForShipmentUnit) != null && shipUnitObjectForShipmentUnit.get("sShipUnitLine") instanceof JSONObject) {

                            ShipUnitLine shipUnitLine = null;
                            JSONObject shipUnitObject = shipUnitObjectForShipmentUnit.getJSONObject("sShipUnitLine");

                            if (ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"), shipmentId,checkJson("sShipUnitLineNo", shipUnitObject)).size()!=0)
                            {
                                shipUnitLine = ShipUnitLine.findWithQuery(ShipUnitLine.class, " select * from ship_unit_line where ship_unit_id=? and shipment_id = ? and s_ship_unit_line_no=?  ", shipUnitObjectForShipmentUnit.getString("sShipUnitGid"), shipmentId,checkJson("sShipUnitLineNo", shipUnitObject)).get(0);
                            }
                            else
                            {
                                shipUnitLine = new ShipUnitLine();
                                shipUnitLine.setsShipUnitLineNo(checkJson("sShipUnitLineNo", shipUnitObject));
                                shipUnitLine.setShipUnitId(shipmentUnit.getShipUnitGid());
                                shipUnitLine.setShipmentId(shipmentId);
                                shipUnitLine.setType("PLANNED");

                            }

                            shipUnitLine.setUom(checkJson("UOM", shipUnitObject));
                            shipUnitLine.setItemDescription(checkJson("ItemDescription", shipUnitObject));
                            shipUnitLine.setCustomerOrderNo(checkJson("CustomerOrderNo", shipUnitObject));
                            shipUnitLine.setPackagedItemGid(checkJson("packagedItemGid", shipUnitObject));
                            shipUnitLine.setOrderReleaseGid(checkJson("orderReleaseGid", shipUnitObject));
                            shipUnitLine.setOrLineGid(checkJson("orLineGid", shipUnitObject));
                            shipUnitLine.setPackagedItemCount(checkJson("packagedItemCount", shipUnitObject));
                            shipUnitLine.setActualPackagedItemCountAtPickUp(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                            shipUnitLine.setActualPackagedItemCountAtDrop(Integer.valueOf(shipUnitLine.getPackagedItemCount()));
                            shipUnitLine.setActualThuAtPickUp(0);
                            shipUnitLine.setActualThuAtDrop(0);
                            shipUnitLine.setPackagingUnitCount(checkJson("packagingUnitCount", shipUnitObject));
                            shipUnitLine.save();

                        }

                    }

                    shipmentUnit.save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a value as text and never returns null. Strings are trimmed, doubles are rounded to
     * two decimals, and integers, arrays and objects become their text. A missing key, a JSON
     * error or any other type, such as a Long, a Boolean or JSON null, gives the empty string.
     */
    private String checkJson(String value,JSONObject json){


        if (json.has(value) ) {
            String retStr = "";
            try {
                if (json.get(value) != null && json.get(value) instanceof String)
                    return json.getString(value).trim();
                else if (json.get(value) != null && json.get(value) instanceof Double)
                {
                    // Rounds by scaling by 100, so 3.14159 becomes 314.159, rounds to 314 and
                    // returns 3.14; a whole double such as 5.0 returns 5.0.
                    long tempValue = Math.round(json.getDouble(value) *100);
                    double temp = tempValue;
                    temp = (double) temp / (double) 100;
                    return String.valueOf(temp);
                }
                else if (json.get(value) != null && json.get(value) instanceof Integer)
                    return String.valueOf(json.getInt(value));
                else if (json.get(value) != null && json.get(value) instanceof JSONArray)
                    return json.getJSONArray(value).toString();
                else if (json.get(value) != null && json.get(value) instanceof JSONObject)
                    return json.getJSONObject(value).toString();

                return retStr;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }


    /**
     * Deletes every PENDING shipment together with its stops, authorizations, shipment contacts,
     * packed items, ship units and ship unit lines. Shipments in other statuses such as ACCEPTED
     * are kept, and Location rows are not deleted. It always returns true.
     */
    public Boolean purgeShipments(){

        List<Shipment> shipmentList =  Shipment.find(Shipment.class, "status=?",  "PENDING");

        for(Shipment shipment : shipmentList){

            // Each shipment's child rows are deleted by shipment id before the shipment row
            // itself.
            ShipmentStop.deleteAll(ShipmentStop.class, "shipment_id=?", shipment.getShipmentId());
            AuthorizationTable.deleteAll(AuthorizationTable.class, "shipment_id=?", shipment.getShipmentId());
            ShipmentContact.deleteAll(ShipmentContact.class, "shipment_id=?", shipment.getShipmentId());
            PackedItems.deleteAll(PackedItems.class, "shipment_id=?", shipment.getShipmentId());
            ShipmentUnit.deleteAll(ShipmentUnit.class, "shipment_id=?", shipment.getShipmentId());
            ShipUnitLine.deleteAll(ShipUnitLine.class, "shipment_id=?", shipment.getShipmentId());
            List<ShipmentStop> shipmentStops = ShipmentStop.find(ShipmentStop.class, "shipment_id=?", shipment.getShipmentId());
            for(ShipmentStop sp : shipmentStops){
                ShipmentContact.deleteAll(ShipmentContact.class, "location_id=?", sp.getLocationGid());
            }

            Shipment.delete(shipment);
        }


        return true;
    }

    /**
     * The callback that getShipment uses to tell ShipmentsAsync that one shipment and all its rows
     * have been saved.
     */
    interface SyncDone{

        public void onDownloadComplete();
    }

    /**
     * Issues one getShipment request for each queued shipment and counts the completions. When
     * done equals total, it refreshes the list, reports the count and enables the button.
     * doInBackground returns once the requests are issued, not when they finish.
     */
    private class ShipmentsAsync extends AsyncTask<Void, String, Integer> {

        /**
         * total is read from the queue before any request is issued, and done counts SyncDone
         * calls. If a download fails, done stays below total and that download's error path has
         * already ended the sync.
         */
        int total = 0;
        int done = 0;


        @Override
        protected Integer doInBackground(Void... params) {

            total = shipmentsToDownload.size();

            for(int i =0; i< shipmentsToDownload.size(); i++){
                // Each shipment gets its own callback, and the last one to finish is recognised
                // only by done reaching total.
                final Shipment shipment1 = shipmentsToDownload.get(i);
                //Network call to get shipments
                getShipment(shipment1, new SyncDone() {
                    @Override
                    public void onDownloadComplete() {
                        done++;
                        // Shown again on each completion, so the dialog stays up until refreshList
                        // closes it at the end.
                        progress.show();
                        TLog.e("MainACTIVITY total : " + total, " done : " + done);
                        if(done == total){
                            // refreshList closes the dialog here, because the new PENDING
                            // shipments make the list non-empty.
                            refreshList();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // The count is read before shipmentsToDownload is cleared below. With three new
                            // shipments, for example, 3 is appended to the new_shipments text.
                            builder.setMessage(getActivity().getString(R.string.new_shipments)+shipmentsToDownload.size());
                            builder.setPositiveButton(R.string.ok, null);
                            shipmentsToDownload.clear();
                            builder.create().show();
                            buttonSyncShipments.setEnabled(true);
                        }
                    }
                });
            }

            // The result is not used; onPostExecute checks total instead.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs once the loop has issued its requests, which can be before any of them has
            // completed. With nothing queued the sync ends here; otherwise the completion or
            // error paths close the dialog and re-enable the button.
            if (total == 0) {
                refreshList();
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                buttonSyncShipments.setEnabled(true);
            }

        }

    }
}
