package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.fragments.AssignedShipmentsFragment;
import com.galvirix.ilm.newpark.fleet_driver.utilities.DriverHomeDrawer;

/**
 * Fleet driver home: the bar back to the running trip, the assigned shipments list and the drawer.
 * MainActivity forwards the notification extras: the list syncs itself on SYNC_SHIPMENT, and
 * WD_SHIPMENT with its SHIPMENT_ID removes that shipment here.
 */
public class DriverHomeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_home);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.driver_home_title));
    }

    /**
     * SingleViewActivityDriver replaces this layout in its own onCreate, so the home parts are set
     * up after onCreate, and only while the home's list container is shown.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (findViewById(R.id.driver_home_container) == null) {
            return;
        }
        DriverHomeDrawer.setUp(this, (Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            DriverHomeDrawer.removeWithdrawnShipment(this, "WD_SHIPMENT");
            getSupportFragmentManager().beginTransaction().add(R.id.driver_home_container, new AssignedShipmentsFragment()).commit();
        }
        // The key is spelled as CommonFunctions stores it once the preferences have arrived.
        if (!AppPreferences.getInstance(this).getBoolean("APP_PREFERANCES_SYNC_DONE")) {
            DriverHomeDrawer.syncMasterData(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (findViewById(R.id.driver_home_container) != null) {
            DriverHomeDrawer.showCurrentShipment(this);
        }
    }
}
