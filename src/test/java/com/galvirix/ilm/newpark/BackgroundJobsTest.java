/*
 * Robolectric tests that drive the app's background work against the test server the base class
 * provides. They cover events and document images queued while offline and flushed once
 * connectivity returns, location fixes sent while a trip runs, and the dialog raised when every
 * location provider is off. They also cover a push message becoming a notification that routes
 * through MainActivity to the role home, and queued events being dropped when the shipment was
 * withdrawn at the server. Every test logs in first, and all but the push test sync shipments from
 * the home screen before the job under test runs. setOnline swaps the shadow ConnectivityManager's
 * active network, and the tests send the matching broadcast themselves so the receivers react.
 */
package com.galvirix.ilm.newpark;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.galvirix.ilm.newpark.fleet_driver.activities.DriverHomeActivity;
import com.galvirix.ilm.newpark.fleet_driver.services.AppLocationService;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.NonFleetDriverHomeActivity;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.ShipmentsDetailsActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background jobs: the send queue, tracking, pushes and withdrawals. */
public class BackgroundJobsTest extends AppTestBase {

    @Test
    public void eventsRecordedOfflineReachServerWhenNetworkReturns() throws Exception {
        // syncHome returns only once at least one Shipment is stored, so the queue is exercised on
        // a device that has already synced.
        syncHome(DriverHomeActivity.class, login("DRIVER", "NRCORP.DRIVER1", "driver1"));
        // Confirms the send service is running before anything is queued.
        started(SendDataService.class);
        // With no active network, the broadcast below must leave both queued items unsent.
        setOnline(false);
        // Queues a document upload as a ServerImageEvent; the second argument is the image
        // payload, and the last is the shipment key the test later reads back from the server.
        SessionManager.saveImageEvent("{\"doc\":{\"domainName\":\"NRCORP\",\"objectId\":\"SH1001\",\"documentDefinition\":\"BOL\"}}",
                "aW1hZ2U=", serverUrl + "/otm/uploadDoc", "BOL", "NRCORP.SH1001");
        // Queues a trip-start event for the same shipment, so one send pass has both an image and
        // an event to flush.
        SessionManager.saveEvent(new JSONObject("{\"Event\":{\"eventCode\":\"MOB_E_TRIP_START\",\"shipmentGid\":\"SH1001\",\"domainName\":\"NRCORP\"}}"),
                serverUrl + "/otm/addEvent", "MOB_E_TRIP_START", "NRCORP.SH1001");
        // The service's own network action is fired while offline; idling the main looper for a
        // second lets any send attempt run before the check that nothing reached addEvent.
        context.sendBroadcast(new Intent(SendDataService.action_network));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(server.received("addEvent").isEmpty());

        // Once back online, the standard connectivity broadcast is what starts the flush.
        setOnline(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both queue tables being empty only means every item left the queue; the assertions after
        // it show that each one reached the server.
        waitFor(() -> ServerEvent.count(ServerEvent.class) == 0 && ServerImageEvent.count(ServerImageEvent.class) == 0);
        // The shipment is checked with isShipmentValid at least once while the queue is sent.
        assertFalse(server.received("isShipmentValid").isEmpty());
        assertEquals(1, server.received("uploadDoc").size());
        assertEquals(1, shipmentAtServer("NRCORP.SH1001").getAsJsonArray("docs").size());
        assertEquals(1, server.received("addEvent").size());
        // The trip-start event moves the shipment at the server to ENROUTE.
        assertEquals("ENROUTE", shipmentAtServer("NRCORP.SH1001").get("enroute").getAsString());
        // After the flush an ACTION_BAR broadcast goes out, the same one the status icon test in
        // LoginJobsTest uses to make the home toolbar redraw.
        assertTrue(shadowOf((Application) context).getBroadcastIntents().stream().anyMatch(i -> "ACTION_BAR".equals(i.getAction())));
    }

    @Test
    public void tripLocationFixesReachServer() {
        // Fine location is granted before login so tracking can run once the trip starts.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        syncHome(NonFleetDriverHomeActivity.class, login("NON_FLEET_DRIVER", "NRCORP.NFDRIVER1", "nfdriver1"));
        // The sync-done flag is awaited on top of the Shipment rows, so the details screen opens
        // on a finished sync.
        waitFor(() -> AppPreferences.getInstance(context).getBoolean("APP_PREFERANCES_SYNC_DONE"));
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A fix is posted before the trip starts, so one is available when tracking begins;
        // exactly one deviceTrack call is awaited after confirming.
        shadowOf(locations).simulateLocation(fix(29.7355, -95.2661));

        ShipmentsDetailsActivity details = Robolectric.buildActivity(ShipmentsDetailsActivity.class,
                new Intent(context, ShipmentsDetailsActivity.class).putExtra("SHIPMENT_ID", "NRCORP.SH1003")).setup().get();
        // Start trip opens a confirm dialog fragment; idling the looper lets it attach before its
        // confirm button is clicked.
        details.findViewById(R.id.button_driver_start_trip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("")).getView()
                .findViewById(R.id.button_confirm_shipment_start_end).performClick();
        waitFor(() -> server.received("deviceTrack").size() == 1);
        // Confirming the trip started AppLocationService; the started list is then cleared so the
        // next started activity is one the service opened.
        started(AppLocationService.class);
        clearStartedActivities();

        // With both GPS and network providers off, thirty seconds of looper time pass and the
        // service opens DialogActivity.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(DialogActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Re-enabling GPS and sending a new fix at 29.9 leads to a second deviceTrack post; its
        // first GeoLoc point carries the shipment id and that latitude, and the server now holds
        // two points on the shipment's track.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix(29.9, -95.5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> server.received("deviceTrack").size() == 2);
        JsonObject point = server.received("deviceTrack").get(1).getAsJsonObject().getAsJsonObject("Track")
                .getAsJsonArray("GeoLoc").get(0).getAsJsonObject();
        assertEquals("NRCORP.SH1003", point.get("shipment_id").getAsString());
        assertEquals("29.9", point.get("lat").getAsString());
        assertEquals(2, shipmentAtServer("NRCORP.SH1003").getAsJsonArray("track").size());
    }

    @Test
    public void pushOpensTheRoleHomeWithItsExtras() throws Exception {
        // Only a login is needed; the push is handled with no home screen open.
        login("NON_FLEET_DRIVER", "NRCORP.NFDRIVER1", "nfdriver1");
        Map<String, String> data = new HashMap<>();
        data.put("title", "Shipment withdrawn");
        data.put("msg", "SH1003 was withdrawn");
        // The tag joins an action and a shipment id with a colon; the home intent below carries
        // the action upper-cased as WD_NFD_SHIPMENT and the id as SHIPMENT_ID.
        data.put("tag", "wd_nfd_shipment:NRCORP.SH1003");
        // The service is created through Robolectric and onMessageReceived is called directly with
        // a data-only message.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage("fcm", data, 1700000000123L));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Shipment withdrawn", shadowOf(notification).getContentTitle().toString());
        clearStartedActivities();
        // Sending the content intent opens MainActivity rather than the home; building
        // MainActivity from that intent is what routes on to the role home with the extras.
        notification.contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        Intent home = nextStarted();
        assertEquals(NonFleetDriverHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("WD_NFD_SHIPMENT", home.getStringExtra("NOTIFICATION ACTION"));
        assertEquals("NRCORP.SH1003", home.getStringExtra("SHIPMENT_ID"));
    }

    @Test
    public void withdrawnShipmentsQueuedEventsAreDroppedAndUserTold() throws Exception {
        syncHome(NonFleetDriverHomeActivity.class, login("NON_FLEET_DRIVER", "NRCORP.NFDRIVER1", "nfdriver1"));
        started(SendDataService.class);
        // Offline, so the trip start below stays queued while the withdrawal happens at the
        // server.
        setOnline(false);
        SessionManager.saveEvent(new JSONObject("{\"Event\":{\"eventCode\":\"MOB_E_TRIP_START\",\"shipmentGid\":\"SH1003\",\"domainName\":\"NRCORP\"}}"),
                serverUrl + "/otm/addEvent", "MOB_E_TRIP_START", "NRCORP.SH1003");
        // Meanwhile the carrier takes the driver off the shipment.
        assertTrue(postAs("NRCORP.CARRIER1:carrier1", "deleteShInvParty",
                "{\"Shipment\":{\"ShipmentGid\":\"NRCORP.SH1003\",\"InvPartyQual\":\"NRCORP.DRIVER\",\"ContactGid\":\"NRCORP.NFDRIVER1\"}}").contains("withdrawn"));

        // On reconnect the flush finds the shipment withdrawn: the queued event is removed without
        // reaching addEvent, the local Shipment row is deleted, and MyDialog opens with the
        // shipment id.
        setOnline(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ServerEvent.count(ServerEvent.class) == 0);
        Intent told = nextStarted(MyDialog.class);
        assertEquals("NRCORP.SH1003", told.getStringExtra("SHIPMENT_ID"));
        assertEquals(0, Shipment.find(Shipment.class, "shipment_id=?", "NRCORP.SH1003").size());
        assertTrue(server.received("addEvent").isEmpty());

        // Confirming the dialog with its positive button sends the user back to MainActivity.
        Robolectric.buildActivity(MyDialog.class, told).setup();
        clearStartedActivities();
        tapPositive();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Opens the role's home and syncs its shipments with the sync button. */
    private void syncHome(Class<? extends BaseActivity> homeClass, Intent home) {
        // The intent from login must already target the expected home class, so a login that
        // routed elsewhere fails here rather than later.
        assertEquals(homeClass.getName(), home.getComponent().getClassName());
        BaseActivity activity = Robolectric.buildActivity(homeClass, home).setup().get();
        activity.findViewById(R.id.button_sync_shipments).performClick();
        waitFor(() -> Shipment.count(Shipment.class) > 0);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi NetworkInfo; offline sets no active network at all, which
        // the send service treats as having no connection.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
