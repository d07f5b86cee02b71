package com.galvirix.ilm.newpark.non_fleet_driver.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.utilities.DriverHomeDrawer;
import com.galvirix.ilm.newpark.non_fleet_driver.fragments.AssignedShipmentsFragment;
import com.galvirix.ilm.newpark.non_fleet_driver.fragments.ShipmentDetailsFragment;
import com.galvirix.ilm.newpark.non_fleet_driver.fragments.UtilizationViewFragment;
import com.galvirix.ilm.newpark.utilities.TabsPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Non-fleet driver home: tabs for the assigned shipments and for the details and utilization of
 * the CURRENT shipment, the bar back to it, and the drawer. MainActivity forwards the notification
 * extras: the list syncs itself on SYNC_NFD_SHIPMENT, and WD_NFD_SHIPMENT with its SHIPMENT_ID
 * removes that shipment here.
 */
public class NonFleetDriverHomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_fleet_driver_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getResources().getString(R.string.driver_home_title));
        DriverHomeDrawer.setUp(this, toolbar);
        if (savedInstanceState == null) {
            DriverHomeDrawer.removeWithdrawnShipment(this, "WD_NFD_SHIPMENT");
        }

        // Both fragments of the current shipment load the first CURRENT shipment themselves.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new AssignedShipmentsFragment());
        fragments.add(new ShipmentDetailsFragment());
        fragments.add(new UtilizationViewFragment());
        String[] titles = {getResources().getString(R.string.driver_tab_shipments),
                getResources().getString(R.string.driver_tab_current),
                getResources().getString(R.string.driver_tab_utilization)};
        ViewPager pager = (ViewPager) findViewById(R.id.nfd_home_pager);
        // All pages stay created: the list would sync again from the notification extras each
        // time its view were made anew.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), fragments, titles));
        ((TabLayout) findViewById(R.id.nfd_home_tabs)).setupWithViewPager(pager);

        // The key is spelled as CommonFunctions stores it once the preferences have arrived.
        if (!AppPreferences.getInstance(this).getBoolean("APP_PREFERANCES_SYNC_DONE")) {
            DriverHomeDrawer.syncMasterData(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DriverHomeDrawer.showCurrentShipment(this);
    }
}
