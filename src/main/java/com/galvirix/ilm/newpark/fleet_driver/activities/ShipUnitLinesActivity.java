/*
 * Lists the ship unit lines for one shipment stop and lets the driver count packaged items by
 * barcode scan, for either a pick or a drop. onCreate reads the shipment id, stop number and
 * activity from the launching intent, loads the matching ShipmentStop, wires the scan, clear and
 * save buttons, then calls updateValues. A scan returns through onActivityResult, which increments
 * and saves the count on every matching line. updateValues then reloads the lines from the
 * database and updateActuals writes the planned and actual totals. Saving forwards the stop and
 * its event codes to the next screen.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.Manifest;
import android.content.Intent;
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
import com.galvirix.ilm.newpark.fleet_driver.adapters.ShipUnitLinesRecyclerAdapter;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShipUnitLinesActivity extends BaseActivity implements ShipUnitLinesRecyclerAdapter.updateValues {

    /**
     * activity is expected to hold "Pick" or "Drop" and selects which actual count is read and
     * written; most checks ignore case, but updateValues uses a case-sensitive contains.
     */
    private String shipmentId, activity, eventCode, shipmentXId;
    private RecyclerView shipunitRecyclerView;
    private TextView plannedUnits, actualUnits;
    private ShipUnitLinesRecyclerAdapter shipUnitLineAdapter;
    /**
     * Runs when the activity object is constructed and takes the first stored Driver row; on an
     * empty result get(0) throws, so at least one Driver must be saved before this screen opens.
     */
    Driver driver = Driver.listAll(Driver.class).get(0);
    /**
     * Both lists are refilled by updateValues, and shipUnitLinesList is the list handed to the
     * adapter and counted by updateActuals.
     */
    List<ShipmentUnit> shipmentUnitList = new ArrayList<>();
    List<ShipUnitLine> shipUnitLinesList = new ArrayList<>();
    private Calendar calendar = Calendar.getInstance();
    /**
     * Loaded once in onCreate; its location gid filters the units in updateValues, and its stop
     * type picks the save destination.
     */
    private ShipmentStop shipmentStop;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_unit);
        setUpActionBar((Toolbar)findViewById(R.id.toolbar),getResources().getString(R.string.actual));
        actualUnits = (TextView) findViewById(R.id.capturing_values_actual_units);
        plannedUnits = (TextView) findViewById(R.id.capturing_values_planned_units);
        shipunitRecyclerView = (RecyclerView) findViewById(R.id.shipunit_activity_recycler_view);
        final LinearLayout saveShipUnitsButton =(LinearLayout) findViewById(R.id.button_save_shipunits);
        final LinearLayout startScanButton = (LinearLayout) findViewById(R.id.button__ship_units_start_scan);
        final LinearLayout clearScanButton = (LinearLayout) findViewById(R.id.button__ship_units_clear_scan);
        final TextView labeltext =(TextView) findViewById(R.id.shipment_unitspackage_tag);
        labeltext.setText(getResources().getString(R.string.ship_unit_lines));
        Intent intent = getIntent();
        if(intent!=null) {
            if (intent.getExtras() != null) {

                // Bundle.getInt yields 0 when the extra is absent.
                final int stopNumber = intent.getExtras().getInt("stopNumber");
                shipmentId = intent.getExtras().getString("SHIPMENT_ID");
                activity = intent.getExtras().getString("activity");
                eventCode = intent.getExtras().getString("eventCode");
                shipmentXId= shipmentId;
                // Removes the driver's domain prefix, for example "DOM.SH1" becomes "SH1" when the
                // domain is "DOM".
                shipmentXId = shipmentXId.replace(driver.getDomain()+".","");

                // The stop number is turned into a string because the query arguments are strings;
                // only the first matching row is used.
                shipmentStop = ShipmentStop.find(ShipmentStop.class, "shipment_id=? and stop_num=?",shipmentId,stopNumber+"").get(0);
                if(activity.equalsIgnoreCase("Pick")){
                    ((ImageView)findViewById(R.id.activity_icon)).setImageDrawable(getResources().getDrawable(R.drawable.icon_actual));
                }else{
                    ((ImageView)findViewById(R.id.activity_icon)).setImageDrawable(getResources().getDrawable(R.drawable.icon_actual_droptrip));
                }
            }
        }
        startScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 on, the scanner opens only when the CAMERA check returns true; the
                // storage checks decide only whether hasPermissionInManifest runs first.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(SessionManager.checkLocationPermission(ShipUnitLinesActivity.this, Manifest.permission.CAMERA)) {
                        if(SessionManager.checkLocationPermission(ShipUnitLinesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && SessionManager.checkLocationPermission(ShipUnitLinesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            SessionManager.getInstance(ShipUnitLinesActivity.this).hasPermissionInManifest(ShipUnitLinesActivity.this);
                        }
                        // Starts the ZXing scan with ToolbarCaptureActivity as its screen; the
                        // scanned text comes back in onActivityResult.
                        new IntentIntegrator(ShipUnitLinesActivity.this).setCaptureActivity(ToolbarCaptureActivity.class).initiateScan();
                    }
                } else {
                    SessionManager.getInstance(ShipUnitLinesActivity.this).hasPermissionInManifest(ShipUnitLinesActivity.this);
                    new IntentIntegrator(ShipUnitLinesActivity.this).setCaptureActivity(ToolbarCaptureActivity.class).initiateScan();
                }
            }
        });
        clearScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a pick, both the pick and drop counts are zeroed; for a drop, only the drop
                // count is zeroed. Each line is saved so the reload below reads the zeros.
                for(ShipUnitLine shipmentunits : shipUnitLinesList){
                    if(activity.equalsIgnoreCase("Pick")) {
                        shipmentunits.setActualPackagedItemCountAtPickUp(0);
                        shipmentunits.setActualPackagedItemCountAtDrop(0);
                        shipmentunits.save();
                    }
                    if(activity.equalsIgnoreCase("Drop")) {
                        shipmentunits.setActualPackagedItemCountAtDrop(0);
                        shipmentunits.save();
                    }
                }
                updateValues(activity);
            }
        });
        saveShipUnitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TLog.d("ShipmentUnitsActivity","Confirm Values");
                Intent intent;
                // A drop at a stop whose type also contains "P" continues to PickUpActivity; every
                // other case goes to InspectionActivity.
                if(activity.equalsIgnoreCase("Drop") && shipmentStop.getStopType().contains("P"))
                    intent = new Intent(ShipUnitLinesActivity.this, PickUpActivity.class);
                else
                    intent =  new Intent(ShipUnitLinesActivity.this, InspectionActivity.class);
                intent.putExtra("locationId",shipmentStop.getLocationGid());
                intent.putExtra("SHIPMENT_ID",shipmentId);
                intent.putExtra("stopNumber",shipmentStop.getStopNum());

                // Event codes and times are forwarded only for the stop types present; a missing
                // time falls back to the current time.
                if(shipmentStop.getStopType().contains("D")){
                    intent.putExtra("dropEventCode",getIntent().getStringExtra("dropEventCode"));
                    intent.putExtra("dropEventTime",getIntent().getLongExtra("dropEventTime", Calendar.getInstance().getTimeInMillis()));
                }
                if(shipmentStop.getStopType().contains("P")){
                    intent.putExtra("pickEventCode",getIntent().getStringExtra("pickEventCode"));
                    intent.putExtra("pickEventTime",getIntent().getLongExtra("pickEventTime", Calendar.getInstance().getTimeInMillis()));
                }
                startActivity(intent);
            }
        });
        updateValues(activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1008 closes this screen; any other result is treated as a scan.
        if (requestCode == 1008) {
            finish();
        } else {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,intent);
            TLog.d("ActivityResult", "ShipmentUnit ID : " + scanResult.getContents());
            Boolean shipunitfound = false;
            if (scanResult.getContents() != null) {
                // The scan is qualified with the user's domain before matching, for example "PI7"
                // becomes "DOM.PI7" and is compared to each line's gid ignoring case. Every
                // matching line is incremented, not just the first.
                String sunitid = SessionManager.getInstance(this).getUserDomain() + "." + scanResult.getContents();
                for (ShipUnitLine sunit : shipUnitLinesList) {
                    if (sunit.getPackagedItemGid().equalsIgnoreCase(sunitid)) {
                        shipunitfound = true;
                        if(activity.equalsIgnoreCase("Pick"))
                            sunit.setActualPackagedItemCountAtPickUp(sunit.getActualPackagedItemCountAtPickUp()+1);
                        else if(activity.equalsIgnoreCase("Drop"))
                            sunit.setActualPackagedItemCountAtDrop(sunit.getActualPackagedItemCountAtDrop()+1);
                        sunit.save();
                    }
                }
                // The toast appears only when no line in the list matched.
                if (!shipunitfound)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_does_not_belong),
                            Toast.LENGTH_SHORT).show();
                TLog.d("ActivityResult", "ShipmentUnit : " + shipmentUnitList.toString());
                // This adapter is replaced right away, because updateValues below reloads the
                // lines from the database and builds a new one.
                shipUnitLineAdapter = new ShipUnitLinesRecyclerAdapter(this, shipUnitLinesList,activity,this);
                shipunitRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                shipunitRecyclerView.setAdapter(shipUnitLineAdapter);
            } else {
                // Reached when the scan returns no contents.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_failed_to_scan_code),
                        Toast.LENGTH_SHORT).show();
            }
            updateValues(activity);
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Also called back by the adapter through the updateValues interface. For a pick it loads the
     * units shipped from this stop's location; for a drop, the units shipped to it; the lines of
     * each unit are then gathered. The lists are cleared only when the ShipmentUnit table has
     * rows, so an empty table leaves the previous lists in place.
     */
    @Override
    public void updateValues(String activityType) {

         /*retrieve shipment units from db*/
        if(ShipmentUnit.listAll(ShipmentUnit.class).size() > 0) {
            if(activity.contains("Pick")) {
                shipmentUnitList.clear();
                shipUnitLinesList.clear();
                shipmentUnitList = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_from = ?", shipmentId,shipmentStop.getLocationGid());
                for(ShipmentUnit shipmentUnit : shipmentUnitList) {
                    shipUnitLinesList.addAll(ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=?",shipmentUnit.getShipUnitGid()));
                }
            }
            else if(activity.contains("Drop")){
                shipmentUnitList.clear();
                shipUnitLinesList.clear();
                shipmentUnitList = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_to = ?", shipmentId, shipmentStop.getLocationGid());
                TLog.e("ShipUnitLinesActivity","Details" + shipmentId + " stop" + shipmentStop.getLocationGid());
                TLog.e("ShipUnitLinesActivity","Details" + shipmentUnitList);
                for(ShipmentUnit shipmentUnit : shipmentUnitList) {
                    TLog.e("shipunit",""+shipmentUnit.toString());
                    shipUnitLinesList.addAll(ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=?",shipmentUnit.getShipUnitGid()));
                }
            }
        }
        /*Adapter for the RecyclerView*/
        if( shipmentUnitList.size() > 0 && shipUnitLinesList.size() > 0) {
            shipUnitLineAdapter = new ShipUnitLinesRecyclerAdapter(this, shipUnitLinesList, activity,this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            shipunitRecyclerView.setLayoutManager(layoutManager);
            shipunitRecyclerView.setAdapter(shipUnitLineAdapter);
        }
        // The totals are recomputed on every call, even when the adapter was not replaced.
        updateActuals(shipUnitLinesList,activity);

    }


    @Override
    public void onBackPressed() {
        TLog.d("ShipmentUnitsActivity","Confirm Values");
        // Closes any activity this screen started with request code 1009 before the normal back
        // handling.
        finishActivity(1009);
        super.onBackPressed();
    }

    /**
     * Sums the planned packaged item count across all lines, and adds the pick or drop actual
     * count depending on the activity. For example, lines planned at 3 and 2 with pick actuals 1
     * and 2 show planned 5 and actual 3. An activity other than Pick or Drop leaves actual at 0.
     */
    public void updateActuals(List<ShipUnitLine> shipmentUnits, String activity){
        Integer planned = 0, actual=0;
        for(ShipUnitLine shipmentunits : shipmentUnits){
            planned = planned+Integer.valueOf(shipmentunits.getPackagedItemCount());
            if(activity.equalsIgnoreCase("Pick")) {
                actual = actual+ shipmentunits.getActualPackagedItemCountAtPickUp();
            }else if(activity.equalsIgnoreCase("Drop")){
                actual = actual+ shipmentunits.getActualPackagedItemCountAtDrop();
            }
            TLog.d("ShipmentUnitActivity : ", "in Landing ShipmentUnit : " + shipmentunits.toString());
        }

        plannedUnits.setText("" + planned);
        actualUnits.setText("" + actual);
    }




}
