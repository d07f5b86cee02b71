/*
 * Lists finished shipments from the Shipment table, ordered by start_date without regard to case.
 * Non-fleet drivers see COMPLETED shipments only; every other user type also sees DECLINED ones.
 * The list feeds ShipmentAdapter, and tapping a row opens ShipmentsDetailsActivity with that
 * shipment's id.
 */
package com.galvirix.ilm.newpark;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.fleet_driver.adapters.ShipmentAdapter;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.ShipmentsDetailsActivity;

import java.util.List;

public class ShipmentHistoryActivity extends BaseActivity {

    /**
     * Kept as a field so the click handler indexes the same list the adapter displays; list
     * positions and row positions line up.
     */
    private List<Shipment> shipmentList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipment_history_layout);

        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.shipment_history));

        // Reads USER_TYPE directly from the INSP_PREF file. A missing key defaults to NONE, which
        // takes the broader COMPLETED-or-DECLINED query.
        SharedPreferences sharedPreferences =
                getSharedPreferences("INSP_PREF", Context.MODE_PRIVATE);

        TextView noShipmentsTv = findViewById(R.id.no_shipments_tv);

        ListView shipmentListView = findViewById(R.id.list_shipments);

        //for NON_FLEET_DRIVERS
        if (sharedPreferences.getString("USER_TYPE", "NONE").equalsIgnoreCase("NON_FLEET_DRIVER")) {
            shipmentList = Shipment.findWithQuery(Shipment.class, "Select *  from Shipment where status = 'COMPLETED' ORDER BY start_date COLLATE NOCASE ASC");
        } else {
            shipmentList = Shipment.findWithQuery(Shipment.class, "Select *  from Shipment where status = 'COMPLETED' OR status ='DECLINED'   ORDER BY start_date COLLATE NOCASE ASC");
        }
        if (shipmentList.size() > 0) {
            noShipmentsTv.setVisibility(View.GONE);

            ShipmentAdapter shipmentAdapter = new ShipmentAdapter(this, R.layout.item_shipment, shipmentList);
            shipmentListView.setAdapter(shipmentAdapter);

        } else {
            // With no results, no adapter is set, so the list has no rows and the click listener
            // below never fires.
            noShipmentsTv.setVisibility(View.VISIBLE);
        }

        shipmentListView.setOnItemClickListener((parent, view1, position, id) -> {
            Intent intent = new Intent(ShipmentHistoryActivity.this, ShipmentsDetailsActivity.class);
            // Sends only the shipment id as SHIPMENT_ID; the details screen receives that id and
            // not the Shipment object.
            intent.putExtra("SHIPMENT_ID", shipmentList.get(position).getShipmentId());
            startActivity(intent);
        });

    }

}
