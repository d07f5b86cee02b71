/*
 * Builds and submits a carrier invoice for one locally stored shipment. onCreate loads the first
 * stored Carrier and the InvoiceShipments row matching the "shipmentId" intent extra, then shows
 * that shipment's details. Cost lines come back from AddCostDialogFragment through UpdateList into
 * costObjectList, which the adapter, the running total and the submission all share. The invoice
 * date lives in the shared calendar, which the picker listeners change. Confirming needs a
 * connection and a yes in a dialog; the lines are then posted as JSON to the carrier's
 * manageInvoice endpoint, and submissionFailure decides whether the screen closes or confirm is
 * enabled again.
 */
package com.galvirix.ilm.newpark.carrier.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.carrier.adapters.CostAdapter;
import com.galvirix.ilm.newpark.carrier.fragments.AddCostDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.CostObject;
import com.galvirix.ilm.newpark.models.Currency;
import com.galvirix.ilm.newpark.models.InvoiceShipments;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateInvoiceActivity extends AppCompatActivity {

    private CostAdapter costAdapter;
    /**
     * Same list instance the CostAdapter displays, so an add here shows after
     * notifyDataSetChanged; its order sets each LineNumber at submission.
     */
    private List<CostObject> costObjectList;
    private TextView totalInvoiceCost;
    /**
     * Currency of the most recently added cost, preset into the next AddCostDialogFragment; null
     * until the first cost is added.
     */
    private Currency addedCurrency = null;
    /**
     * Invoice date and time: starts at the moment the screen opens, is changed by the picker
     * listeners, and is formatted by getOTMFormatDate at submission.
     */
    private Calendar calendar = Calendar.getInstance(Locale.getDefault());
    private TextView dateAndTimeTV;
    InputMethodManager imm;
    /**
     * Focused view captured at the end of onCreate and reused by onBackPressed; stays null if
     * nothing had focus then.
     */
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_invoice);

        // Replaces the process-wide default handler, so from here on uncaught exceptions on any
        // thread go to TExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView tvShipmentId = (TextView) findViewById(R.id.item_shipment_id);
        tvShipmentId.setText(getIntent().getStringExtra("shipmentId"));

        List<Carrier> carriers = Carrier.listAll(Carrier.class);
        // get(0) throws if no Carrier is stored; the first stored record supplies the server URLs
        // and auth code.
        final Carrier carrier = carriers.get(0);
        // Looks up by the shipment_id column with the intent extra; no matching row makes get(0)
        // throw.
        final InvoiceShipments invoiceShipment = InvoiceShipments.find(InvoiceShipments.class, "shipment_id=?", getIntent().getStringExtra("shipmentId")).get(0);

        final EditText invoiceNumber = (EditText) findViewById(R.id.invoice_num_et);

        findViewById(R.id.button_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView costTV= (TextView) findViewById(R.id.cost);

        costTV.setText(invoiceShipment.getCost()+" "+invoiceShipment.getCurrency());

        final LinearLayout buttonConfirm = (LinearLayout) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SessionManager.isOnline(CreateInvoiceActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateInvoiceActivity.this);
                    builder.setMessage("Do want to submit this invoice..?");
                    builder.setNegativeButton(getString(R.string.no), null);
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disabled before building the request so a second tap cannot send
                            // another submission while this one is pending; the failure paths turn
                            // it back on.
                            buttonConfirm.setEnabled(false);

                            // The size can't be negative, so the else-if below is reached exactly
                            // when the list is empty.
                            if (costObjectList.size() > 0) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    JSONObject invoiceObject = new JSONObject();

                                    invoiceObject.put("InvoiceNumber", "" + invoiceNumber.getText().toString().trim());

                                    invoiceObject.put("InvoiceDate", CommonFunctions.getOTMFormatDate(calendar));

                                    invoiceObject.put("ShipmentGid", invoiceShipment.getShipmentId());
                                    invoiceObject.put("Carrier", invoiceShipment.getCarrier());
                                    invoiceObject.put("InvoiceTimeZone", invoiceShipment.getTimeZone());

                                    JSONArray costArray = new JSONArray();
                                    // Line numbers are 1-based strings, so three costs give
                                    // LineNumber "1", "2" and "3" in list order.
                                    for (int i = 0; i < costObjectList.size(); i++) {
                                        CostObject costObject = costObjectList.get(i);
                                        JSONObject costLine = new JSONObject();

                                        costLine.put("LineNumber", "" + (i + 1));
                                        costLine.put("LineType", costObject.getCostType().getType());
                                        costLine.put("LineCost", "" + costObject.getCostValue());
                                        costLine.put("Currency", costObject.getCurrency().getCurrencyGid());
                                        costLine.put("CostDescription", costObject.getCostDescription());
                                        costArray.put(costLine);
                                    }
                                    // Nests the lines as Invoice → Cost → CostLine array.
                                    JSONObject costObject = new JSONObject();
                                    costObject.put("CostLine", costArray);

                                    invoiceObject.put("Cost", costObject);


                                    jsonObject.put("Invoice", invoiceObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Lets the user retry after a serialization error.
                                    buttonConfirm.setEnabled(true);
                                }

                                HashMap<String, String> params = new HashMap<>();
                                // String concatenation turns a null URL into the text "null"
                                // instead of a null map value.
                                params.put("otm_url", "" + carrier.getOtmUrl());
                                params.put("otm_auth", carrier.getOtmAuthCode64());
                                params.put("JSON", jsonObject.toString());

                                TLog.e("CreateInvoiceActivity", "Invoiceing json : " + jsonObject.toString());
                                // Endpoint is the carrier's mobile server URL with
                                // /otm/manageInvoice appended.
                                String URL = carrier.getMobileServerUrl() + "/otm/manageInvoice";
                                // Only a submission the server accepted closes the screen; on a
                                // failure the lines stay and confirm is enabled again.
                                TSNetworkHandler.getInstance(CreateInvoiceActivity.this).getResponse(URL, params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {
                                    @Override
                                    public void handleResponse(TSNetworkHandler.TSResponse response) {
                                        TLog.e("CreateInvoiceActivity", "Invoiceing response : " + response.response);
                                        String failure = submissionFailure(CreateInvoiceActivity.this, response);
                                        if (failure != null) {
                                            buttonConfirm.setEnabled(true);
                                            Toast.makeText(CreateInvoiceActivity.this, failure, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Toast.makeText(CreateInvoiceActivity.this, R.string.msg_invoice_submission, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            } else if (costObjectList.size() == 0) {
                                buttonConfirm.setEnabled(true);
                                Toast.makeText(CreateInvoiceActivity.this, R.string.err_minimum_cost_line, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // Offline taps never reach the dialog, so nothing is sent.
                    Toast.makeText(CreateInvoiceActivity.this, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                    buttonConfirm.setEnabled(true);
                }
            }
        });

        findViewById(R.id.add_cost_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCost();
            }
        });

        // Looks up the same view as tvShipmentId; the text set here replaces the raw intent extra
        // shown earlier.
        TextView tvShipmntId = (TextView) findViewById(R.id.item_shipment_id);
        TextView tvStartDate = (TextView) findViewById(R.id.shipment_start_date);
        dateAndTimeTV = (TextView) findViewById(R.id.UTCDate_tv);
        TextView costTv = (TextView) findViewById(R.id.cost);
        TextView addStatusTV = (TextView) findViewById(R.id.add_invoice_tv);
        totalInvoiceCost = (TextView) findViewById(R.id.total_invoice_cost_tv);


        // Passes seconds, not milliseconds: 1,700,000,000,000 ms becomes 1,700,000,000.
        dateAndTimeTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000) + " " + CommonFunctions.getTime(calendar.getTimeInMillis() / 1000));

        // Strips every occurrence of the user domain plus a dot, so with domain "D" the id
        // "D.S100" shows as "S100".
        tvShipmntId.setText(invoiceShipment.getShipmentId().replace(SessionManager.getInstance(this).getUserDomain() + ".", ""));
        tvStartDate.setText(CommonFunctions.getDate(invoiceShipment.getStartTime()) + " " + CommonFunctions.getTime(invoiceShipment.getStartTime()));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cost_recyclerView);
        recyclerView.setSelected(true);

        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        // Created after the confirm listener that reads it, which is fine because that listener
        // only runs on a later click.
        costObjectList = new ArrayList<>();
        costAdapter = new CostAdapter(costObjectList, this);
        recyclerView.setAdapter(costAdapter);

        findViewById(R.id.invoiceUTCDate_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both dialogs open at once; the date dialog, shown second, sits on top, so the
                // date is picked before the time dialog beneath it. Each listener changes only its
                // own fields of calendar.
                new TimePickerDialog(CreateInvoiceActivity.this, fromTimePickerListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                new DatePickerDialog(CreateInvoiceActivity.this, myDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        ImageView imgIsHazardous = (ImageView) findViewById(R.id.image_is_hazardous);
        ImageView tankerEndorsed = (ImageView) findViewById(R.id.item_invoice_tanker_endorsed);

        // Picks the enabled or disabled icon from the shipment's hazardous flag; tanker
        // endorsement below works the same way.
        if (invoiceShipment.getHazardous()) {
            imgIsHazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan));
        } else {
            imgIsHazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan_disabled));
        }


        if (invoiceShipment.getTankerEndorsed()) {
            tankerEndorsed.setImageDrawable(getResources().getDrawable(R.drawable.image_tanler_endorsed));
        } else {
            tankerEndorsed.setImageDrawable(getResources().getDrawable(R.drawable.image_tanker_endorse_disable));
        }

        addStatusTV.setVisibility(View.INVISIBLE);

        // getCurrentFocus may return null this early; then the keyboard is left alone and view
        // stays null.
        view = this.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Shifts a local time to GMT by subtracting the zone's raw offset, then also the DST saving if
     * both the shifted time and the time a further saving earlier fall in daylight time. With a
     * +1h raw offset and 1h DST, 12:00 in summer becomes 11:00 and then 10:00.
     */
    private Calendar getGMTTime(Date date) {
        TimeZone timeZone = TimeZone.getDefault();
        Date resultDate = new Date(date.getTime() - timeZone.getRawOffset());
        if (timeZone.inDaylightTime(resultDate)) {
            Date dstDate = new Date(resultDate.getTime() - timeZone.getDSTSavings());
            if (timeZone.inDaylightTime(dstDate)) {
                resultDate = dstDate;
            }
        }
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTimeInMillis(resultDate.getTime());
        return calendarDate;
    }

    /**
     * DatePicker months are zero-based like Calendar.MONTH, so they are stored unchanged; the
     * label is refreshed from the updated calendar.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker,
                                      int year, int month, int dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    dateAndTimeTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000) + " " + CommonFunctions.getTime(calendar.getTimeInMillis() / 1000));
                }
            };

    /**
     * Sets only hour and minute; seconds and milliseconds keep the values from when calendar was
     * created.
     */
    private TimePickerDialog.OnTimeSetListener fromTimePickerListener = new
            TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    dateAndTimeTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000) + " " + CommonFunctions.getTime(calendar.getTimeInMillis() / 1000));
                }
            };

    /**
     * Callback AddCostDialogFragment calls with the new cost and its chosen currency; addCost
     * supplies the implementation.
     */
    public interface UpdateList {
        void updateList(CostObject costObject, Currency currency);
    }

    /**
     * Null when the server accepted a manageInvoice submission, else the message to show: the
     * server's own for a status_code other than "success", the connection message when the call
     * failed.
     */
    static String submissionFailure(Context context, TSNetworkHandler.TSResponse response) {
        // A status other than 100 is treated as a failed call, whatever the body holds.
        if (response.status != 100) {
            return context.getString(R.string.msg_please_check_internet_connection);
        }
        try {
            JSONObject reply = new JSONObject(response.response);
            // The comparison ignores case, and a reply without status_code counts as success; a
            // missing message yields an empty string.
            if (!"success".equalsIgnoreCase(reply.optString("status_code", "success"))) {
                return reply.optString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the add-cost dialog, presetting the last used currency, and registers the callback
     * that appends the cost, refreshes the list and recomputes the total.
     */
    private void addCost() {
        AddCostDialogFragment addCostDialogFragment = new AddCostDialogFragment();

        if (addedCurrency != null) {
            addCostDialogFragment.setCurrency(addedCurrency);
        }

        addCostDialogFragment.setUpdater(new UpdateList() {
            @Override
            public void updateList(CostObject costObject, Currency currency) {
                costObjectList.add(costObject);
                addedCurrency = currency;
                costAdapter.notifyDataSetChanged();

                // Recomputed over the whole list on each add: 10.5 and 4.5 give "15.0 EUR",
                // labelled only with the latest currency.
                Double totalCost = 0d;
                for (CostObject costObject1 : costObjectList) {
                    totalCost += costObject1.getCostValue();
                }

                totalInvoiceCost.setText(totalCost + " " + currency.getCurrencyGid());
            }
        });
        addCostDialogFragment.show(getSupportFragmentManager(), "AddCostDialogFragment");
    }

    @Override
    public void onBackPressed() {
        // First back press only hides the keyboard when a focused view exists
        if (imm != null && imm.isActive()) {
            // hideSoftInputFromWindow returns true only if it actually hid the keyboard; then the
            // press is consumed and the screen stays open. Otherwise the normal back action
            // finishes the activity.
            if (view != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0)) {
                return;
            }
        }
        super.onBackPressed();
    }
}
