/*
 * Lists the shipments stored locally with status 'ENROUTE_NOT STARTED', earliest start date first,
 * and lets the user refresh them from the carrier's mobile server. Swipe-to-refresh, the sync
 * button and a SYNC_CARRIER_SH notification extra all go through updateView. It sends the request
 * when online, and otherwise redraws from the local table with a warning. The request is handed to
 * CommonFunctions with this fragment as its listener. showList then redraws the list, announces
 * the count and passes the new and CURRENT counts to the host activity through UpdateTabs.
 */
package com.galvirix.ilm.newpark.carrier.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.carrier.activities.CarrierActivity;
import com.galvirix.ilm.newpark.carrier.adapters.ShipmentRecyclerAdapter;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentsFragment extends Fragment implements CommonFunctions.OnshowListListener {

	private RecyclerView carrierShipmentsList;
	private SwipeRefreshLayout refreshLayout;
	private List<Shipment> shipmentList = new ArrayList<>();

	private ShipmentRecyclerAdapter shipmentRecyclerAdapter;
	/**
	 * The host activity cast to UpdateTabs. A host that does not implement the interface makes
	 * onCreateView throw ClassCastException.
	 */
	private UpdateTabs tabListener;
	private CommonFunctions funtions;
	private Carrier carrier;

	private TextView noShipments;
	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is ready for
	 * the CommonFunctions and layout manager built there.
	 */
	private CarrierActivity parentActivity;
	private LinearLayoutManager llm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_carrier_new_shipments, container, false);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_new_shipments_list);
		funtions = new CommonFunctions(parentActivity);
		tabListener = (UpdateTabs) getActivity();
		// Uses the first stored carrier row for the server address, credentials and user. An empty
		// carrier table makes get(0) throw here.
		carrier = Carrier.listAll(Carrier.class).get(0);
		noShipments = (TextView) rootView.findViewById(R.id.text_no_new_shipments);
		carrierShipmentsList = (RecyclerView) rootView.findViewById(R.id.listView_new_shipments_carrier);
		RelativeLayout syncShipments = (RelativeLayout) rootView.findViewById(R.id.button_sync_new_shipments);
		Typeface font = Typeface.createFromAsset(getActivity().getResources().getAssets(), "fonts/fontawesome.ttf");
		((TextView)rootView.findViewById(R.id.textView2)).setTypeface(font);
		// One layout manager is kept and reused each time the adapter is replaced.
		llm = new LinearLayoutManager(parentActivity);
		llm.setOrientation(LinearLayoutManager.VERTICAL);

		Intent intent = parentActivity.getIntent();
		// Opening from a SYNC_CARRIER_SH notification starts a sync at once, before the local list
		// is first drawn below.
		if (intent.hasExtra("NOTIFICATION ACTION")) {
			if (intent.getStringExtra("NOTIFICATION ACTION").equalsIgnoreCase("SYNC_CARRIER_SH")) {
				updateView();
			}
		}

		// Posted to the view's queue, so the refreshing flag is cleared once the view is attached
		// rather than during inflation.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
			}
		});
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateView();
			}
		});

		showShipments();

		syncShipments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateView();
			}
		});
		return rootView;
	}

	public void updateView() {
        TLog.e("checkContext", "------>" + getActivity());
        // Offline, the user still sees the locally stored shipments, plus a toast asking them to
        // check the connection.
        if (SessionManager.isOnline(parentActivity)) {
			callToGetShipments();
        } else {
            showShipments();
            Toast.makeText(getActivity(),R.string.msg_please_check_internet_connection,Toast.LENGTH_SHORT).show();
        }
	}

    /**
     * Rereads the matching rows and builds a fresh adapter each time instead of updating the old
     * one. An empty result shows the no-shipments text.
     */
    public void showShipments() {
        shipmentList.clear();
        String query = "Select *  from Shipment where status = 'ENROUTE_NOT STARTED'   ORDER BY start_date COLLATE NOCASE ASC";
        shipmentList = Shipment.findWithQuery(Shipment.class,query);
        shipmentRecyclerAdapter = new ShipmentRecyclerAdapter(getActivity(), shipmentList, "new");
        carrierShipmentsList.setLayoutManager(llm);
        carrierShipmentsList.setAdapter(shipmentRecyclerAdapter);
        if (shipmentList.size() == 0) {
            noShipments.setVisibility(View.VISIBLE);
        } else {
            noShipments.setVisibility(View.GONE);
        }
    }



	private void callToGetShipments() {
		// Any swipe spinner is stopped before the request starts; showList clears it as well.
		refreshLayout.setRefreshing(false);
		HashMap<String, String> concurrentParams = new HashMap<>();
		// Concatenating with an empty string means a missing carrier value is sent as the text
		// null rather than as a null entry.
		concurrentParams.put("otm_url", "" + carrier.getOtmUrl());
		concurrentParams.put("otm_auth", "" + carrier.getOtmAuthCode64());

		JSONObject jsonObj = new JSONObject();
		// If putting a field fails, the error is only printed, and the request still goes out with
		// the fields added so far.
		try {
			jsonObj.put("DOMAIN", carrier.getDomain());
			jsonObj.put("USER_ID", carrier.getUserName());
		} catch (JSONException e) {
			e.printStackTrace();
		}

        shipmentList.clear();
		concurrentParams.put("JSON", jsonObj.toString());
		String url = carrier.getMobileServerUrl() + "/otm/getCarrierShipments";
		funtions.getAssignedShipments(url, concurrentParams,this);
	}

	/**
	 * The OnshowListListener callback handed to getAssignedShipments. It redraws from the local
	 * table the same way showShipments does, and only a non-empty result raises the dialog and
	 * updates the tabs.
	 */
	@Override
    public void showList() {
        refreshLayout.setRefreshing(false);
        shipmentList = new ArrayList<>();
        String query = "Select *  from Shipment where status = 'ENROUTE_NOT STARTED'   ORDER BY start_date COLLATE NOCASE ASC";
        shipmentList = Shipment.findWithQuery(Shipment.class,query);
        shipmentRecyclerAdapter = new ShipmentRecyclerAdapter(getActivity(), shipmentList, "new");
        carrierShipmentsList.setLayoutManager(llm);
        carrierShipmentsList.setAdapter(shipmentRecyclerAdapter);
        if (shipmentList.size() == 0) {
            noShipments.setVisibility(View.VISIBLE);
        } else {
            noShipments.setVisibility(View.GONE);
        }
        if (shipmentList.size() > 0) {

            AlertDialog.Builder alert = new AlertDialog.Builder(
                    getActivity());
            // The message is the resource text with the count appended directly, for example the
            // text followed by 3 for three shipments.
            alert.setMessage(parentActivity.getResources().getString(R.string.new_shipments)
                    + shipmentList.size());
            alert.setPositiveButton(R.string.ok, null);

            AlertDialog dialog = alert.create();
            dialog.show();
            shipmentRecyclerAdapter = null;
            // Both counts are passed as strings: the new shipments just listed, and the stored
            // rows whose status is CURRENT.
            tabListener.onTabUpdated(
                    shipmentList.size() + "",
                    Shipment.find(Shipment.class, "status=?",
                            "CURRENT").size()
                            + "");
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_new_shipment), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		parentActivity = ((CarrierActivity)getActivity());
	}


	/**
	 * Receives from showList the number of new shipments and the number of stored CURRENT
	 * shipments, both as decimal strings.
	 */
	public interface UpdateTabs {
		void onTabUpdated(String newShipments, String currentShipments);
	}

}
