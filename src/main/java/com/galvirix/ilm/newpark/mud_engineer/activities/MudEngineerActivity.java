/*
 * Serves as the home screen for a mud engineer: it syncs master data, walks the user through
 * picking a rig location, downloads that location's shipment lines and shows counts per status. On
 * each run, syncMasterData fires five downloads whose callbacks report through updateStatus, and
 * only when all five flags are true is setupNavigationDrawer run. On first login,
 * setupNavigationDrawer loads country codes into Realm and opens LocationSetupFragment. That
 * fragment's updated() callback makes loadLocations store matching rigs and open
 * LocationSelectionFragment, whose locationSelected() callback fetches inbound, outbound or both
 * directions according to the stored INBOUND_OUTBOUND mode. Each shipment callback saves lines,
 * sets its direction flag and calls setInboundOutBoundViewsCount, which dismisses the shared
 * progress dialog and starts AppLocationService once every direction the mode needs is done.
 */
package com.galvirix.ilm.newpark.mud_engineer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.SettingsActivityDriver;
import com.galvirix.ilm.newpark.fleet_driver.adapters.NavigationAdapter;
import com.galvirix.ilm.newpark.fleet_driver.services.AppLocationService;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.DeliveryTicket;
import com.galvirix.ilm.newpark.models.DrawerItem;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.MudEngineer;
import com.galvirix.ilm.newpark.models.OrderReleaseLine;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;
import com.galvirix.ilm.newpark.mud_engineer.fragments.LocationSelectionFragment;
import com.galvirix.ilm.newpark.mud_engineer.fragments.LocationSetupFragment;
import com.galvirix.ilm.newpark.mud_engineer.models.Country;
import com.orm.query.Condition;
import com.orm.query.Select;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks of both location fragments so they can drive this screen: the setup
 * fragment calls updated(), and the selection fragment calls selectDifferentLocation(),
 * locationSelected() or onProgressDismiss(). As a View.OnClickListener it also receives clicks on
 * the eight status tiles.
 */
