/*
 * Shows the splash layout, starts Crashlytics through Fabric and runs setupDatabase. After 3000 ms
 * it opens MainActivity, finishes itself and starts SendDataService. The Handler is created on the
 * main thread, so the delayed Runnable also runs on the main thread.
 */
package com.galvirix.ilm.newpark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.models.AddEventsTable;
import com.galvirix.ilm.newpark.models.AuthorizationTable;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.CostObject;
import com.galvirix.ilm.newpark.models.CostType;
import com.galvirix.ilm.newpark.models.DeclineReason;
import com.galvirix.ilm.newpark.models.DocumentDefinitions;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.ImageSaved;
import com.galvirix.ilm.newpark.models.InvoiceShipments;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.MudEngineer;
import com.galvirix.ilm.newpark.models.PackedItems;
import com.galvirix.ilm.newpark.models.PowerUnit;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;
import com.galvirix.ilm.newpark.models.ThuId;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Fabric.with(this, new Crashlytics());
        // Runs on the main thread before the delay is posted, so the 3-second wait only starts
        // once setupDatabase has returned.
        setupDatabase();

        // Nothing in this class removes the posted callback, so it runs after 3000 ms whether or
        // not the splash is still in front.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                finish();

                // SendDataService is started only after the MainActivity intent has been sent and
                // finish() has been called.
                Intent intent = new Intent(SplashActivity.this, SendDataService.class);
                startService(intent);

            }
        }, 3000);

    }

    // Instantiates each model class, then clears the stored add events.
    private void setupDatabase() {
        // Each instance is a local that is dropped when the method returns; creating the objects
        // is the only effect of these lines. PackedItems is created twice, here and at packedItem.
        ShipmentContact shipmentContact = new ShipmentContact();
        PackedItems packedItems = new PackedItems();
        AuthorizationTable authorizationTable = new AuthorizationTable();
        AddEventsTable addEventsTable = new AddEventsTable();
        DeclineReason declineReason = new DeclineReason();
        DocumentDefinitions documentDefinitions = new DocumentDefinitions();
        EventCodes eventCodes = new EventCodes();
        ImageSaved imageSaved = new ImageSaved();
        Location location = new Location();
        PackedItems packedItem = new PackedItems();
        PowerUnit powerUnit = new PowerUnit();
        ServerEvent serverEvent = new ServerEvent();
        ServerImageEvent serverImageEvent = new ServerImageEvent();
        Shipment shipment = new Shipment();
        ShipmentStop shipmentStop = new ShipmentStop();
        ShipmentUnit shipmentUnit = new ShipmentUnit();
        ShipUnitLine shipUnitLine = new ShipUnitLine();
        Driver driver = new Driver();
        Carrier carrier = new Carrier();
        ThuId thuId = new ThuId();
        CostType costType = new CostType();
        InvoiceShipments invoiceShipments = new InvoiceShipments();
        CostObject costObjectCostType = new CostObject();
        MudEngineer mudEngineer = new MudEngineer();
        // Deletes every AddEventsTable row on each run of the splash, so add events stored before
        // this launch are cleared.
        AddEventsTable.deleteAll(AddEventsTable.class);

    }
}
