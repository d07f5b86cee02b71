/*
 * Shows the remarks of one shipment under a toolbar titled with the remarks string. The shipment
 * id is read from the "SHIPMENT_ID" intent extra, and the first Shipment row whose shipment_id
 * matches is looked up. When the extra is absent or no row matches, the no_current_shipment
 * message is shown instead.
 */
package com.galvirix.ilm.newpark.non_fleet_driver.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.List;

public class RemarksActivity extends BaseActivity {

    private String currentShipmentId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remarks);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar,getResources().getString(R.string.remarks));

        // Without this extra, currentShipmentId stays null and the fallback branch at the end is
        // taken.
        if (getIntent().hasExtra("SHIPMENT_ID")){
            currentShipmentId = getIntent().getStringExtra("SHIPMENT_ID");
        }
        if (currentShipmentId != null){
            // The id is bound as a query parameter. If several rows share the id, only the first
            // one returned is shown.
            List<Shipment> shipments = Shipment.find(Shipment.class,"shipment_id=?",currentShipmentId);
            if (shipments != null && shipments.size()>0) {
                Shipment shipment = shipments.get(0);
                ((TextView)findViewById(R.id.remarks_text)).setText(shipment.getRemarks());
            }else {
                ((TextView) findViewById(R.id.remarks_text)).setText(getResources().getString(R.string.no_current_shipment));
            }
        }else {
            ((TextView)findViewById(R.id.remarks_text)).setText(getResources().getString(R.string.no_current_shipment));
        }

    }


}
