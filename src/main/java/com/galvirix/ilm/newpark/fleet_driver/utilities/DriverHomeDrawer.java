package com.galvirix.ilm.newpark.fleet_driver.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.MyDialog;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.SettingsActivityDriver;
import com.galvirix.ilm.newpark.ShipmentHistoryActivity;
import com.galvirix.ilm.newpark.fleet_driver.adapters.NavigationAdapter;
import com.galvirix.ilm.newpark.models.DrawerItem;
import com.galvirix.ilm.newpark.models.AuthorizationTable;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.PackedItems;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.ShipmentsDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * The drawer of both driver home screens (layout driver_home_drawer): shipment history, settings
 * and the master data sync. The first stored Driver supplies the header and the credentials. Both
 * homes also share the bar back to the running trip, and with the carrier home the handling of a
 * withdrawal push.
 */
public class DriverHomeDrawer {

    public static void setUp(final AppCompatActivity activity, Toolbar toolbar) {
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        Driver driver = Driver.listAll(Driver.class).get(0);
        ((TextView) drawer.findViewById(R.id.nav_driver_name_tv)).setText(driver.getFullName());
        ((TextView) drawer.findViewById(R.id.nav_driver_role)).setText(driver.getRole());
        new CommonFunctions(activity).setProfileImage((ImageView) drawer.findViewById(R.id.profile_image), activity);

        // The switch below works on these list positions.
        List<DrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(activity.getResources().getString(R.string.shipment_history), activity.getResources().getDrawable(R.drawable.list_icon)));
        drawerItems.add(new DrawerItem(activity.getResources().getString(R.string.settings), activity.getResources().getDrawable(R.drawable.ic_settings)));
        drawerItems.add(new DrawerItem(activity.getResources().getString(R.string.driver_sync_master_data), activity.getResources().getDrawable(R.drawable.ic_sync)));

        NavigationAdapter adapter = new NavigationAdapter(activity, drawerItems, index -> {
            drawer.closeDrawer(GravityCompat.START);
            switch (index) {
                case 0:
                    activity.startActivity(new Intent(activity, ShipmentHistoryActivity.class));
                    break;
                case 1:
                    activity.startActivity(new Intent(activity, SettingsActivityDriver.class));
                    break;
                case 2:
                    syncMasterData(activity);
                    break;
            }
        });
        RecyclerView recyclerView = (RecyclerView) drawer.findViewById(R.id.item_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs the five master data downloads of CommonFunctions. Each reports one code when done (111
     * event codes, 222 document definitions, 333 THU, 444 preferences, 777 profile picture), and
     * the dialog closes once all five have reported.
     */
    public static void syncMasterData(final Activity activity) {
        if (!SessionManager.isOnline(activity)) {
            Toast.makeText(activity, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.msg_please_wait));
        progressDialog.show();
        final Set<String> reported = new HashSet<>();
        CommonFunctions.CheckMasterData checkMasterData = status -> {
            reported.add(status);
            if (reported.size() == 5 && progressDialog.isShowing()) {
                progressDialog.dismiss();
                Toast.makeText(activity, R.string.masterdata_sync_complete_msg, Toast.LENGTH_SHORT).show();
            }
        };

        Driver driver = Driver.listAll(Driver.class).get(0);
        String url = driver.getMobileServerUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("otm_url", "" + driver.getOtmUrl());
        params.put("otm_auth", driver.getOtmAuthCode64());

        try {
            new CommonFunctions(activity).getMasterData(activity, url, params, driver.getDomain(), driver.getUserName(), checkMasterData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The homes list only shipments not yet started, so the running trip's stops and events are
     * reached through the bar home_current_shipment.
     */
    public static void showCurrentShipment(final Activity activity) {
        TextView currentShipmentBar = (TextView) activity.findViewById(R.id.home_current_shipment);
        List<Shipment> currentShipments = Shipment.find(Shipment.class, "status=?", "CURRENT");
        if (currentShipments.size() > 0) {
            final Shipment currentShipment = currentShipments.get(0);
            currentShipmentBar.setText(activity.getResources().getString(R.string.nfd_open_current_shipment, currentShipment.getShipmentXId()));
            currentShipmentBar.setVisibility(View.VISIBLE);
            currentShipmentBar.setOnClickListener(view -> {
                Intent intent = new Intent(activity, ShipmentsDetailsActivity.class);
                intent.putExtra("SHIPMENT_ID", currentShipment.getShipmentId());
                activity.startActivity(intent);
            });
        } else {
            currentShipmentBar.setVisibility(View.GONE);
        }
    }

    /**
     * A withdrawal push (the home's action with a SHIPMENT_ID) removes the shipment with its stops,
     * cargo, contacts and queued events, then tells the user. MessagingService upper-cases the id,
     * so it is matched without regard to case.
     */
    public static void removeWithdrawnShipment(Activity activity, String action) {
        Intent intent = activity.getIntent();
        if (!action.equalsIgnoreCase(intent.getStringExtra("NOTIFICATION ACTION"))) {
            return;
        }
        String withdrawnId = intent.getStringExtra("SHIPMENT_ID");
        for (Shipment shipment : Shipment.find(Shipment.class, "upper(shipment_id)=?", withdrawnId.toUpperCase())) {
            String shipmentId = shipment.getShipmentId();
            ShipmentStop.deleteAll(ShipmentStop.class, "shipment_id=?", shipmentId);
            ShipmentUnit.deleteAll(ShipmentUnit.class, "shipment_id=?", shipmentId);
            ShipUnitLine.deleteAll(ShipUnitLine.class, "shipment_id=?", shipmentId);
            PackedItems.deleteAll(PackedItems.class, "shipment_id=?", shipmentId);
            ShipmentContact.deleteAll(ShipmentContact.class, "shipment_id=?", shipmentId);
            AuthorizationTable.deleteAll(AuthorizationTable.class, "shipment_id=?", shipmentId);
            ServerEvent.deleteAll(ServerEvent.class, "shipment_id=?", shipmentId);
            ServerImageEvent.deleteAll(ServerImageEvent.class, "shipment_id=?", shipmentId);
            shipment.delete();
        }
        Intent withdrawnIntent = new Intent(activity, MyDialog.class);
        withdrawnIntent.putExtra("SHIPMENT_ID", withdrawnId);
        activity.startActivity(withdrawnIntent);
    }
}
