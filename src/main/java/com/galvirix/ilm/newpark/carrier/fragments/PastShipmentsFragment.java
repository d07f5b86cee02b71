/*
 * Lists the shipments whose stored status is COMPLETED or DECLINED, using the shared shipment
 * adapter in "past" mode, and shows a placeholder text when there are none.
 */
package com.galvirix.ilm.newpark.carrier.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.carrier.adapters.ShipmentRecyclerAdapter;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.ArrayList;
import java.util.List;

public class PastShipmentsFragment extends Fragment {
    RecyclerView carrierShipmentsList;
    TextView noshipments;
    ShipmentRecyclerAdapter shipmentRecyclerAdapter;
    Carrier carrier;
    LinearLayoutManager llm;
    private List<Shipment> shipmentList = new ArrayList<>();

    public PastShipmentsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carrier_past_shipments, container, false);
        // Needs at least one stored Carrier row; get(0) throws on an empty table.
        carrier = Carrier.listAll(Carrier.class).get(0);
        noshipments = (TextView) rootView.findViewById(R.id.text_no_past_shipments);
        carrierShipmentsList = (RecyclerView) rootView.findViewById(R.id.listView_past_shipments_carrier);
        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        updateView();

        return rootView;
    }

    /**
     * Public, so it can be called again to rebuild the list from a fresh query. The query sets no
     * ORDER BY, so the database decides the row order.
     */
    public void updateView() {
        shipmentList = Shipment.findWithQuery(Shipment.class,
                "select * from shipment where status='COMPLETED' or status='DECLINED'");
        TLog.e("PastShipmentsFragment", "Past Shipments " + shipmentList.toString());
        shipmentRecyclerAdapter = new ShipmentRecyclerAdapter(getActivity(), shipmentList, "past");
        carrierShipmentsList.setLayoutManager(llm);
        carrierShipmentsList.setAdapter(shipmentRecyclerAdapter);
        // Only the placeholder's visibility is toggled here; the list view itself is never hidden.
        if (shipmentList.size() == 0)
            noshipments.setVisibility(View.VISIBLE);
        else
            noshipments.setVisibility(View.GONE);
    }
}
