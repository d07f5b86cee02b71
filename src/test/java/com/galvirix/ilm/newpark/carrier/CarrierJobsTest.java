/*
 * Runs the carrier role end to end under Robolectric against a MobilityServer. Tests log in as a
 * carrier, sync tenders and active shipments, and act on them through the details screen, the
 * drawer and the invoice screens. They then check both the local records and the server's recorded
 * requests and state. The private steps chain together: home logs in and waits for the master data
 * sync, and syncNew and syncActive fill the new and active tabs. openNew, openActive and accepted
 * reach a shipment's details, while invoiceShipments, invoicesOf and openInvoice walk down the
 * invoice screens. Changes queued as ServerEvent rows are checked at the server only after
 * sendQueued or an emptied queue. Driver trip events are posted straight to the server with
 * driverEvent.
 */
package com.galvirix.ilm.newpark.carrier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.AppTestBase;
import com.galvirix.ilm.newpark.MyDialog;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SettingsActivityDriver;
import com.galvirix.ilm.newpark.carrier.activities.AssignDriversListActivity;
import com.galvirix.ilm.newpark.carrier.activities.CarrierActivity;
import com.galvirix.ilm.newpark.carrier.activities.CarrierInvoicesShipmentsActivity;
import com.galvirix.ilm.newpark.carrier.activities.CompletedShipmentsActivity;
import com.galvirix.ilm.newpark.carrier.activities.CreateInvoiceActivity;
import com.galvirix.ilm.newpark.carrier.activities.InvoiceActivity;
import com.galvirix.ilm.newpark.carrier.activities.ShipmentsDetailsActivity;
import com.galvirix.ilm.newpark.carrier.activities.ViewInvoiceActivity;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.models.CostType;
import com.galvirix.ilm.newpark.models.Currency;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import mobilityserver.MobilityServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The carrier's jobs, from the login on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarrierJobsTest extends AppTestBase {

    /** Tabs with counts; the drawer reaches invoices, completed shipments and settings; a withdrawal push removes the shipment. */
    @Test
    public void homeTabsDrawerAndExtras() throws Exception {
        CarrierActivity home = home();
        syncNew(home);
        // The first tab's label counts the two tenders from the sync.
        assertEquals("New (2)", ((TabLayout) home.findViewById(R.id.carrier_tabs)).getTabAt(0).getText().toString());
        screenshot(home, "carrier-home");
        // The sync leaves a dialog showing, which is dismissed before the drawer is opened.
        ShadowDialog.getLatestDialog().dismiss();
        ((DrawerLayout) home.findViewById(R.id.carrier_drawer_layout)).openDrawer(GravityCompat.START, false);
        // openDrawer was called without animation, so the drawer is already open for this
        // screenshot.
        screenshot(home, "carrier-drawer");
        RecyclerView items = list(home, R.id.carrier_nav_item_view);
        // Drawer rows 0 to 2 must start these three screens in order, and each nextStarted takes
        // the intent of the tap just made.
        Class<?>[] opens = {CarrierInvoicesShipmentsActivity.class, CompletedShipmentsActivity.class, SettingsActivityDriver.class};
        for (int i = 0; i < opens.length; i++) {
            items.getChildAt(i).performClick();
            assertEquals(opens[i].getName(), nextStarted().getComponent().getClassName());
        }

        // The withdrawal push names the shipment with a trailing space. The stored row without the
        // space must still be removed, dropping the tab count from 2 to 1.
        CarrierActivity again = fromPush(CarrierActivity.class, "WD_CARRIER_SH", "NRCORP.SH1009 ");
        assertEquals(0, Shipment.find(Shipment.class, "shipment_id=?", "NRCORP.SH1009").size());
        assertEquals("New (1)", ((TabLayout) again.findViewById(R.id.carrier_tabs)).getTabAt(0).getText().toString());
        // The app then starts MyDialog with the id without the space.
        assertEquals("NRCORP.SH1009", nextStarted(MyDialog.class).getStringExtra("SHIPMENT_ID"));
    }

    /** The first open downloads the invoice cost types and currencies with the rest of the master data. */
    @Test
    public void masterDataHasCostTypesAndCurrencies() {
        home();
        // Currencies are fetched by a getUom request whose body is exactly this type filter.
        assertEquals("{\"UOM_TYPE\":\"CURRENCY\"}", server.received("getUom").get(0).toString());
        assertEquals(3, CostType.count(CostType.class));
        // Cost types are looked up by their type code, and code F must carry this description. CAD
        // must be one of the three currencies.
        assertEquals("Fuel surcharge", CostType.find(CostType.class, "type=?", "F").get(0).getDescription());
        assertEquals(3, Currency.count(Currency.class));
        assertEquals(1, Currency.find(Currency.class, "currency_gid=?", "CAD").size());
    }

    /** A new-tenders push opens the home, which fetches the open tenders, tells how many and lists them. */
    @Test
    public void newTendersFetched() {
        home();
        // The push carries no payload, and the home still fetches the open tenders on its own.
        CarrierActivity home = fromPush(CarrierActivity.class, "SYNC_CARRIER_SH", null);
        waitFor(() -> list(home, R.id.listView_new_shipments_carrier).getChildCount() == 2);
        // The dialog message is the new-shipments string with the count appended directly, with no
        // space.
        assertEquals(home.getString(R.string.new_shipments) + "2", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Fetched tenders are stored with this status text, including its space.
        assertEquals(2, Shipment.find(Shipment.class, "status=?", "ENROUTE_NOT STARTED").size());
        // The fetch request body carries only the domain and the carrier's user id.
        assertEquals("{\"DOMAIN\":\"NRCORP\",\"USER_ID\":\"NRCORP.CARRIER1\"}", server.received("getCarrierShipments").get(0).toString());
    }

    /** The sync button (Retrofit) lists the active shipments, which open with their stops; a pull follows a driver's trip start. */
    @Test
    public void activeStatusesFollowDriversTrip() throws Exception {
        CarrierActivity home = home();
        syncActive(home);
        TextView notStarted = home.findViewById(R.id.not_started_tv), enroute = home.findViewById(R.id.enroute_tv);
        TextView delayed = home.findViewById(R.id.delayed_tv);
        // 4 not started, 2 en route and 2 delayed add up to the 8 rows of the active list.
        assertEquals("4 2 2", notStarted.getText() + " " + enroute.getText() + " " + delayed.getText());
        assertEquals(8, list(home, R.id.listView_current_shipments_carrier).getChildCount());
        // Stops are stored after the list itself, so the test waits for all three of this
        // shipment's stops before opening it.
        waitFor(() -> ShipmentStop.count(ShipmentStop.class, "shipment_id=?", new String[]{"NRCORP.SH1002"}) == 3);
        ShipmentsDetailsActivity details = openActive(home, "SH1002");
        assertEquals(3, ((android.widget.ExpandableListView) details.findViewById(R.id.stops_recycleview)).getExpandableListAdapter().getGroupCount());
        assertEquals("Houston Mud Plant", text(details, R.id.pick_up_address_tv));

        // Posted as the driver straight to the server, so the carrier sees the change only after
        // the pull below.
        driverEvent("NRCORP.DRIVER1:driver1", "SH1001", "MOB_E_TRIP_START");
        pull(home, R.id.current_shipments_refresh_list);
        // One shipment moves from not started to en route, so 4 becomes 3 and 2 becomes 3.
        waitFor(() -> "3".equals(enroute.getText().toString()));
        assertEquals("3", notStarted.getText().toString());
        // The row of the started trip must now show the in-transit status.
        assertTrue(shows(row(list(home, R.id.listView_current_shipments_carrier), "SH1001"), "IN TRANSIT"));
        screenshot(home, "carrier-active");
    }

    /** A trip the driver ends leaves the active list for the past list. */
    @Test
    public void completedTripMovesToPast() throws Exception {
        // Page 2 of the pager is the past tab, and page 1, used by syncActive, is the active one.
        CarrierActivity home = completeTrip();
        ((ViewPager) home.findViewById(R.id.carrier_view_pager)).setCurrentItem(2);
        waitFor(() -> true);
        assertTrue(shows(row(list(home, R.id.listView_past_shipments_carrier), "SH1005"), home.getString(R.string.routing_status_completed)));
        // The completed shipment must also be gone from the active list.
        assertFalse(shows(list(home, R.id.listView_current_shipments_carrier), "SH1005"));
        screenshot(home, "carrier-past");
    }

    /** A tender opens with its header, details pages, stops and accept/decline. */
    @Test
    public void tenderDetails() throws Exception {
        ShipmentsDetailsActivity details = openNew(home(), "SH1009");
        // laidOut must run before shows can search the stops list's rows for the shipment id.
        assertTrue(shows(laidOut(details).findViewById(R.id.stops_recycleview), "SH1009"));
        assertEquals(2, ((android.widget.ExpandableListView) details.findViewById(R.id.stops_recycleview)).getExpandableListAdapter().getGroupCount());
        TextView pickUp = details.findViewById(R.id.pick_up_address_tv);
        assertEquals("Rig Alpha - Midland Basin", pickUp.getText().toString());
        assertEquals("900.00", text(details, R.id.costTv));
        // A tender offers accept and decline while keeping the truck and driver assignment hidden.
        assertEquals(View.VISIBLE, details.findViewById(R.id.buttons_shipment_details_accept_decline).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.assign_truck_driver).getVisibility());
        screenshot(details, "carrier-details");
    }

    /** The tender turns active here and, through the queue sent as the home comes back, at the server. */
    @Test
    public void acceptTender() {
        ShipmentsDetailsActivity details = openNew(home(), "SH1008");
        started(SendDataService.class);
        details.findViewById(R.id.button_accept_shipment).performClick();
        tapPositive();
        // Accepting reopens the home on page 1, the active tab, with the shipment listed there.
        CarrierActivity active = next(CarrierActivity.class);
        assertEquals(1, ((ViewPager) active.findViewById(R.id.carrier_view_pager)).getCurrentItem());
        // The row's result is unused, so the call serves only to find the row.
        row(list(active, R.id.listView_current_shipments_carrier), "SH1008");
        // An empty ServerEvent table means the queued tender answer has been sent.
        waitFor(() -> ServerEvent.count(ServerEvent.class) == 0);
        JsonObject tender = server.received("manageTender").get(0).getAsJsonObject().getAsJsonObject("tender");
        // Type A, for the acceptance, must show in both the request and the server's copy of the
        // shipment.
        assertEquals("A", tender.get("type").getAsString());
        assertEquals("A", shipmentAtServer("NRCORP.SH1008").get("tender").getAsString());
    }

    /** Without a reason the dialog asks for one; with one the tender is declined here and at the server. */
    @Test
    public void declineTenderWithReason() throws Exception {
        ShipmentsDetailsActivity details = openNew(home(), "SH1009");
        details.findViewById(R.id.button_decline_shipment).performClick();
        waitFor(() -> true);
        DialogFragment reasons = dialogFragment(details);
        View sheet = laidOut(reasons.getDialog().getWindow().getDecorView());
        // Confirming with no reason selected only shows a toast and leaves the sheet open.
        sheet.findViewById(R.id.button_confirm).performClick();
        assertEquals(details.getString(R.string.msg_please_select_one_reason), ShadowToast.getTextOfLatestToast());
        ((RecyclerView) sheet.findViewById(R.id.decline_reason_list)).getChildAt(1).performClick();
        screenshot(details, "carrier-decline");
        // With row 1 selected, confirming declines the tender, and the home reopens on page 2, the
        // past tab.
        sheet.findViewById(R.id.button_confirm).performClick();
        CarrierActivity past = next(CarrierActivity.class);
        assertEquals(2, ((ViewPager) past.findViewById(R.id.carrier_view_pager)).getCurrentItem());
        assertTrue(shows(row(list(past, R.id.listView_past_shipments_carrier), "SH1009"), past.getString(R.string.routing_status_declined)));
        // The server's shipment carries the decline reason of the chosen row only once the queue
        // is sent.
        sendQueued();
        assertEquals("NRCORP.NO_DRIVER", shipmentAtServer("NRCORP.SH1009").get("declineReason").getAsString());
    }

    /** An accepted shipment gets a truck number, here and at the server. */
    @Test
    public void assignTruck() {
        // accepted returns the home on the active tab, where openActive finds the shipment.
        assignTruck(openActive(accepted("SH1008"), "SH1008"), "TRK-777");
        // After the truck sheet is confirmed, the app starts the home with Action ActiveTab.
        assertEquals("ActiveTab", nextStarted(CarrierActivity.class).getStringExtra("Action"));
        assertEquals("TRK-777", shipment("NRCORP.SH1008").getTruckNumber());
        // The local record changes at once, while the server sees the truck only after the queue
        // is sent.
        sendQueued();
        assertEquals("TRK-777", shipmentAtServer("NRCORP.SH1008").get("truck").getAsString());
    }

    /** The carrier's drivers are fetched; the chosen one is assigned here and at the server. */
    @Test
    public void assignDriver() throws Exception {
        ShipmentsDetailsActivity details = openActive(accepted("SH1008"), "SH1008");
        details.findViewById(R.id.assign_driver).performClick();
        AssignDriversListActivity drivers = next(AssignDriversListActivity.class);
        // Four drivers must be fetched for this carrier before any row is tapped.
        waitFor(() -> list(drivers, R.id.assign_driver_list_driver_list).getChildCount() == 4);
        row(list(drivers, R.id.assign_driver_list_driver_list), "Lucia Vega").performClick();
        row(list(drivers, R.id.assign_driver_list_driver_list), "Lucia Vega").performClick(); // tapped again: deselected
        // With no driver selected, assigning shows a dialog asking for one, and tapPositive closes
        // it.
        drivers.findViewById(R.id.button_assign_driver_from_list).performClick();
        TextView refused = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(drivers.getString(R.string.msg_please_select_one_driver), refused.getText().toString());
        tapPositive();
        // Once the driver is selected again, the assignment goes through after its confirm dialog.
        row(list(drivers, R.id.assign_driver_list_driver_list), "Lucia Vega").performClick();
        screenshot(drivers, "carrier-assign-driver");
        drivers.findViewById(R.id.button_assign_driver_from_list).performClick();
        tapPositive();
        assertEquals("ActiveTab", nextStarted(CarrierActivity.class).getStringExtra("Action"));
        assertEquals("Lucia Vega", shipment("NRCORP.SH1008").getDriverName());
        sendQueued();
        // The local record stores the driver's display name, while the server stores the driver's
        // user id.
        assertEquals("NRCORP.DRIVER3", shipmentAtServer("NRCORP.SH1008").get("driver").getAsString());
    }

    /** An assigned truck is withdrawn at once at the server; OK clears it here. */
    @Test
    public void withdrawTruck() {
        assignTruck(openActive(accepted("SH1008"), "SH1008"), "TRK-777");
        // The truck must reach the server first, so that withdrawing has something to remove
        // there.
        sendQueued();
        CarrierActivity home = next(CarrierActivity.class);
        ShipmentsDetailsActivity details = openActive(home, "SH1008");
        // With a truck assigned, the assign section is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.assign_truck_driver).getVisibility());
        details.findViewById(R.id.button_withdraw_shipment_truck).performClick();
        // The withdraw tap reaches the server before an AlertDialog shows, and the test waits
        // until that dialog is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The server has dropped the truck before OK is tapped, while the local flag is cleared
        // only by OK.
        assertFalse(shipmentAtServer("NRCORP.SH1008").has("truck"));
        tapPositive();
        assertFalse(shipment("NRCORP.SH1008").getTruckAssigned());
        assertEquals("ActiveTab", nextStarted(CarrierActivity.class).getStringExtra("Action"));
    }

    /** The completed shipments to invoice are listed (a hazardous one as such) and searched by id. */
    @Test
    public void invoiceShipmentsListAndSearch() throws Exception {
        // The trip end completes SH1002, making it one of the four shipments to invoice.
        driverEvent("NRCORP.DRIVER1:driver1", "SH1002", "MOB_E_TRIP_END");
        CarrierInvoicesShipmentsActivity invoices = invoiceShipments();
        assertEquals(4, list(invoices, R.id.shipmentsRecycle).getChildCount());
        ImageView hazardous = row(list(invoices, R.id.shipmentsRecycle), "SH1002").findViewById(R.id.image_is_hazardous);
        // The hazardous row's icon must be created from the icon_fan drawable resource.
        assertEquals(R.drawable.icon_fan, shadowOf(hazardous.getDrawable()).getCreatedFromResId());
        screenshot(invoices, "carrier-invoice-shipments");
        ((android.support.v7.widget.SearchView) invoices.findViewById(R.id.search_shipment)).setQuery("1011", false);
        // Searching for 1011 narrows the list to the single row of SH1011.
        waitFor(() -> list(invoices, R.id.shipmentsRecycle).getChildCount() == 1);
        row(list(invoices, R.id.shipmentsRecycle), "SH1011");
    }

    /** An invoice with a cost line from the downloaded lists reaches the server; a failed send keeps the screen. */
    @Test
    public void createInvoice() throws Exception {
        CarrierInvoicesShipmentsActivity invoices = invoiceShipments();
        // SH1013 is invoiced through the add link in its row.
        row(list(invoices, R.id.shipmentsRecycle), "SH1013").findViewById(R.id.add_invoice_tv).performClick();
        CreateInvoiceActivity create = next(CreateInvoiceActivity.class);
        ((EditText) create.findViewById(R.id.invoice_num_et)).setText("INV-9001");
        // Cost type and currency are typed as text that must match the downloaded lists.
        addCostLine(create, "Base freight", "USD", "850", "Cuttings haul");
        // The total is the single line's 850, shown as a double followed by the currency.
        assertEquals("850.0 USD", text(create, R.id.total_invoice_cost_tv));
        screenshot(create, "carrier-invoice-create");
        // With the server stopped, the confirmed send fails: the button is enabled again, the
        // screen stays open and a connection toast appears.
        server.stop();
        create.findViewById(R.id.button_confirm).performClick();
        tapPositive();
        waitFor(() -> create.findViewById(R.id.button_confirm).isEnabled());
        assertFalse(create.isFinishing());
        assertEquals(create.getString(R.string.msg_please_check_internet_connection), ShadowToast.getTextOfLatestToast());
        // The server is restarted on the same port, so the server address the app already holds
        // reaches it again.
        server = MobilityServer.start(server.port());
        create.findViewById(R.id.button_confirm).performClick();
        tapPositive();
        waitFor(create::isFinishing);
        // The sent cost line must carry the line type and the currency of the entered cost.
        JsonObject line = server.received("manageInvoice").get(0).getAsJsonObject().getAsJsonObject("Invoice")
                .getAsJsonObject("Cost").getAsJsonArray("CostLine").get(0).getAsJsonObject();
        assertEquals("B", line.get("LineType").getAsString());
        assertEquals("USD", line.get("Currency").getAsString());
        // The new invoice number must appear among the server's stored invoices.
        assertTrue(server.state().getAsJsonObject("invoices").toString().contains("INV-9001"));
    }

    /** A shipment's invoices are listed with totals and payment status; one opens. */
    @Test
    public void viewInvoices() throws Exception {
        InvoiceActivity invoices = invoicesOf("SH1011");
        assertEquals(2, list(invoices, R.id.invoice_view).getChildCount());
        TextView paid = row(list(invoices, R.id.invoice_view), "INV-7003").findViewById(R.id.invoice_payment_status);
        // A paid invoice's status text is drawn in the green color.
        assertEquals(ContextCompat.getColor(invoices, R.color.galvirix_green), paid.getCurrentTextColor());
        screenshot(invoices, "carrier-invoices");
        row(list(invoices, R.id.invoice_view), "INV-7003").findViewById(R.id.invoice_item).performClick();
        ViewInvoiceActivity view = next(ViewInvoiceActivity.class);
        assertEquals("INV-7003", text(view, R.id.invoice_num_et));
        // The viewer's cost list must show a cost of 250.0.
        assertTrue(shows(list(view, R.id.cost_recyclerView), "250.0"));
    }

    /** An editable invoice gets a new number and cost line and is resubmitted with its date; a failed send keeps the edits. */
    @Test
    public void editInvoice() throws Exception {
        // The date is read before editing, to prove that the resubmission keeps it.
        String date = server.state().getAsJsonObject("invoices").getAsJsonObject("NRCORP.INV7002").get("date").getAsString();
        ViewInvoiceActivity view = openInvoice("SH1011", "INV-7002");
        ((EditText) view.findViewById(R.id.invoice_num_et)).setText("INV-7002A");
        addCostLine(view, "Accessorial", "USD", "120", "Wait at rig");
        // Adding 120 to the invoice's existing 2250 gives 2370.0.
        assertEquals("2370.0 USD", text(view, R.id.total_invoice_cost_tv));
        screenshot(view, "carrier-invoice-edit");
        server.stop();
        // No confirm dialog comes before this send, unlike invoice creation, so the test waits for
        // the connection toast directly.
        view.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> view.getString(R.string.msg_please_check_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(view.isFinishing());
        server = MobilityServer.start(server.port());
        view.findViewById(R.id.button_confirm).performClick();
        waitFor(view::isFinishing);
        // On success the edit screen closes and starts the invoice shipments list.
        assertEquals(CarrierInvoicesShipmentsActivity.class.getName(), nextStarted().getComponent().getClassName());
        JsonObject invoice = server.state().getAsJsonObject("invoices").getAsJsonObject("NRCORP.INV7002");
        assertEquals("INV-7002A", invoice.get("number").getAsString());
        assertEquals(date, invoice.get("date").getAsString());
        // The existing line plus the new one make two lines.
        assertEquals(2, invoice.getAsJsonArray("lines").size());
    }

    /** An invoice awaiting the carrier's approval is approved through the queue. */
    @Test
    public void approveInvoice() throws Exception {
        ViewInvoiceActivity view = openInvoice("SH1007", "INV-7001");
        // The accept button is visible for this invoice, which awaits the carrier's approval.
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_accept).getVisibility());
        screenshot(view, "carrier-invoice-approve");
        view.findViewById(R.id.button_accept).performClick();
        // Approving returns to the invoice shipments list, and the approval reaches the server
        // only after sendQueued.
        assertEquals(CarrierInvoicesShipmentsActivity.class.getName(), nextStarted(CarrierInvoicesShipmentsActivity.class).getComponent().getClassName());
        sendQueued();
        JsonObject invoice = server.state().getAsJsonObject("invoices").getAsJsonObject("NRCORP.INV7001");
        assertEquals("INSCOE.CARRIER_APPROVAL_APPROVED", invoice.get("carrierApproval").getAsString());
    }

    /** The drawer's completed shipments list a trip that ended after the tender was accepted here. */
    @Test
    public void completedShipmentsHistory() throws Exception {
        assignTruck(openActive(accepted("SH1008"), "SH1008"), "TRK-201");
        sendQueued();
        // This trip end is posted under a different user than the driver accounts.
        driverEvent("NRCORP.ILM_NC_USER:CHANGE_ME", "SH1008", "MOB_E_TRIP_END");
        CarrierActivity home = next(CarrierActivity.class);
        // One COMPLETED shipment locally shows the trip end has arrived before the drawer is used.
        waitFor(() -> Shipment.find(Shipment.class, "status=?", "COMPLETED").size() == 1);
        // Drawer row 1 opens the completed shipments.
        list(home, R.id.carrier_nav_item_view).getChildAt(1).performClick();
        CompletedShipmentsActivity history = next(CompletedShipmentsActivity.class);
        assertEquals(1, list(history, R.id.list_shipments).getChildCount());
        row(list(history, R.id.list_shipments), "SH1008");
        // Every shown dialog is dismissed so none covers the list in the screenshot.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        screenshot(history, "carrier-history");
    }

    // ---- steps

    /** The carrier's home after login, once its first master data sync has reported all parts. */
    private CarrierActivity home() {
        // Logs in as the first carrier, and syncedHome builds the home from that login intent.
        return syncedHome(CarrierActivity.class, login("CARRIER", "NRCORP.CARRIER1", "carrier1"));
    }

    /**
     * Taps the new-tenders sync and waits for the two canned tenders to be listed.
     */
    private void syncNew(CarrierActivity home) {
        home.findViewById(R.id.button_sync_new_shipments).performClick();
        waitFor(() -> list(home, R.id.listView_new_shipments_carrier).getChildCount() == 2);
    }

    /**
     * The active page must be current before its sync button is tapped. The wait needs both the 8
     * CURRENT rows in the database and 8 rows on screen, since storing and listing can finish at
     * different times.
     */
    private void syncActive(CarrierActivity home) {
        ((ViewPager) home.findViewById(R.id.carrier_view_pager)).setCurrentItem(1);
        home.findViewById(R.id.button_sync_active_shipments).performClick();
        waitFor(() -> Shipment.find(Shipment.class, "status=?", "CURRENT").size() == 8 && list(home, R.id.listView_current_shipments_carrier).getChildCount() == 8);
    }

    /** Active shipments synced, then DRIVER2 ends the trip of SH1005 and the carrier pulls the active list. */
    private CarrierActivity completeTrip() throws Exception {
        CarrierActivity home = home();
        syncActive(home);
        driverEvent("NRCORP.DRIVER2:driver2", "SH1005", "MOB_E_TRIP_END");
        pull(home, R.id.current_shipments_refresh_list);
        // The pull has taken effect once SH1005 is stored as COMPLETED.
        waitFor(() -> Shipment.find(Shipment.class, "status=?", "COMPLETED").size() == 1);
        return home;
    }

    /**
     * Opens a tender on the new tab by its short id, after dismissing the dialog the sync leaves
     * open.
     */
    private ShipmentsDetailsActivity openNew(CarrierActivity home, String xid) {
        syncNew(home);
        ShadowDialog.getLatestDialog().dismiss();
        row(list(home, R.id.listView_new_shipments_carrier), xid).performClick();
        return next(ShipmentsDetailsActivity.class);
    }

    /**
     * Opens an active shipment and checks that the details intent is marked as coming from the
     * active list. The activity is then built from that intent.
     */
    private ShipmentsDetailsActivity openActive(CarrierActivity home, String xid) {
        row(list(home, R.id.listView_current_shipments_carrier), xid).performClick();
        Intent intent = nextStarted(ShipmentsDetailsActivity.class);
        assertEquals("active", intent.getStringExtra("cameFrom"));
        return Robolectric.buildActivity(ShipmentsDetailsActivity.class, intent).setup().get();
    }

    /** Accepts the tender and returns the home the app goes back to. */
    private CarrierActivity accepted(String xid) {
        ShipmentsDetailsActivity details = openNew(home(), xid);
        details.findViewById(R.id.button_accept_shipment).performClick();
        tapPositive();
        // Shipment ids are stored with the domain prefix, and accepting must already have set the
        // status to CURRENT.
        assertEquals("CURRENT", shipment("NRCORP." + xid).getStatus());
        return next(CarrierActivity.class);
    }

    /** Assigns the truck in the details' bottom sheet. */
    private static void assignTruck(ShipmentsDetailsActivity details, String truck) {
        // The tap shows the assignment bottom sheet, which dialogFragment then finds.
        details.findViewById(R.id.assign_truck).performClick();
        waitFor(() -> true);
        View sheet = dialogFragment(details).getView();
        ((EditText) sheet.findViewById(R.id.truck_number_et)).setText(truck);
        sheet.findViewById(R.id.button_confirm).performClick();
    }

    /**
     * Opens the home, then drawer row 0, the invoice shipments screen, and waits until its list
     * has rows from the server.
     */
    private CarrierInvoicesShipmentsActivity invoiceShipments() {
        CarrierActivity home = home();
        list(home, R.id.carrier_nav_item_view).getChildAt(0).performClick();
        CarrierInvoicesShipmentsActivity invoices = next(CarrierInvoicesShipmentsActivity.class);
        waitFor(() -> list(invoices, R.id.shipmentsRecycle).getChildCount() > 0);
        return invoices;
    }

    /**
     * Opens a shipment's invoice list by tapping its row body, then waits for the invoices to be
     * listed.
     */
    private InvoiceActivity invoicesOf(String xid) {
        CarrierInvoicesShipmentsActivity shipments = invoiceShipments();
        row(list(shipments, R.id.shipmentsRecycle), xid).findViewById(R.id.parentViewShipmentItem).performClick();
        InvoiceActivity invoices = next(InvoiceActivity.class);
        waitFor(() -> list(invoices, R.id.invoice_view).getChildCount() > 0);
        return invoices;
    }

    /**
     * Opens one invoice of a shipment in the viewer, found by its number.
     */
    private ViewInvoiceActivity openInvoice(String xid, String number) {
        InvoiceActivity invoices = invoicesOf(xid);
        row(list(invoices, R.id.invoice_view), number).findViewById(R.id.invoice_item).performClick();
        return next(ViewInvoiceActivity.class);
    }

    /** Fills the add-cost dialog as a user types it. */
    private static void addCostLine(FragmentActivity screen, String type, String currency, String value, String description) {
        screen.findViewById(R.id.add_cost_tv).performClick();
        waitFor(() -> true);
        // The add-cost dialog is found by its fragment tag. Its fields are set as plain text, so
        // the type and currency must match the downloaded names.
        View dialog = screen.getSupportFragmentManager().findFragmentByTag("AddCostDialogFragment").getView();
        ((EditText) dialog.findViewById(R.id.cost_type_tv)).setText(type);
        ((EditText) dialog.findViewById(R.id.currency_tv)).setText(currency);
        ((EditText) dialog.findViewById(R.id.cost_et)).setText(value);
        ((EditText) dialog.findViewById(R.id.cost_description)).setText(description);
        dialog.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> true);
    }

    /** A driver's trip event at the server, as the driver's phone sends it. */
    private void driverEvent(String userPassword, String xid, String code) throws Exception {
        // The JSON is built by concatenation, so code and xid must contain no quotes or
        // backslashes. userPassword is the user and password joined by a colon.
        postAs(userPassword, "addEvent", "{\"Event\":{\"eventCode\":\"" + code + "\",\"shipmentGid\":\"" + xid + "\",\"domainName\":\"NRCORP\"}}");
    }

    // ---- views

    /**
     * Pulls the list down as a finger does. Robolectric runs no view animations, so the refresh that the
     * spinner's animation ends with is called here.
     */
    private static void pull(Activity activity, int refreshLayoutId) throws Exception {
        // laidOut runs first so the layout has a width for the touch x.
        SwipeRefreshLayout layout = laidOut(activity).findViewById(refreshLayoutId);
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Makes 20 moves from y=30 to y=1170 in steps of 60, each with event time t+y, before the
        // up at 1200.
        for (int y = 30; y <= 1200; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // The drag must have put the layout into refreshing before the listener is called.
        assertTrue(layout.isRefreshing());
        // getDeclaredField throws NoSuchFieldException when the support library class has no such
        // field, which fails the test through throws Exception.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Lays the activity out on every call, so the RecyclerView shows its current rows after data
     * that loaded in the background.
     */
    private static RecyclerView list(Activity activity, int id) {
        return laidOut(activity).findViewById(id);
    }
}
