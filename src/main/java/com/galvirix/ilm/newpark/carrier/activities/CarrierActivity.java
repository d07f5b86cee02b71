/*
 * Carrier home screen. It reads the first stored Carrier for the drawer header and the sync
 * parameters, handles the WD_CARRIER_SH withdrawal, then builds three shipment tabs whose titles
 * carry counts from the local Shipment table. Master data sync runs on first open when the
 * sync-done preference is unset, or from drawer item 3. A sync resets that flag and the set of
 * finish codes, and the progress dialog closes once seven distinct codes have arrived. Counts are
 * refreshed by updateCount and by the ShipmentsFragment callback onTabUpdated. Each resume
 * broadcasts the send-queue action.
 */
package com.galvirix.ilm.newpark.carrier.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.SettingsActivityDriver;
import com.galvirix.ilm.newpark.carrier.Urls;
import com.galvirix.ilm.newpark.carrier.adapters.ShipmentRecyclerAdapter;
import com.galvirix.ilm.newpark.carrier.fragments.CurrentShipmentsFragment;
import com.galvirix.ilm.newpark.carrier.fragments.PastShipmentsFragment;
import com.galvirix.ilm.newpark.carrier.fragments.ShipmentsFragment;
import com.galvirix.ilm.newpark.fleet_driver.adapters.NavigationAdapter;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.DriverHomeDrawer;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.DrawerItem;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.utilities.TabsPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carrier home: New / Active / Past shipment tabs with their counts, and a drawer with invoices,
 * completed shipments, settings and the master data sync.
 */
