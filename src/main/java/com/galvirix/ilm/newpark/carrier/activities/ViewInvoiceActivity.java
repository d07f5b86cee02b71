/*
 * Shows one stored invoice for a shipment and lets the carrier edit and resubmit it, approve or
 * decline it, or only view it. onCreate loads the shipment row, the invoice row and its cost lines
 * from the local store, keyed by the intent's "shipmentId" and "invoiceGid" extras. Two invoice
 * flags then decide which controls are shown. Edits collect in shared fields: the add-cost dialog
 * appends to costObjectList, and the date and time dialogs change calendar. Confirm posts the
 * invoice as JSON to the carrier's mobile server when online, while accept and decline hand a
 * status event to SessionManager.saveEvent and return to the invoice shipments list.
 */
package com.galvirix.ilm.newpark.carrier.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.carrier.adapters.CostAdapter;
import com.galvirix.ilm.newpark.carrier.fragments.AddCostDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.CostObject;
import com.galvirix.ilm.newpark.models.Currency;
import com.galvirix.ilm.newpark.models.Invoice;
import com.galvirix.ilm.newpark.models.InvoiceShipments;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewInvoiceActivity extends BaseActivity {

    /**
     * Both ids come from intent extras in onCreate; shipmentId also keys the shipment row and the
     * saved status events.
     */
    private String shipmentId, invoiceGid;
    private EditText invoiceNumberEt;
    /**
     * The same list instance is handed to CostAdapter, so appending to it and calling
     * notifyDataSetChanged refreshes the list; its size also gates submission.
     */
    private List<CostObject> costObjectList;
    private CostAdapter costAdapter;
    private Currency addedCurrency = null;
    /**
     * Written in onCreate and again by both picker listeners, so it always shows the calendar's
     * current value after a pick.
     */
    private TextView dateAndTimeTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_invoice);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getResources().getString(R.string.view_invoice));
        shipmentId = getIntent().getStringExtra("shipmentId");
        invoiceGid = getIntent().getStringExtra("invoiceGid");

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // This query runs before the local TextView of the same name is declared, so it still uses
        // the field holding the extra.
        List<InvoiceShipments> invoiceShipmentsList = InvoiceShipments.find(
                InvoiceShipments.class, "shipment_id=?", shipmentId);
        // Assumes a matching row exists; an empty result makes get(0) throw
        // IndexOutOfBoundsException and the screen never opens.
        final InvoiceShipments invoiceShipments = invoiceShipmentsList.get(0);

        final TextView addCostTv = (TextView) findViewById(R.id.add_cost_tv);
        addCostTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCost();
            }
        });

        // This local shadows the shipmentId field for the rest of onCreate, so later uses of the
        // name here refer to the view.
        TextView shipmentId = (TextView) findViewById(R.id.item_shipment_id);
        TextView startDate = (TextView) findViewById(R.id.shipment_start_date);
        TextView totalInvoiceCost = (TextView) findViewById(R.id.total_invoice_cost_tv);
        final TextView addInvoiceTv = (TextView) findViewById(R.id.add_invoice_tv);
        invoiceNumberEt = (EditText)findViewById(R.id.invoice_num_et);

        final LinearLayout confirmLayout = (LinearLayout) findViewById(R.id.button_confirm);
        final LinearLayout cancelLayout = (LinearLayout)findViewById(R.id.button_cancle);
        final LinearLayout acceptLayout = (LinearLayout)findViewById(R.id.button_accept);
        final LinearLayout declineLayout = (LinearLayout)findViewById(R.id.button_decline);

        final RelativeLayout invoiceUTCDateRl = (RelativeLayout)findViewById(R.id.invoiceUTCDate_rl);
        dateAndTimeTV = (TextView)findViewById(R.id.UTCDate_tv);

        // Removes every occurrence of the user domain plus a dot, so with domain "ABC" the id
        // "ABC.123" is shown as "123".
        shipmentId
                .setText(invoiceShipments.getShipmentId().replace(
                        SessionManager.getInstance(this).getUserDomain() + ".",
                        ""));
        startDate.setText(CommonFunctions.getDate(invoiceShipments.getStartTime
                ())
                + " "
                + CommonFunctions.getTime(invoiceShipments.getStartTime()));

        RecyclerView costRecyclerView = (RecyclerView) findViewById(R.id.cost_recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        costRecyclerView.setLayoutManager(mLayoutManager);
        // Cost lines are matched on the invoice gid, so an invoice with no stored lines starts
        // with an empty list and cannot be submitted until one is added.
        costObjectList = CostObject.find(CostObject.class, "gid=?", invoiceGid);
        costAdapter = new CostAdapter(costObjectList, this);
        costRecyclerView.setAdapter(costAdapter);

        ImageView isHazardous = (ImageView) findViewById(R.id.image_is_hazardous);
        ImageView isEndorse = (ImageView) findViewById(R.id.item_invoice_tanker_endorsed);

        if (invoiceShipments.getHazardous()) {
            isHazardous.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_fan));
        } else {
            isHazardous.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_fan_disabled));
        }
        if (invoiceShipments.getTankerEndorsed()) {
            isEndorse.setImageDrawable(getResources().getDrawable(
                    R.drawable.image_tanler_endorsed));
        } else {
            isEndorse.setImageDrawable(getResources().getDrawable(
                    R.drawable.image_tanker_endorse_disable));
        }
        // The invoice already exists, so the add-invoice control stays hidden on this screen.
        addInvoiceTv.setVisibility(View.INVISIBLE);


        List<Invoice> invoiceList = Invoice.find(Invoice.class, "gid=?", invoiceGid);
        // Like the shipment lookup, this requires a stored invoice with this gid.
        final Invoice invoice = invoiceList.get(0);

        TLog.e("ViewInvoiceActivity","Invoice : "+invoice.toString());

        invoiceNumberEt.setText(invoice.getNumber());
        totalInvoiceCost.setText(invoice.getCost()+" "+invoice.getCurrency());

        TextView costTv = (TextView)findViewById(R.id.cost);
        costTv.setText(invoiceShipments.getCost()+" "+invoiceShipments.getCurrency());

        dateAndTimeTV.setText(SessionManager.getInstance(this).convertStringToTimeInMillis(invoice.getDate()));
        // The pickers start from the stored date, which is sent again unless one of them changes it.
        try {
            // calendar is an instance field, initialised when the activity is constructed, so it
            // is ready here even though it is declared below onCreate.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH).parse(invoice.getDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The three flag blocks below run in order, and later ones override earlier ones. Accept
        // and decline stay visible only when approval-needed is "Y". When both flags are "N",
        // every action button ends up hidden. A null flag matches neither "N" nor "Y".
        if("N".equalsIgnoreCase(invoice.getIsEditingAllowed())){
            // Editing is off: fields are locked and accept/decline are shown for now, but the next
            // block hides them unless approval is needed.
            invoiceNumberEt.setEnabled(false);
            invoiceUTCDateRl.setEnabled(false);
            addCostTv.setEnabled(false);
            addCostTv.setVisibility(View.GONE);
            acceptLayout.setVisibility(View.VISIBLE);
            declineLayout.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
            cancelLayout.setVisibility(View.GONE);
        } else {
            // Any value other than "N", including null, is treated as editable, and the title
            // changes to the edit title.
            invoiceNumberEt.setEnabled(true);
            invoiceUTCDateRl.setEnabled(true);
            setUpActionBar(toolbar, getResources().getString(R.string.edit_invoice));
            acceptLayout.setVisibility(View.GONE);
            declineLayout.setVisibility(View.GONE);
            addCostTv.setEnabled(true);
            addCostTv.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.VISIBLE);
            cancelLayout.setVisibility(View.VISIBLE);
        }

        // Approval-needed overrides the editing block; with both flags "Y" the fields are locked,
        // the details title is used, and only accept/decline are shown.
        if("Y".equalsIgnoreCase(invoice.getIsCarrierApprovalNeeded())){
            addCostTv.setEnabled(false);
            addCostTv.setVisibility(View.GONE);
            invoiceNumberEt.setEnabled(false);
            invoiceUTCDateRl.setEnabled(false);
            setUpActionBar(toolbar, getResources().getString(R.string.invoice_details));
            acceptLayout.setVisibility(View.VISIBLE);
            declineLayout.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
            cancelLayout.setVisibility(View.GONE);
        } else {
            // When approval is not needed, accept/decline are hidden even if the editing block
            // showed them; with editing "N" and a null approval flag no action button remains.
            acceptLayout.setVisibility(View.GONE);;
            declineLayout.setVisibility(View.GONE);;
        }

        // Both flags are null-checked, so the block runs only when each is explicitly "N"; tracing
        // that case, block one shows accept/decline, block two hides them, and this block also
        // hides confirm and cancel.
        if(invoice.getIsCarrierApprovalNeeded() != null && invoice.getIsCarrierApprovalNeeded().equalsIgnoreCase("N")
                && (invoice.getIsEditingAllowed() != null && invoice.getIsEditingAllowed().equalsIgnoreCase("N"))){
            acceptLayout.setVisibility(View.GONE);;
            declineLayout.setVisibility(View.GONE);;
            confirmLayout.setVisibility(View.GONE);
            cancelLayout.setVisibility(View.GONE);
            invoiceUTCDateRl.setEnabled(false);
            addCostTv.setVisibility(View.GONE);
        }

        acceptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAcceptStatus();
            }
        });

        declineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeclineStatus();
            }
        });

        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invoice captured here supplies the gid for the submission header.
                sendManageInvoice(invoice);

            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without sending anything from this screen.
                finish();

            }
        });

        invoiceUTCDateRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The date dialog is shown last so it appears above the time dialog
                new TimePickerDialog(ViewInvoiceActivity.this, fromTimePickerListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();

                // Both dialogs are open at once and each listener changes only its own calendar
                // fields, so the user may confirm either or both.
                new DatePickerDialog(ViewInvoiceActivity.this, myDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    }
    /**
     * Set to the stored invoice date in onCreate (the current moment if that date does not parse).
     * The pickers only change the fields they set.
     */
    private Calendar calendar = Calendar.getInstance(java.util.Locale.getDefault());

    /**
     * Sets only year, month and day, so the time picked earlier or parsed from the stored date is
     * kept; month is zero-based as Calendar.MONTH expects.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // getTimeInMillis is divided by 1000 because CommonFunctions.getDate and getTime are
            // given seconds here.
            dateAndTimeTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000) + " "
                    + CommonFunctions.getTime(calendar.getTimeInMillis() / 1000));
            TLog.d("CreateInvoiceActivity","Date selected: "+ CommonFunctions.getDate(calendar.getTimeInMillis()/1000));
            TLog.d("CreateInvoiceActivity","Date  after change time zone selected: "+ CommonFunctions.getOTMFormatDate(calendar));
        }
    };

    /**
     * Sets only hour and minute; seconds and milliseconds keep whatever the stored date parse or
     * the initial calendar left.
     */
    private TimePickerDialog.OnTimeSetListener fromTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute);
            dateAndTimeTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000) + " "
                    + CommonFunctions.getTime(calendar.getTimeInMillis() / 1000));
            TLog.d("CreateInvoiceActivity","Date selected: "+ CommonFunctions.getDate(calendar.getTimeInMillis()/1000));
        }
    };

    /**
     * Declining needs no network check: the rejected-approval status is built and passed to
     * SessionManager.saveEvent under "INVOICE_DECLINE", then the screen returns at once.
     */
    private void setDeclineStatus(){
        List<Carrier> carrierList = Carrier.listAll(Carrier.class);
        // Takes the first stored carrier, so at least one carrier row must exist or get(0) throws.
        Carrier carrier = carrierList.get(0);

        JSONObject postData = new JSONObject();
        JSONObject statusObj = new JSONObject();
        try {
            statusObj.put("Object", "INVOICE");
            statusObj.put("ObjectGid", invoiceGid);
            statusObj.put("StatusTypeGid", "INSCOE.CARRIER_APPROVAL");
            statusObj.put("StatusValueGid", "INSCOE.CARRIER_APPROVAL_REJECTED");
            postData.put("Status", statusObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The status goes to the carrier's mobile server under the addStatus path.
        String serverUrl = carrier.getMobileServerUrl() + "/otm/addStatus";
        TLog.d("ShipmentsDetailsActivity", "parmas : " + postData.toString());
        SessionManager.saveEvent(postData, serverUrl, "INVOICE_DECLINE", shipmentId);
        Intent intent = new Intent(this, CarrierInvoicesShipmentsActivity.class);
        // CLEAR_TOP removes activities above an existing list screen instead of stacking a new one
        // on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Mirrors setDeclineStatus, differing only in the approved status value and the
     * "INVOICE_APPROVE" event name.
     */
    private void sendAcceptStatus(){
        List<Carrier> carrierList = Carrier.listAll(Carrier.class);
        Carrier carrier = carrierList.get(0);

        JSONObject postData = new JSONObject();
        JSONObject statusObj = new JSONObject();
        try {
            statusObj.put("Object", "INVOICE");
            statusObj.put("ObjectGid", invoiceGid);
            statusObj.put("StatusTypeGid", "INSCOE.CARRIER_APPROVAL");
            statusObj.put("StatusValueGid", "INSCOE.CARRIER_APPROVAL_APPROVED");
            postData.put("Status", statusObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String serverUrl = carrier.getMobileServerUrl() + "/otm/addStatus";
        TLog.d("ShipmentsDetailsActivity", "parmas : " + postData.toString());
        SessionManager.saveEvent(postData, serverUrl, "INVOICE_APPROVE", shipmentId);
        Intent intent = new Intent(this, CarrierInvoicesShipmentsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the full invoice from the current screen state and posts it; the shipment row is read
     * again here because onCreate kept it only in a local.
     */
    private void sendManageInvoice(Invoice invoice){
        List<Carrier> carrierList = Carrier.listAll(Carrier.class);
        Carrier carrier = carrierList.get(0);
        List<InvoiceShipments> invoiceShipmentsList = InvoiceShipments.find(
                InvoiceShipments.class, "shipment_id=?", shipmentId);
        final InvoiceShipments invoiceShipments = invoiceShipmentsList.get(0);

        // At least one cost line is required; an empty list only shows the minimum-cost-line
        // message and nothing is built or sent.
        if(costObjectList.size() > 0) {

            JSONObject postData = new JSONObject();
            try {

                JSONObject header = new JSONObject();
                // The number is trimmed, so surrounding spaces typed by the user are not sent.
                header.put("InvoiceNumber", ""+invoiceNumberEt.getText().toString().trim());
                // InvoiceDate comes from the shared calendar, which holds the stored date until a
                // picker changes it.
                header.put("InvoiceDate", CommonFunctions.getOTMFormatDate(calendar));
                header.put("ShipmentGid", invoiceShipments.getShipmentId());
                header.put("Carrier", invoiceShipments.getCarrier());
                header.put("InvoiceGid", invoice.getGid());
                header.put("InvoiceTimeZone", invoiceShipments.getTimeZone());

                JSONArray costArr = new JSONArray();
                // LineNumber is 1-based and sent as a string, so three lines are numbered "1", "2"
                // and "3" in list order.
                for(int i=0; i<costObjectList.size(); i++) {
                    CostObject costObject = costObjectList.get(i);
                    JSONObject costObj = new JSONObject();
                    costObj.put("LineNumber", "" + (i + 1));
                    costObj.put("LineType", costObject.getCostType().getType());
                    costObj.put("LineCost", ""+costObject.getCostValue());
                    costObj.put("Currency", costObject.getCurrency().getCurrencyGid());
                    costObj.put("CostDescription", costObject.getCostDescription());

                    costArr.put(costObj);
                }

                // Cost lines are nested as Invoice.Cost.CostLine, an array inside an object inside
                // the header.
                JSONObject costLineObj = new JSONObject();
                costLineObj.put("CostLine", costArr);
                header.put("Cost", costLineObj);
                postData.put("Invoice", header);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The server receives the OTM address, its encoded auth and the invoice JSON as
            // separate form fields rather than a raw JSON body.
            HashMap<String, String> body_params = new HashMap<String, String>();
            body_params.put("otm_url", "" + carrier.getOtmUrl());
            body_params.put("otm_auth", carrier.getOtmAuthCode64());
            body_params.put("JSON", postData.toString());

            TLog.e("CreateInvoiceActivity", "Invoiceing json : " + postData.toString());
            String serverUrl = carrier.getMobileServerUrl() + "/otm/manageInvoice";
            // Offline, only a message is shown; nothing is sent or saved, and the user must
            // confirm again later.
            if (SessionManager.isOnline(this)) {
                // Only a submission the server accepted returns to the list; otherwise the screen
                // stays with its edits.
                TSNetworkHandler.getInstance(this).getResponse(serverUrl, body_params, TSNetworkHandler.TYPE_POST.intValue(), new TSNetworkHandler.ResponseHandler() {
                    @Override
                    public void handleResponse(TSNetworkHandler.TSResponse response) {
                        TLog.e("CreateInvoiceActivity", "Invoiceing response : " + response.response);
                        // CreateInvoiceActivity.submissionFailure yields a message for a failed
                        // response and null otherwise, so a non-null value is shown and the method
                        // stops before navigating.
                        String failure = CreateInvoiceActivity.submissionFailure(ViewInvoiceActivity.this, response);
                        if (failure != null) {
                            Toast.makeText(ViewInvoiceActivity.this, failure, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(ViewInvoiceActivity.this, ViewInvoiceActivity.this.getResources().getString(R.string.msg_invoice_submission), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ViewInvoiceActivity.this,CarrierInvoicesShipmentsActivity.class );
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }

                });

            } else {
                Toast.makeText(this, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }else if(costObjectList.size() == 0){
            Toast.makeText(this, R.string.err_minimum_cost_line,Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Opens the add-cost dialog; when lines already exist, their first line's currency is preset
     * in the dialog.
     */
    private void addCost(){
        AddCostDialogFragment addVendorAssignmentDialogFragment = new AddCostDialogFragment();

        if(costObjectList.size() >0) {
            addVendorAssignmentDialogFragment.setCurrency(costObjectList.get(0).getCurrency());
        }
        // The callback appends the new line, refreshes the adapter and recomputes the total from
        // every line rather than adding only the new value.
        addVendorAssignmentDialogFragment.setUpdater(new CreateInvoiceActivity.UpdateList() {
            @Override
            public void updateList(CostObject costObject, Currency currency) {
                costObjectList.add(costObject);
                addedCurrency = currency;
                costAdapter.notifyDataSetChanged();

                // For lines of 100.0 and 25.5 the sum is 125.5, shown with the currency gid passed
                // to the callback, not each line's own currency.
                Double amount = 0.0;
                for(CostObject cost : costObjectList){
                    amount = amount + cost.getCostValue();
                }
                ((TextView) findViewById(R.id.total_invoice_cost_tv)).setText(amount + " " + currency.getCurrencyGid());
            }
        });

        addVendorAssignmentDialogFragment.show(getSupportFragmentManager(),"AddCostDialogFragment");

    }
}
