/*
 * Shows the carrier's current shipments from the local database and keeps them in step with the
 * server along two paths. updateStatusAll posts the ids of CURRENT shipments to the
 * getEnrouteStatus endpoint and writes back routing and trip status. getCarrierActiveShipments
 * pulls the carrier's active shipments through Retrofit and inserts or updates the matching rows.
 * Both paths end in updateViewStatus, which recounts the status totals and calls updateList to
 * rebuild the list; updateList also dismisses the shared progress dialog. onAttach must set
 * parentActivity before onCreateView, which uses it for the layout manager and the adapter.
 */
package com.galvirix.ilm.newpark.carrier.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.carrier.activities.CarrierActivity;
import com.galvirix.ilm.newpark.carrier.adapters.ShipmentRecyclerAdapter;
import com.galvirix.ilm.newpark.fleet_driver.services.NetworkService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CurrentShipmentsFragment extends Fragment {

    /**
     * Totals for three routing states, set only by updateViewStatus.
     */
    private TextView enRouteCountTv;
    private TextView notStartedCountTv;
    private TextView delayedCountTv;

    /**
     * First stored Carrier row, which supplies the domain, the server URLs and the auth code for
     * every request made here.
     */
    private Carrier carrier;
    private TextView noShipments;
    /**
     * Reassigned by updateList and updateStatusAll; the status callback reads this field when the
     * reply arrives, not when the request was sent.
     */
    private List<Shipment> shipmentList = new ArrayList<>();
    private RecyclerView carrierShipmentsList;
    private LinearLayoutManager llm;
    private CarrierActivity parentActivity;
    /**
     * Shown only by the sync button. It is closed by updateList, by the early return in
     * updateStatusAll, by the sync failure paths and by onDestroyView.
     */
    private ProgressDialog progressDialog;

    public CurrentShipmentsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carrier_current_shipments, container, false);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.current_shipments_refresh_list);
        // The posted call below repeats this reset once the view's queued work runs, so the
        // spinner is off when the screen first appears.
        refreshLayout.setRefreshing(false);
        noShipments = (TextView) rootView.findViewById(R.id.text_no_current_shipments);
        // Needs at least one stored Carrier row; get(0) throws on an empty table.
        carrier = Carrier.listAll(Carrier.class).get(0);
        carrierShipmentsList = (RecyclerView) rootView.findViewById(R.id.listView_current_shipments_carrier);
        // parentActivity is already set here because onAttach runs before onCreateView.
        llm = new LinearLayoutManager(parentActivity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        notStartedCountTv = (TextView) rootView.findViewById(R.id.not_started_tv);
        enRouteCountTv = (TextView) rootView.findViewById(R.id.enroute_tv);
        delayedCountTv = (TextView) rootView.findViewById(R.id.delayed_tv);
        refreshLayout.post(() -> refreshLayout.setRefreshing(false));
        refreshLayout.setOnRefreshListener(() ->
        {
            // The spinner is hidden at once rather than at completion; the counts change only when
            // updateStatusAll's reply arrives.
            refreshLayout.setRefreshing(false);
            updateStatusAll();
        });
        // Not cancelable, so only code can close it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait..");
        progressDialog.setCancelable(false);

        // Local rows are shown at once, then counted (which relists them), then refreshed from the
        // server in the background.
        updateList();
        updateViewStatus();
        updateStatusAll();

        // The dialog stays up until the sync ends: on success through updateViewStatus and
        // updateList, otherwise through the dismiss calls in the callback.
        rootView.findViewById(R.id.button_sync_active_shipments).setOnClickListener(v -> {
            progressDialog.show();
            getCarrierActiveShipments();
        });

        return rootView;
    }

    /**
     * Counts every stored shipment, not only CURRENT ones, whose routing status is the carrier
     * domain plus a fixed suffix; for domain "ABC" the en-route key is "ABC.ENROUTE_ENROUTE". The
     * activity is then told through updateCount, and the list is rebuilt.
     */
    private void updateViewStatus() {
        List<Shipment> notStarted = Shipment.find(Shipment.class, "routing_status=?  ", carrier.getDomain() + ".ENROUTE_NOT STARTED");
        notStartedCountTv.setText(String.valueOf(notStarted.size()));
        List<Shipment> enroute = Shipment.find(Shipment.class, "routing_status=?  ", carrier.getDomain() + ".ENROUTE_ENROUTE");
        enRouteCountTv.setText(String.valueOf(enroute.size()));
        List<Shipment> delayed = Shipment.find(Shipment.class, "routing_status=?  ", carrier.getDomain() + ".ENROUTE_DELAYED");
        delayedCountTv.setText(String.valueOf(delayed.size()));

        parentActivity.updateCount();

        updateList();
    }

    /**
     * Builds a new adapter from a fresh query on each call; rows come newest start_time first.
     */
    public void updateList() {
        shipmentList.clear();
        shipmentList = Shipment.findWithQuery(Shipment.class, "select * from shipment where status = 'CURRENT' order by start_time desc");
        ShipmentRecyclerAdapter shipmentRecyclerAdapter = new ShipmentRecyclerAdapter(parentActivity, shipmentList, "active");
        carrierShipmentsList.setLayoutManager(llm);
        carrierShipmentsList.setAdapter(shipmentRecyclerAdapter);
        // An empty result swaps the list for the placeholder text.
        if (shipmentList.size() == 0) {
            noShipments.setVisibility(View.VISIBLE);
            carrierShipmentsList.setVisibility(View.GONE);
        } else {
            noShipments.setVisibility(View.GONE);
            carrierShipmentsList.setVisibility(View.VISIBLE);
        }
        // Because every success path ends here, this is where a sync's progress dialog closes.
        progressDialog.dismiss();
    }

    /**
     * Returns early when offline or when there are no CURRENT shipments. On that path neither
     * updateViewStatus nor invalidateOptionsMenu runs.
     */
    private void updateStatusAll() {
        shipmentList = Shipment.find(Shipment.class, "status=?", "CURRENT");

        if (!SessionManager.isOnline(parentActivity) || shipmentList.size() == 0) {
            progressDialog.dismiss();
            return;
        }

        // Reaching this line means at least one current shipment exists.
        noShipments.setVisibility(View.GONE);

        HashMap<String, String> params = new HashMap<>();
        // Appending "" turns a null URL into the text "null" instead of storing null.
        params.put("otm_url", carrier.getOtmUrl() + "");
        params.put("otm_auth", carrier.getOtmAuthCode64());

        // Request shape, for ids A and B: {"SHIPMENTS":{"SHIPMENT_ID":["A","B"]}}.
        JSONObject xml2sql = new JSONObject();
        JSONArray shipArray = new JSONArray();
        try {
            for (Shipment shipment : shipmentList) {
                shipArray.put(shipment.getShipmentId());
            }
            JSONObject shipments = new JSONObject();
            shipments.put("SHIPMENT_ID", shipArray);
            xml2sql.put("SHIPMENTS", shipments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("JSON", xml2sql.toString());

        // The reply is handled in the callback. The method itself returns straight after the
        // request is handed to the handler.
        TSNetworkHandler.getInstance(parentActivity).getResponse(carrier.getMobileServerUrl() + "/otm/getEnrouteStatus", params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {
            @Override
            public void handleResponse(TSNetworkHandler.TSResponse response) {
                // Updates are applied only for a non-null body with status 100. updateViewStatus
                // below runs in every case, so the counts and the list are refreshed even after an
                // error.
                if (response.response != null && response.status == 100) {
                    try {
                        JSONObject resp = new JSONObject(response.response);

                        // SHIPMENTS comes back as an array for several shipments and as a single object for one
                        if (resp.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHIPMENTS") instanceof JSONArray) {
                            // Each reply entry is checked against every current shipment. Entries
                            // without SHIPMENT_ID are skipped, and the match uses getShipmentXId
                            // case-insensitively.
                            JSONArray shipmentsNew = resp.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONArray("SHIPMENTS");
                            for (int i = 0; i < shipmentsNew.length(); i++) {
                                for (Shipment shipment : shipmentList) {
                                    if (shipmentsNew.getJSONObject(i).has("SHIPMENT_ID") && shipment.getShipmentXId().equalsIgnoreCase(shipmentsNew.getJSONObject(i).getString("SHIPMENT_ID"))) {
                                        // A matched entry without STATUS throws here. The catch
                                        // below then stops the remaining entries, and rows saved
                                        // earlier keep their changes.
                                        String status = shipmentsNew.getJSONObject(i).getString("STATUS");
                                        shipment.setRoutingStatus(status);
                                        // A status such as "ABC.ENROUTE_COMPLETED" collapses to
                                        // "COMPLETED" for both fields. The shipment then leaves
                                        // the CURRENT list and shows up in the past-shipments
                                        // query.
                                        if (status.contains("COMPLETED")) {
                                            shipment.setRoutingStatus("COMPLETED");
                                            shipment.setStatus("COMPLETED");
                                        }
                                        if (shipmentsNew.getJSONObject(i).has("TRIP_STATUS"))
                                            shipment.setTripStatus(shipmentsNew.getJSONObject(i).getString("TRIP_STATUS"));
                                        shipment.save();
                                    }
                                }
                            }
                        } else if (resp.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHIPMENTS") instanceof JSONObject) {
                            // The same update rules as the array branch, applied to one shipment.
                            JSONObject shipObj = resp.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("SHIPMENTS");
                            if (shipObj.has("SHIPMENT_ID")) {
                                for (Shipment shipment : shipmentList) {
                                    if (shipment.getShipmentXId().equalsIgnoreCase(shipObj.getString("SHIPMENT_ID"))) {
                                        String status = shipObj.getString("STATUS");
                                        shipment.setRoutingStatus(status);
                                        if (status.contains("COMPLETED")) {
                                            shipment.setRoutingStatus("COMPLETED");
                                            shipment.setStatus("COMPLETED");
                                        }
                                        if (shipObj.has("TRIP_STATUS"))
                                            shipment.setTripStatus(shipObj.getString("TRIP_STATUS"));
                                        shipment.save();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                updateViewStatus();
            }
        });
        // Runs as soon as the request is queued, before any reply.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Sends {"DOMAIN": domain, "USER_ID": user name} together with the OTM URL and the trimmed
     * auth code. Each returned shipment becomes a CURRENT row.
     */
    private void getCarrierActiveShipments() {
        JsonObject object = new JsonObject();
        object.addProperty("DOMAIN", carrier.getDomain());
        object.addProperty("USER_ID", carrier.getUserName());

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Read timeout is 600 s and connect timeout is 120 s.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(600, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(carrier.getMobileServerUrl() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();

        NetworkService networkService = retrofit.create(NetworkService.class);

        Call<JsonObject> call = networkService.getCarrierActiveShipments(carrier.getOtmUrl(), carrier.getOtmAuthCode64().trim(), object);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        // The Gson body is reserialized and parsed again with org.json. A missing
                        // wrapper object throws JSONException, which closes the dialog below.
                        JSONObject jsonObj = new JSONObject(response.body().toString());
                        // If SHIPMENTS is neither an array nor an object, this stays empty. The
                        // loop then does nothing, but updateViewStatus still runs.
                        JSONArray jsonShipments = new JSONArray();

                        // SHIPMENTS comes back as an array for several shipments and as a single object for one
                        if (jsonObj.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHIPMENTS") instanceof JSONArray)
                            jsonShipments = jsonObj.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONArray("SHIPMENTS");
                        else if (jsonObj.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHIPMENTS") instanceof JSONObject)
                            jsonShipments.put(jsonObj.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHIPMENTS"));

                        Log.d("CurrentShipment", "jsonShipments" + jsonShipments.length());

                        for (int i = 0; i < jsonShipments.length(); i++) {
                            JSONObject eachShipment = jsonShipments.getJSONObject(i);
                            // Entries without SHIPMENT_GID are skipped.
                            if (eachShipment.has("SHIPMENT_GID")) {
                                Shipment shipment;
                                // Reuses the first stored row with this id, else makes a new one,
                                // so repeated syncs update rows rather than duplicating them.
                                List<Shipment> tempList = Shipment.find(Shipment.class, "shipment_id=?", eachShipment.getString("SHIPMENT_GID"));
                                if (tempList.size() > 0)
                                    shipment = tempList.get(0);
                                else
                                    shipment = new Shipment();
                                shipment.setShipmentId(eachShipment.getString("SHIPMENT_GID"));
                                // Forced to CURRENT, so a row stored earlier as COMPLETED or
                                // DECLINED goes back to the current list if the server still lists
                                // it.
                                shipment.setStatus("CURRENT");
                                if (eachShipment.has("I_TRANSACTION_NO"))
                                    shipment.setTransactionNo(eachShipment.getString("I_TRANSACTION_NO"));
                                if (eachShipment.has("SERVPROV_GID"))
                                    shipment.setServProvGid(eachShipment.getString("SERVPROV_GID"));
                                // DRIVER fills both the GID and the name with the same value. When
                                // it is absent, the driver fields are cleared, so a removal on the
                                // server is mirrored here.
                                if (eachShipment.has("DRIVER")) {
                                    shipment.setDriverGID(eachShipment.getString("DRIVER"));
                                    shipment.setDriverAssigned(true);
                                    shipment.setDriverName(eachShipment.getString("DRIVER"));
                                } else {
                                    shipment.setDriverGID(null);
                                    shipment.setDriverAssigned(false);
                                    shipment.setDriverName(null);
                                }
                                // Without ENROUTE_STATUS, the previous routing status is kept.
                                if (eachShipment.has("ENROUTE_STATUS"))
                                    shipment.setRoutingStatus(eachShipment.getString("ENROUTE_STATUS"));
                                // Only "N", in any case, means not hazardous; any other value
                                // means hazardous; an absent key leaves the old value.
                                if (eachShipment.has("IS_HAZARDOUS")) {
                                    if (eachShipment.getString("IS_HAZARDOUS").equalsIgnoreCase("N"))
                                        shipment.setIsHazardous(false);
                                    else
                                        shipment.setIsHazardous(true);
                                }
                                // Mirrors the driver handling: an absent TRUCK_NUMBER clears the
                                // truck.
                                if (eachShipment.has("TRUCK_NUMBER")) {
                                    shipment.setTruckNumber(eachShipment.getString("TRUCK_NUMBER"));
                                    shipment.setTruckAssigned(true);
                                } else {
                                    shipment.setTruckNumber(null);
                                    shipment.setTruckAssigned(false);
                                }
                                if (eachShipment.has("START_TIME"))
                                    shipment.setStartTime(eachShipment.getString("START_TIME"));
                                // Here only "Y" means true and anything else means false, the
                                // reverse default of IS_HAZARDOUS.
                                if (eachShipment.has("TANKER_ENDORSED")) {
                                    if (eachShipment.getString("TANKER_ENDORSED").equalsIgnoreCase("Y"))
                                        shipment.setTankerEndorsed(true);
                                    else
                                        shipment.setTankerEndorsed(false);
                                }
                                if (eachShipment.has("TRIP_STATUS"))
                                    shipment.setTripStatus(eachShipment.getString("TRIP_STATUS"));
                                // The row is saved before the getShipment call that uses it.
                                shipment.save();
                                // Stops, locations, contacts and units come from getShipment, as in the New sync.
                                new CommonFunctions(parentActivity).getShipment(shipment, error -> { });
                            }
                        }
                        // Relists and counts the synced rows; through updateList this also closes
                        // the dialog.
                        updateViewStatus();
                    } catch (JSONException e) {
                        // Rows saved before the parse error keep their changes.
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                } else {
                    Log.e("CurrentShipment", "error" + response.errorBody());
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                Log.e("CurrentShipment", "error" + t);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CarrierActivity, or this cast throws.
        parentActivity = (CarrierActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        parentActivity = (CarrierActivity) getActivity();
    }

    /**
     * The dialog's window goes with the activity. Dismissed here, a sync reply that arrives after
     * a rotation finds it closed instead of removing a window that is gone; the reply is still
     * stored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressDialog.dismiss();
    }
}
