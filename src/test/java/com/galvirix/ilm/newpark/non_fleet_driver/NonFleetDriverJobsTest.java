/*
 * Drives the non-fleet driver's screens under Robolectric through the same steps a user takes: log
 * in, wait for the first master-data sync, sync shipments, open one, start and end a trip, and
 * send events. Each test then checks what the screens show, what the local tables hold and what
 * the test server recorded through server.received. The helpers build on each other. home builds
 * the routed home activity, homeWithTripStarted adds a sync, opens the listed shipment and starts
 * its trip, and openCurrent, stopRow and confirmStop then walk the stops. Before each click that
 * starts a screen, clearStartedActivities is called so that the following nextStarted returns the
 * intent from that click and not an older one.
 */
package com.galvirix.ilm.newpark.non_fleet_driver;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ViewSwitcher;

import com.galvirix.ilm.newpark.AppTestBase;
import com.galvirix.ilm.newpark.LoginActivity;
import com.galvirix.ilm.newpark.MainActivity;
import com.galvirix.ilm.newpark.MyDialog;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SettingsActivityDriver;
import com.galvirix.ilm.newpark.ShipmentHistoryActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.DropActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.EventSummaryActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.InspectionActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.PickUpActivity;
import com.galvirix.ilm.newpark.fleet_driver.services.AppLocationService;
import com.galvirix.ilm.newpark.models.AddEventsTable;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.NonFleetDriverHomeActivity;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.ShipmentsDetailsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The non-fleet driver's jobs: the home, sync, list, current shipment, utilization, expected delay, and a whole trip. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NonFleetDriverJobsTest extends AppTestBase {
    /**
     * The shadowed location service; feedLocation sets it before each test, and tripFromStartToEnd
     * feeds later fixes through it to make new track points.
     */
    private LocationManager locations;

    @Before
    public void feedLocation() {
        // The grant is made before any activity is built, so permission checks in screens created
        // later in the test find fine location already granted.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This first fix is the position later expected in eventEntryLatLong ("29.7355,-95.2661")
        // when the expected-delay event is sent.
        shadowOf(locations).simulateLocation(fix(29.7355, -95.2661));
    }

    /** Three tabs, a drawer with history, settings and master-data sync; a withdrawal push removes the shipment. */
    @Test
    public void homeTabsDrawerAndWithdrawnNotice() throws Exception {
        NonFleetDriverHomeActivity home = userHome();
        // userHome has already waited for the master-data sync toast, so both of these sync
        // requests must have reached the server by now.
        assertTrue(server.received("getEventCodes").size() > 0 && server.received("getPreferences").size() > 0);
        TabLayout tabs = home.findViewById(R.id.nfd_home_tabs);
        // Joining the three labels with spaces lets one assert check both the label text and the
        // order of the tabs: Shipments at index 0, Current at 1, Utilization at 2.
        assertEquals("Shipments Current Utilization", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        assertEquals("Omar Haddad", text(home, R.id.nav_driver_name_tv));
        screenshot(home, "nfd-home");

        RecyclerView drawer = home.findViewById(R.id.item_view);
        // A RecyclerView creates its child views only after layout, so without this step
        // getChildCount would report no rows.
        laidOutToContent(drawer);
        // Row 0 is history, row 1 is settings and row 2 is master-data sync, as the clicks below
        // check.
        assertEquals(3, drawer.getChildCount());
        drawer.getChildAt(0).performClick();
        assertEquals(ShipmentHistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawer.getChildAt(1).performClick();
        assertEquals(SettingsActivityDriver.class.getName(), nextStarted().getComponent().getClassName());
        // The count is taken before the sync row is clicked, so exactly one more getEventCodes
        // request shows that the click started a new master-data sync; the check waits because
        // that request completes asynchronously.
        int syncs = server.received("getEventCodes").size();
        drawer.getChildAt(2).performClick();
        waitFor(() -> server.received("getEventCodes").size() == syncs + 1);

        syncShipments(home);
        // The home is reopened as if from a WD_NFD_SHIPMENT push for the synced shipment; the
        // asserts after it expect a MyDialog start carrying that id, and no shipments or stops
        // left in the store or in the list.
        NonFleetDriverHomeActivity again = fromPush(NonFleetDriverHomeActivity.class, "WD_NFD_SHIPMENT", "NRCORP.SH1003");
        assertEquals("NRCORP.SH1003", nextStarted(MyDialog.class).getStringExtra("SHIPMENT_ID"));
        // Counts cannot be negative, so a sum of zero means both tables are empty.
        assertEquals(0, Shipment.count(Shipment.class) + ShipmentStop.count(ShipmentStop.class));
        assertEquals(0, ((ListView) again.findViewById(R.id.listView_shipments)).getCount());
    }

    /** Sync by user login: the involved-party shipments, each fetched in full. */
    @Test
    public void syncByUserLogin() {
        NonFleetDriverHomeActivity home = userHome();
        syncShipments(home);
        // One involved-party request lists the shipments, then each listed one is asked for in
        // full; the first getShipment body names NRCORP.SH1003.
        assertEquals(1, server.received("getInvPartyBasedShipments").size());
        assertEquals("NRCORP.SH1003", server.received("getShipment").get(0).getAsJsonObject().get("SHIPMENT_ID").getAsString());
        Shipment shipment = Shipment.first(Shipment.class);
        assertEquals("NRCORP.SH1003", shipment.getShipmentId());
        assertEquals("PENDING", shipment.getStatus());
        // The full fetch stores the shipment's two stops along with the shipment.
        assertEquals(2, ShipmentStop.count(ShipmentStop.class));
    }

    /** Replies to a sync that arrive after the home is rotated are stored; the rotated home's sync lists them. */
    @Test
    public void syncRepliesAfterRotation() {
        // The controller is kept here instead of going through home(), because the rotation below
        // needs recreate on the controller.
        ActivityController<NonFleetDriverHomeActivity> home = Robolectric.buildActivity(NonFleetDriverHomeActivity.class, login("NON_FLEET_DRIVER", "NRCORP.NFDRIVER1", "nfdriver1")).setup();
        String done = home.get().getString(R.string.masterdata_sync_complete_msg);
        // Shipment sync is started only after the master-data sync has finished, the same order
        // home() waits for.
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        home.get().findViewById(R.id.button_sync_shipments).performClick();
        // The activity is recreated while the sync requests are still in flight, so the replies
        // reach the app after the instance that asked for them is gone.
        home.recreate();
        // Only once the full fetch has arrived is the rotated home asked to sync; its list then
        // fills from what was stored.
        waitFor(() -> server.received("getShipment").size() == 1);
        home.get().findViewById(R.id.button_sync_shipments).performClick();
        waitFor(() -> ((ListView) home.get().findViewById(R.id.listView_shipments)).getCount() == 1);
    }

    /** Sync by truck login: opened from a SYNC_NFD_SHIPMENT push, the home fetches the truck's shipments. */
    @Test
    public void syncByTruckLoginFromPush() throws Exception {
        // The SYNC_NFD_SHIPMENT action in the extras makes the home sync on opening, so no sync
        // button is clicked in this test.
        NonFleetDriverHomeActivity home = home(truckLogin("TRK-201").putExtra("NOTIFICATION ACTION", "SYNC_NFD_SHIPMENT"));
        waitFor(() -> ((ListView) home.findViewById(R.id.listView_shipments)).getCount() > 0);
        tapOk();
        // The first truck-based request carries the truck number and the domain that truckLogin
        // typed into the login screen.
        JsonObject asked = server.received("getTruckBasedShipments").get(0).getAsJsonObject();
        assertEquals("TRK-201", asked.get("TRUCK_NO").getAsString());
        assertEquals("NRCORP", asked.get("DOMAIN").getAsString());
        assertEquals(1, Shipment.count(Shipment.class));
        assertEquals("NRCORP.SH1004", Shipment.first(Shipment.class).getShipmentId());
        screenshot(home, "nfd-truck-home");
    }

    /** A sync that finds no new shipment (the truck's one is running) closes its progress and can be repeated. */
    @Test
    public void truckSyncDuringTripEndsWithoutNewShipments() {
        // homeWithTripStarted has already synced once, so the click below is the second
        // truck-based request, which explains the count of 2.
        NonFleetDriverHomeActivity home = homeWithTripStarted(truckLogin("TRK-201"));
        home.findViewById(R.id.button_sync_shipments).performClick();
        waitFor(() -> server.received("getTruckBasedShipments").size() == 2);
        // An enabled sync button and a hidden progress indicator together mark a finished sync;
        // the running shipment stays CURRENT because no new one replaces it.
        waitFor(() -> home.findViewById(R.id.button_sync_shipments).isEnabled() && !progressShowing(home));
        assertEquals("CURRENT", Shipment.first(Shipment.class).getStatus());
    }

    /** A sync that cannot reach the server closes its progress so the user can try again. */
    @Test
    public void syncWithServerUnreachableCanBeRetried() {
        NonFleetDriverHomeActivity home = userHome();
        // Stopping the server before the click makes the sync request fail, so the wait only ends
        // once the screen has restored the button and hidden its progress.
        server.stop();
        home.findViewById(R.id.button_sync_shipments).performClick();
        waitFor(() -> home.findViewById(R.id.button_sync_shipments).isEnabled() && !progressShowing(home));
    }

    /** The synced shipment is listed and opens the shipment screen. */
    @Test
    public void listOpensShipment() throws Exception {
        NonFleetDriverHomeActivity home = userHome();
        syncShipments(home);
        ListView list = home.findViewById(R.id.listView_shipments);
        // Row 0 is the single synced shipment. Its id is shown without the domain, so
        // NRCORP.SH1003 appears as SH1003.
        View row = list.getChildAt(0);
        assertEquals("SH1003", text(row, R.id.item_shipment_list_shipment_id));
        assertEquals(home.getString(R.string.text_pending), text(row, R.id.item_shipment_list_shipment_status));
        // openListed clears the started intents and clicks position 0, so the details screen built
        // here is the one that row opens.
        ShipmentsDetailsActivity details = openListed(home);
        assertEquals("SH1003", text(details, R.id.landing_page_shipment_id));
        screenshot(details, "nfd-details");
    }

    /** Once the trip runs, the Current tab shows its pickup, drop, units and next stop. */
    @Test
    public void currentShipmentOverview() throws Exception {
        NonFleetDriverHomeActivity home = homeWithTripStarted();
        ((ViewPager) home.findViewById(R.id.nfd_home_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Houston Mud Plant", text(home, R.id.pick_up_address_tv));
        assertEquals("Rig Alpha - Midland Basin", text(home, R.id.drop_address_tv));
        // The shown count is compared with the stored shipment's own package number as text, not
        // with a fixed value.
        assertEquals(String.valueOf(Shipment.first(Shipment.class).getNoOfPackages()), text(home, R.id.ship_unit_count_tv));
        assertEquals("TANKER", text(home, R.id.equipmentTv));
        screenshot(home, "nfd-current");
        ViewSwitcher nextStop = home.findViewById(R.id.next_stop_details);
        // Clicking the switcher moves it to child 1, the next-stop view whose pick and drop counts
        // are read next.
        nextStop.performClick();
        assertEquals(1, nextStop.getDisplayedChild());
        assertEquals("1", text(home, R.id.count_next_stop_pick));
        assertEquals("1", text(home, R.id.count_next_stop_drop));
        screenshot(home, "nfd-current-next-stop");
    }

    /** The Utilization tab shows the running shipment's weight, volume and distance use. */
    @Test
    public void currentShipmentUtilization() throws Exception {
        NonFleetDriverHomeActivity home = homeWithTripStarted();
        ((ViewPager) home.findViewById(R.id.nfd_home_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Shipment shipment = Shipment.first(Shipment.class);
        assertEquals(shipment.getTotalWeight(), text(home, R.id.total_weight));
        // The circle's text is the percentage with " %" appended, while the bar gets intValue,
        // which drops any fraction: a value of 37.8 shows "37.8 %" and sets progress to 37.
        assertEquals(shipment.getWeightUtilizationPercentage() + " %", text(home, R.id.weight_progress_circle_text));
        assertEquals(shipment.getWeightUtilizationPercentage().intValue(), ((ProgressBar) home.findViewById(R.id.weight_progress_bar)).getProgress());
        // The check for a positive value keeps the two asserts above from passing trivially on an
        // empty shipment.
        assertTrue(shipment.getWeightUtilizationPercentage() > 0);
        screenshot(home, "nfd-utilization");
    }

    /** The expected-delay event asks for a reason, is sent with it, and returns to the home. */
    @Test
    public void expectedDelayWithReason() throws Exception {
        // Group 1 is the second stop; the event sent later carries stopNumber 2, so the server
        // numbers stops from 1.
        ShipmentsDetailsActivity details = openCurrent(homeWithTripStarted()).get();
        View stop = stopRow(details, 1);
        // Clicking the events area shows the stop's event list, which is laid out before a row is
        // picked from it.
        stop.findViewById(R.id.events_layout).performClick();
        RecyclerView events = stop.findViewById(R.id.home_screen_list_events_of_stop);
        laidOutToContent(events);
        row(events, "Expected delay").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add-event sheet is a support-library fragment, so it is found through the support
        // fragment manager by its "AddEvent" tag.
        DialogFragment sheet = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("AddEvent");
        // The first confirm has no reason yet, and it opens the reason picker instead of sending.
        sheet.getView().findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reason picker is a framework DialogFragment, so it lives in the platform fragment
        // manager and not the support one.
        android.app.DialogFragment reasons = (android.app.DialogFragment) details.getFragmentManager().findFragmentByTag("Expected Delay");
        RecyclerView reasonList = reasons.getView().findViewById(R.id.decline_reason_list);
        laidOutToContent(reasonList);
        screenshot(details, "nfd-delay-reasons");
        row(reasonList, "Weather").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second confirm on the same sheet, now with Weather chosen, records the event and
        // sends the app back to the home.
        sheet.getView().findViewById(R.id.button_confirm).performClick();
        assertEquals(NonFleetDriverHomeActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The event is queued locally first; only sendQueued below delivers it, which is when the
        // server's addEvent list gains it.
        assertEquals(1, AddEventsTable.count(AddEventsTable.class));
        sendQueued();
        // event returns the last addEvent with this code, so a resend would still be found.
        JsonObject delay = event("MOB_E_EXPECTED_DELAY");
        assertEquals("Weather", delay.get("eventReason").getAsString());
        assertEquals(2, delay.get("stopNumber").getAsInt());
        assertEquals("29.7355,-95.2661", delay.get("eventEntryLatLong").getAsString());
    }

    /**
     * A trip from start to end: each location fix goes to the server as it comes, the stops are
     * confirmed with a signature and the NF_ ratings, and the end closes the shipment.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void tripFromStartToEnd() throws Exception {
        NonFleetDriverHomeActivity home = homeWithTripStarted();
        // The track count is taken after the location service has started, so only the fixes fed
        // from here on are counted.
        started(AppLocationService.class);
        int points = server.received("deviceTrack").size();
        shadowOf(locations).simulateLocation(fix(30.2, -96.1));
        // Each fix is followed by a 30-second advance of the looper clock and its own wait, so the
        // first fix makes request points and the second makes points + 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> server.received("deviceTrack").size() == points + 1);
        shadowOf(locations).simulateLocation(fix(31.1, -100.4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> server.received("deviceTrack").size() == points + 2);
        // Index points + 1 is the request from the second fix (31.1, -100.4), which is why lat
        // reads "31.1".
        JsonObject point = server.received("deviceTrack").get(points + 1).getAsJsonObject().getAsJsonObject("Track").getAsJsonArray("GeoLoc").get(0).getAsJsonObject();
        assertEquals("31.1", point.get("lat").getAsString());
        assertEquals("NON_FLEET_DRIVER", point.get("insert_user_role").getAsString());

        ActivityController<ShipmentsDetailsActivity> details = openCurrent(home);
        // Stop 0's pick/drop action opens the pickup screen; stopRow has already cleared older
        // intents, so nextStarted returns that one.
        stopRow(details.get(), 0).findViewById(R.id.action_pick_up_drop).performClick();
        PickUpActivity pickUp = Robolectric.buildActivity(PickUpActivity.class, nextStarted()).setup().get();
        RecyclerView documents = pickUp.findViewById(R.id.image_capture_list);
        laidOutToContent(documents);
        // The first document row is opened, a photo is taken for it, and the dialog that follows
        // is confirmed before the pickup itself is confirmed.
        documents.getChildAt(0).performClick();
        takePhoto(pickUp);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        pickUp.findViewById(R.id.button_pickup_confirm).performClick();
        // Only the pickup stop is rated, so the NF_ rating events come from this stop alone.
        confirmStop(Robolectric.buildActivity(InspectionActivity.class, nextStarted()).setup().get(), true);

        // The details screen is cycled through pause and resume, as on returning to it after the
        // pickup, before the drop stop's row is read.
        details.pause().resume();
        stopRow(details.get(), 1).findViewById(R.id.action_pick_up_drop).performClick();
        DropActivity drop = Robolectric.buildActivity(DropActivity.class, nextStarted()).setup().get();
        drop.findViewById(R.id.button_pickup_confirm).performClick();
        // The drop is confirmed without a rating.
        confirmStop(Robolectric.buildActivity(InspectionActivity.class, nextStarted()).setup().get(), false);

        details.get().findViewById(R.id.button_driver_summary).performClick();
        EventSummaryActivity summary = Robolectric.buildActivity(EventSummaryActivity.class, nextStarted()).setup().get();
        summary.findViewById(R.id.button_end_shipment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View endSheet = ((DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("")).getView();
        ((EditText) endSheet.findViewById(R.id.editText_start_shipment_readings_odometer)).setText("1315");
        endSheet.findViewById(R.id.button_confirm_shipment_start_end).performClick();
        assertEquals("COMPLETED", Shipment.first(Shipment.class).getStatus());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Setting up MainActivity routes to the home again, and nextStarted hands that routed
        // intent to home.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        RecyclerView drawer = home(nextStarted()).findViewById(R.id.item_view);
        laidOutToContent(drawer);
        // Drawer row 0 is history, which now lists the completed shipment.
        drawer.getChildAt(0).performClick();
        ShipmentHistoryActivity history = Robolectric.buildActivity(ShipmentHistoryActivity.class, nextStarted()).setup().get();
        assertEquals(1, ((ListView) history.findViewById(R.id.list_shipments)).getCount());
        screenshot(history, "nfd-history");

        // Events are queued during the trip; sending them here is what puts them in the server's
        // addEvent list.
        sendQueued();
        List<String> codes = new ArrayList<>();
        for (JsonElement e : server.received("addEvent")) {
            codes.add(e.getAsJsonObject().getAsJsonObject("Event").get("eventCode").getAsString());
        }
        // Passing codes.toString() as the message prints every code received when the check fails.
        assertTrue(codes.toString(), codes.containsAll(java.util.Arrays.asList("MOB_E_TRIP_START", "MOB_E_NF_RATE_SITE_ACCESS",
                "MOB_E_NF_RATE_WAIT", "MOB_E_NF_OVERALL_COMMENT", "MOB_E_TRIP_END")));
        // The stop ratings must use the NF_ codes and not MOB_E_RATE_CREW.
        assertTrue(codes.toString(), !codes.contains("MOB_E_RATE_CREW"));
        JsonObject sh = shipmentAtServer("NRCORP.SH1003");
        assertEquals("1200", sh.get("odometerStart").getAsString());
        assertEquals("1315", sh.get("odometerEnd").getAsString());
        assertEquals(2, sh.getAsJsonArray("debrief").size());
        assertEquals(3, server.received("uploadDoc").size());
        assertEquals("BOL", server.received("uploadDoc").get(0).getAsJsonObject().getAsJsonObject("meta").getAsJsonObject("doc").get("documentDefinition").getAsString());
        // Three fixes were fed in all, the one from feedLocation and two here, so the server's
        // track holds at least three points.
        assertTrue(sh.getAsJsonArray("track").size() >= 3);
    }

    // ---- the user's steps ----

    private NonFleetDriverHomeActivity userHome() {
        // Logs in by user name and password as a non-fleet driver.
        return home(login("NON_FLEET_DRIVER", "NRCORP.NFDRIVER1", "nfdriver1"));
    }

    /** The home MainActivity routed to, once its first master data sync has reported all parts. */
    private NonFleetDriverHomeActivity home(Intent homeIntent) {
        // A login that routed anywhere else fails here, before the wrong activity is built.
        assertEquals(NonFleetDriverHomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        NonFleetDriverHomeActivity home = Robolectric.buildActivity(NonFleetDriverHomeActivity.class, homeIntent).setup().get();
        // The wait for the sync toast applies only while this flag is unset. Once it is set, as it
        // is for the second home built in homeWithTripStarted, the home is returned without
        // waiting.
        if (!context.getSharedPreferences("INSP_PREF", 0).getBoolean("APP_PREFERANCES_SYNC_DONE", false)) {
            String done = home.getString(R.string.masterdata_sync_complete_msg);
            waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        }
        return home;
    }

    /** Logs in with a truck number and the domain, and returns the home intent MainActivity routes to. */
    private Intent truckLogin(String truck) {
        // The truck-number button switches the login screen to its truck and domain fields before
        // they are filled.
        LoginActivity login = loginScreen("NON_FLEET_DRIVER");
        login.findViewById(R.id.button_truck_number_login).performClick();
        ((EditText) login.findViewById(R.id.editText_truck_no_login)).setText(truck);
        ((EditText) login.findViewById(R.id.edit_text_domain_login)).setText("NRCORP");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // routedHome returns the intent that MainActivity routes to, and home() later checks that
        // this intent targets the home.
        return routedHome(login);
    }

    private ShipmentsDetailsActivity openListed(NonFleetDriverHomeActivity home) {
        // The list is cleared so that nextStarted returns the details intent from this click only.
        clearStartedActivities();
        ((ListView) home.findViewById(R.id.listView_shipments)).performItemClick(null, 0, 0);
        return Robolectric.buildActivity(ShipmentsDetailsActivity.class, nextStarted()).setup().get();
    }

    private NonFleetDriverHomeActivity homeWithTripStarted() {
        // Uses the same user login as userHome.
        return homeWithTripStarted(login("NON_FLEET_DRIVER", "NRCORP.NFDRIVER1", "nfdriver1"));
    }

    /** Syncs, starts the trip of the listed shipment with an odometer reading, and returns the home the app goes back to. */
    private NonFleetDriverHomeActivity homeWithTripStarted(Intent homeIntent) {
        // The first master-data sync finishes here, before the shipment sync starts.
        NonFleetDriverHomeActivity home = home(homeIntent);
        syncShipments(home);
        ShipmentsDetailsActivity details = openListed(home);
        details.findViewById(R.id.button_driver_start_trip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start sheet's odometer of 1200 is what the server later holds as odometerStart.
        View sheet = ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("")).getView();
        ((EditText) sheet.findViewById(R.id.editText_start_shipment_readings_odometer)).setText("1200");
        sheet.findViewById(R.id.button_confirm_shipment_start_end).performClick();
        // The details screen finishing shows the trip start was accepted; only then is the status
        // read as CURRENT.
        waitFor(details::isFinishing);
        assertEquals("CURRENT", Shipment.first(Shipment.class).getStatus());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After the start the app goes through MainActivity, which routes back to the home that is
        // returned.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        return home(nextStarted());
    }

    /** The home's current-shipment bar opens the running shipment's stops. */
    private ActivityController<ShipmentsDetailsActivity> openCurrent(NonFleetDriverHomeActivity home) {
        clearStartedActivities();
        // The current-shipment bar opens the running shipment directly, without going through the
        // list.
        home.findViewById(R.id.home_current_shipment).performClick();
        return Robolectric.buildActivity(ShipmentsDetailsActivity.class, nextStarted()).setup();
    }

    /** The child row (call, address, events, pick/drop) of a stop, its group expanded and laid out. */
    private View stopRow(ShipmentsDetailsActivity details, int group) {
        ExpandableListView stops = details.findViewById(R.id.stops_recycleview);
        // A child row exists only while its group is expanded, and it appears only after the
        // looper runs the layout.
        stops.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // The packed child position becomes a flat list position, and subtracting the first
        // visible position gives the child view index. If group 0 were collapsed and group 1
        // expanded, child (1, 0) is flat 2; with first visible 0, that is getChildAt(2).
        int flat = stops.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        View row = stops.getChildAt(flat - stops.getFirstVisiblePosition());
        assertNotNull(row);
        // Clearing after the row is found means the next click on the row gives the intent that
        // nextStarted reads.
        clearStartedActivities();
        return row;
    }

    /** Rates the stop (NF_ categories) if asked, signs with a finger, names the customer and confirms. */
    private void confirmStop(InspectionActivity inspection, boolean rate) {
        shadowOf(Looper.getMainLooper()).idle();
        if (rate) {
            inspection.findViewById(R.id.feedbackLinear).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            RecyclerView ratings = dialog.findViewById(R.id.lv_inspection);
            laidOutToContent(ratings);
            // The ratings dialog shows two categories, the first being "Site access"; each one
            // gets 4 stars and a comment before submitting.
            assertEquals(2, ratings.getChildCount());
            assertEquals("Site access", text(ratings.getChildAt(0), R.id.event_desc));
            for (int i = 0; i < ratings.getChildCount(); i++) {
                ((RatingBar) ratings.getChildAt(i).findViewById(R.id.rating_bar)).setRating(4);
                ((EditText) ratings.getChildAt(i).findViewById(R.id.comment)).setText("Fine");
            }
            ((EditText) dialog.findViewById(R.id.all_comments)).setText("Smooth loading");
            dialog.findViewById(R.id.submit_safety_inspection).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The signature and the customer's name are entered before confirming, whether or not the
        // stop was rated.
        sign(inspection);
        ((EditText) inspection.findViewById(R.id.name_of_customer)).setText("Rita Gomez");
        inspection.findViewById(R.id.button_shipment_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm asks for approval, and tapPositive gives it.
        tapPositive();
        // If the screen does not finish, the message shows the latest toast and dialog to explain
        // why.
        assertTrue(ShadowToast.getTextOfLatestToast() + " " + ShadowDialog.getLatestDialog(), inspection.isFinishing());
    }

    /** The Event of the last addEvent the server received with this code. */
    private JsonObject event(String code) {
        JsonObject found = null;
        for (JsonElement e : server.received("addEvent")) {
            JsonObject event = e.getAsJsonObject().getAsJsonObject("Event");
            // Every match overwrites found, so the last addEvent with this code is returned.
            if (code.equals(event.get("eventCode").getAsString())) {
                found = event;
            }
        }
        // The code is used as the message, so a missing event names itself in the failure.
        assertNotNull(code, found);
        return found;
    }
}
