/*
 * Drives the fleet driver's screens end to end under Robolectric: each test logs in, syncs the
 * assigned shipments, clicks through activities, dialogs and sheets, and then checks local rows
 * and the JSON bodies the test server recorded for each operation, in arrival order. The helpers
 * at the bottom build on one another: open builds the synced home and keeps it in the home field,
 * reopen and runningTrip reuse that field, and startTrip, decline and confirmStop each walk one
 * dialog to its end. Queued writes such as addEvent, uploadDoc, addDebrief, manageTender and
 * modTripInfo are asserted only after sendQueued, while Shipment and ShipmentStop rows are checked
 * straight away.
 */
package com.galvirix.ilm.newpark.fleet_driver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.app.TimePickerDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galvirix.ilm.newpark.AppTestBase;
import com.galvirix.ilm.newpark.MainActivity;
import com.galvirix.ilm.newpark.MyDialog;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.SettingsActivityDriver;
import com.galvirix.ilm.newpark.ShipmentHistoryActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.DriverHomeActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.DropActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.EventSummaryActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.ImageViewActivityDriver;
import com.galvirix.ilm.newpark.fleet_driver.activities.InspectionActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.PickUpActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.ShipmentUnitsActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.SignatureActivityDriver;
import com.galvirix.ilm.newpark.fleet_driver.activities.SingleViewActivityDriver;
import com.galvirix.ilm.newpark.fleet_driver.activities.UnPlannedPickUpActivity;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.ShipmentsDetailsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fleet driver's jobs, from the login on, with their queued writes sent to the server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FleetDriverJobsTest extends AppTestBase {

    /** The drawer reaches history, settings and master data; a sync push syncs, a withdrawal push removes the shipment; declining the last one left empties the list. */
    @Test
    public void homeDrawerAndPushExtras() throws Exception {
        DriverHomeActivity home = home();
        screenshot(home, "driver-home");
        // The drawer rows are tapped by position: 0 opens history, 1 opens settings and 2 runs the
        // master data sync. getChildAt only sees rows the RecyclerView has laid out, so the list
        // goes through laidOut before any child is read.
        RecyclerView items = (RecyclerView) laidOut(home).findViewById(R.id.item_view);
        items.getChildAt(0).performClick();
        assertEquals(ShipmentHistoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        items.getChildAt(1).performClick();
        assertEquals(SettingsActivityDriver.class.getName(), nextStarted().getComponent().getClassName());
        // Clearing the toasts means the toast the waitFor below matches can only come from this
        // sync tap, not from an earlier screen.
        ShadowToast.reset();
        items.getChildAt(2).performClick();
        waitFor(() -> home.getString(R.string.masterdata_sync_complete_msg).equals(ShadowToast.getTextOfLatestToast()));
        // The count of two includes the request made before home() returned, since home() waits
        // for a first master data sync; the drawer tap adds exactly one more.
        assertEquals(2, server.received("getEventCodes").size());

        // A push with the SYNC_SHIPMENT action opens the home, which fetches the same two assigned
        // shipments that the sync button would.
        DriverHomeActivity synced = fromPush(DriverHomeActivity.class, "SYNC_SHIPMENT", null);
        ListView list = synced.findViewById(R.id.listView_shipments);
        waitFor(() -> list.getCount() == 2);
        tapOk();

        // The withdrawal push enters through MainActivity. Robolectric records started activities
        // without launching them, so the test builds the forwarded DriverHomeActivity intent
        // itself.
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra("NOTIFICATION ACTION", "WD_SHIPMENT").putExtra("SHIPMENT_ID", "NRCORP.SH1001")).setup();
        ActivityController<DriverHomeActivity> withdrawn = Robolectric.buildActivity(DriverHomeActivity.class, nextStarted(DriverHomeActivity.class)).setup();
        // The home passes the withdrawn shipment's full id on to MyDialog, and by this point that
        // shipment's stops are already deleted from the local table.
        assertEquals("NRCORP.SH1001", nextStarted(MyDialog.class).getStringExtra("SHIPMENT_ID"));
        assertEquals(0, ShipmentStop.find(ShipmentStop.class, "shipment_id=?", "NRCORP.SH1001").size());
        ListView left = withdrawn.get().findViewById(R.id.listView_shipments);
        // Of the two synced shipments, only the one that was not withdrawn is still listed.
        assertEquals(1, left.getCount());

        // Declining the last shipment finishes its details screen. The pause and resume make the
        // home reload its list, which is then empty, so the list is hidden and the no-shipment
        // message is shown.
        left.performItemClick(null, 0, 0);
        decline(next(ShipmentsDetailsActivity.class));
        withdrawn.pause().resume();
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, withdrawn.get().findViewById(R.id.noCurrentShipment_msg).getVisibility());
    }

    /** The sync stores the assigned shipments as PENDING and lists them by start. */
    @Test
    public void syncListsAssignedShipments() throws Exception {
        DriverHomeActivity home = home();
        home.findViewById(R.id.button_sync_shipments).performClick();
        ListView list = home.findViewById(R.id.listView_shipments);
        // The list fills only once the sync's responses arrive, so the test waits for a count of
        // two instead of asserting right after the click.
        waitFor(() -> list.getCount() == 2);
        screenshot(home, "driver-synced");
        tapOk();
        // One getShipment request is recorded for each assigned shipment.
        assertEquals(2, server.received("getShipment").size());
        // Shipments are ordered by start, so SH1001 comes first. Both are stored as PENDING, and
        // the check on position 1 shows that for the second one.
        assertEquals("SH1001", ((Shipment) list.getItemAtPosition(0)).getShipmentXId());
        assertEquals("PENDING", ((Shipment) list.getItemAtPosition(1)).getStatus());
        // Tapping position 1 opens the second shipment's details, and the SHIPMENT_ID extra
        // carries its full id rather than the short SH number.
        list.performItemClick(null, 1, 1);
        assertEquals("NRCORP.SH1002", nextStarted().getStringExtra("SHIPMENT_ID"));

        // Marking every stored shipment ACCEPTED leaves the second sync with nothing new to
        // report.
        for (Shipment shipment : Shipment.listAll(Shipment.class)) {
            shipment.setStatus("ACCEPTED");
            shipment.save();
        }
        home.findViewById(R.id.button_sync_shipments).performClick(); // nothing new
        // The test treats the re-enabled button as the end of the second sync. Only after that can
        // it tell that no new dialog appeared.
        waitFor(() -> home.findViewById(R.id.button_sync_shipments).isEnabled());
        // The latest dialog is still the first sync's dialog, already dismissed by tapOk, so the
        // second sync opened none.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The shipment's stops with their actions; pick opens the pickup screen, summary the summary. */
    @Test
    public void detailsShowStopsAndTheirActions() throws Exception {
        // Position 0 is SH1001, whose two stops are a pickup followed by a drop.
        ShipmentsDetailsActivity details = open(0);
        ExpandableListView stops = details.findViewById(R.id.stops_recycleview);
        assertEquals(2, stops.getExpandableListAdapter().getGroupCount());
        // The group view is built straight from the adapter, so the stop name and estimated time
        // can be read without laying out the list.
        View group = stops.getExpandableListAdapter().getGroupView(0, false, null, stops);
        assertEquals("Houston Mud Plant", text(group, R.id.stop_name_tv));
        assertFalse(text(group, R.id.estimated_time).isEmpty());
        View child = expand(details, 0);
        screenshot(details, "driver-details");
        child.findViewById(R.id.action_pick_up_drop).performClick();
        Intent pick = nextStarted();
        assertEquals(PickUpActivity.class.getName(), pick.getComponent().getClassName());
        // The stopNumber extra is 1-based: group index 0 is stop number 1.
        assertEquals(1, pick.getIntExtra("stopNumber", 0));
        details.findViewById(R.id.button_driver_summary).performClick();
        // The summary button passes the open shipment's full id.
        assertEquals("NRCORP.SH1001", nextStarted().getStringExtra("SHIPMENT_ID"));
    }

    /** Accept one shipment, decline the other with a reason; the declined one is in the history. */
    @Test
    public void acceptAndDeclineWithReason() throws Exception {
        ShipmentsDetailsActivity details = open(0);
        details.findViewById(R.id.button_accept_shipment).performClick();
        // Accepting asks for a confirmation first, and only the positive answer accepts the
        // shipment and closes the details screen.
        tapPositive();
        assertTrue(details.isFinishing());

        // reopen relies on the home that open stored, so the second shipment opens from the same
        // list without another login.
        details = reopen(1);
        // decline also covers the refusal with no reason selected before it sends the third
        // reason.
        decline(details);
        screenshot(details, "driver-decline-reasons");

        // The tenders reach the server only here, in the order they were made: the accept at index
        // 0, then the decline.
        sendQueued();
        List<JsonElement> tenders = server.received("manageTender");
        assertEquals("A", tender(tenders.get(0)).get("type").getAsString());
        // The decline carries the code of the reason chosen in decline, at row index 2.
        assertEquals("NRCORP.RATE", tender(tenders.get(1)).get("reasonCodeGid").getAsString());
        // After the decline, the server's copy of the second shipment has no driver field.
        assertFalse(shipmentAtServer("NRCORP.SH1002").has("driver"));
        ShipmentHistoryActivity history = Robolectric.buildActivity(ShipmentHistoryActivity.class).setup().get();
        ListView declined = history.findViewById(R.id.list_shipments);
        // History lists only the declined shipment; the accepted one does not appear there.
        assertEquals(1, declined.getCount());
        assertEquals("DECLINED", ((Shipment) declined.getItemAtPosition(0)).getStatus());
    }

    /** Odometer and start event (with the fix) reach the server; a second trip is refused meanwhile. In Arabic, the language picked at login, whose numbers have their own digits. */
    @Test
    public void tripStartQueuesOdometerAndStartEvent() throws Exception {
        // The default Locale is saved because choosing Arabic may change it. The finally block
        // puts it back so later tests do not run in that language.
        Locale device = Locale.getDefault();
        SessionManager.getInstance(context).setSelectedLang("ar");
        try {
            // The GPS fix has to exist before the trip starts, because the start event carries its
            // coordinates.
            gpsFix();
            ShipmentsDetailsActivity details = open(0);
            startTrip(details, "1200");
            // Both conditions must hold: the details screen has finished, and exactly one
            // deviceTrack call has been recorded.
            waitFor(() -> details.isFinishing() && server.received("deviceTrack").size() == 1);
            // The shipment becomes CURRENT locally before anything is sent.
            assertEquals("CURRENT", shipment("NRCORP.SH1001").getStatus());
            sendQueued();
            // The reading reaches the server as "1200" in ASCII digits, exactly as typed, even
            // though the app runs in Arabic with its own digits.
            assertEquals("1200", server.received("modTripInfo").get(0).getAsJsonObject().getAsJsonObject("BuyShipment").get("odometerStart").getAsString());
            JsonObject start = event(server.received("addEvent").get(0));
            assertEquals("MOB_E_TRIP_START", start.get("eventCode").getAsString());
            // The start event's position is the simulated fix written as latitude,longitude, with
            // a dot as the decimal separator and ASCII digits.
            assertEquals("29.73551,-95.26612", start.get("eventEntryLatLong").getAsString());
            // Once the queued trip-start writes are sent, the server's enroute field reads
            // ENROUTE.
            assertEquals("ENROUTE", shipmentAtServer("NRCORP.SH1001").get("enroute").getAsString());

            // While SH1001 is CURRENT, trying to start SH1002, even with an empty odometer, only
            // shows the in-progress warning and leaves it PENDING.
            ShipmentsDetailsActivity other = reopen(1);
            startTrip(other, "");
            TextView warning = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(other.getString(R.string.warning_current_shipment_in_progress), warning.getText().toString());
            assertEquals("PENDING", shipment("NRCORP.SH1002").getStatus());
        } finally {
            // The Locale is restored even when an assertion above fails.
            Locale.setDefault(device);
        }
    }

    /** A stop event with its required photo reaches the server; it then opens read-only. */
    @Test
    public void stopEventWithPhotoReachesServer() throws Exception {
        ShipmentsDetailsActivity details = open(0);
        RecyclerView events = events(details, 0);
        row(events, "Damage found").performClick();
        // Idling the main looper lets the event's dialog fragment be shown before its window is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = laidOut(dialogFragment(details).getDialog().getWindow().getDecorView());
        RecyclerView docs = sheet.findViewById(R.id.image_capture_list);
        // This event needs a photo. The document row starts the capture, the photo dialog's
        // confirm keeps the image, and only then does the sheet's confirm send the event.
        row(docs, "Damage photo").performClick();
        takePhoto(details);
        screenshot(details, "driver-event-photo");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        sheet.findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sendQueued();
        JsonObject damage = event(server.received("addEvent").get(0));
        assertEquals("MOB_E_DAMAGE", damage.get("eventCode").getAsString());
        // The stop number is 1-based, so the first stop (index 0) is sent as 1.
        assertEquals(1, damage.get("stopNumber").getAsInt());
        JsonObject doc = server.received("uploadDoc").get(0).getAsJsonObject().getAsJsonObject("meta").getAsJsonObject("doc");
        // The photo is uploaded under the DAMAGE document definition, separately from the addEvent
        // body.
        assertEquals("DAMAGE", doc.get("documentDefinition").getAsString());

        // Tapping the recorded event again reopens its sheet read-only: the button layout is
        // INVISIBLE, so the event cannot be confirmed again from there.
        row(laidOut(events), "Damage found").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, dialogFragment(details).getView().findViewById(R.id.button_layout).getVisibility());
    }

    /** Pickup with its document, ratings and the customer's signature reach the server. */
    @Test
    public void pickupRatedAndSignedReachesServer() throws Exception {
        ShipmentsDetailsActivity details = open(0);
        PickUpActivity pickup = pickUp(details);
        // Stop 1 plans six ship units.
        assertEquals("6", text(pickup, R.id.planned_ship_unit_tv));
        // The bill of lading photo goes through the same capture-and-confirm steps as an event
        // photo.
        row(laidOut(pickup).findViewById(R.id.image_capture_list), "Bill of lading").performClick();
        takePhoto(pickup);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        // Confirming the pickup without counting opens the inspection with actuals equal to the
        // six planned units.
        pickup.findViewById(R.id.button_pickup_confirm).performClick();
        InspectionActivity inspection = next(InspectionActivity.class);
        assertEquals("6", text(inspection, R.id.actuals_pick));

        inspection.findViewById(R.id.feedbackLinear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View ratings = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        RecyclerView rows = ratings.findViewById(R.id.lv_inspection);
        ((RatingBar) rows.getChildAt(0).findViewById(R.id.rating_bar)).setRating(4);
        ratings.findViewById(R.id.submit_safety_inspection).performClick();
        // With only the first row rated, submit is refused with a toast; every row needs a rating
        // before it goes through.
        assertEquals(inspection.getString(R.string.error_rating_is_mandatory_for_all_feilds), ShadowToast.getTextOfLatestToast());
        ((RatingBar) rows.getChildAt(1).findViewById(R.id.rating_bar)).setRating(5);
        ((EditText) rows.getChildAt(1).findViewById(R.id.comment)).setText("Quick crew");
        ((EditText) ratings.findViewById(R.id.all_comments)).setText("Smooth loading");
        screenshot(inspection, "driver-ratings");
        // The second submit has both rows rated, a comment on the crew row and an overall comment.
        ratings.findViewById(R.id.submit_safety_inspection).performClick();
        // confirmStop covers the refusal without a signature, then signs and confirms the stop.
        confirmStop(inspection);

        sendQueued();
        List<String> codes = new ArrayList<>();
        // The event codes are collected in the order the server received them.
        for (JsonElement e : server.received("addEvent")) {
            codes.add(event(e).get("eventCode").getAsString());
        }
        // Each rating row and the overall comment is sent as its own event, and all of them come
        // before the stop's LOADING_END event.
        assertEquals("[MOB_E_RATE_SITE_ACCESS, MOB_E_RATE_CREW, MOB_E_OVERALL_COMMENT, MOB_E_LOADING_END]", codes.toString());
        // The crew comment travels as the first attribute of the second event, the crew rating.
        assertEquals("Quick crew", event(server.received("addEvent").get(1)).getAsJsonArray("Attribute").get(0).getAsJsonObject().get("AttributeValue").getAsString());
        JsonObject line = debriefLine(0);
        assertEquals("P", line.get("activity").getAsString());
        assertEquals("MATCH", line.get("matchType").getAsString());
        assertEquals(4, line.get("shipUnitCount").getAsInt());
        // Uploads arrive in order: the bill of lading photo, then the customer signature taken in
        // confirmStop.
        assertEquals("[BOL, CUSTOMER_SIGN]", docs().toString());
        // Stop 1 is marked visited locally, with the flag stored as the string "true".
        assertEquals("true", ShipmentStop.find(ShipmentStop.class, "shipment_id=? and stop_num=?", "NRCORP.SH1001", "1").get(0).getIsVisited());
    }

    /** Scanned and typed counts (a foreign code refused) become the pickup's actuals in the debrief. */
    @Test
    public void countedUnitsGoIntoDebrief() throws Exception {
        PickUpActivity pickup = pickUp(open(0));
        pickup.findViewById(R.id.actural_details).performClick();
        ShipmentUnitsActivity units = next(ShipmentUnitsActivity.class);
        // Camera and storage permissions are granted before the first scan tap.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Scanning SH1001-1 twice counts 2 for that unit. SH9999-1 does not belong to the
        // shipment, so it is refused with the toast checked below.
        for (String code : new String[]{"SH1001-1", "SH1001-1", "SH9999-1"}) {
            units.findViewById(R.id.button__ship_units_start_scan).performClick();
            // The scanner is started for a result. The test takes that intent and answers it with
            // a SCAN_RESULT extra, as a scanner app would.
            Intent scan = shadowOf(units).getNextStartedActivityForResult().intent;
            shadowOf(units).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        }
        assertEquals(units.getString(R.string.msg_does_not_belong), ShadowToast.getTextOfLatestToast());
        RecyclerView rows = laidOut(units).findViewById(R.id.shipunit_activity_recycler_view);
        ((EditText) rows.getChildAt(1).findViewById(R.id.item_edit_text_actual_count)).setText("3");
        assertEquals("5", text(units, R.id.capturing_values_actual_units));
        screenshot(units, "driver-count");
        units.findViewById(R.id.button_save_shipunits).performClick();
        InspectionActivity inspection = next(InspectionActivity.class);
        // Saving carries the total of 5 into the inspection's actual pick.
        assertEquals("5", text(inspection, R.id.actuals_pick));
        confirmStop(inspection);
        sendQueued();
        assertEquals("UNDER", debriefLine(0).get("matchType").getAsString());
        assertEquals(2, debriefLine(0).get("shipUnitCount").getAsInt());
        assertEquals("OVER", debriefLine(1).get("matchType").getAsString());
    }

    /** After the pickup, the drop takes the picked counts and reaches the server with its signature. */
    @Test
    public void dropTakesPickedCounts() throws Exception {
        ShipmentsDetailsActivity details = open(0);
        // Stop 1 is confirmed without counting, so the picked counts equal the planned ones.
        pickUp(details).findViewById(R.id.button_pickup_confirm).performClick();
        confirmStop(next(InspectionActivity.class));
        // The second stop's action row opens the drop screen.
        expand(details, 1).findViewById(R.id.action_pick_up_drop).performClick();
        DropActivity drop = next(DropActivity.class);
        screenshot(drop, "driver-drop");
        drop.findViewById(R.id.button_pickup_confirm).performClick();
        InspectionActivity inspection = next(InspectionActivity.class);
        // The drop's planned count is the six units picked at stop 1.
        assertEquals("6", text(inspection, R.id.planned_drop));
        confirmStop(inspection);
        sendQueued();
        // The second addDebrief body belongs to the drop. debriefLine only reads the first body,
        // so this one is unwrapped here.
        JsonObject line = server.received("addDebrief").get(1).getAsJsonObject().getAsJsonObject("debrief").getAsJsonArray("line").get(0).getAsJsonObject();
        assertEquals("D", line.get("activity").getAsString());
        assertEquals("MATCH", line.get("matchType").getAsString());
        // The drop's UNLOADING_END event follows the pickup's LOADING_END event.
        assertEquals("MOB_E_UNLOADING_END", event(server.received("addEvent").get(1)).get("eventCode").getAsString());
        // No photos were taken in this test, so the only uploads are the customer signatures, one
        // per stop.
        assertEquals("[CUSTOMER_SIGN, CUSTOMER_SIGN]", docs().toString());
    }

    /** Lines added, edited and deleted at a stop of the running trip show in its confirmation. */
    @Test
    public void unplannedLinesShowInConfirmation() throws Exception {
        // An empty reading is enough here, because this trip is never ended.
        ShipmentsDetailsActivity details = runningTrip("");
        details.findViewById(R.id.button_driver_unplanned).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        UnPlannedPickUpActivity unplanned = next(UnPlannedPickUpActivity.class);
        EditText count = unplanned.findViewById(R.id.unplanned_pickup_count_edit_text);
        // Two lines are added, with counts 3 and 2.
        for (String n : new String[]{"3", "2"}) {
            count.setText(n);
            unplanned.findViewById(R.id.button_unplanned_pickup_add).performClick();
        }
        RecyclerView lines = laidOut(unplanned).findViewById(R.id.unplanned_pickup_activity_recycler_view);
        assertEquals(2, lines.getAdapter().getItemCount());
        lines.getChildAt(0).performClick();
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_unplanned_pickup_count_edit_text)).setText("4");
        edit.findViewById(R.id.edit_button_unplanned_pickup_save).performClick();
        lines.getChildAt(1).performLongClick();
        tapPositive();
        assertEquals(1, lines.getAdapter().getItemCount());
        screenshot(unplanned, "driver-unplanned");
        unplanned.findViewById(R.id.button_unplanned_pickup_confirm).performClick();
        InspectionActivity inspection = next(InspectionActivity.class);
        // The inspection's unplanned count is the edited first line alone: 4.
        assertEquals("4", text(inspection, R.id.unplanned_pick));
        confirmStop(inspection);
        sendQueued();
        // This is index 1 because the trip start event queued by runningTrip is the first
        // addEvent.
        assertEquals("MOB_E_LOADING_END", event(server.received("addEvent").get(1)).get("eventCode").getAsString());
    }

    /** A stop of the running trip is confirmed once, showing its order numbers; the event reaches the server. */
    @Test
    public void authorizationPerStop() throws Exception {
        ShipmentsDetailsActivity details = runningTrip("");
        details.findViewById(R.id.button_driver_authorize).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The stop list is the first child of the dialog's custom frame.
        ExpandableListView stops = (ExpandableListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        stops.expandGroup(0);
        laidOut(dialog.getWindow().getDecorView());
        // After group 0 is expanded, child 0 is its header and child 1 is its first child row.
        View child = stops.getChildAt(1);
        // The order number row is built straight from the inner list's adapter, so it can be read
        // without laying that list out.
        assertEquals("CO-SH1001", ((TextView) ((ListView) child.findViewById(R.id.customerOrderNoListview)).getAdapter().getView(0, null, stops).findViewById(R.id.tv)).getText().toString());
        screenshot(details, "driver-authorize");
        child.findViewById(R.id.confirm).performClick();
        tapPositive();
        // After the confirmation the confirm button is GONE, so each stop can be authorized only
        // once.
        assertEquals(View.GONE, child.findViewById(R.id.confirm).getVisibility());
        sendQueued();
        JsonObject authorized = event(server.received("addEvent").get(1));
        assertEquals("MOB_E_AUTHORIZATION", authorized.get("eventCode").getAsString());
        // In this event the stop number is sent as a string. The event is at index 1, after the
        // trip start.
        assertEquals("1", authorized.get("stopNumber").getAsString());
    }

    /** A stop's contact is called after a confirm, sent an SMS, and sent an arrival alert with the chosen time. */
    @Test
    public void stopContactCallSmsAndArrivalAlert() throws Exception {
        ShipmentsDetailsActivity details = open(0);
        View child = expand(details, 0);
        // The call button switches the stop's strip to its contacts, in the same list view the
        // events use.
        child.findViewById(R.id.call_layout).performClick();
        RecyclerView contacts = laidOut(child).findViewById(R.id.home_screen_list_events_of_stop);
        View carl = row(contacts, "Carl Mendez");
        carl.performClick();
        // Dialling needs a confirmation first. ACTION_DIAL only opens the dialer with the number
        // filled in, so no call permission is involved.
        tapPositive();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:7135550120", dial.getDataString());
        carl.findViewById(R.id.button_stop_contact_sms).performClick();
        // The SMS button opens a message to the same number through an smsto: URI.
        assertEquals("smsto:7135550120", nextStarted().getDataString());

        carl.findViewById(R.id.button_stop_contact_arrivel_alert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = dialogFragment(details).getView();
        sheet.findViewById(R.id.add_event_event_time).performClick();
        // The time field opens a TimePickerDialog. Setting 14:30 and pressing its positive button
        // fills the sheet.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(14, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(details, "driver-arrival-alert");
        sheet.findViewById(R.id.button_confirm).performClick();
        Intent alert = nextStarted();
        assertEquals("smsto:7135550120", alert.getDataString());
        String body = alert.getStringExtra("sms_body");
        // The SMS body holds the short shipment id, the stop's name and the chosen time in 12-hour
        // form: 14:30 becomes 02:30 PM.
        assertTrue(body, body.contains("SH1001") && body.contains("Houston Mud Plant") && body.contains("02:30 PM"));
    }

    /** The stops' counts, the recorded events and their images (grid, then one full screen). */
    @Test
    public void summaryShowsCountsEventsAndImages() throws Exception {
        ShipmentsDetailsActivity details = open(0);
        PickUpActivity pickup = pickUp(details);
        // Two bill of lading photos are taken, which is why the grid below holds two images.
        for (int i = 0; i < 2; i++) {
            row(laidOut(pickup).findViewById(R.id.image_capture_list), "Bill of lading").performClick();
            takePhoto(pickup);
            ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        }
        pickup.findViewById(R.id.button_pickup_confirm).performClick();
        confirmStop(next(InspectionActivity.class));
        details.findViewById(R.id.button_driver_summary).performClick();
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        RecyclerView list = laidOut(summary).findViewById(R.id.recycle_view);
        // Row 0 is stop 1, whose actual pick is 6. Row 1 is stop 2, whose planned drop is the same
        // 6.
        assertEquals("6", text(list.getChildAt(0), R.id.actuals_pick));
        assertEquals("6", text(list.getChildAt(1), R.id.planned_drop));
        screenshot(summary, "driver-summary");
        // This switches the list from counts to events, and the loading event's row is then found
        // by its title.
        summary.findViewById(R.id.linear_events).performClick();
        View loaded = row(laidOut(list), "Loading complete");
        loaded.findViewById(R.id.event_summary_view_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ImageViewActivityDriver images = next(ImageViewActivityDriver.class);
        GridView grid = laidOut(images).findViewById(R.id.grid_image_view);
        assertEquals(2, grid.getCount());
        screenshot(images, "driver-images");
        // Tapping the second image opens it full screen, where the test checks that a drawable was
        // loaded.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        SingleViewActivityDriver single = next(SingleViewActivityDriver.class);
        assertTrue(((ImageView) single.findViewById(R.id.SingleView)).getDrawable() != null);
    }

    /** The signed gate out ends the trip (odometer must exceed the start); it is then in the history. */
    @Test
    public void gateOutSignedEndsTripIntoHistory() throws Exception {
        // The trip starts with a reading of 1200, which the end reading is checked against.
        ShipmentsDetailsActivity details = runningTrip("1200");
        // Gate out is an event of the second stop (index 1).
        row(events(details, 1), "Gate out").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = laidOut(dialogFragment(details).getDialog().getWindow().getDecorView());
        row(sheet.findViewById(R.id.image_capture_list), "Driver signature").performClick();
        // The signature screen is started for a result. The test builds it from that recorded
        // intent.
        Intent signIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        SignatureActivityDriver signature = Robolectric.buildActivity(SignatureActivityDriver.class, signIntent).setup().get();
        assertEquals(signature.getString(R.string.driver_name), ((EditText) signature.findViewById(R.id.driver_name_1)).getHint().toString());
        sign(signature);
        screenshot(signature, "driver-signature");
        signature.findViewById(R.id.button_submit_sign).performClick();
        tapPositive();
        // Robolectric does not deliver results between activities, so the signature's result code
        // and intent are handed back to the details screen here.
        shadowOf(details).receiveResult(signIntent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        sheet.findViewById(R.id.button_confirm).performClick();
        // Confirming the gate out and answering positively opens the event summary.
        tapPositive();

        EventSummaryActivity summary = next(EventSummaryActivity.class);
        summary.findViewById(R.id.button_end_shipment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View end = dialogFragment(summary).getView();
        ((EditText) end.findViewById(R.id.editText_start_shipment_readings_odometer)).setText("1100");
        end.findViewById(R.id.button_confirm_shipment_start_end).performClick();
        assertEquals(summary.getString(R.string.err_odometer_reading), ShadowToast.getTextOfLatestToast());
        ((EditText) end.findViewById(R.id.editText_start_shipment_readings_odometer)).setText("1350");
        end.findViewById(R.id.button_confirm_shipment_start_end).performClick();
        assertEquals(summary.getString(R.string.msg_trip_end), ShadowToast.getTextOfLatestToast());
        assertEquals("COMPLETED", shipment("NRCORP.SH1001").getStatus());

        sendQueued();
        // The driver signature is the only document uploaded in this test.
        assertEquals("DRIVER_SIGN", server.received("uploadDoc").get(0).getAsJsonObject().getAsJsonObject("meta").getAsJsonObject("doc").get("documentDefinition").getAsString());
        // modTripInfo index 0 holds the start reading and index 1 the end reading.
        assertEquals("1350", server.received("modTripInfo").get(1).getAsJsonObject().getAsJsonObject("BuyShipment").get("odometerEnd").getAsString());
        assertEquals("COMPLETED", shipmentAtServer("NRCORP.SH1001").get("enroute").getAsString());
        ShipmentHistoryActivity history = Robolectric.buildActivity(ShipmentHistoryActivity.class).setup().get();
        ListView done = history.findViewById(R.id.list_shipments);
        assertEquals("SH1001", ((Shipment) done.getItemAtPosition(0)).getShipmentXId());
        screenshot(history, "driver-history");
        done.performItemClick(null, 0, 0);
        // A completed shipment opened from history hides its start trip button.
        assertEquals(View.GONE, next(ShipmentsDetailsActivity.class).findViewById(R.id.button_driver_start_trip).getVisibility());
    }

    // ---- steps

    /** The fleet driver's home after login, once its first master data sync has reported all parts. */
    private DriverHomeActivity home() {
        // Logs in with the DRIVER role and a test account, then waits for the home's first master
        // data sync.
        return syncedHome(DriverHomeActivity.class, login("DRIVER", "NRCORP.DRIVER1", "driver1"));
    }

    /** Logs in, syncs and opens the listed shipment at the position (0: SH1001, P then D; 1: SH1002). */
    private ShipmentsDetailsActivity open(int position) {
        // The home is stored in the field so that reopen and runningTrip can use it later.
        home = home();
        home.findViewById(R.id.button_sync_shipments).performClick();
        ListView list = home.findViewById(R.id.listView_shipments);
        waitFor(() -> list.getCount() == 2);
        tapOk();
        // The same value is passed as both position and id.
        list.performItemClick(null, position, position);
        return next(ShipmentsDetailsActivity.class);
    }

    /** Expands the stop and returns its action row. */
    private static View expand(ShipmentsDetailsActivity details, int stop) {
        // Expanding a group and laying out the screen creates its child row. The loop then returns
        // the first visible child that has the pick up/drop button, and throws an AssertionError
        // if there is none.
        ExpandableListView stops = details.findViewById(R.id.stops_recycleview);
        stops.expandGroup(stop);
        laidOut(details);
        for (int i = 0; i < stops.getChildCount(); i++) {
            if (stops.getChildAt(i).findViewById(R.id.action_pick_up_drop) != null) {
                return stops.getChildAt(i);
            }
        }
        throw new AssertionError("stop " + stop + " has no action row");
    }

    /** Starts the trip of SH1001 and opens it again from the home the app then starts, through its bar back to the trip. */
    private ShipmentsDetailsActivity runningTrip(String odometer) {
        // Starting the trip finishes the details screen and starts MainActivity. Building that
        // intent leads to a new home, which replaces the stored one, and its current shipment bar
        // reopens the details.
        ShipmentsDetailsActivity details = open(0);
        startTrip(details, odometer);
        waitFor(details::isFinishing);
        Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        home = next(DriverHomeActivity.class);
        home.findViewById(R.id.home_current_shipment).performClick();
        return next(ShipmentsDetailsActivity.class);
    }

    /**
     * Requires open or runningTrip to have stored the home first. It opens the listed shipment at
     * the position from that same list.
     */
    private ShipmentsDetailsActivity reopen(int position) {
        ((ListView) home.findViewById(R.id.listView_shipments)).performItemClick(null, position, position);
        return next(ShipmentsDetailsActivity.class);
    }

    /** Starts the trip of the open shipment from its sheet, with an odometer reading (or none). */
    private static void startTrip(ShipmentsDetailsActivity details, String odometer) {
        // The start sheet is read after the looper idles. Any reading is typed, including an empty
        // one, and a final idle runs the work posted by the confirm.
        details.findViewById(R.id.button_driver_start_trip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = dialogFragment(details).getView();
        ((EditText) sheet.findViewById(R.id.editText_start_shipment_readings_odometer)).setText(odometer);
        sheet.findViewById(R.id.button_confirm_shipment_start_end).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the stop's events and returns their strip. */
    private static RecyclerView events(ShipmentsDetailsActivity details, int stop) {
        // The events button switches the expanded stop's strip to its events; the call button uses
        // the same list for contacts.
        View child = expand(details, stop);
        child.findViewById(R.id.events_layout).performClick();
        return laidOut(child).findViewById(R.id.home_screen_list_events_of_stop);
    }

    /** The pickup screen of stop 1. */
    private PickUpActivity pickUp(ShipmentsDetailsActivity details) {
        // The pickup is always the first stop (index 0).
        expand(details, 0).findViewById(R.id.action_pick_up_drop).performClick();
        return next(PickUpActivity.class);
    }

    /** Declines the open shipment: refused without a reason, then sent with the third one. */
    private static void decline(ShipmentsDetailsActivity details) {
        // The first confirm has no reason selected and must be refused with a toast. Then row
        // index 2 is chosen and sent, which closes the details screen.
        details.findViewById(R.id.button_decline_shipment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = laidOut(dialogFragment(details).getDialog().getWindow().getDecorView());
        view.findViewById(R.id.button_confirm).performClick();
        assertEquals(details.getString(R.string.msg_please_select_one_reason), ShadowToast.getTextOfLatestToast());
        ((RecyclerView) view.findViewById(R.id.decline_reason_list)).getChildAt(2).performClick();
        view.findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
    }

    /** The customer signs and names themselves, and the driver confirms the stop. */
    private static void confirmStop(InspectionActivity inspection) {
        // The first confirm has no signature, so the stop is refused with the signature-check
        // toast.
        inspection.findViewById(R.id.button_shipment_confirm).performClick();
        assertEquals(inspection.getString(R.string.msg_sign_check), ShadowToast.getTextOfLatestToast());
        sign(inspection);
        ((EditText) inspection.findViewById(R.id.name_of_customer)).setText("Carl Mendez");
        inspection.findViewById(R.id.button_shipment_confirm).performClick();
        tapPositive();
        assertTrue(inspection.isFinishing());
    }

    /**
     * Set by open and runningTrip and read by reopen; it holds the latest home the tests went
     * through.
     */
    private DriverHomeActivity home;

    // ---- device parts, views and server

    /** A location fix as the GPS gives it. */
    private void gpsFix() {
        // The permission is granted and the GPS provider enabled before the location is simulated,
        // so the app has a fix to read.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix(29.73551, -95.26612));
    }

    private static JsonObject event(JsonElement body) {
        // Unwraps the Event object from an addEvent body.
        return body.getAsJsonObject().getAsJsonObject("Event");
    }

    private JsonObject debriefLine(int index) {
        // Always reads the first addDebrief body; tests that need the second one unwrap it
        // themselves.
        return server.received("addDebrief").get(0).getAsJsonObject().getAsJsonObject("debrief").getAsJsonArray("line").get(index).getAsJsonObject();
    }

    /** The document definitions of the uploaded documents, in order. */
    private List<String> docs() {
        // Collects the documentDefinition of every upload in the order the server received them.
        List<String> docs = new ArrayList<>();
        for (JsonElement e : server.received("uploadDoc")) {
            docs.add(e.getAsJsonObject().getAsJsonObject("meta").getAsJsonObject("doc").get("documentDefinition").getAsString());
        }
        return docs;
    }

    private static JsonObject tender(JsonElement body) {
        // Unwraps the tender object from a manageTender body.
        return body.getAsJsonObject().getAsJsonObject("tender");
    }
}
