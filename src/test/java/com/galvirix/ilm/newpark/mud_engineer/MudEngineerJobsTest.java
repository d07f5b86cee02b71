/*
 * Robolectric tests that walk the mud engineer's screens from login through rig selection, the
 * dashboard, shipment lists, shipment details, proof of delivery and background ETA refresh. Each
 * test starts fresh through openHome, and the helpers chain: openHome logs in and waits for the
 * location setup dialog, pickRig completes that setup, openEnRoute taps a dashboard tile, and
 * openDelivered opens one shipment's details. New screens are reached by taking the intent the
 * previous screen started and building that activity by hand. Checks read toasts, app preferences,
 * local OrderReleaseLine rows and the requests recorded by server.received under each call name.
 */
package com.galvirix.ilm.newpark.mud_engineer;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.AppTestBase;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.services.AppLocationService;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.OrderReleaseLine;
import com.galvirix.ilm.newpark.mud_engineer.activities.EnRouteActivity;
import com.galvirix.ilm.newpark.mud_engineer.activities.MudEngShipmentDetailsActivity;
import com.galvirix.ilm.newpark.mud_engineer.activities.MudEngineerActivity;
import com.galvirix.ilm.newpark.mud_engineer.activities.ShowPODActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mud engineer's jobs, from the login on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MudEngineerJobsTest extends AppTestBase {

    @Test
    public void masterSyncOnFirstOpenAndFromDrawer() throws Exception {
        // Opening the home screen for the first time runs a master data sync before anything else
        // is touched.
        MudEngineerActivity home = openHome();
        assertEquals("Master data sync completed", ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.getInstance(context).getBoolean("APP_PREFERANCES_SYNC_DONE"));
        assertTrue(EventCodes.listAll(EventCodes.class).size() > 0);
        RecyclerView drawerItems = home.findViewById(R.id.item_view);
        // The drawer lists three entries; position 2 is the one that triggers a manual sync.
        assertEquals(3, drawerItems.getAdapter().getItemCount());
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // Counts share_log entries instead of just finding one, so a menu inflated twice, with the
        // item duplicated, would fail the check.
        int shareLogItems = 0;
        for (int i = 0; i < menu.size(); i++) {
            shareLogItems += menu.getItem(i).getItemId() == R.id.share_log ? 1 : 0;
        }
        assertEquals(1, shareLogItems);
        // Clears the first sync's toast; without this the wait below would pass at once on the old
        // toast with the same text.
        ShadowToast.reset();
        // laidOutToContent lays the list out first, because findViewHolderForAdapterPosition
        // returns null for rows that have not been bound.
        laidOutToContent(drawerItems).findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> "Master data sync completed".equals(ShadowToast.getTextOfLatestToast()));
        // Two getEventCodes requests: one from the first open and one from the drawer tap.
        assertEquals(2, server.received("getEventCodes").size());
        screenshot(home, "mud-drawer");
    }

    @Test
    public void setsUpAndPicksRigLocation() throws Exception {
        MudEngineerActivity home = openHome();
        View setup = dialog(home, "LOCATION SETUP FRAGMENT").getView();
        EditText country = setup.findViewById(R.id.country_select_spinner);
        assertEquals("UNITED STATES", country.getText().toString());
        // Typed text comes back upper-cased, so "cana" reads "CANA".
        country.setText("cana");
        assertEquals("CANA", country.getText().toString());
        setup.findViewById(R.id.save_bt).performClick();
        // A partial name matches no country, so it is rejected locally and no getRigLocations
        // request goes out.
        assertEquals("Country not found! Please select a valid country", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.received("getRigLocations").size());
        // Lower-case input is accepted here because the field upper-cases it to the listed "UNITED
        // STATES".
        country.setText("united states");
        ((EditText) setup.findViewById(R.id.rig_name_et)).setText("ZULU");
        setup.findViewById(R.id.save_bt).performClick();
        // The ZULU filter matches no rig, so the empty-result toast shows and the progress
        // indicator must be hidden again.
        waitFor(() -> "No locations found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progressShowing(home));
        // The request carries the three-letter country code for the chosen name, not the name
        // itself.
        assertEquals("USA", server.received("getRigLocations").get(0).getAsJsonObject().get("COUNTRY_CODE3_GID").getAsString());
        assertEquals("ZULU", server.received("getRigLocations").get(0).getAsJsonObject().get("RIG_NAME").getAsString());
        // Drawer item 0 opens the setup again.
        laidOutToContent((RecyclerView) home.findViewById(R.id.item_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping drawer item 0 reopens the same tagged setup dialog.
        waitFor(() -> shown(home, "LOCATION SETUP FRAGMENT"));
        ((EditText) dialog(home, "LOCATION SETUP FRAGMENT").getView().findViewById(R.id.rig_name_et)).setText("");
        // Only inbound is ticked, so the outbound panel stays hidden and no outbound lines are
        // fetched.
        pickRig(home, "united states", "Rig Alpha - Midland Basin", true, false);
        assertEquals("RIG_ALPHA", AppPreferences.getInstance(context).getString("SELECTED_LOCATION_XID"));
        assertEquals("IB", AppPreferences.getInstance(context).getString("INBOUND_OUTBOUND"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_inbound).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_outbound).getVisibility());
        assertEquals(0, server.received("getLocShpLinesOutbound").size());
    }

    @Test
    public void dashboardCountsBothDirections() throws Exception {
        MudEngineerActivity home = openHome();
        // Both directions are ticked, so both rows of counters are filled.
        pickRig(home, "UNITED STATES", "Rig Alpha - Midland Basin", true, true);
        // The location id is sent with the NRCORP. domain prefix added to the stored RIG_ALPHA.
        assertEquals("NRCORP.RIG_ALPHA", server.received("getLocShpLinesInbound").get(0).getAsJsonObject().get("LOCATION_ID").getAsString());
        assertEquals("ALPHA", text(home, R.id.tv_rig_name));
        // The four inbound tiles are joined into one string so a single comparison covers them:
        // not started 4, en route 1, delayed 1, completed 1.
        assertEquals("4 1 1 1", text(home, R.id.inbound_not_started_tv) + " " + text(home, R.id.inbound_en_route_tv) + " "
                + text(home, R.id.inbound_delayed_tv) + " " + text(home, R.id.inbound_completed_tv));
        assertEquals("1 1 1 1", text(home, R.id.outbound_not_started_tv) + " " + text(home, R.id.outbound_en_route_tv) + " "
                + text(home, R.id.outbound_delayed_tv) + " " + text(home, R.id.outbound_completed_tv));
        screenshot(home, "mud-dashboard");
        // Each tile opens EnRouteActivity, passing its direction and status as extras.
        home.findViewById(R.id.outbound_delayed).performClick();
        Intent enRoute = nextStarted();
        assertEquals(EnRouteActivity.class.getName(), enRoute.getComponent().getClassName());
        assertEquals("OUTBOUND", enRoute.getStringExtra("type"));
        assertEquals("ENROUTE_DELAYED", enRoute.getStringExtra("en_route_status"));
    }

    @Test
    public void browsesShipmentsByTicketAndByItem() throws Exception {
        EnRouteActivity enRoute = openEnRoute(R.id.inbound_not_started);
        // The header joins the direction and status extras with an arrow.
        assertEquals("INBOUND -> ENROUTE_NOT STARTED", text(enRoute, R.id.tv_en_route));
        assertEquals("RIG_ALPHA", text(enRoute, R.id.tv_rig_id));
        ExpandableListView byDt = laidOutToContent(enRoute.findViewById(R.id.dt_expand));
        // The By DT tab groups the four not-started shipments of this fixture into five groups.
        assertEquals(5, byDt.getExpandableListAdapter().getGroupCount());
        byDt.expandGroup(0);
        // In the flat child list, index 0 is the expanded group's header and index 1 is its first
        // child row.
        View shipment = laidOutToContent(byDt).getChildAt(1);
        assertEquals("SH1001", text(shipment, R.id.txt_shipment_id));
        assertEquals(1, ((RecyclerView) shipment.findViewById(R.id.view_delivery_ticket)).getAdapter().getItemCount());
        screenshot(enRoute, "mud-enroute-by-dt");
        shipment.findViewById(R.id.txt_shipment_id).performClick();
        Intent details = nextStarted();
        assertEquals(MudEngShipmentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("SH1001", details.getStringExtra("shipment_id"));
        // Details receive the status with the domain prefix, unlike the en_route_status extra from
        // the dashboard.
        assertEquals("NRCORP.ENROUTE_NOT STARTED", details.getStringExtra("enroute_status"));

        ((TabLayout) enRoute.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Tab 1 is the By Item view, whose item spinner filters the groups.
        Spinner items = laidOutToContent(enRoute.findViewById(R.id.item_spinner));
        ExpandableListView byItem = enRoute.findViewById(R.id.item_expand);
        assertEquals(4, byItem.getExpandableListAdapter().getGroupCount());
        items.setSelection(2);
        // Selecting a spinner entry takes effect through a posted callback, so the group count is
        // polled rather than read once.
        waitFor(() -> byItem.getExpandableListAdapter().getGroupCount() == 1);
        byItem.expandGroup(0);
        // Each item group child holds an inner RecyclerView of delivery tickets; its first row is
        // tapped.
        View ticket = ((RecyclerView) laidOutToContent(byItem).getChildAt(1).findViewById(R.id.rv_inner_by_item)).getChildAt(0);
        screenshot(enRoute, "mud-enroute-by-item");
        ticket.findViewById(R.id.item_dt_id).performClick();
        assertEquals(MudEngShipmentDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void showsDeliveredShipmentWithItsLines() throws Exception {
        MudEngShipmentDetailsActivity details = openDelivered();
        assertEquals("SH1007", text(details, R.id.mud_shipment_id_tv));
        assertEquals("ENROUTE COMPLETED", text(details, R.id.mud_shipment_status_tv));
        // The ETA shown is the stored estimated arrival of the local SH1007 line, compared as the
        // same string.
        assertEquals(OrderReleaseLine.find(OrderReleaseLine.class, "shipment_id=?", "SH1007").get(0).getEstimatedArrival(),
                text(details, R.id.mud_shipment_eta_tv));
        RecyclerView lines = laidOutToContent(details.findViewById(R.id.mud_shipment_lines));
        assertEquals("DT-4990", text(lines.getChildAt(0), R.id.mud_line_ticket_tv));
        // The count text combines quantity and unit, as in "80 SACK".
        assertEquals("80 SACK", text(lines.getChildAt(0), R.id.mud_line_count_tv));
        screenshot(details, "mud-shipment");
        details.findViewById(R.id.mud_shipment_pod_button).performClick();
        Intent pod = nextStarted();
        assertEquals(ShowPODActivity.class.getName(), pod.getComponent().getClassName());
        assertEquals("SH1007", pod.getStringExtra("SHIPMENT_ID"));
        // The stop number travels as a string extra.
        assertEquals("2", pod.getStringExtra("STOP_NUM"));
    }

    @Test
    public void showsProofOfDeliveryTheDriverStored() throws Exception {
        MudEngShipmentDetailsActivity details = openDelivered();
        details.findViewById(R.id.mud_shipment_pod_button).performClick();
        // Built from the intent the details button started, so the activity sees the same
        // SHIPMENT_ID and STOP_NUM.
        ShowPODActivity pod = Robolectric.buildActivity(ShowPODActivity.class, nextStarted()).setup().get();
        ImageView signature = pod.findViewById(R.id.image_view);
        // The signature image arrives after setup, so the test waits for the drawable before
        // reading anything.
        waitFor(() -> signature.getDrawable() != null);
        assertEquals("Rita Gomez", text(pod, R.id.tv_recipient_name));
        // The delivery time is shown in yyyy-MM-dd HH:mm:ss form; only the shape is checked.
        assertTrue(text(pod, R.id.tv_pod).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A width of 48 shows that the bitmap stored by the driver is decoded, not replaced by a
        // placeholder.
        assertEquals(48, ((BitmapDrawable) signature.getDrawable()).getBitmap().getWidth());
        screenshot(pod, "mud-pod");
    }

    @Test
    public void refreshesEtasInTheBackground() throws Exception {
        MudEngineerActivity home = openHome();
        pickRig(home, "UNITED STATES", "Rig Alpha - Midland Basin", true, false);
        ShadowApplication app = shadowOf((Application) context);
        // Robolectric queues every startService call; the loop drains the queue and keeps the last
        // one started.
        Intent service = app.getNextStartedService();
        while (app.peekNextStartedService() != null) {
            service = app.getNextStartedService();
        }
        assertEquals(AppLocationService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services on its own, so only create is called by hand
        // to start the refresh.
        Robolectric.buildService(AppLocationService.class, service).create();
        waitFor(() -> server.received("getShipmentsETA").size() == 1);
        JsonObject asked = server.received("getShipmentsETA").get(0).getAsJsonObject();
        assertEquals("NRCORP.RIG_ALPHA", asked.get("LOCATION_ID").getAsString());
        // Shipment ids in the request carry the domain prefix, so SH1005 goes out as
        // NRCORP.SH1005.
        assertTrue(asked.getAsJsonArray("SHIPMENTS").contains(new JsonPrimitive("NRCORP.SH1005")));
        // The driver of SH1005 reports a delay; the next refresh brings the new ETA.
        driverReportsDelay("SH1005", 2, "20300115093000");
        // Moves the main looper clock 900 seconds ahead so the service's next scheduled refresh
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        waitFor(() -> "2030-01-15 09:30".equals(OrderReleaseLine.find(OrderReleaseLine.class, "shipment_id=?", "SH1005").get(0).getEstimatedArrival()));
        // Exactly two ETA requests: the first on create and one after the clock moved.
        assertEquals(2, server.received("getShipmentsETA").size());
        // The refresh also stores the stop number from the delay event, here 2.
        assertEquals(Integer.valueOf(2), OrderReleaseLine.find(OrderReleaseLine.class, "shipment_id=?", "SH1005").get(0).getStopNumber());
    }

    // ---- helpers

    /** Logs in as the mud engineer and opens the home screen until the location setup dialog shows. */
    private MudEngineerActivity openHome() {
        // login returns the intent for the role's home screen, and the role must route to
        // MudEngineerActivity.
        Intent intent = login("MUD_ENGINEER", "NRCORP.MUDENG1", "mudeng1");
        assertEquals(MudEngineerActivity.class.getName(), intent.getComponent().getClassName());
        MudEngineerActivity home = Robolectric.buildActivity(MudEngineerActivity.class, intent).setup().get();
        // With no location chosen yet, the home screen opens the setup dialog, and every later
        // step needs it.
        waitFor(() -> shown(home, "LOCATION SETUP FRAGMENT"));
        return home;
    }

    /** The location setup as a user goes through it: country, save, tap the rig, tick the directions, OK. */
    private void pickRig(MudEngineerActivity home, String country, String rig, boolean inbound, boolean outbound) {
        View setup = dialog(home, "LOCATION SETUP FRAGMENT").getView();
        ((EditText) setup.findViewById(R.id.country_select_spinner)).setText(country);
        // Saving with a valid country opens the rig selection dialog under its own tag.
        setup.findViewById(R.id.save_bt).performClick();
        waitFor(() -> shown(home, "LOCATION_SELECTION_FRAGMENT"));
        RecyclerView rigs = laidOutToContent(dialog(home, "LOCATION_SELECTION_FRAGMENT").getView().findViewById(R.id.locations_rv));
        // Only rows already laid out are searched; if several match, the last one wins.
        View row = null;
        for (int i = 0; i < rigs.getChildCount(); i++) {
            if (rig.equals(text(rigs.getChildAt(i), R.id.listitem_name_tv))) {
                row = rigs.getChildAt(i);
            }
        }
        // A null row here means the rig name was not listed at all.
        assertNotNull(rig + " listed", row);
        row.findViewById(R.id.location_item).performClick();
        // Tapping a rig closes the selection dialog before the direction choice appears.
        waitFor(() -> dialog(home, "LOCATION_SELECTION_FRAGMENT") == null);
        // The direction choice is a plain Dialog with no fragment tag, so it is found as the most
        // recent dialog.
        Dialog directions = ShadowDialog.getLatestDialog();
        ((CheckBox) directions.findViewById(R.id.cb_inbound)).setChecked(inbound);
        ((CheckBox) directions.findViewById(R.id.cb_outbound)).setChecked(outbound);
        directions.findViewById(R.id.dialog_ok).performClick();
        // OK starts loading shipment lines; callers read counts only after the progress indicator
        // is gone.
        waitFor(() -> !progressShowing(home));
    }

    /** From the dashboard (inbound and outbound of Rig Alpha), taps a tile. */
    private EnRouteActivity openEnRoute(int tile) {
        MudEngineerActivity home = openHome();
        pickRig(home, "UNITED STATES", "Rig Alpha - Midland Basin", true, true);
        home.findViewById(tile).performClick();
        EnRouteActivity enRoute = Robolectric.buildActivity(EnRouteActivity.class, nextStarted()).setup().get();
        // The lists are read only once the By DT view exists in the layout.
        waitFor(() -> enRoute.findViewById(R.id.dt_expand) != null);
        return enRoute;
    }

    /** Inbound completed → the delivered SH1007 in the By DT tab → its details. */
    private MudEngShipmentDetailsActivity openDelivered() {
        // Group 0 of the inbound completed list holds SH1007, and child 1 is its row.
        ExpandableListView byDt = laidOutToContent(openEnRoute(R.id.inbound_completed).findViewById(R.id.dt_expand));
        byDt.expandGroup(0);
        laidOutToContent(byDt).getChildAt(1).findViewById(R.id.txt_shipment_id).performClick();
        return Robolectric.buildActivity(MudEngShipmentDetailsActivity.class, nextStarted()).setup().get();
    }

    /** What the driver's app sends for an expected delay at a stop. */
    private void driverReportsDelay(String shipment, int stop, String eventDate) throws IOException {
        // Posts as the second driver's credentials to addEvent with the MOB_E_EXPECTED_DELAY code;
        // the stop number is sent as a JSON string.
        postAs("NRCORP.DRIVER2:driver2", "addEvent", "{\"Event\":{\"domainName\":\"NRCORP\",\"shipmentGid\":\"" + shipment + "\",\"eventCode\":\"MOB_E_EXPECTED_DELAY\","
                + "\"stopNumber\":\"" + stop + "\",\"eventDate\":\"" + eventDate + "\",\"timeZone\":\"America/Chicago\"}}");
    }

    private static DialogFragment dialog(MudEngineerActivity home, String tag) {
        // Returns null when no fragment has that tag; the cast assumes any tagged fragment is a
        // DialogFragment.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean shown(MudEngineerActivity home, String tag) {
        // Checks null first, so a dialog that was never shown or was dismissed reads as false
        // instead of throwing.
        return dialog(home, tag) != null && dialog(home, tag).isVisible();
    }
}