public class CarrierActivity extends BaseActivity implements ShipmentsFragment.UpdateTabs,
        ShipmentRecyclerAdapter.OnShipmentClick {

    private DrawerLayout drawer;
    private TabLayout tabLayout;
    private PastShipmentsFragment pastShipmentsFragment;
    private ImageView profileView;
    private ProgressDialog mProgressDialog;
    private Carrier carrier;
    private CommonFunctions functions;
    /**
     * Handed to the pager adapter while still empty; setTabTitles fills it in place and also
     * writes each tab's text directly.
     */
    private final String[] tabTitles = new String[3];
    /**
     * Finish codes of the seven master data downloads: 111, 222, 333, 444, 555, 666, 777.
     */
    private final Set<String> syncedParts = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrier);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.carrier_home_title);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.carrier_drawer_layout);
        // Requires a stored Carrier; get(0) throws when the table is empty.
        carrier = Carrier.listAll(Carrier.class).get(0);
        functions = new CommonFunctions(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait..");

        // A withdrawal push names the shipment; it is removed before the lists are built.
        DriverHomeDrawer.removeWithdrawnShipment(this, "WD_CARRIER_SH");

        setupNavigationDrawer(toolbar);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new ShipmentsFragment());
        fragments.add(new CurrentShipmentsFragment());
        pastShipmentsFragment = new PastShipmentsFragment();
        fragments.add(pastShipmentsFragment);
        ViewPager viewPager = (ViewPager) findViewById(R.id.carrier_view_pager);
        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), fragments, tabTitles));
        tabLayout = (TabLayout) findViewById(R.id.carrier_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Must come after setupWithViewPager, because setTabTitles writes to tabLayout.getTabAt(i)
        // and those tabs only exist once the pager has created them.
        updateCount();

        // ShipmentsDetailsActivity and AssignDriversListActivity return here on the tab that
        // shows the shipment they changed.
        Intent intent = getIntent();
        if ("ActiveTab".equals(intent.getStringExtra("Action"))) {
            viewPager.setCurrentItem(1);
        } else if ("PastTab".equals(intent.getStringExtra("Action"))) {
            viewPager.setCurrentItem(2);
        }

        // getBoolean returns false for a key that was never stored, so a first open always starts
        // a sync.
        if (!AppPreferences.getInstance(this).getBoolean("APP_PREFERANCES_SYNC_DONE")) {
            syncMasterData();
        }
    }

    private void setupNavigationDrawer(Toolbar toolbar) {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        ((TextView) findViewById(R.id.carrier_nav_name_tv)).setText(carrier.getUserName());
        ((TextView) findViewById(R.id.carrier_nav_domain_tv)).setText(carrier.getDomain());
        profileView = (ImageView) findViewById(R.id.carrier_nav_profile_image);
        functions.setProfileImage(profileView, this);

        final List<DrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(getResources().getString(R.string.carrier_nav_invoices), getResources().getDrawable(R.drawable.icon_loading_sheet)));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.carrier_nav_completed), getResources().getDrawable(R.drawable.ic_truck)));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.settings), getResources().getDrawable(R.drawable.ic_settings)));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.carrier_nav_sync), getResources().getDrawable(R.drawable.ic_sync)));

        // index follows the order of drawerItems above, so 3 is the sync entry.
        NavigationAdapter adapter = new NavigationAdapter(this, drawerItems, index -> {
            switch (index) {
                case 0:
                    startActivity(new Intent(CarrierActivity.this, CarrierInvoicesShipmentsActivity.class));
                    break;
                case 1:
                    startActivity(new Intent(CarrierActivity.this, CompletedShipmentsActivity.class));
                    break;
                case 2:
                    startActivity(new Intent(CarrierActivity.this, SettingsActivityDriver.class));
                    break;
                case 3:
                    syncMasterData();
                    break;
            }
            // Runs after every item, including sync, so the drawer closes while the progress
            // dialog shows.
            drawer.closeDrawer(GravityCompat.START);
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.carrier_nav_item_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs the seven master data downloads of CommonFunctions; updateStatus collects their finish
     * codes.
     */
    private void syncMasterData() {
        // Returning here skips the dialog and leaves the stored flag and the collected codes as
        // they were.
        if (!SessionManager.isOnline(this)) {
            Toast.makeText(this, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        mProgressDialog.show();
        // Cleared before any request starts, so codes from an earlier run cannot complete this
        // one.
        syncedParts.clear();
        // Stays false until the sync is marked done elsewhere, so an interrupted sync runs again
        // on the next open.
        AppPreferences.getInstance(this).store("APP_PREFERANCES_SYNC_DONE", false);
        String serverUrl = carrier.getMobileServerUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("otm_url", "" + carrier.getOtmUrl());
        params.put("otm_auth", carrier.getOtmAuthCode64());
        try {
            // All three downloads report through updateStatus. The dialog closes only after seven
            // distinct codes, so a download that never reports leaves it showing.
            functions.getMasterData(this, serverUrl, params, carrier.getDomain(), carrier.getUserName(), this::updateStatus);
            functions.getCostTypes(serverUrl + Urls.getCostType, params, this::updateStatus);
            // JSONObject.put is what declares JSONException here. If it throws, the first two
            // downloads have already started and may still report.
            functions.getCurrencies(serverUrl + Urls.getUom, CommonFunctions.withJson(params, new JSONObject().put("UOM_TYPE", "CURRENCY")), this::updateStatus);
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressDialog.dismiss();
        }
    }

    private void updateStatus(String code) {
        syncedParts.add(code);
        // The isShowing check stops a repeat toast when another code arrives after the seventh, or
        // after the dialog was dismissed on an exception.
        if (syncedParts.size() == 7 && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Redraws the drawer profile image once all seven downloads have reported.
            functions.setProfileImage(profileView, this);
            Toast.makeText(this, R.string.masterdata_sync_complete_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recounts the three tabs from the stored shipments; the past list follows the active list's
     * status refresh.
     */
    public void updateCount() {
        // New counts "ENROUTE_NOT STARTED" shipments and Active counts "CURRENT" ones;
        // setTabTitles counts Past itself, from COMPLETED or DECLINED.
        setTabTitles(String.valueOf(Shipment.find(Shipment.class, "status=?", "ENROUTE_NOT STARTED").size()),
                String.valueOf(Shipment.find(Shipment.class, "status=?", "CURRENT").size()));
        // The past fragment's view is null until the pager has created it, so the refresh is
        // skipped while that tab was never built.
        if (pastShipmentsFragment.getView() != null) {
            pastShipmentsFragment.updateView();
        }
    }

    /**
     * The carrier's screens queue their writes and come back here, so the queue is sent on every
     * resume, as on the mud engineer's home.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so writes queued by the screens opened from here go out on the way
        // back.
        sendBroadcast(new Intent().setAction(SendDataService.action_network));
    }

    @Override
    public void onTabUpdated(String newShipments, String currentShipments) {
        setTabTitles(newShipments, currentShipments);
    }

    private void setTabTitles(String newShipments, String currentShipments) {
        // Each title is the tab label followed by the count in brackets, e.g. the New label plus "
        // (2)" when two shipments wait.
        tabTitles[0] = getResources().getString(R.string.carrier_tab_new) + " (" + newShipments + ")";
        tabTitles[1] = getResources().getString(R.string.carrier_tab_active) + " (" + currentShipments + ")";
        tabTitles[2] = getResources().getString(R.string.carrier_tab_past) + " ("
                + Shipment.find(Shipment.class, "status=? or status=?", "COMPLETED", "DECLINED").size() + ")";
        for (int i = 0; i < tabTitles.length; i++) {
            tabLayout.getTabAt(i).setText(tabTitles[i]);
        }
    }

    @Override
    public void onShipmentClickListener(String shipmentId, String cameFrom) {
        // cameFrom is passed through unchanged to the details screen.
        Intent intent = new Intent(this, ShipmentsDetailsActivity.class);
        intent.putExtra("SHIPMENT_ID", shipmentId);
        intent.putExtra("cameFrom", cameFrom);
        startActivity(intent);
    }
}
