/*
 * Lists shipments fetched from the carrier's mobile server so the user can open a shipment or
 * create an invoice for it. On creation the activity sends a GET request. Its callback parses the
 * nested JSON envelope, turns each shipment entry into a saved InvoiceShipments record, sorts the
 * list and installs a fresh adapter. The search view passes each query change to the adapter's
 * filter, which swaps the shown rows for matches on shipment id. Clearing the query rebuilds the
 * adapter over the full list. The activity, the callback and each adapter share
 * invoiceShipmentsList: the callback appends to it and the adapter keeps a reference to it.
 */
package com.galvirix.ilm.newpark.carrier.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.InvoiceShipments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own query listener for the search view, so the two query callbacks below drive
 * filtering.
 */
public class CarrierInvoicesShipmentsActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    RecyclerView recyclerView;
    SearchView searchView;
    InvoiceShipmentAdapter invoiceShipmentAdapter;
    /**
     * Backing list passed by reference to each adapter built here, so parsed shipments appended to
     * it are the same objects the adapter filters from.
     */
    List<InvoiceShipments> invoiceShipmentsList;
    /**
     * Empty-state message, shown in place of the search view when the response yields no shipments
     * or cannot be parsed.
     */
    TextView responseTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_shipments_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getResources().getString(R.string.shipment_list));
        recyclerView = (RecyclerView) findViewById(R.id.shipmentsRecycle);
        searchView = (SearchView) findViewById(R.id.search_shipment);
        // Keeps the search field expanded rather than collapsed to an icon, both now and whenever
        // it is reset.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        responseTv = (TextView) findViewById(R.id.responseTv);
        searchView.setOnQueryTextListener(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        if (SessionManager.isOnline(this)) {
            searchView.setVisibility(View.VISIBLE);
            getInvoiceShipmentDetails();
        } else {
            Toast.makeText(this, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            searchView.setVisibility(View.GONE);
        }

        // Starts empty, so sorting it does nothing and the adapter below shows no rows until the
        // response callback adds entries.
        invoiceShipmentsList = new ArrayList<>();

        Collections.sort(invoiceShipmentsList);
        invoiceShipmentAdapter = new InvoiceShipmentAdapter(this, invoiceShipmentsList);
        recyclerView.setAdapter(invoiceShipmentAdapter);

        // These two calls make the search view visible even after the offline branch above hid it,
        // and hide the empty-state message.
        searchView.setVisibility(View.VISIBLE);
        responseTv.setVisibility(View.GONE);

    }

    /**
     * Reads the first stored Carrier for the server base URL and OTM credentials and sends the
     * credentials as GET parameters. A progress dialog stays up until the callback dismisses it.
     * Requires at least one stored Carrier row, since get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    private void getInvoiceShipmentDetails() {

        List<Carrier> carriers = Carrier.listAll(Carrier.class);
        Carrier carrier = carriers.get(0);
        String mobileServerUrl = carrier.getMobileServerUrl();
        String fetchPickUpUrl = mobileServerUrl + "/otm/getShForInvoicing";
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage("Please wait....");
        mDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // String concatenation converts each value to text, so a null field is sent as the text
        // null rather than as a null map value.
        params.put("otm_url", "" + carrier.getOtmUrl());
        params.put("otm_auth", "" + carrier.getOtmAuthCode64());
        TLog.e("checkResponseCarrierParam", "--->" + params + "url" + fetchPickUpUrl);
        TSNetworkHandler.getInstance(this).getResponse(fetchPickUpUrl, params, TSNetworkHandler.TYPE_GET, new TSNetworkHandler.ResponseHandler() {
            @Override
            public void handleResponse(TSNetworkHandler.TSResponse response) {
                TLog.e("checkResponseCarrier", "--->" + response);
                TLog.e("checkResponseCarrier", "--->" + response.response);
                // Status 100 is treated as a reply to parse, and -100 shows a server-not-found
                // toast.
                if (response.status == 100) {
                    if (response != null) {
                        try {
                            mDialog.dismiss();
                            // Expected shape: an object under dbxml:xml2sql holding
                            // dbxml:TRANSACTION_SET, whose SHIPMENTS entry is either an array of
                            // shipment objects or a single object, and both forms are handled.
                            JSONObject oXml2SqlObj = new JSONObject(response.response);
                            JSONObject oTrnsSetObj = oXml2SqlObj.getJSONObject("dbxml:xml2sql");
                            if (oTrnsSetObj.has("dbxml:TRANSACTION_SET")) {

                                JSONObject oObj = oTrnsSetObj.getJSONObject("dbxml:TRANSACTION_SET");

                                if (oObj.has("SHIPMENTS") && oObj.get("SHIPMENTS") instanceof JSONArray) {
                                    JSONArray oArrShipments = oObj.getJSONArray("SHIPMENTS");
                                    for (int i = 0; i < oArrShipments.length(); i++) {
                                        JSONObject shipmentObject = oArrShipments.getJSONObject(i);
                                        invoiceShipmentsList.add(parseShipment(shipmentObject));
                                    }
                                } else if (oObj.has("SHIPMENTS") && oObj.get("SHIPMENTS") instanceof JSONObject) {
                                    JSONObject shipmentObject = oObj.getJSONObject("SHIPMENTS");
                                    invoiceShipmentsList.add(parseShipment(shipmentObject));
                                }
                                // Sorts by the natural order of InvoiceShipments, then builds a
                                // new adapter over the filled list.
                                if (invoiceShipmentsList.size() > 0) {
                                    Collections.sort(invoiceShipmentsList);
                                    invoiceShipmentAdapter = new InvoiceShipmentAdapter(CarrierInvoicesShipmentsActivity.this, invoiceShipmentsList);
                                    recyclerView.setAdapter(invoiceShipmentAdapter);
                                    searchView.setVisibility(View.VISIBLE);
                                    responseTv.setVisibility(View.GONE);

                                } else {
                                    responseTv.setVisibility(View.VISIBLE);
                                    searchView.setVisibility(View.GONE);

                                }

                            } else {
                                // A reply without TRANSACTION_SET is treated as having no
                                // shipments.
                                responseTv.setVisibility(View.VISIBLE);
                                searchView.setVisibility(View.GONE);

                            }
                        } catch (JSONException e) {
                            // Malformed JSON falls back to the empty-state view. Entries parsed
                            // before the exception stay in the list.
                            mDialog.dismiss();
                            e.printStackTrace();
                            responseTv.setVisibility(View.VISIBLE);
                            searchView.setVisibility(View.GONE);
                        }

                    } else {
                        mDialog.dismiss();
                        Toast.makeText(CarrierInvoicesShipmentsActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else if (response.status == -100) {
                    mDialog.dismiss();
                    Toast.makeText(CarrierInvoicesShipmentsActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Copies each field that is present into a new InvoiceShipments, saves it and returns it, and
     * absent keys leave that field unset. The three flags are true only for Y in any letter case,
     * so "y" gives true while "N" or "yes" give false. A JSONException thrown partway is
     * swallowed, and the partly filled object is returned without being saved.
     */
    private InvoiceShipments parseShipment(JSONObject shipmentObject) {

        InvoiceShipments shipments = null;
        try {

            shipments = new InvoiceShipments();
            if (shipmentObject.has("CARRIER")) {
                shipments.setCarrier(shipmentObject.getString("CARRIER"));
            }
            if (shipmentObject.has("COST")) {
                shipments.setCost(shipmentObject.getString("COST"));
            }
            if (shipmentObject.has("CURRENCY")) {
                shipments.setCurrency(shipmentObject.getString("CURRENCY"));
            }
            if (shipmentObject.has("SHIPMENT_GID")) {
                shipments.setShipmentId(shipmentObject.getString("SHIPMENT_GID"));
            }
            if (shipmentObject.has("START_TIME")) {
                // START_TIME arrives as a string and is parsed as a long, for example "1500"
                // becomes 1500L.
                shipments.setStartTime(Long.parseLong(shipmentObject.getString("START_TIME")));
            }
            if (shipmentObject.has("TIME_ZONE")) {
                shipments.setTimeZone(shipmentObject.getString("TIME_ZONE"));
            }


            if (shipmentObject.has("IS_HAZARDOUS")) {
                if (shipmentObject.getString("IS_HAZARDOUS").equalsIgnoreCase("Y")) {
                    shipments.setHazardous(true);
                } else {
                    shipments.setHazardous(false);
                }
            }

            if (shipmentObject.has("TANKER_ENDORSED")) {
                if (shipmentObject.getString("TANKER_ENDORSED").equalsIgnoreCase("Y")) {
                    shipments.setTankerEndorsed(true);
                } else {
                    shipments.setTankerEndorsed(false);
                }
            }

            if (shipmentObject.has("IS_TEMPERATURE_CONTROL")) {
                if (shipmentObject.getString("IS_TEMPERATURE_CONTROL").equalsIgnoreCase("Y")) {
                    shipments.setTemperatureControl(true);
                } else {
                    shipments.setTemperatureControl(false);
                }
            }
            // Persists the record through the model's save call before it is added to the list.
            shipments.save();

        } catch (JSONException e) {

        }
        return shipments;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing because filtering already follows each text change, and
        // returning true marks the event handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // A non-empty query filters the current adapter. An empty or null query rebuilds an
        // adapter over the full sorted list, which restores every row and shows the search view.
        if (invoiceShipmentAdapter != null && newText != null && newText.length() > 0) {
            invoiceShipmentAdapter.getFilter().filter(newText);
        } else {
            Collections.sort(invoiceShipmentsList);
            invoiceShipmentAdapter = new InvoiceShipmentAdapter(CarrierInvoicesShipmentsActivity.this, invoiceShipmentsList);
            recyclerView.setAdapter(invoiceShipmentAdapter);
            searchView.setVisibility(View.VISIBLE);
            responseTv.setVisibility(View.GONE);
        }
        return true;
    }


    /**
     * Holds two list references. invoiceShipmentses is the full list to filter from, and
     * mInvoiceShipments is what is displayed. Both start as the same list, and publishResults
     * replaces only the displayed one.
     */
    class InvoiceShipmentAdapter extends RecyclerView.Adapter<InvoiceShipmentAdapter.ShipmentHolder> implements Filterable {

        Context context;
        List<InvoiceShipments> invoiceShipmentses;
        List<InvoiceShipments> mInvoiceShipments;
        /**
         * Created on the first getFilter call and reused afterwards.
         */
        private FriendsFilter mFriendsFilter;

        InvoiceShipmentAdapter(Context context, List<InvoiceShipments> invoiceShipmentses) {
            this.context = context;
            this.invoiceShipmentses = invoiceShipmentses;
            mInvoiceShipments = invoiceShipmentses;
        }

        @Override
        public ShipmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_shipmentcarrierinvoiceshipments, parent, false);
            return new ShipmentHolder(view);
        }

        @Override
        public void onBindViewHolder(ShipmentHolder myViewHolder, int position) {
            // Reads from the displayed list, so positions refer to filtered rows.
            final InvoiceShipments invoiceShipments = mInvoiceShipments.get(position);
            Log.d("InvoiceShipments", "invoiceShipments" + invoiceShipments);

            // Removes every occurrence of the user's domain followed by a dot, so with domain D
            // the id D.123 shows as 123.
            if (invoiceShipments.getShipmentId() != null)

                myViewHolder.shipmentIdTv.setText(invoiceShipments.getShipmentId().replace(SessionManager.getInstance(CarrierInvoicesShipmentsActivity.this).getUserDomain() + ".", ""));
            if (invoiceShipments.getStartTime() != null) {

                // Shows the date and the time of the start timestamp, separated by a space.
                myViewHolder.startTimeTv.setText(CommonFunctions.getDate(invoiceShipments.getStartTime())
                        + " " + CommonFunctions.getTime(invoiceShipments.getStartTime()));
            }

            // Cost is shown only when both parts are present, for example 250 and USD show as "250
            // USD".
            if (invoiceShipments.getCurrency() != null && invoiceShipments.getCost() != null)
                myViewHolder.costTv.setText(invoiceShipments.getCost() + " " + invoiceShipments.getCurrency());

            myViewHolder.addInvoiceTv.setTypeface(typeface);
            if (invoiceShipments.getHazardous()) {
                myViewHolder.hazardous.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_fan));
            } else {
                myViewHolder.hazardous.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_fan_disabled));
            }

            if (invoiceShipments.getTankerEndorsed()) {
                myViewHolder.tankerEndorsed.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_temp_enabled));
            } else {
                myViewHolder.tankerEndorsed.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_temp_disabled));
            }
            // Both listeners capture this row's shipment and pass its full id, with no domain
            // removed, as the shipmentId extra. The add-invoice text opens CreateInvoiceActivity
            // and the whole row opens InvoiceActivity.
            myViewHolder.addInvoiceTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CreateInvoiceActivity.class);
                    intent.putExtra("shipmentId", invoiceShipments.getShipmentId());
                    context.startActivity(intent);
                }
            });
            myViewHolder.shipmentItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, InvoiceActivity.class);
                    intent.putExtra("shipmentId", invoiceShipments.getShipmentId());
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the displayed list, so after filtering it equals the number of matches.
            return mInvoiceShipments.size();

        }

        @Override
        public Filter getFilter() {
            if (mFriendsFilter == null) {
                mFriendsFilter = new FriendsFilter();
            }

            return mFriendsFilter;
        }

        private class FriendsFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null && constraint.length() > 0) {
                    List<InvoiceShipments> filterList = new ArrayList<InvoiceShipments>();
                    // Always filter against the full list so shortening the query restores matches
                    for (int i = 0; i < invoiceShipmentses.size(); i++) {
                        // Case-insensitive substring match on the shipment id. For example, "ab1"
                        // matches "X.AB12". Entries without an id never match.
                        if (invoiceShipmentses.get(i).getShipmentId() != null
                                && (invoiceShipmentses.get(i).getShipmentId().toUpperCase())
                                .contains(constraint.toString().toUpperCase())) {

                            filterList.add(invoiceShipmentses.get(i));
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    // An empty constraint resets the display to the full list.
                    results.count = invoiceShipmentses.size();
                    results.values = invoiceShipmentses;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers this on the UI thread, and replacing the displayed list before
                // notifying redraws every row from the new contents.
                mInvoiceShipments = (List<InvoiceShipments>) results.values;
                notifyDataSetChanged();
            }

        }

        class ShipmentHolder extends RecyclerView.ViewHolder {

            private TextView shipmentIdTv, startTimeTv, costTv;
            ImageView hazardous, tankerEndorsed;
            private RelativeLayout shipmentItem;
            private RelativeLayout addInvoiceRl;
            TextView addInvoiceTv;

            /**
             * Looks up each row view once, so binding only sets values.
             */
            ShipmentHolder(View itemView) {
                super(itemView);
                shipmentIdTv = (TextView) itemView.findViewById(R.id.item_shipment_id);
                startTimeTv = (TextView) itemView.findViewById(R.id.shipment_start_date);
                costTv = (TextView) itemView.findViewById(R.id.cost);
                hazardous = (ImageView) itemView.findViewById(R.id.image_is_hazardous);
                tankerEndorsed = (ImageView) itemView.findViewById(R.id.item_invoice_tanker_endorsed);
                addInvoiceTv = (TextView) itemView.findViewById(R.id.add_invoice_tv);
                shipmentItem = (RelativeLayout) itemView.findViewById(R.id.parentViewShipmentItem);
                addInvoiceRl = (RelativeLayout) itemView.findViewById(R.id.add_invoice_rl);
                addInvoiceTv = (TextView) itemView.findViewById(R.id.add_invoice_tv);


            }
        }
    }

}
