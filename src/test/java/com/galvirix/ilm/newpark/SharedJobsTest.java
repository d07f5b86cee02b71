/*
 * Drives the screens that the driver and carrier roles share through Robolectric. Each test logs
 * in through the base class helpers, taps views, and then checks three things: the intents and
 * services the app starts, the local database and AppPreferences, and the requests the test server
 * recorded. Most tests start from driverHome, which logs in and waits for the first master data
 * sync. openSettings and openDriverShipment build on it by laying views out, clearing the started
 * activities and building the next started activity themselves. The helpers clear the started
 * activities before the tap whose intent they need, so nextStarted yields that intent.
 */
package com.galvirix.ilm.newpark;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvirix.ilm.newpark.carrier.activities.CarrierActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.CargoDetailsActivityDriver;
import com.galvirix.ilm.newpark.fleet_driver.activities.DriverHomeActivity;
import com.galvirix.ilm.newpark.fleet_driver.fragments.ShipmentsContactDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.services.AppLocationService;
import com.galvirix.ilm.newpark.models.DeclineReason;
import com.galvirix.ilm.newpark.models.DocumentDefinitions;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.LocationCaptureFrequencyModel;
import com.galvirix.ilm.newpark.models.Maps;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ThuId;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.RemarksActivity;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.ShipmentsDetailsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs all roles share (settings, logout, master data, profile, contacts, remarks, cargo, maps). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedJobsTest extends AppTestBase {

    /** The fleet driver home's first open downloads and stores the master data. */
    @Test
    public void masterDataSyncOnFirstHomeOpen() {
        driverHome();
        // Each of these request names must have reached the server at least once during the home's
        // first sync. The name is the assertion message, so a failure shows which download is
        // missing.
        for (String call : new String[]{"getEventCodes", "getDocumentDef", "getTHU", "getPreferences", "getProfilePic"}) {
            assertTrue(call, server.received(call).size() > 0);
        }
        assertTrue(EventCodes.count(EventCodes.class) > 0 && DeclineReason.count(DeclineReason.class) > 0);
        assertTrue(DocumentDefinitions.count(DocumentDefinitions.class) > 0 && ThuId.count(ThuId.class) > 0);
        // The exact counts tie the stored rows to the server's canned master data: three capture
        // frequencies and two map entries.
        assertEquals(3, LocationCaptureFrequencyModel.count(LocationCaptureFrequencyModel.class));
        assertEquals(2, Maps.count(Maps.class));
        AppPreferences preferences = AppPreferences.getInstance(context);
        // The downloaded preferences are stored under these keys. The settings tests below start
        // from these values, 60 for photo quality and 30 seconds for tracking.
        assertEquals(60, preferences.getInt("IMAGE_COMPRESSION_PERCENTAGE"));
        assertEquals("30", preferences.getString("GPS_FREQUENCY"));
        assertEquals("GOOGLE", preferences.getString("MAP_PREFERENCE_MAP_SERVICE"));
        assertEquals("USA", preferences.getString("COUNTRY_CODE3_GID"));
        // The profile picture is written to a fixed path under external storage. A non-zero length
        // shows the getProfilePic response was saved and not only requested.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Galvirix_ILM/profile_pic.jpg").length() > 0);
        // Several services can start during the sync. lastStartedService drains them, and the last
        // one must be the location tracking service.
        assertEquals(AppLocationService.class.getName(), lastStartedService().getComponent().getClassName());
    }

    /** The drawer header shows the downloaded picture; a tap opens it full size. */
    @Test
    public void profilePictureInDrawer() throws Exception {
        DriverHomeActivity home = driverHome();
        ImageView profile = home.findViewById(R.id.profile_image);
        // A BitmapDrawable shows that the header holds a decoded bitmap.
        assertTrue(profile.getDrawable() instanceof BitmapDrawable);
        profile.performClick();
        // The tap shows a dialog, and the latest shown dialog holds the full-size image view.
        ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.fullimage);
        assertTrue(full.getDrawable() instanceof BitmapDrawable);
        screenshot(home, "shared-profile");
    }

    /** The frequency seek bar offers the downloaded frequencies and restarts tracking. */
    @Test
    public void settingsGpsFrequency() throws Exception {
        SettingsActivityDriver settings = openSettings(driverHome());
        TextView frequency = settings.findViewById(R.id.frequencyTV);
        // The label starts from the stored 30-second frequency, joined to the unit string by one
        // space.
        assertEquals("30 " + settings.getString(R.string.secands), frequency.getText().toString());
        // Drains every service started so far, so the check after the drag sees only the start
        // caused by the frequency change.
        while (shadowOf((Application) context).getNextStartedService() != null) { }
        LinearLayout bars = settings.findViewById(R.id.lin1);
        // The frequency bar has no id of its own. It is the first child of the last child of lin1,
        // so reordering that layout breaks this lookup.
        SeekBar bar = (SeekBar) ((ViewGroup) bars.getChildAt(bars.getChildCount() - 1)).getChildAt(0);
        // Progress 0 corresponds to the stored 30 seconds.
        assertEquals(0, bar.getProgress());
        // Dragging to the far end picks the last step, which stores 300 seconds and rewrites the
        // label.
        drag(bar, 1f);
        assertEquals("300", AppPreferences.getInstance(context).getString("GPS_FREQUENCY"));
        assertEquals("300 " + settings.getString(R.string.secands), frequency.getText().toString());
        // The change must start the location service again, seen as the next started service after
        // the drain above.
        assertEquals(AppLocationService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
    }

    /** The photo quality bar starts at the downloaded value and stores the new one. */
    @Test
    public void settingsImageCompression() throws Exception {
        SettingsActivityDriver settings = openSettings(driverHome());
        SeekBar bar = settings.findViewById(R.id.imageQualityValueSeekBar);
        // 60 is the IMAGE_COMPRESSION_PERCENTAGE stored by the master data sync.
        assertEquals(60, bar.getProgress());
        drag(bar, 0.25f);
        // The drag ends a quarter of the way along the track. The assertion accepts any progress
        // strictly between 15 and 35, leaving room for how the thumb position rounds to a step.
        assertTrue(bar.getProgress() > 15 && bar.getProgress() < 35);
        // Both the stored preference and the value label must follow the bar's new progress.
        assertEquals(bar.getProgress(), AppPreferences.getInstance(context).getInt("IMAGE_COMPRESSION_PERCENTAGE"));
        assertEquals(String.valueOf(bar.getProgress()), text(settings, R.id.value_tv));
    }

    /** HERE chosen in settings; the shipment's map button then opens the HERE screen. */
    @Test
    public void settingsMapChoiceOpensHereMap() throws Exception {
        DriverHomeActivity home = driverHome();
        SettingsActivityDriver settings = openSettings(home);
        // Choosing the other map service also sets the GPS-events preference to N. Choosing Google
        // at the end sets it back to Y.
        settings.findViewById(R.id.here_tv).performClick();
        AppPreferences preferences = AppPreferences.getInstance(context);
        assertEquals("HERE", preferences.getString("MAP_PREFERENCE_MAP_SERVICE"));
        assertEquals("N", preferences.getString("MAP_PREFERENCE_GPS_EVENTS"));
        screenshot(settings, "shared-settings");

        // The settings activity stays alive while the shipment is opened, so its Google button can
        // still be tapped at the end.
        ShipmentsDetailsActivity details = openDriverShipment(home);
        details.findViewById(R.id.landing_page_button_map).performClick();
        Intent mapIntent = nextStarted();
        assertEquals(AllLocationsOnHereMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        // The map activity is built from the captured intent, because Robolectric records started
        // activities without launching them.
        ActivityController<AllLocationsOnHereMapActivity> map = Robolectric.buildActivity(AllLocationsOnHereMapActivity.class, mapIntent).setup();
        ViewPager pager = map.get().findViewById(R.id.all_locations_pager);
        // instantiateItem asks the adapter for page 0 directly, so the card type is checked
        // without scrolling the pager.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof HereMapLocationFragment);
        map.recreate(); // rotated: the cards come back from saved state

        settings.findViewById(R.id.google_tv).performClick();
        assertEquals("GOOGLE", preferences.getString("MAP_PREFERENCE_MAP_SERVICE"));
        assertEquals("Y", preferences.getString("MAP_PREFERENCE_GPS_EVENTS"));
    }

    /** One marker and one card per stop, the card's distance from the fix, the camera following the cards. */
    @Test
    public void mapOfShipmentStops() throws Exception {
        ShipmentsDetailsActivity details = openDriverShipment(driverHome());
        // The permissions, an enabled GPS provider and a simulated fix must all be in place before
        // the map opens, so the first card can compute its distance.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix(29.7604, -95.3698));

        details.findViewById(R.id.landing_page_button_map).performClick();
        Intent mapIntent = nextStarted();
        assertEquals(AllLocationsOnMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        AllLocationsOnMapActivity map = Robolectric.buildActivity(AllLocationsOnMapActivity.class, mapIntent).setup().get();
        // A one-element array carries the map out of the callback, since the lambda can only
        // capture an effectively final variable. The assertions below rely on getMapAsync having
        // called back by then.
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.all_locations_map)).getMapAsync(m -> googleMap[0] = m);
        ViewPager pager = map.findViewById(R.id.all_locations_pager);
        // There must be two markers and two cards, one of each per stop of the opened shipment.
        assertEquals(2, googleMap[0].getMarkers().size());
        assertEquals(2, pager.getAdapter().getCount());
        TextView distance = pager.getChildAt(0).findViewById(R.id.fragment_location_distance_from_current_location);
        // The distance text is the failure message. Only its unit suffix is fixed, since the
        // number depends on the simulated fix.
        assertTrue(distance.getText().toString(), distance.getText().toString().endsWith(" KM"));
        screenshot(map, "shared-map");

        // Paging to the second card and idling the main looper lets the page-change handling move
        // the camera.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The camera target's latitude must equal the second marker's to within 1e-6 degrees.
        assertEquals(googleMap[0].getMarkers().get(1).getPosition().latitude, googleMap[0].getCameraTarget().latitude, 1e-6);
        // With location on, opening and paging the map starts no further activity, unlike the
        // location-off test below.
        assertNull(nextStarted());
    }

    /** The map with location off: the card asks to turn it on (DialogActivity), whose button opens the settings. */
    @Test
    public void mapWithLocationOffAsksToTurnItOn() {
        ShipmentsDetailsActivity details = openDriverShipment(driverHome());
        LocationManager locationManager = (LocationManager) context.getSystemService(LocationManager.class);
        // Turning both providers off leaves no location source, which is what makes the map start
        // DialogActivity.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        details.findViewById(R.id.landing_page_button_map).performClick();
        // Setting up the map activity is what starts the dialog, so its intent is the next started
        // one.
        Robolectric.buildActivity(AllLocationsOnMapActivity.class, nextStarted()).setup();
        Intent dialogIntent = nextStarted();
        assertEquals(DialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup();
        // The positive button of the dialog shown by DialogActivity sends the user to the system
        // location settings.
        tapPositive();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    /** The header call button lists the shipment's contacts, with SMS and (after a confirm) dial. */
    @Test
    public void contactsSmsAndCall() throws Exception {
        ShipmentsDetailsActivity details = openDriverShipment(driverHome());
        details.findViewById(R.id.landing_page_button_call).performClick();
        // The bottom sheet is shown through a fragment transaction, which commits only once the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ShipmentsContactDialogFragment sheet = (ShipmentsContactDialogFragment) details.getSupportFragmentManager().findFragmentByTag("Shipment Contacts");
        RecyclerView contacts = sheet.getView().findViewById(R.id.contacts_recycler_list);
        // The recycler needs a layout pass before getChildAt returns rows.
        laidOutToContent(contacts);
        assertTrue(contacts.getAdapter().getItemCount() > 0);
        View row = contacts.getChildAt(0);
        String name = text(row, R.id.stop_contact_name);
        // The contact name must be two words joined by a single space.
        assertTrue(name, name.matches("\\S+ \\S+"));

        row.findViewById(R.id.button_stop_contact_sms).performClick();
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent's URI must be smsto: followed by exactly ten digits.
        assertTrue(sms.getDataString(), sms.getDataString().matches("smsto:\\d{10}"));

        row.findViewById(R.id.call_icon).performClick();
        // Tapping call first asks for confirmation, so no intent exists yet. The dial intent
        // appears only after the positive button.
        assertNull(nextStarted());
        tapPositive();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Comparing scheme-specific parts ignores the two URIs' differing schemes, so this checks
        // that SMS and dial target the same number.
        assertEquals(sms.getData().getSchemeSpecificPart(), dial.getData().getSchemeSpecificPart());
    }

    /** Logout is blocked while data waits to be sent; then confirmed, it removes the device and shows login. */
    @Test
    public void logoutFromSettings() {
        SettingsActivityDriver settings = openSettings(driverHome());
        // One saved event with a URL is enough for logout to refuse with the pending-data toast.
        ServerEvent pending = new ServerEvent();
        pending.setUrl("/otm/addEvent");
        pending.save();
        settings.findViewById(R.id.button_logout).performClick();
        assertEquals(settings.getString(R.string.warning_data_pending), ShadowToast.getTextOfLatestToast());
        // Deleting the event empties the queue, so the second tap reaches the confirm dialog.
        pending.delete();

        settings.findViewById(R.id.button_logout).performClick();
        tapPositive();
        // Logout reports removeFcm without blocking the tap, so the test waits until the server
        // has recorded the request.
        waitFor(() -> server.received("removeFcm").size() > 0);
        // After logout, the driver and shipment tables and the INSP_PREF preferences are all
        // empty.
        assertEquals(0, Driver.count(Driver.class));
        assertEquals(0, Shipment.count(Shipment.class));
        assertTrue(context.getSharedPreferences("INSP_PREF", 0).getAll().isEmpty());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With those preferences cleared, MainActivity goes straight on to LoginActivity.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Carrier logout: an active shipment only warns; afterwards another carrier logs in as himself. */
    @Test
    public void carrierLogoutLetsTheNextCarrierIn() {
        CarrierActivity home = Robolectric.buildActivity(CarrierActivity.class, login("CARRIER", "NRCORP.CARRIER1", "carrier1")).setup().get();
        home.findViewById(R.id.button_sync_active_shipments).performClick();
        // A shipment with status CURRENT is what makes logout warn instead of asking the plain
        // confirm.
        waitFor(() -> Shipment.find(Shipment.class, "status=?", "CURRENT").size() > 0);
        // In the carrier drawer, settings is row 2.
        SettingsActivityDriver settings = settingsFromDrawer(home, R.id.carrier_nav_item_view, 2);
        settings.findViewById(R.id.button_logout).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.msg_current_shipment_exits), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Confirming the warning carries on with logout, which still removes this carrier's device
        // registration.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.received("removeFcm").size() > 0);
        // The removeFcm body must name the carrier being logged out.
        assertTrue(server.received("removeFcm").get(0).toString().contains("NRCORP.CARRIER1"));

        // The server addresses are entered again, then the next carrier signs in.
        context.getSharedPreferences("INSP_PREF", 0).edit().putString("MOBILE_APP_SERVER_URL", serverUrl)
                .putString("OTM_SERVER_URL", serverUrl).putBoolean("PREF_SAVED", true).commit();
        CarrierActivity next = Robolectric.buildActivity(CarrierActivity.class, login("CARRIER", "NRCORP.CARRIER2", "carrier2")).setup().get();
        // The drawer header must show the second carrier's user id.
        assertEquals("NRCORP.CARRIER2", text(next, R.id.carrier_nav_name_tv));
    }

    /** From a carrier's shipment details, its special instructions and its cargo. */
    @Test
    public void remarksAndCargoOfShipment() throws Exception {
        Intent homeIntent = login("CARRIER", "NRCORP.CARRIER1", "carrier1");
        CarrierActivity home = Robolectric.buildActivity(CarrierActivity.class, homeIntent).setup().get();
        waitFor(() -> true);
        home.findViewById(R.id.button_sync_new_shipments).performClick();
        RecyclerView list = home.findViewById(R.id.listView_new_shipments_carrier);
        // More than one row is awaited so the loop below has rows to try.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // tapOk confirms the dialog left open after the sync, before the screenshot.
        tapOk();
        screenshot(home, "shared-carrier-home");
        // Cleared so that each nextStarted in the loop returns the intent from that row's click.
        clearStartedActivities();
        Intent detailsIntent;
        Shipment shipment;
        int row = 0;
        // Rows are tried from the top until one opens a shipment with non-empty remarks. This
        // needs such a shipment among the laid-out rows, since getChildAt returns null past the
        // last one.
        do {
            list.getChildAt(row++).performClick();
            detailsIntent = nextStarted();
            // The clicked row's shipment is found through the SHIPMENT_ID extra of the intent it
            // started.
            shipment = Shipment.find(Shipment.class, "shipment_id=?", detailsIntent.getStringExtra("SHIPMENT_ID")).get(0);
        } while (shipment.getRemarks() == null || shipment.getRemarks().isEmpty());
        // The carrier's details activity is named in full because the driver-side class with the
        // same simple name is imported.
        com.galvirix.ilm.newpark.carrier.activities.ShipmentsDetailsActivity details = Robolectric.buildActivity(
                com.galvirix.ilm.newpark.carrier.activities.ShipmentsDetailsActivity.class, detailsIntent).setup().get();
        screenshot(details, "shared-carrier-details");

        details.findViewById(R.id.remarks_icon).performClick();
        RemarksActivity remarks = Robolectric.buildActivity(RemarksActivity.class, nextStarted()).setup().get();
        // The remarks screen must show exactly the stored remarks of the chosen shipment.
        assertEquals(shipment.getRemarks(), text(remarks, R.id.remarks_text));
        screenshot(remarks, "shared-remarks");

        details.findViewById(R.id.cargo_details_shipment).performClick();
        CargoDetailsActivityDriver cargo = Robolectric.buildActivity(CargoDetailsActivityDriver.class, nextStarted()).setup().get();
        ExpandableListView units = cargo.findViewById(R.id.cargo_list);
        // Cargo must have at least one group, and after expanding, the first group must list child
        // rows.
        assertTrue(units.getExpandableListAdapter().getGroupCount() > 0);
        units.expandGroup(0);
        assertTrue(units.getExpandableListAdapter().getChildrenCount(0) > 0);
        screenshot(cargo, "shared-cargo");
    }

    /** The fleet driver's home after login, once its first master data sync has reported all parts. */
    private DriverHomeActivity driverHome() {
        // Logs in with the driver role and credentials. syncedHome builds the home from that login
        // intent.
        return syncedHome(DriverHomeActivity.class, login("DRIVER", "NRCORP.DRIVER1", "driver1"));
    }

    /** Settings through the home drawer's item 1, laid out as on a phone so the seek bars can be dragged. */
    private SettingsActivityDriver openSettings(DriverHomeActivity home) {
        // In the driver drawer, settings is row 1.
        SettingsActivityDriver settings = settingsFromDrawer(home, R.id.item_view, 1);
        // laidOut gives the settings views real sizes, which drag needs to compute its touch
        // positions.
        laidOut(settings);
        return settings;
    }

    /** Settings through the home drawer's item, the drawer laid out as on a phone. */
    private SettingsActivityDriver settingsFromDrawer(Activity home, int drawer, int item) {
        RecyclerView items = home.findViewById(drawer);
        // Measured 800 wide exactly and at most 1200 high. Without a measure and layout pass, the
        // RecyclerView has no child views to click.
        items.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 800, items.getMeasuredHeight());
        // Cleared so that nextStarted returns the intent from this click.
        clearStartedActivities();
        items.getChildAt(item).performClick();
        return Robolectric.buildActivity(SettingsActivityDriver.class, nextStarted()).setup().get();
    }

    /** Syncs the driver's shipments with the home's sync button and opens the first one. */
    private ShipmentsDetailsActivity openDriverShipment(DriverHomeActivity home) {
        syncShipments(home);
        // Cleared before the click so that the next started intent is the shipment details.
        // performItemClick with a null view still calls the list's item click listener for
        // position 0.
        clearStartedActivities();
        ((ListView) home.findViewById(R.id.listView_shipments)).performItemClick(null, 0, 0);
        ShipmentsDetailsActivity details = Robolectric.buildActivity(ShipmentsDetailsActivity.class, nextStarted()).setup().get();
        // Cleared again so callers see only the intents the details screen starts, as the map
        // test's assertNull(nextStarted()) needs.
        clearStartedActivities();
        return details;
    }

    /**
     * Drains Robolectric's queue of started services and returns the last intent, or null when no
     * service was started.
     */
    private Intent lastStartedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf((Application) context).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    /** Drags the seek bar's thumb from its start to the given fraction of its track, as a finger does. */
    private static void drag(SeekBar bar, float fraction) {
        // All touches stay on the bar's vertical middle.
        float y = bar.getHeight() / 2f;
        // For example, with 16 px padding on each side, a width of 216 px and a fraction of 0.25,
        // the target is 16 + 0.25 × 184 = 62.
        float to = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // All three events share the down time t, and their event times step by 50 ms, so the move
        // and the up follow the down in order.
        long t = SystemClock.uptimeMillis();
        // The down lands at the left padding, where the track begins.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        // Runs any work the touch posted to the main thread before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
