/*
 * Fetches the invoices of one shipment from the carrier's mobile server, stores them locally and
 * shows them in a list. onCreate reads the shipment id from the launching Intent and calls
 * getInvoiceData. getInvoiceData wipes the stored invoices and cost lines, then posts the request.
 * Its response callback turns TRANSACTION_SET into Invoice records, and parseCostObject turns each
 * invoice line into a CostObject. The list is then rebuilt from storage into an InvoiceAdapter,
 * and a tap on an invoice returns through showInvoice, which opens ViewInvoiceActivity for that
 * invoice.
 */
package com.galvirix.ilm.newpark.carrier.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.carrier.adapters.InvoiceAdapter;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.CostObject;
import com.galvirix.ilm.newpark.models.CostType;
import com.galvirix.ilm.newpark.models.Currency;
import com.galvirix.ilm.newpark.models.Invoice;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's OnShowInvoice listener, so row taps arrive in showInvoice below.
 */
public class InvoiceActivity extends BaseActivity implements InvoiceAdapter.OnShowInvoice {
    private RecyclerView recyclerView;
    /**
     * Set once in onCreate and reused both in the request body and when opening an invoice.
     */
    private String shipmentId;
    /**
     * Created per request and shared with the response callback and onDestroy, which both dismiss
     * it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar),getResources().getString(R.string.invoice_list));
        recyclerView = (RecyclerView) findViewById(R.id.invoice_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Is null when the launching Intent has no "shipmentId" extra; org.json's put then drops
        // SHIPMENT_ID from the request body instead of storing null.
        shipmentId=getIntent().getStringExtra("shipmentId");
        // Runs on every creation, so a recreated activity fetches and re-stores the list again.
        getInvoiceData();
    }

    private void getInvoiceData(){
        // Clearing both tables first means the later listAll returns only what this response
        // saved, not invoices of an earlier shipment.
        Invoice.deleteAll(Invoice.class);
        CostObject.deleteAll(CostObject.class);
        List<Carrier> carrierList = Carrier.listAll(Carrier.class);
        // Needs at least one stored Carrier; get(0) on an empty list throws before any request is
        // made.
        final Carrier carrier=carrierList.get(0);
        String invoiceUrl=carrier.getMobileServerUrl()+"/otm/getShInvoices";
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.msg_please_wait));
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // Concatenating with "" turns a null field into the text "null" rather than leaving the
        // map value null.
        params.put("otm_url", carrier.getOtmUrl() + "");
        params.put("otm_auth", carrier.getOtmAuthCode64() + "");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SHIPMENT_ID", shipmentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The shipment id travels as a JSON string inside a form field, e.g.
        // JSON={"SHIPMENT_ID":"S1"}.
        params.put("JSON", jsonObject + "");
        TLog.e("InvoiceActivity","--->"+params+ "url" + invoiceUrl);
        TSNetworkHandler.getInstance(this).getResponse(invoiceUrl , params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void handleResponse(TSNetworkHandler.TSResponse response) {
                TLog.e("InvoiceActivity", "getInvoiceData  " + response.response);
                // Status 100 is the success path; -100 is reported as server not found.
                if (response.status == 100) {
                    try {
                        JSONObject responseObject = new JSONObject(response.response);
                        // The invoices sit two levels down, under xml2sql and then
                        // TRANSACTION_SET.
                        responseObject = responseObject.getJSONObject("xml2sql");
                        JSONObject valuesObject = responseObject.getJSONObject("TRANSACTION_SET");
                        // INVOICES is an array for several invoices and a single object for one
                        if(valuesObject.get("INVOICES") != null && valuesObject.get("INVOICES") instanceof JSONArray){
                            JSONArray invoiceArray = valuesObject.getJSONArray("INVOICES");
                            // With two invoices, i takes 0 and 1 and each pass saves one Invoice.
                            for (int i=0;i<invoiceArray.length();i++){
                                Invoice invoice = new Invoice();
                                JSONObject jsonObject = invoiceArray.getJSONObject(i);
                                // Each field is copied only when present, so a missing key leaves
                                // that Invoice property at its default.
                                if(jsonObject.has("CARRIER")){
                                    invoice.setCarrier(jsonObject.getString("CARRIER"));
                                }if(jsonObject.has("CURRENCY")){
                                    invoice.setCurrency(jsonObject.getString("CURRENCY"));
                                }if(jsonObject.has("EDITING_ALLOWED")){
                                    invoice.setIsEditingAllowed(jsonObject.getString("EDITING_ALLOWED"));
                                }if(jsonObject.has("INVOICE_DATE")){
                                    invoice.setDate(jsonObject.getString("INVOICE_DATE"));
                                }if(jsonObject.has("INVOICE_GID")){
                                    invoice.setGid(jsonObject.getString("INVOICE_GID"));
                                }if(jsonObject.has("INVOICE_NUMBER")){
                                    invoice.setNumber(jsonObject.getString("INVOICE_NUMBER"));
                                }if(jsonObject.has("NEED_CARRIER_APPROVAL")){
                                    invoice.setIsCarrierApprovalNeeded(jsonObject.getString("NEED_CARRIER_APPROVAL"));
                                }if(jsonObject.has("PAYMENT_STATUS")){
                                    invoice.setPaymentStatus(jsonObject.getString("PAYMENT_STATUS"));
                                }if(jsonObject.has("SHIPMENT_GID")){
                                    invoice.setShipmentGid(jsonObject.getString("SHIPMENT_GID"));
                                }if(jsonObject.has("TOTAL_INVOICE_COST")){
                                    // The cost arrives as text and is parsed into a Double, e.g.
                                    // "125.40" gives 125.4.
                                    invoice.setCost(Double.valueOf(jsonObject.getString("TOTAL_INVOICE_COST")));
                                }
                                // INVOICE_LINE follows the same rule as INVOICES: an array for
                                // several lines, a single object for one.
                                if (jsonObject.has("INVOICE_LINE")){
                                    if(jsonObject.get("INVOICE_LINE") instanceof JSONArray){
                                        JSONArray costObjectArray= jsonObject.getJSONArray("INVOICE_LINE");
                                        for (int j=0;j<costObjectArray.length();j++){
                                            JSONObject jsonObject1=costObjectArray.getJSONObject(j);
                                            // getString throws when SHIPMENT_GID or INVOICE_GID is
                                            // missing, which aborts the whole parse into the outer
                                            // catch while invoices saved so far stay stored.
                                            parseCostObject(costObjectArray.getJSONObject(j),jsonObject.getString("SHIPMENT_GID"),jsonObject.getString("INVOICE_GID"));
                                        }
                                    }else if (jsonObject.get("INVOICE_LINE") instanceof JSONObject){
                                        JSONObject jsonObject1=jsonObject.getJSONObject("INVOICE_LINE");
                                        parseCostObject(jsonObject.getJSONObject("INVOICE_LINE"),jsonObject.getString("SHIPMENT_GID"),jsonObject.getString("INVOICE_GID"));
                                    }
                                }
                                // The invoice is saved after its lines, so a parse error in a line
                                // leaves this invoice unsaved.
                                invoice.save();
                            }
                        }else if(valuesObject.get("INVOICES") != null && valuesObject.get("INVOICES") instanceof JSONObject){
                            // Same field mapping as the array branch, applied to the single
                            // invoice object.
                            Invoice invoice = new Invoice();
                            JSONObject jsonObject = (JSONObject) valuesObject.get("INVOICES");
                            if(jsonObject.has("CARRIER")){
                                invoice.setCarrier(jsonObject.getString("CARRIER"));
                            }if(jsonObject.has("CURRENCY")){
                                invoice.setCurrency(jsonObject.getString("CURRENCY"));
                            }if(jsonObject.has("EDITING_ALLOWED")){
                                invoice.setIsEditingAllowed(jsonObject.getString("EDITING_ALLOWED"));
                            }if(jsonObject.has("INVOICE_DATE")){
                                invoice.setDate(jsonObject.getString("INVOICE_DATE"));
                            }if(jsonObject.has("INVOICE_GID")){
                                invoice.setGid(jsonObject.getString("INVOICE_GID"));
                            }if(jsonObject.has("INVOICE_NUMBER")){
                                invoice.setNumber(jsonObject.getString("INVOICE_NUMBER"));
                            }if(jsonObject.has("NEED_CARRIER_APPROVAL")){
                                invoice.setIsCarrierApprovalNeeded(jsonObject.getString("NEED_CARRIER_APPROVAL"));
                            }if(jsonObject.has("PAYMENT_STATUS")){
                                invoice.setPaymentStatus(jsonObject.getString("PAYMENT_STATUS"));
                            }if(jsonObject.has("SHIPMENT_GID")){
                                invoice.setShipmentGid(jsonObject.getString("SHIPMENT_GID"));
                            }if(jsonObject.has("TOTAL_INVOICE_COST")){
                                invoice.setCost(Double.valueOf(jsonObject.getString("TOTAL_INVOICE_COST")));
                            }
                            if (jsonObject.has("INVOICE_LINE")){
                                if(jsonObject.get("INVOICE_LINE") instanceof JSONArray){
                                    JSONArray costObjectArray= jsonObject.getJSONArray("INVOICE_LINE");
                                    for (int j=0;j<costObjectArray.length();j++){
                                        parseCostObject(costObjectArray.getJSONObject(j),jsonObject.getString("SHIPMENT_GID"),jsonObject.getString("INVOICE_GID"));
                                    }
                                }else if (jsonObject.get("INVOICE_LINE") instanceof JSONObject){
                                    parseCostObject(jsonObject.getJSONObject("INVOICE_LINE"),jsonObject.getString("SHIPMENT_GID"),jsonObject.getString("INVOICE_GID"));
                                }
                            }
                            invoice.save();
                        }
                        // Reads back from storage rather than keeping the parsed objects, so the
                        // adapter sees exactly what was saved.
                        List<Invoice> invoices=Invoice.listAll(Invoice.class);
                        if(invoices.size()>0){
                            InvoiceAdapter invoiceAdapter=new InvoiceAdapter(InvoiceActivity.this,invoices);
                            recyclerView.setAdapter(invoiceAdapter);
                        }else{
                            // An empty list keeps the RecyclerView without an adapter and only
                            // shows a toast.
                            Toast.makeText(InvoiceActivity.this,R.string.msg_no_invoices_available, Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                        setViews();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(InvoiceActivity.this,R.string.msg_no_invoices_available, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                    progressDialog.dismiss();
                }else if(response.status==-100){
                    progressDialog.dismiss();
                    Toast.makeText(InvoiceActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Links the line to its invoice by storing the invoice's gid, and to the shipment by its gid.
     * A new CostType is saved for every line, holding LINE_TYPE and an empty description.
     */
    private CostObject parseCostObject(JSONObject costObject, String shipmentGid, String invoiceGid){
        CostObject object = new CostObject();
        try {
            object.setShipmentGid(shipmentGid);
            object.setGid(invoiceGid);
            if(costObject.has("CURRENCY")){
                // The currency code must match a stored Currency by currency_gid. With no match,
                // this line is not saved.
                List<Currency> currencies=Currency.find(Currency.class,"currency_gid=?",costObject.getString("CURRENCY"));
                if(currencies.isEmpty()){
                    return null;
                }
                object.setCurrency(currencies.get(0));
            }
            if(costObject.has("LINE_COST")){
                object.setCostValue(Double.valueOf(costObject.getString("LINE_COST")));
            }
            if(costObject.has("LINE_NUMBER")){
                object.setLineNumber(costObject.getString("LINE_NUMBER"));
            }
            if(costObject.has("DESCRIPTION")){
                object.setCostDescription(costObject.getString("DESCRIPTION"));
            }
            CostType costType=new CostType();
            costType.setDescription("");
            // LINE_TYPE is read without a has check, so a line lacking it throws into the catch
            // below, and neither its CostType nor the CostObject is saved.
            costType.setType(costObject.getString("LINE_TYPE"));
            costType.save();
            object.setCostType(costType);
            object.save();
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // A request still running when the activity goes away would leave the dialog attached to a
        // dead window, so it is closed here first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Adds up getCost over every stored invoice, e.g. costs 10.5 and 4.5 give 15.0.
     */
    private void setViews(){
        List<Invoice> invoices = Invoice.listAll(Invoice.class);
        Double cost=0.0;
        for (Invoice invoice : invoices){
            cost=cost+invoice.getCost();
        }
    }

    @Override
    public void showInvoice(String invoiceGid) {
        Intent intent=new Intent(this,ViewInvoiceActivity.class);
        intent.putExtra("shipmentId",shipmentId);
        intent.putExtra("invoiceGid",invoiceGid);
        startActivity(intent);
    }
}
