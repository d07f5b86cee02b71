/*
 * Shows shipments whose stored status is COMPLETED in a vertical list, or a no-shipments message
 * when none match. The records are read by a local query in onCreate, so the list reflects the
 * database at that moment.
 */
package com.galvirix.ilm.newpark.carrier.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.carrier.adapters.CompletedShipmentAdapter;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.List;

public class CompletedShipmentsActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_shipments);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getResources().getString(R.string.shipment_history));

        TextView noShipmentsTv = (TextView) findViewById(R.id.no_shipments_tv);
        // The placeholder is bound to COMPLETED, so only rows whose status equals that exact text
        // are returned.
        List<Shipment> shipments = Shipment.find(Shipment.class, "status=?", "COMPLETED");
        RecyclerView listShipments = (RecyclerView) findViewById(R.id.list_shipments);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listShipments.setLayoutManager(linearLayoutManager);

        // The adapter is attached only when rows exist. Otherwise the list has no adapter and the
        // message is shown instead.
        if (shipments.size() > 0) {
            noShipmentsTv.setVisibility(View.GONE);
            CompletedShipmentAdapter completedShipmentAdapter = new CompletedShipmentAdapter(this, shipments);
            listShipments.setAdapter(completedShipmentAdapter);
        } else {
            noShipmentsTv.setVisibility(View.VISIBLE);
        }
    }
}
