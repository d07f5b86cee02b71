/*
 * Lists the shipment units that a stop picks up or drops, lets the driver count them by scanning
 * barcodes, and shows planned against actual totals. onCreate reads the shipment id, stop number
 * and activity from the intent, loads the stop, then calls updateValues, which queries the units
 * from storage, rebuilds the list adapter and has updateActuals sum the totals. Each scan result
 * arrives in onActivityResult, adds one to the matching unit's pickup or drop count, saves it and
 * reloads; the clear button zeroes those counts and reloads the same way. A broadcast with the
 * textChange action also reloads, and the save button moves on to a pick-up or inspection screen.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.adapters.ShipUnitsRecyclerAdapter;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShipmentUnitsActivity extends BaseActivity {

    /**
     * Intent action registered in onCreate; any broadcast carrying it makes the Receiver reload
     * the units and totals.
     */
    public static String textChange = "UpdateCount";
    private ShipUnitsRecyclerAdapter shipUnitLineAdapter;
    private TextView plannedUnits, actualUnits;
    private RecyclerView shipunitRecyclerView;
    private List<ShipmentUnit> shipmentUnitsArrayList = new ArrayList<>();
    private ShipmentStop shipmentStop;
    /**
     * Filled when the activity object is created, from the first stored Driver row; its domain is
     * stripped from the shipment id in onCreate.
     */
    private Driver driver = (Driver) Driver.listAll(Driver.class).get(0);
    private String shipmentId, shipmentXId, activity, eventCode;
    private Receiver receiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_unit);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.actual));
        receiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(textChange);
        registerReceiver(receiver, intentFilter);
        actualUnits = (TextView) findViewById(R.id.capturing_values_actual_units);
        plannedUnits = (TextView) findViewById(R.id.capturing_values_planned_units);
        shipunitRecyclerView = (RecyclerView) findViewById(R.id.shipunit_activity_recycler_view);
        LinearLayout saveButton = (LinearLayout) findViewById(R.id.button_save_shipunits);
        LinearLayout startScanButton = (LinearLayout) findViewById(R.id.button__ship_units_start_scan);
        LinearLayout clearScanButton = (LinearLayout) findViewById(R.id.button__ship_units_clear_scan);
        TextView shiptTag = (TextView) findViewById(R.id.shipment_unitspackage_tag);
        shiptTag.setText(getResources().getString(R.string.ship_unit));
        // Stays -1 when the intent has no extras, and the stop query below then looks for stop
        // number "-1".
        int stopNumber = -1;
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            stopNumber = intent.getExtras().getInt("stopNumber");
            shipmentId = intent.getExtras().getString("SHIPMENT_ID");
            activity = intent.getExtras().getString("activity");
            eventCode = intent.getExtras().getString("eventCode");
            shipmentXId = shipmentId;
            // Drops the "domain." prefix, so with domain "D" an id "D.100" becomes "100".
            shipmentXId = shipmentXId.replace(driver.getDomain() + ".", "");
        }

        // Only "Pick" and "Drop" (any case) change the icon; any other activity keeps the layout's
        // default.
        if (activity.equalsIgnoreCase("Pick")) {
            ((ImageView) findViewById(R.id.activity_icon)).setImageDrawable(getResources().getDrawable(R.drawable.icon_actual));
        } else if (activity.equalsIgnoreCase("Drop")) {
            ((ImageView) findViewById(R.id.activity_icon)).setImageDrawable(getResources().getDrawable(R.drawable.icon_actual_droptrip));

        }
        startScanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // From API 23 runtime permissions apply, so the scan starts only when the camera
                // check passes; below that the scan starts at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    // Marshmallow+
                    if (SessionManager.checkLocationPermission(ShipmentUnitsActivity.this, Manifest.permission.CAMERA)) {

                        if (SessionManager.checkLocationPermission(ShipmentUnitsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && SessionManager.checkLocationPermission(ShipmentUnitsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE))
                            SessionManager.getInstance(ShipmentUnitsActivity.this).hasPermissionInManifest(ShipmentUnitsActivity.this);
                        // The scanner opens in ToolbarCaptureActivity and its result comes back
                        // through onActivityResult.
                        new IntentIntegrator(ShipmentUnitsActivity.this).setCaptureActivity(ToolbarCaptureActivity.class).initiateScan();
                    }
                } else {
                    SessionManager.getInstance(ShipmentUnitsActivity.this).hasPermissionInManifest(ShipmentUnitsActivity.this);
                    new IntentIntegrator(ShipmentUnitsActivity.this).setCaptureActivity(ToolbarCaptureActivity.class).initiateScan();
                }

            }
        });
        clearScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pick resets the pickup flag and both the pickup and drop counts, since a new
                // pickup count makes earlier drop counts stale; Drop resets only the drop side.
                for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
                    if (activity.equalsIgnoreCase("Pick")) {
                        shipmentUnit.setActualsRecordedPickup(false);
                        shipmentUnit.setActualCountAtPickUp(0);
                        shipmentUnit.setActualCountAtDrop(0);
                        shipmentUnit.save();
                    }
                    if (activity.equalsIgnoreCase("Drop")) {
                        shipmentUnit.setActualsRecordedDrop(false);
                        shipmentUnit.setActualCountAtDrop(0);
                        shipmentUnit.save();
                    }
                }
                // Reloads from storage so the list and totals show the zeroed counts just saved.
                updateValues(activity);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = null;
                // A drop at a stop whose type also contains "P" goes on to the pick-up screen;
                // every other case goes to inspection.
                if (activity.equalsIgnoreCase("Drop") && shipmentStop.getStopType().contains("P")) {
                    intent = new Intent(ShipmentUnitsActivity.this, PickUpActivity.class);
                } else {
                    intent = new Intent(ShipmentUnitsActivity.this, InspectionActivity.class);
                }
                intent.putExtra("locationId", shipmentStop.getLocationGid());
                intent.putExtra("SHIPMENT_ID", shipmentId);
                intent.putExtra("stopNumber", shipmentStop.getStopNum());
                // A stop type containing both "D" and "P" forwards both event pairs; a missing
                // event time falls back to the current time.
                if (shipmentStop.getStopType().contains("D")) {
                    intent.putExtra("dropEventCode", getIntent().getStringExtra("dropEventCode"));
                    intent.putExtra("dropEventTime", getIntent().getLongExtra("dropEventTime", Calendar.getInstance().getTimeInMillis()));
                }
                if (shipmentStop.getStopType().contains("P")) {
                    intent.putExtra("pickEventCode", getIntent().getStringExtra("pickEventCode"));
                    intent.putExtra("pickEventTime", getIntent().getLongExtra("pickEventTime", Calendar.getInstance().getTimeInMillis()));
                }
                startActivity(intent);
            }
        });
        // Takes the first stop that matches; this must run before updateValues, which filters
        // units by the stop's location.
        shipmentStop = ShipmentStop.find(ShipmentStop.class, "shipment_id=? and stop_num=?", shipmentId, "" + stopNumber).get(0);
        updateValues(activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A result with request code 1008 closes this screen; every other result is treated as a
        // barcode scan.
        if (requestCode == 1008) {

            finish();
        } else {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            TLog.d("ActivityResult", "ShipmentUnit ID : " + intentResult.getContents());
            Boolean present = false;
            if (intentResult.getContents() != null) {
                for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
                    // The scanned text gets the session's user domain as a prefix before a
                    // case-insensitive match, so a scan of "U7" with domain "D" matches unit
                    // "D.U7". Every matching unit gains one.
                    if (shipmentUnit.getShipUnitGid().equalsIgnoreCase(SessionManager.getInstance(this).getUserDomain() + "." + intentResult.getContents())) {
                        present = true;
                        if (activity.equalsIgnoreCase("Pick")) {
                            shipmentUnit.setActualCountAtPickUp(shipmentUnit.getActualCountAtPickUp() + 1);
                        } else if (activity.equalsIgnoreCase("Drop")) {
                            shipmentUnit.setActualCountAtDrop(shipmentUnit.getActualCountAtDrop() + 1);
                        }
                        shipmentUnit.save();
                    }
                }
                if (!present) {
                    // No unit matched, so the scanned code is reported as not belonging to this
                    // shipment.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_does_not_belong), Toast.LENGTH_SHORT).show();
                }
                TLog.d("ActivityResult", "ShipmentUnit : " + shipmentUnitsArrayList.toString());
                shipUnitLineAdapter = new ShipUnitsRecyclerAdapter(this, shipmentUnitsArrayList, activity, this);
                shipunitRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                shipunitRecyclerView.setAdapter(shipUnitLineAdapter);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_failed_to_scan_code), Toast.LENGTH_SHORT).show();

            }
            // On a failed scan this uses the adapter from an earlier updateValues, which exists
            // only if the stop had units; without one there is nothing to notify.
            if (shipUnitLineAdapter != null) {
                shipUnitLineAdapter.notifyDataSetChanged();
            }
            // Re-queries the saved rows so that totals come from storage rather than from the
            // in-memory list.
            updateValues(activity);
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        TLog.d("ShipmentUnitsActivity", "Confirm Values");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    /**
     * Units are reloaded only when at least one ShipmentUnit row exists. Pick selects units
     * shipped from the stop's location and Drop those shipped to it, both for this shipment; the
     * parameter is matched with case-sensitive contains, while the adapter gets the field of the
     * same name.
     */
    public void updateValues(String activity) {

        if (ShipmentUnit.listAll(ShipmentUnit.class).size() > 0) {
            if (activity.contains("Pick")) {
                shipmentUnitsArrayList.clear();
                shipmentUnitsArrayList = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_from = ?", shipmentId, shipmentStop.getLocationGid());
            } else if (activity.contains("Drop")) {
                shipmentUnitsArrayList.clear();
                shipmentUnitsArrayList = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_to = ?", shipmentId, shipmentStop.getLocationGid());
                TLog.e("shipunitsList", shipmentUnitsArrayList.toString());
            }
        }
        // When the query returns no units, the adapter already on the list stays in place, but the
        // totals are still recomputed.
        if (shipmentUnitsArrayList.size() > 0) {
            TLog.e("shipunitsList", shipmentUnitsArrayList.toString());
            shipUnitLineAdapter = new ShipUnitsRecyclerAdapter(this, shipmentUnitsArrayList, this.activity, this);
            shipunitRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            shipunitRecyclerView.setAdapter(shipUnitLineAdapter);
        }
        updateActuals(shipmentUnitsArrayList, activity);
    }

    /**
     * Planned is the sum of every unit's ship unit count; actual sums the pickup or drop count
     * according to the activity. Two units with counts 3 and 2 and pickup counts 1 and 0 show
     * planned 5 and actual 1 for Pick; any other activity leaves actual at 0.
     */
    public void updateActuals(List<ShipmentUnit> shipmentUnits, String activity) {
        Integer planned = 0;
        Integer actual = 0;


        for (ShipmentUnit shipmentUnit : shipmentUnits) {
            planned = planned + Integer.valueOf(shipmentUnit.getShipUnitCount());
            if (activity.equalsIgnoreCase("Pick")) {
                actual = actual + shipmentUnit.getActualCountAtPickUp();
            } else if (activity.equalsIgnoreCase("Drop")) {
                actual = actual + shipmentUnit.getActualCountAtDrop();
            }
            TLog.d("ShipmentUnitActivity : ", "in Landing ShipmentUnit : " + shipmentUnit.toString());
        }
        plannedUnits.setText("" + planned);
        actualUnits.setText("" + actual);
    }

    /**
     * Inner class, so it reloads with this screen's own shipment, stop and activity.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            TLog.d("ReceiverShipUnitAdapter", "Sent");
            // Uses the activity field, the same value onCreate passed to updateValues.
            updateValues(activity);
        }
    }
}