public class MudEngineerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        LocationSelectionFragment.SelectDifferentLocationListener, LocationSetupFragment.LocationSetupDialogListener,
        LocationSelectionFragment.LocationSelectionHandler, View.OnClickListener,
        LocationSelectionFragment.DismissProgress {

    private DrawerLayout drawer;
    private Toolbar toolbar;
    /**
     * One dialog is reused across master sync, country loading, location loading and shipment
     * loading. Its message is changed per stage, and it is dismissed by whichever stage ends the
     * chain or fails.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept in a field so that showLocationSetupDialog reuses one instance and showLocationsDialog
     * can dismiss it. The cancelable setting is decided only when the instance is first created.
     */
    private LocationSetupFragment locationSetupFragment;
    /**
     * Supplies the server URLs, auth code, domain and user details for every request and for the
     * drawer header.
     */
    private MudEngineer mudEngineer;
    private CommonFunctions functions;
    /**
     * Set only by setInboundOutBoundViewsCount from the stored location xid. onClick does nothing
     * while this is null.
     */
    private Location currentLocation;
    /**
     * Holds the Country table. It is opened in onCreate and closed in onDestroy, and the country
     * callback checks isClosed before writing.
     */
    private Realm mRealm;
    /**
     * Remembers the toggle last added by setupNavigationDrawer, so that a later rebuild can remove
     * it before adding a new one.
     */
    private ActionBarDrawerToggle navigationToggle;
    /**
     * Set when each direction's shipments finish loading, and cleared when that direction's
     * request is sent again.
     */
    private boolean isInBoundDownloaded = false;
    /**
     * Each download callback passes this and its sibling into setInboundOutBoundViewsCount, which
     * decides from them whether the dialog can close.
     */
    private boolean isOutBoundDownloaded = false;

    /**
     * These five flags are reset by syncMasterData and set one by one in updateStatus. They start
     * at false so that unboxing them in updateStatus never meets null.
     */
    private Boolean eventCodesDownloaded = false;
    private Boolean docDefDownloaded = false;
    private Boolean THUDownloaded = false;
    private Boolean preferencesDownloaded = false;
    private Boolean profilePicDownloaded = false;

    /**
     * Captured in onCreateOptionsMenu so that onOptionsItemSelected can reach other items of the
     * same menu.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mud_engineer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        // This Realm instance is used only for the Country table; the other models go through the
        // com.orm record API.
        mRealm = Realm.getDefaultInstance();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait..");
        mProgressDialog.setCancelable(false);
        // Shown at once and left up while the first sync or the count display runs; a later stage
        // dismisses it.
        mProgressDialog.show();

        // Requires at least one saved MudEngineer row, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        mudEngineer = MudEngineer.listAll(MudEngineer.class).get(0);
        functions = new CommonFunctions(this);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        setSupportActionBar(toolbar);
        navigationView.setNavigationItemSelectedListener(this);

        // Unless the stored flag is true, master data is downloaded first and the drawer is built
        // later from updateStatus. Otherwise the drawer is built now.
        if (!AppPreferences.getInstance(MudEngineerActivity.this).getBoolean("APP_PREFERANCES_SYNC_DONE")) {
            syncMasterData();
        } else {
            setupNavigationDrawer();
        }

        // The refresh button re-runs the shipment download for the stored location, just as
        // picking a location in the selection fragment does.
        findViewById(R.id.sync_data_button).setOnClickListener(v -> {
            locationSelected();
        });
    }

    /**
     * AppLocationService is started only once shipment counts are on screen. Repeated calls do not
     * create a second service instance, because Android delivers a new start command to the
     * running one.
     */
    private void startEtaService() {
        startService(new Intent(MudEngineerActivity.this, AppLocationService.class));
    }

    /**
     * Shows panels according to the stored mode, counts shipments per en-route status, fills the
     * rig header and may end the loading. The two arguments say whether each direction's download
     * has finished, and they gate only the dismissal and service start, not the counts.
     */
    private void setInboundOutBoundViewsCount(boolean isInboundsDownloaded, boolean isOutBoundsDownloaded) {
        // With no stored mode, nothing is shown, counted or dismissed, and the progress dialog
        // stays up.
        if (AppPreferences.getInstance(MudEngineerActivity.this).getString("INBOUND_OUTBOUND") != null) {

            // For "IO" the first two checks hide both panels, and the check further down shows
            // them again. "IB" shows only the inbound panel, and "OB" shows only the outbound one.
            if (AppPreferences.getInstance(MudEngineerActivity.this).getString("INBOUND_OUTBOUND").equalsIgnoreCase("IB"))
                findViewById(R.id.layout_inbound).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.layout_inbound).setVisibility(View.GONE);

            if (AppPreferences.getInstance(MudEngineerActivity.this).getString("INBOUND_OUTBOUND").equalsIgnoreCase("OB"))
                findViewById(R.id.layout_outbound).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.layout_outbound).setVisibility(View.GONE);

            if (AppPreferences.getInstance(MudEngineerActivity.this).getString("INBOUND_OUTBOUND").equalsIgnoreCase("IO")) {
                findViewById(R.id.layout_inbound).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_outbound).setVisibility(View.VISIBLE);
            }

            // Stored statuses carry the domain as a prefix; for example, domain "D" is matched as
            // "D.ENROUTE_NOT STARTED". Grouping by shipment_id makes the size count shipments
            // rather than lines. Three lines of shipment A and one of B with this status give 2.
            List<OrderReleaseLine> shipInbNotStartList = Select.from(OrderReleaseLine.class).where(
                    Condition.prop("en_route_status").eq(mudEngineer.getDomain() + ".ENROUTE_NOT STARTED"),
                    Condition.prop("type").eq("INBOUND")).groupBy("shipment_id").list();
            ((TextView) findViewById(R.id.inbound_not_started_tv)).setText(String.valueOf(shipInbNotStartList.size()));

            List<OrderReleaseLine> shipInbEnRouteList = Select.from(OrderReleaseLine.class).where(
                    Condition.prop("en_route_status").eq(mudEngineer.getDomain() + ".ENROUTE_ENROUTE"),
                    Condition.prop("type").eq("INBOUND")).groupBy("shipment_id").list();
            ((TextView) findViewById(R.id.inbound_en_route_tv)).setText(String.valueOf(shipInbEnRouteList.size()));

            List<OrderReleaseLine> shipInbDelayList = Select.from(OrderReleaseLine.class).where(
                    Condition.prop("en_route_status").eq(mudEngineer.getDomain() + ".ENROUTE_DELAYED"),
                    Condition.prop("type").eq("INBOUND")).groupBy("shipment_id").list();
            ((TextView) findViewById(R.id.inbound_delayed_tv)).setText(String.valueOf(shipInbDelayList.size()));

            List<OrderReleaseLine> shipInbCompletedList = Select.from(OrderReleaseLine.class).where(
                    Condition.prop("en_route_status").eq(mudEngineer.getDomain() + ".ENROUTE_COMPLETED"),
                    Condition.prop("type").eq("INBOUND")).groupBy("shipment_id").list();
            ((TextView) findViewById(R.id.inbound_completed_tv)).setText(String.valueOf(shipInbCompletedList.size()));

            // Runs the same four status queries again, restricted to lines typed OUTBOUND.
            List<OrderReleaseLine> shipOutbNotStartList = Select.from(OrderReleaseLine.class).where(
                    Condition.prop("en_route_status").eq(mudEngineer.getDomain() + ".ENROUTE_NOT STARTED"),
                    Condition.prop("type").eq("OUTBOUND")).groupBy("shipment_id").list();
            ((TextView) findViewById(R.id.outbound_not_started_tv)).setText(String.valueOf(shipOutbNotStartList.size()));

            List<OrderReleaseLine> shipOutbEnRouteList = Select.from(OrderReleaseLine.class).where(
                    Condition.prop("en_route_status").eq(mudEngineer.getDomain() + ".ENROUTE_ENROUTE"),
                    Condition.prop("type").eq("OUTBOUND")).groupBy("shipment_id").list();
            ((TextView) findViewById(R.id.outbound_en_route_tv)).setText(String.valueOf(shipOutbEnRouteList.size()));

            List<OrderReleaseLine> shipOutbelayList = Select.from(OrderReleaseLine.class).where(
                    Condition.prop("en_route_status").eq(mudEngineer.getDomain() + ".ENROUTE_DELAYED"),
                    Condition.prop("type").eq("OUTBOUND")).groupBy("shipment_id").list();
            ((TextView) findViewById(R.id.outbound_delayed_tv)).setText(String.valueOf(shipOutbelayList.size()));

            List<OrderReleaseLine> shipOutbCompList = Select.from(OrderReleaseLine.class).where(
                    Condition.prop("en_route_status").eq(mudEngineer.getDomain() + ".ENROUTE_COMPLETED"),
                    Condition.prop("type").eq("OUTBOUND")).groupBy("shipment_id").list();
            ((TextView) findViewById(R.id.outbound_completed_tv)).setText(String.valueOf(shipOutbCompList.size()));

            // All eight tiles route to onClick, which tells them apart by view id.
            findViewById(R.id.inbound_not_started).setOnClickListener(this);
            findViewById(R.id.inbound_en_route).setOnClickListener(this);
            findViewById(R.id.inbound_delayed).setOnClickListener(this);
            findViewById(R.id.inbound_completed).setOnClickListener(this);

            findViewById(R.id.outbound_not_started).setOnClickListener(this);
            findViewById(R.id.outbound_en_route).setOnClickListener(this);
            findViewById(R.id.outbound_delayed).setOnClickListener(this);
            findViewById(R.id.outbound_completed).setOnClickListener(this);

            // Looks up the stored location xid. If no stored Location row matches, currentLocation
            // keeps its previous value (possibly null) and the header is left unchanged.
            if (AppPreferences.getInstance(MudEngineerActivity.this).getString("SELECTED_LOCATION_XID") != null) {
                List<Location> locations = Location.find(Location.class, "location_xid=?", AppPreferences.getInstance(MudEngineerActivity.this).getString("SELECTED_LOCATION_XID"));
                if (locations.size() > 0) {
                    currentLocation = locations.get(0);
                    ((TextView) findViewById(R.id.tv_rig_name)).setText(currentLocation.getRigName());
                    ((TextView) findViewById(R.id.tv_rig_id)).setText(currentLocation.getLocationXid());
                    ((TextView) findViewById(R.id.tv_project_number)).setText(currentLocation.getProjectNumber());
                }
            }

            // The dismissal waits for the directions the mode needs. In "IO" mode the first
            // callback passes, for example, (true, false), so nothing happens until the other
            // direction finishes and (true, true) reaches the third check.
            if (AppPreferences.getInstance(MudEngineerActivity.this).getString("INBOUND_OUTBOUND").equalsIgnoreCase("IB") && isInboundsDownloaded ) {

                startEtaService();
                if(mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

            }

            if (AppPreferences.getInstance(MudEngineerActivity.this).getString("INBOUND_OUTBOUND").equalsIgnoreCase("OB") && isOutBoundsDownloaded ) {

                startEtaService();
                if(mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }

            }

            if (AppPreferences.getInstance(MudEngineerActivity.this).getString("INBOUND_OUTBOUND").equalsIgnoreCase("IO") && isInboundsDownloaded && isOutBoundsDownloaded ) {

                startEtaService();
                if(mProgressDialog != null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }

            }

        }
    }

    /**
     * Builds the drawer header from mudEngineer, a three-entry menu and the toolbar toggles. It
     * then either starts the first-login country flow or shows counts from lines stored earlier.
     * It runs from onCreate or after each completed master sync.
     */
    private void setupNavigationDrawer() {
        // drawer toggle , sync state of layout
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Removing the earlier toggle keeps repeated rebuilds, one per sync, from stacking several
        // toggles on the drawer.
        if (navigationToggle != null) {
            drawer.removeDrawerListener(navigationToggle);
        }
        navigationToggle = drawerToggle;
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The two header icon text views use the bundled font asset.
        Typeface font_awesome = Typeface.createFromAsset(this.getAssets(), "fonts/fontawesome.ttf");
        ((TextView) drawer.findViewById(R.id.nav_driver_mobile_icon)).setTypeface(font_awesome);
        ((TextView) drawer.findViewById(R.id.nav_driver_mail_icon)).setTypeface(font_awesome);

        ((TextView) drawer.findViewById(R.id.nav_driver_name_tv)).setText(mudEngineer.getUserName());
        TextView email = (TextView) drawer.findViewById(R.id.nav_driver_email_id);
        TextView role_tv = (TextView) drawer.findViewById(R.id.nav_driver_role);
        TextView nav_driver_mobile_no = (TextView) drawer.findViewById(R.id.nav_driver_mobile_no_tv);
        ImageView profile_view = (ImageView) drawer.findViewById(R.id.profile_image);

        String email_txt, role_text, phone_txt;
        email_txt = mudEngineer.getEmailAddress();
        role_text = mudEngineer.getJobTitle();
        phone_txt = mudEngineer.getPhone1();

        email.setText(email_txt);
        role_tv.setText(role_text);
        nav_driver_mobile_no.setText(phone_txt);
        // The header image is set to a fixed drawable resource here.
        profile_view.setImageResource(R.drawable.ic_image_quality);

        RecyclerView recyclerView = (RecyclerView) drawer.findViewById(R.id.item_view);
        final List<DrawerItem> drawerItems = new ArrayList<>();
        // Takes entries 0, 2 and 3 of the string array, so adapter positions 0, 1 and 2 map to
        // those entries. The switch below is keyed by adapter position, not by array index.
        drawerItems.add(new DrawerItem((getResources().getStringArray(R.array.nav_drawer_items_engineer)[0]), getResources().getDrawable(R.drawable.location)));
        drawerItems.add(new DrawerItem((getResources().getStringArray(R.array.nav_drawer_items_engineer)[2]), getResources().getDrawable(R.drawable.ic_settings)));
        drawerItems.add(new DrawerItem((getResources().getStringArray(R.array.nav_drawer_items_engineer)[3]), getResources().getDrawable(R.drawable.ic_sync)));

        // After an entry is handled, the drawer is toggled: closed if visible, otherwise opened.
        NavigationAdapter adapter = new NavigationAdapter(this, drawerItems, index -> {
            switch (index) {
                case 0:
                    showLocationSetupDialog(false);
                    break;
                case 1:
                    Intent intent = new Intent(MudEngineerActivity.this, SettingsActivityDriver.class);
                    startActivity(intent);
                    break;

                // Re-syncing clears the five flags, and when they are all set again updateStatus
                // calls this method again, rebuilding the drawer.
                case 2:
                    syncMasterData();
                    break;
            }

            if (drawer.isDrawerVisible(GravityCompat.START)) {
                ((DrawerLayout) findViewById(R.id.drawerLayout)).closeDrawer(Gravity.START);
            } else {
                ((DrawerLayout) findViewById(R.id.drawerLayout)).openDrawer(Gravity.START);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(MudEngineerActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // A second toggle, made without the toolbar, sets the title on open and invalidates the
        // options menu, so onPrepareOptionsMenu re-checks the pending-upload icon.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                toolbar.setTitle("NEWPARK");
                invalidateOptionsMenu();
            }
        };
        drawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        mDrawerToggle.setDrawerSlideAnimationEnabled(true);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.list_icon));
        mDrawerToggle.setDrawerSlideAnimationEnabled(true);

        // Clicking the toolbar navigation icon opens or closes the drawer directly.
        mDrawerToggle.setToolbarNavigationClickListener(v -> {

            if (drawer.isDrawerVisible(GravityCompat.START)) {
                ((DrawerLayout) findViewById(R.id.drawerLayout)).closeDrawer(Gravity.START);
            } else {
                ((DrawerLayout) findViewById(R.id.drawerLayout)).openDrawer(Gravity.START);
            }
        });

        // locationSelected sets FIRST_LOGIN to true once a mode is stored. Until then, every
        // drawer build loads countries and forces the setup dialog.
        if (!AppPreferences.getInstance(getApplicationContext()).getBoolean("FIRST_LOGIN")) {
            loadCountiesList();
        } else {
            // Passing (true, true) lets any stored mode dismiss the dialog at once, using shipment
            // lines saved by an earlier download.
            setInboundOutBoundViewsCount(true, true);
        }
    }

    /**
     * Starts a full master data download, or only dismisses the dialog when the device is offline.
     */
    private void syncMasterData() {
        try {
            if (SessionManager.isOnline(this)) {
                mProgressDialog.show();

                // Resetting the flags before the requests stops leftover true values from an
                // earlier sync from letting updateStatus finish early.
                eventCodesDownloaded = false;
                docDefDownloaded = false;
                THUDownloaded = false;
                preferencesDownloaded = false;
                profilePicDownloaded = false;

                // Clearing the stored flag first means that if the app restarts before this sync
                // completes, onCreate runs the sync again.
                AppPreferences.getInstance(MudEngineerActivity.this).store("APP_PREFERANCES_SYNC_DONE", false);

                // The five requests start back to back, and their completion order is not fixed.
                // Each reports through updateStatus, and the catch covers only exceptions thrown
                // while starting them.
                getEventCodes();
                getDocumentDefinitions();
                getTHUList();
                getAppPreferences();
                getProfilePic();


            } else {
                dismissProgressDialog(mProgressDialog);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error while Downloading the master data please try again later", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            dismissProgressDialog(mProgressDialog);
        }
    }


    /**
     * Creates the setup fragment lazily. It is made non-cancelable when forced or when no location
     * has been chosen. Because that is decided only at creation, a later forced call does not
     * change an instance created cancelable.
     */
    private void showLocationSetupDialog(boolean showBySetFlag) {
        if (locationSetupFragment == null) {
            locationSetupFragment = new LocationSetupFragment();
            if (showBySetFlag || AppPreferences.getInstance(getApplicationContext()).getString("SELECTED_LOCATION_XID") == null) {
                locationSetupFragment.setCancelable(false);
            }
        }
        try {
            // The isAdded check avoids showing the same instance twice. An exception from show,
            // such as FragmentManager's IllegalStateException after state has been saved, is
            // logged and swallowed.
            if (!locationSetupFragment.isAdded()) {
                locationSetupFragment.show(getSupportFragmentManager(), "LOCATION SETUP FRAGMENT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches country codes with a GET request, replaces the Realm Country table with them and
     * then forces the setup dialog. Any failure shows a toast and dismisses the progress dialog.
     */
    private void loadCountiesList() {
        HashMap<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("otm_url", mudEngineer.getOtmUrl());
        requestMap.put("otm_auth", mudEngineer.getOtmAuthCode64());
        mProgressDialog.setMessage("Loading Countries...");
        TSNetworkHandler.getInstance(this).getResponse(mudEngineer.getMobileServerUrl() + "/otm/getCountryCodes",
                requestMap, TSNetworkHandler.TYPE_GET,
                response -> {
                    // A response that arrives after onDestroy has closed Realm is dropped without
                    // touching the database or the UI.
                    if (mRealm.isClosed()) {
                        return;
                    }
                    // Status 100 is the only success value handled. A null response, any other
                    // status or an empty body all end in the same toast and dismissal.
                    if (response != null && response.status == 100) {
                        if (response.response != null && response.response.length() > 0) {
                            try {
                                // The JSON is parsed before the delete, so a parse failure leaves
                                // the Country table as it was.
                                JSONArray countriesArray = new JSONObject(response.response).getJSONObject("xml2sql")
                                        .getJSONObject("TRANSACTION_SET").getJSONObject("COUNTRY_CODES").getJSONArray("COUNTRY_CODE");
                                // The delete and insert share one Realm transaction, so the table
                                // changes from the old list to the new one in a single commit.
                                mRealm.beginTransaction();
                                mRealm.delete(Country.class);
                                mRealm.createAllFromJson(Country.class, countriesArray);
                                mRealm.commitTransaction();
                                // Passing true makes a newly created setup fragment
                                // non-cancelable, so the user has to enter criteria.
                                showLocationSetupDialog(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(MudEngineerActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                dismissProgressDialog(mProgressDialog);
                            }
                        } else {
                            Toast.makeText(MudEngineerActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            dismissProgressDialog(mProgressDialog);
                        }
                    } else {
                        Toast.makeText(MudEngineerActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        dismissProgressDialog(mProgressDialog);
                    }
                }
        );


    }

    /**
     * Dismisses the dialog only while it is showing and while the Activity behind it is neither
     * finishing nor, on API 17 and later, destroyed.
     */
    public void dismissProgressDialog(ProgressDialog progressDialog) {
        // Only dismiss while the owning activity is still alive
        if (progressDialog != null && progressDialog.isShowing()) {
            // A Dialog's context is a theme wrapper around the context it was built with, so
            // getBaseContext yields the Activity passed to the constructor.
            Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    // Activity.isDestroyed exists only from API 17, so older devices rely on the
                    // isFinishing check alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!((Activity) context).isDestroyed()) {
                            dismissWithExceptionHandling(progressDialog);
                        }
                    } else {
                        dismissWithExceptionHandling(progressDialog);
                    }
                }
            } else {
                dismissWithExceptionHandling(progressDialog);
            }
        }
    }

    /**
     * Any exception from dismiss, such as a window that is no longer attached, is swallowed so
     * that callbacks running late cannot crash.
     */
    public void dismissWithExceptionHandling(ProgressDialog progressDialog) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    public void updated() {
        loadLocations();
    }

    /**
     * Clears all stored locations, posts search criteria read from preferences and upserts the
     * rows returned, keyed by name. It then opens the selection dialog, or returns to setup when
     * nothing matched.
     */
    private void loadLocations() {
        mProgressDialog.setMessage("Loading Locations...");
        mProgressDialog.show();
        // Rows are deleted before the request, so a failed or empty search leaves the Location
        // table empty.
        Location.deleteAll(Location.class);
        HashMap<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("otm_url", mudEngineer.getOtmUrl());
        requestMap.put("otm_auth", mudEngineer.getOtmAuthCode64());

        try {
            JSONObject inputParams = new JSONObject();
            // Every criterion comes from preferences. A null value omits that key from the JSON,
            // because JSONObject.put with a null value removes the name.
            inputParams.put("DOMAIN", AppPreferences.getInstance(getApplicationContext()).getString("DOMAIN"));
            inputParams.put("COUNTRY_CODE3_GID", AppPreferences.getInstance(getApplicationContext()).getString("COUNTRY_CODE3_GID"));
            inputParams.put("CITY", AppPreferences.getInstance(getApplicationContext()).getString("CITY"));
            inputParams.put("PROVINCE_CODE", AppPreferences.getInstance(getApplicationContext()).getString("SELECTED_PROVINCE_CODE"));
            inputParams.put("POSTAL_CODE", AppPreferences.getInstance(getApplicationContext()).getString("POSTAL_CODE"));
            inputParams.put("PROJECT_NUMBER", AppPreferences.getInstance(getApplicationContext()).getString("PROJECT_NUMBER"));
            inputParams.put("RIG_NAME", AppPreferences.getInstance(getApplicationContext()).getString("RIG_NAME"));
            inputParams.put("DELIVERY_TICKET", AppPreferences.getInstance(getApplicationContext()).getString("DELIVERY_TICKET"));
            requestMap.put("JSON", String.valueOf(inputParams));
            TSNetworkHandler.getInstance(this).getResponse(mudEngineer.getMobileServerUrl() + "/otm/getRigLocations",
                    requestMap, TSNetworkHandler.TYPE_POST,
                    new TSNetworkHandler.ResponseHandler() {
                        @Override
                        public void handleResponse(TSNetworkHandler.TSResponse response) {
                            // Only statuses 100 and -100 are handled. For any other status neither
                            // branch runs and the dialog keeps showing.
                            if (response.status == 100) {
                                Log.d("TAG", "Locations-->" + response.response);
                                try {
                                    if (response.response != null && response.response.length() > 0) {
                                        Location location;
                                        JSONArray locationArray = new JSONArray();
                                        JSONObject jsonObject = new JSONObject(response.response);
                                        // LOCATIONS must be an object holding a LOCATION key,
                                        // otherwise the search counts as empty. LOCATION can be an
                                        // array or a single object, and a single match is wrapped
                                        // into a one-element array.
                                        if (jsonObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("LOCATIONS") instanceof JSONObject
                                                && jsonObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("LOCATIONS").has("LOCATION")) {

                                            if (jsonObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("LOCATIONS").get("LOCATION") instanceof JSONArray) {
                                                locationArray = jsonObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("LOCATIONS").getJSONArray("LOCATION");
                                            } else {
                                                if (jsonObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("LOCATIONS").get("LOCATION") instanceof JSONObject) {
                                                    locationArray.put(jsonObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("LOCATIONS").getJSONObject("LOCATION"));
                                                }
                                            }
                                            for (int i = 0; i < locationArray.length(); i++) {
                                                JSONObject locationObj = locationArray.getJSONObject(i);
                                                // Upserts by LOCATION_NAME. Since the table was just
                                                // cleared, a match can only come from earlier in
                                                // this same response, so two entries with one name
                                                // collapse into one row holding the later values.
                                                List<Location> locationLis = Location.find(Location.class, "location_name=?", locationObj.getString("LOCATION_NAME"));
                                                if (locationLis.size() != 0) {
                                                    location = Location.find(Location.class, "location_name=?", locationObj.getString("LOCATION_NAME")).get(0);
                                                } else {
                                                    location = new Location();
                                                }
                                                location.setCity(CommonFunctions.getInstance(MudEngineerActivity.this).checkJson("CITY", locationObj));
                                                location.setDomain(CommonFunctions.getInstance(MudEngineerActivity.this).checkJson("DOMAIN_NAME", locationObj));
                                                location.setLocationGid(CommonFunctions.getInstance(MudEngineerActivity.this).checkJson("LOCATION_GID", locationObj));
                                                location.setLocationName(CommonFunctions.getInstance(MudEngineerActivity.this).checkJson("LOCATION_NAME", locationObj));
                                                location.setLocationXid(CommonFunctions.getInstance(MudEngineerActivity.this).checkJson("LOCATION_XID", locationObj));
                                                location.setProjectNumber(CommonFunctions.getInstance(MudEngineerActivity.this).checkJson("PROJECT_NUMBER", locationObj));
                                                location.setRigName(CommonFunctions.getInstance(MudEngineerActivity.this).checkJson("RIG_NAME", locationObj));
                                                location.save();
                                            }
                                            // On this path the progress dialog stays up. The
                                            // selection fragment ends it through
                                            // onProgressDismiss, or locationSelected carries it on
                                            // into the shipment download.
                                            Toast.makeText(MudEngineerActivity.this, "Select a location", Toast.LENGTH_SHORT).show();
                                            showLocationsDialog();
                                        } else {
                                            Toast.makeText(MudEngineerActivity.this, "No locations found", Toast.LENGTH_SHORT).show();
                                            dismissProgressDialog(mProgressDialog);
                                            // Passing false leaves the cancelable setting of an
                                            // existing fragment unchanged. A new fragment is
                                            // non-cancelable only when no location is stored.
                                            showLocationSetupDialog(false);
                                        }
                                    } else {
                                        Toast.makeText(MudEngineerActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                                        dismissProgressDialog(mProgressDialog);
                                    }
                                } catch (JSONException jsonException) {
                                    // A malformed body only dismisses the dialog, with no toast.
                                    // Rows saved before the failure stay in the table.
                                    jsonException.printStackTrace();
                                    dismissProgressDialog(mProgressDialog);
                                }
                            } else if (response.status == -100) {
                                Toast.makeText(MudEngineerActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                                dismissProgressDialog(mProgressDialog);
                            }
                        }
                    });
        } catch (JSONException e) {
            // Reached only if building the criteria JSON fails. No request is sent, and the dialog
            // shown above stays up.
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh selection fragment on each call and dismisses the setup fragment first. It
     * does nothing while the activity is finishing.
     */
    private void showLocationsDialog() {
        LocationSelectionFragment location = new LocationSelectionFragment();
        if (!this.isFinishing()) {
            if (locationSetupFragment != null) {
                // The field still holds the dismissed instance, so the next
                // showLocationSetupDialog call shows that same object again.
                locationSetupFragment.dismiss();
            }
            location.show(getSupportFragmentManager(), "LOCATION_SELECTION_FRAGMENT");
        }
    }

    @Override
    public void selectDifferentLocation() {
        // Called when the user wants to change the search from the selection dialog, and reopens
        // setup without forcing it.
        showLocationSetupDialog(false);
    }

    @Override
    public void locationSelected() {
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        String selectedLocationId = AppPreferences.getInstance(MudEngineerActivity.this).getString("SELECTED_LOCATION_XID");
        if (selectedLocationId != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("otm_auth", mudEngineer.getOtmAuthCode64());
            params.put("otm_url", mudEngineer.getOtmUrl());
            JSONObject titleObject = new JSONObject();
            try {
                titleObject.put("DOMAIN", mudEngineer.getDomain());
                // The stored xid is sent with a fixed prefix; for example, "RIG1" goes out as
                // "NRCORP.RIG1".
                titleObject.put("LOCATION_ID", "NRCORP." + selectedLocationId);
                params.put("JSON", titleObject.toString());
            } catch (JSONException e) {
                // If building the JSON fails, the params lack the JSON key, and the shipment
                // requests are still sent.
                e.printStackTrace();
            }

            String inBoundOutBound = AppPreferences.getInstance(MudEngineerActivity.this).getString("INBOUND_OUTBOUND");
            if (inBoundOutBound != null) {
                if (inBoundOutBound.equalsIgnoreCase("IB")) {
                    getInBoundShipments(params);
                }
                if (inBoundOutBound.equalsIgnoreCase("OB")) {
                    getOutBoundShipments(params);
                }
                // "IO" starts both requests. Each callback reports its own flag, so the dialog
                // closes only after both have finished.
                if (inBoundOutBound.equalsIgnoreCase("IO")) {
                    getInBoundShipments(params);
                    getOutBoundShipments(params);
                }
                // Marking first login done makes every later drawer build skip country loading and
                // show stored counts instead.
                AppPreferences.getInstance(MudEngineerActivity.this).store("FIRST_LOGIN", true);
            } else {
                // A stored location with no stored mode also sends the user back to the forced
                // setup dialog.
                showLocationSetupDialog(true);
            }

        } else {
            showLocationSetupDialog(true);
        }
    }

    /**
     * Replaces stored inbound lines and tickets with the server's current list, then refreshes the
     * counts. Clearing the flag first stops a later outbound callback from treating a previous
     * inbound download as current.
     */
    private void getInBoundShipments(HashMap<String, String> urlParams) {
        isInBoundDownloaded = false;
        mProgressDialog.setMessage("Loading shipments");
        // Deletion happens before the request, so a failed download leaves no inbound rows and the
        // inbound tiles read 0.
        OrderReleaseLine.deleteAll(OrderReleaseLine.class, "type=?", "INBOUND");
        DeliveryTicket.deleteAll(DeliveryTicket.class, "type=?", "INBOUND");
        TSNetworkHandler.getInstance(this).getResponse(mudEngineer.getMobileServerUrl() + "/otm/getLocShpLinesInbound",
                urlParams, TSNetworkHandler.TYPE_POST,
                response -> {
                    if (response.status == 100) {
                        if (response.response != null && response.response.length() > 0) {
                            try {
                                JSONObject resultObject = new JSONObject(response.response);
                                JSONArray shipemntLinesArray = new JSONArray();
                                // SHP_OR_LINES can be a single object or an array, and a single
                                // object is wrapped into a one-element array. Any other value
                                // leaves the array empty, so nothing is saved.
                                if (resultObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHP_OR_LINES") instanceof JSONObject) {
                                    shipemntLinesArray.put(resultObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("SHP_OR_LINES"));
                                } else if (resultObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHP_OR_LINES") instanceof JSONArray) {
                                    shipemntLinesArray = resultObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONArray("SHP_OR_LINES");
                                }
                                saveOrderReleaseLine("INBOUND", shipemntLinesArray);
                                // The flag is set before recounting, so an outbound callback that
                                // arrives later sees inbound as done.
                                isInBoundDownloaded = true;
                                setInboundOutBoundViewsCount(true, isOutBoundDownloaded);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A parse failure still marks inbound done so the dialog can
                                // close. The counts then show nothing saved for inbound, because
                                // the table was cleared.
                                isInBoundDownloaded = true;
                                setInboundOutBoundViewsCount(true, isOutBoundDownloaded);
                            }
                        } else {
                            // An empty body dismisses the dialog directly without recounting, and
                            // the inbound flag stays false.
                            Toast.makeText(getApplicationContext(), "In Bounds Data is Empty", Toast.LENGTH_SHORT).show();
                            dismissProgressDialog(mProgressDialog);
                        }
                    } else if (response.status == -100) {
                        Toast.makeText(MudEngineerActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                        dismissProgressDialog(mProgressDialog);
                    }
                });
    }

    /**
     * Mirrors getInBoundShipments for OUTBOUND lines and tickets, calling its own endpoint and
     * flag.
     */
    private void getOutBoundShipments(HashMap<String, String> urlParams) {
        isOutBoundDownloaded = false;
        mProgressDialog.setMessage("Loading shipments");
        OrderReleaseLine.deleteAll(OrderReleaseLine.class, "type=?", "OUTBOUND");
        DeliveryTicket.deleteAll(DeliveryTicket.class, "type=?", "OUTBOUND");
        TSNetworkHandler.getInstance(this).getResponse(mudEngineer.getMobileServerUrl() + "/otm/getLocShpLinesOutbound",
                urlParams, TSNetworkHandler.TYPE_POST,
                response -> {
                    if (response.status == 100) {
                        if (response.response != null && response.response.length() > 0) {
                            try {
                                JSONObject resultObject = new JSONObject(response.response);
                                JSONArray shipemntLinesArray = new JSONArray();
                                if (resultObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHP_OR_LINES") instanceof JSONObject) {
                                    shipemntLinesArray.put(resultObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("SHP_OR_LINES"));
                                } else if (resultObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").get("SHP_OR_LINES") instanceof JSONArray) {
                                    shipemntLinesArray = resultObject.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONArray("SHP_OR_LINES");
                                }
                                saveOrderReleaseLine("OUTBOUND", shipemntLinesArray);
                                isOutBoundDownloaded = true;
                                // Passing the current inbound flag means "IO" mode dismisses only
                                // when inbound has also finished.
                                setInboundOutBoundViewsCount(isInBoundDownloaded, true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                isOutBoundDownloaded = true;
                                setInboundOutBoundViewsCount(isInBoundDownloaded, true);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "OutBounds Data is Empty", Toast.LENGTH_SHORT).show();
                            dismissProgressDialog(mProgressDialog);
                        }
                    } else if (response.status == -100) {
                        Toast.makeText(MudEngineerActivity.this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                        dismissProgressDialog(mProgressDialog);
                    }
                });
    }

    /**
     * Saves one OrderReleaseLine per array element, plus a DeliveryTicket when the element has
     * DELIVERY_TICKET. Missing keys leave their fields unset. The catch wraps the whole loop, so
     * an error on element k stops the loop and elements before k stay saved.
     */
    private void saveOrderReleaseLine(String type, JSONArray shipmentLinesArray) {
        try {
            for (int i = 0; i < shipmentLinesArray.length(); i++) {
                JSONObject object = shipmentLinesArray.getJSONObject(i);
                OrderReleaseLine orderReleaseLine = new OrderReleaseLine();
                // The release id, status and ETA are read before the ticket block because the
                // ticket copies those three values from the line.
                if (object.has("ORDER_RELEASE_ID"))
                    orderReleaseLine.setOrderReleaseId(object.getString("ORDER_RELEASE_ID"));
                if (object.has("ENROUTE_STATUS"))
                    orderReleaseLine.setEnRouteStatus(object.getString("ENROUTE_STATUS"));
                if (object.has("ESTIMATED_ARRIVAL"))
                    orderReleaseLine.setEstimatedArrival(object.getString("ESTIMATED_ARRIVAL"));
                if (object.has("DELIVERY_TICKET")) {
                    orderReleaseLine.setDeliveryTicket(object.getString("DELIVERY_TICKET"));
                    DeliveryTicket deliveryTicket = new DeliveryTicket();
                    // The shipment id is set on the line only inside the ticket block. Lines
                    // without a ticket have no shipment id, and SQL groups those nulls together,
                    // so they count as one shipment in the status queries.
                    if (object.has("SHIPMENT_ID")) {
                        orderReleaseLine.setShipmentId(object.getString("SHIPMENT_ID"));
                        deliveryTicket.setShipmentId(object.getString("SHIPMENT_ID"));
                    }
                    deliveryTicket.setDeliveryTicketId(object.getString("DELIVERY_TICKET"));
                    deliveryTicket.setType(type);
                    deliveryTicket.setOrderReleaseId(orderReleaseLine.getOrderReleaseId());
                    deliveryTicket.setEnRouteStatus(orderReleaseLine.getEnRouteStatus());
                    if (object.has("ITEM_ID"))
                        deliveryTicket.setItemId(object.getString("ITEM_ID"));
                    if (object.has("ITEM_PART_NUMBER"))
                        deliveryTicket.setItemPartNumber(object.getString("ITEM_PART_NUMBER"));
                    if (object.has("ITEM_NAME"))
                        deliveryTicket.setItemName(object.getString("ITEM_NAME"));
                    if (object.has("ITEM_DESCRIPTION"))
                        deliveryTicket.setItemDescription(object.getString("ITEM_DESCRIPTION"));
                    if (object.has("UOM"))
                        deliveryTicket.setUom(object.getString("UOM"));
                    if (object.has("ITEM_COUNT"))
                        deliveryTicket.setItemCount(object.getString("ITEM_COUNT"));
                    deliveryTicket.setETA(orderReleaseLine.getEstimatedArrival());
                    deliveryTicket.save();
                }
                // The type is set on every line so that the per-direction deletes and counts find
                // it.
                orderReleaseLine.setType(type);
                if (object.has("SHIPMENT_SHIP_UNIT_ID"))
                    orderReleaseLine.setShipUnitId(object.getString("SHIPMENT_SHIP_UNIT_ID"));
                if (object.has("SHIPMENT_SHIP_UNIT_LINE_NUM"))
                    orderReleaseLine.setShipUntLineNum(object.getString("SHIPMENT_SHIP_UNIT_LINE_NUM"));
                if (object.has("ORDER_RELEASE_LINE_XID"))
                    orderReleaseLine.setxId(object.getString("ORDER_RELEASE_LINE_XID"));
                if (object.has("DOMAIN_NAME"))
                    orderReleaseLine.setDomain(object.getString("DOMAIN_NAME"));
                // getInt also parses numeric strings. Text that is not numeric throws
                // JSONException and ends the loop.
                if (object.has("STOP_NUM"))
                    orderReleaseLine.setStopNumber(object.getInt("STOP_NUM"));
                if (object.has("STOP_TYPE"))
                    orderReleaseLine.setStopType(object.getString("STOP_TYPE"));
                if (object.has("ACTIVITY_TYPE"))
                    orderReleaseLine.setActivityType(object.getString("ACTIVITY_TYPE"));
                if (object.has("PLANNED_ARRIVAL"))
                    orderReleaseLine.setPlannedArrival(object.getString("PLANNED_ARRIVAL"));
                if (object.has("PLANNED_DEPARTURE"))
                    orderReleaseLine.setPlannedDeparture(object.getString("PLANNED_DEPARTURE"));
                if (object.has("ESTIMATED_DEPARTURE"))
                    orderReleaseLine.setEstimatedDeparture(object.getString("ESTIMATED_DEPARTURE"));
                if (object.has("ACTUAL_ARRIVAL"))
                    orderReleaseLine.setActualArrival(object.getString("ACTUAL_ARRIVAL"));
                if (object.has("ACTUAL_DEPARTURE"))
                    orderReleaseLine.setActualDeparture(object.getString("ACTUAL_DEPARTURE"));
                orderReleaseLine.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each known completion code sets one flag, and any other string is ignored. Once all five are
     * set and the dialog is still showing, the drawer is built and a toast confirms the sync. If
     * the counts path has already dismissed the dialog, a repeated code does not rebuild the
     * drawer.
     */
    public void updateStatus(String input) {
        // status codes reported when each master data download finishes
        switch (input) {
            case "111":
                eventCodesDownloaded = true;
                break;
            case "222":
                docDefDownloaded = true;
                break;
            case "333":
                THUDownloaded = true;
                break;
            case "444":
                preferencesDownloaded = true;
                break;
            case "777":
                profilePicDownloaded = true;
                break;
            default:
                break;
        }

        if (eventCodesDownloaded && docDefDownloaded && THUDownloaded
                && preferencesDownloaded && profilePicDownloaded) {
            if (mProgressDialog.isShowing()) {
                setupNavigationDrawer();
                Toast.makeText(this, R.string.masterdata_sync_complete_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean v = super.onCreateOptionsMenu(menu);
        this.menu = menu;
        menu.findItem(R.id.home_screen).setVisible(false);
        MenuItem item = menu.findItem(R.id.online);
        if (SessionManager.isOnline(this)) {
            item.setIcon(this.getResources().getDrawable(R.drawable.icon_online));
        } else {
            item.setIcon(this.getResources().getDrawable(R.drawable.icon_offline));
        }
        return v;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints the pending-upload icon when any ServerEvent or ServerImageEvent rows are stored.
        // invalidateOptionsMenu, as called when the drawer opens, re-runs this check.
        Drawable drawable = menu.findItem(R.id.trans_status).getIcon();
        try {
            List<ServerEvent> eventList = ServerEvent.listAll(ServerEvent.class);
            List<ServerImageEvent> eventImageList = ServerImageEvent.listAll(ServerImageEvent.class);
            if (eventList.size() > 0 || eventImageList.size() > 0) {
                // mutate gives this icon its own drawable state, so the colour filter does not
                // spread to other users of the same resource.
                drawable.mutate();
                drawable.setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share_log:
                // Shares the log file from external storage through a FileProvider content URI
                // whose authority is the package name plus ".provider". getUriForFile throws if
                // the provider's configured paths do not cover this file.
                String path = Environment.getExternalStorageDirectory() + "/Galvirix_ILM" + "/" + "ILM.txt";
                File file = new File(path);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "ILM Log file ");
                intent.putExtra(Intent.EXTRA_TEXT, "Here attaching ILM Log file");
                // With a negative request code, startActivityForResult behaves like startActivity,
                // and no result comes back.
                startActivityForResult(Intent.createChooser(intent, "Share"), -1);
                return true;
            case R.drawable.ic_action_list: {
                this.finish();
                return true;
            }
            case R.id.home_screen:
                break;
            case R.id.online: {
                // Tapping the connectivity item updates its title to the current online or offline
                // state.
                if (SessionManager.isOnline(MudEngineerActivity.this)) {
                    item.setTitle(this.getResources().getString(R.string.online));
                } else {
                    item.setTitle(this.getResources().getString(R.string.offline));
                }
                break;
            }

            case R.id.trans_status:
                try {
                    List<ServerEvent> eventList = ServerEvent.listAll(ServerEvent.class);
                    List<ServerImageEvent> eventImageList = ServerImageEvent.listAll(ServerImageEvent.class);
                    if (eventList.size() > 0 && eventImageList.size() > 0) {
                        // Recolours the second menu item's icon when both kinds of queued events
                        // exist, then consumes the click.
                        Drawable drawable = menu.getItem(1).getIcon();
                        if (drawable != null) {
                            drawable.mutate();
                            drawable.setColorFilter(this.getResources().getColor(R.color.galvirix_red), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Cases that break out of the switch are treated as handled.
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes back to the foreground, a broadcast with SendDataService's
        // network action is sent.
        Intent intent_broadcet = new Intent().setAction(SendDataService.action_network);
        sendBroadcast(intent_broadcet);

    }

    @Override
    protected void onDestroy() {
        // Closing Realm here is what makes a late country response return early instead of
        // writing.
        super.onDestroy();
        if (mRealm != null && !mRealm.isClosed()) {
            mRealm.close();
        }
    }

    /**
     * Requests event codes for the engineer's domain, and the returned completion code goes to
     * updateStatus.
     */
    public void getEventCodes() {
        HashMap<String, String> urlParams = new HashMap<>();
        // Concatenating with "" turns a null URL into the string "null" rather than leaving a null
        // value in the map.
        urlParams.put("otm_url", "" + mudEngineer.getOtmUrl());
        urlParams.put("otm_auth", mudEngineer.getOtmAuthCode64());

        JSONObject titleObject = new JSONObject();
        try {
            titleObject.put("DOMAIN", mudEngineer.getDomain());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        urlParams.put("JSON", titleObject.toString());

        String url = mudEngineer.getMobileServerUrl() + "/otm/getEventCodes";
        functions.getEventCodes(url, urlParams, new CommonFunctions.CheckMasterData() {
            @Override
            public void checkStatus(String response) {
                updateStatus(response);
            }
        });
    }

    /**
     * Requests document definitions for the domain and user name, passing this activity as the
     * context and updateStatus as the completion callback.
     */
    public void getDocumentDefinitions() {
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("otm_url", "" + mudEngineer.getOtmUrl());
        urlParams.put("otm_auth", mudEngineer.getOtmAuthCode64());
        JSONObject titleObject = new JSONObject();
        try {
            titleObject.put("DOMAIN", mudEngineer.getDomain());
            titleObject.put("DRIVER_USERID", mudEngineer.getUserName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        urlParams.put("JSON", titleObject.toString());
        String url = mudEngineer.getMobileServerUrl() + "/otm/getDocumentDef";
        functions.getDocumentDefinitions(url, urlParams, this, this::updateStatus);
    }

    /**
     * Requests the THU list with only the server URL and auth code, without a JSON body.
     */
    private void getTHUList() {
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("otm_url", "" + mudEngineer.getOtmUrl());
        urlParams.put("otm_auth", mudEngineer.getOtmAuthCode64());
        String url = mudEngineer.getMobileServerUrl() + "/otm/getTHU";
        functions.getTHUList(url, urlParams, this::updateStatus);
    }

    /**
     * Requests the profile picture with the same two params, and its completion code also goes to
     * updateStatus.
     */
    private void getProfilePic() {
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("otm_url", "" + mudEngineer.getOtmUrl());
        urlParams.put("otm_auth", mudEngineer.getOtmAuthCode64());
        String url = mudEngineer.getMobileServerUrl() + "/otm/getProfilePic";
        functions.getProfilePic(url, urlParams, this::updateStatus);
    }

    /**
     * Requests app preferences for the app name "ILM", and its completion code feeds updateStatus
     * like the other four.
     */
    private void getAppPreferences() {
        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("otm_url", "" + mudEngineer.getOtmUrl());
        urlParams.put("otm_auth", mudEngineer.getOtmAuthCode64());

        JSONObject object = new JSONObject();
        try {
            object.put("APP", "ILM");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        urlParams.put("JSON", object.toString());

        String url = mudEngineer.getMobileServerUrl() + "/otm/getPreferences";
        functions.getAppPreferences(url, urlParams, this::updateStatus);
    }

    @Override
    public void onClick(View v) {
        if (currentLocation == null) {
            return;
        }
        Intent enRouteIntent = new Intent(this, EnRouteActivity.class);
        enRouteIntent.putExtra("rig_id", currentLocation.getLocationGid());
        enRouteIntent.putExtra("rig_name", currentLocation.getRigName());
        enRouteIntent.putExtra("project_number", currentLocation.getProjectNumber());

        switch (v.getId()) {
            case R.id.inbound_not_started:
                enRouteIntent.putExtra("type", "INBOUND");
                enRouteIntent.putExtra("en_route_status", "ENROUTE_NOT STARTED");
                startActivity(enRouteIntent);
                break;
            case R.id.inbound_en_route:
                enRouteIntent.putExtra("type", "INBOUND");
                enRouteIntent.putExtra("en_route_status", "ENROUTE_ENROUTE");
                startActivity(enRouteIntent);
                break;
            case R.id.inbound_delayed:
                enRouteIntent.putExtra("type", "INBOUND");
                enRouteIntent.putExtra("en_route_status", "ENROUTE_DELAYED");
                startActivity(enRouteIntent);
                break;
            case R.id.inbound_completed:
                enRouteIntent.putExtra("type", "INBOUND");
                enRouteIntent.putExtra("en_route_status", "ENROUTE_COMPLETED");
                startActivity(enRouteIntent);
                break;
            case R.id.outbound_not_started:
                enRouteIntent.putExtra("type", "OUTBOUND");
                enRouteIntent.putExtra("en_route_status", "ENROUTE_NOT STARTED");
                startActivity(enRouteIntent);
                break;
            case R.id.outbound_en_route:
                enRouteIntent.putExtra("type", "OUTBOUND");
                enRouteIntent.putExtra("en_route_status", "ENROUTE_ENROUTE");
                startActivity(enRouteIntent);
                break;
            case R.id.outbound_delayed:
                enRouteIntent.putExtra("type", "OUTBOUND");
                enRouteIntent.putExtra("en_route_status", "ENROUTE_DELAYED");
                startActivity(enRouteIntent);
                break;
            case R.id.outbound_completed:
                enRouteIntent.putExtra("type", "OUTBOUND");
                enRouteIntent.putExtra("en_route_status", "ENROUTE_COMPLETED");
                startActivity(enRouteIntent);
                break;
        }
    }

    @Override
    public void onProgressDismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }
}
