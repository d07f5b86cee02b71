/*
 * Shows a list of invoices in a RecyclerView and forwards taps to the hosting context, which must
 * implement OnShowInvoice. Each row shows the date, the number, the total with its currency, the
 * gid without the user's domain prefix and the payment status. Approve and edit areas are shown or
 * hidden from the invoice's "Y" flags. The domain is read once from SessionManager at construction
 * and reused for every row.
 */
package com.galvirix.ilm.newpark.carrier.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.models.Invoice;

import java.util.List;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {

    private List<Invoice> mInvoiceList;
    private Context mContext;
    private InvoiceAdapter.OnShowInvoice invoiceListener;
    private String domain;
    private Long timeInMillis;

    public InvoiceAdapter(Context context, List<Invoice> invoiceList) {
        mInvoiceList = invoiceList;
        mContext = context;
        // The context is cast to OnShowInvoice, so a context that does not implement it throws
        // ClassCastException here.
        invoiceListener=(OnShowInvoice)context;
        domain= SessionManager.getInstance(mContext).getUserDomain();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_invoice, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Invoice invoice = mInvoiceList.get(position);

        Log.d("invoice enRouteItemInnerAdapter", "invoice" + invoice);

        if (invoice.getDate() != null) {
            // SessionManager turns the stored date string into the display text. A null date
            // clears the field.
            String date=SessionManager.getInstance(mContext).convertStringToTimeInMillis(invoice.getDate());
            holder.invoiceDateTextView.setText(date);
        } else {
            holder.invoiceDateTextView.setText("");
        }

        if (invoice.getNumber() != null) {
            holder.invoiceNumberTextView.setText(invoice.getNumber());
        } else {
            holder.invoiceNumberTextView.setText("");
        }

        if (invoice.getCost() != null) {
            // Cost and currency are joined with a space, so 120.5 and "USD" show "120.5 USD". A
            // null currency appears as "null".
            holder.totalCostTextView.setText(String.valueOf(invoice.getCost()+" "+invoice.getCurrency()));
        } else {
            holder.totalCostTextView.setText("");
        }

        if (invoice.getGid() != null) {
            // Example: domain "D" and gid "D.INV1" show "INV1".
            holder.invoiceGidTextView.setText(invoice.getGid().replace(domain + ".", ""));
        } else {
            holder.invoiceGidTextView.setText("");
        }

        // A tap passes the full gid, domain prefix included, to the host.
        holder.invoiceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoiceListener.showInvoice(invoice.getGid());
            }
        });

        // Each area is shown when its flag equals "Y", ignoring case, and is hidden otherwise.
        if(invoice.getIsCarrierApprovalNeeded()!=null && invoice.getIsCarrierApprovalNeeded().equalsIgnoreCase("Y")) {
            holder.approveRl.setVisibility(View.VISIBLE);
        }else {
            holder.approveRl.setVisibility(View.GONE);
        }
        if(invoice.getIsEditingAllowed()!=null && invoice.getIsEditingAllowed().equalsIgnoreCase("Y")) {
            holder.editRl.setVisibility(View.VISIBLE);
        }else {
            holder.editRl.setVisibility(View.GONE);
        }

        // When both flags are "Y", the edit area is hidden again and the approve area stays, so
        // approval takes precedence over editing.
        if(invoice.getIsCarrierApprovalNeeded()!=null && invoice.getIsCarrierApprovalNeeded().equalsIgnoreCase("Y"))
         if( invoice.getIsEditingAllowed()!=null && invoice.getIsEditingAllowed().equalsIgnoreCase("Y")) {
             holder.editRl.setVisibility(View.GONE);
             holder.approveRl.setVisibility(View.VISIBLE);
        }

        // The payment status must be non-null. "PAID" in any case turns the text green, any other
        // status containing upper-case "NOT" turns it red, and every other status leaves the text
        // color untouched.
        holder.paymentStatusTextView.setText(invoice.getPaymentStatus());
        if (invoice.getPaymentStatus().equalsIgnoreCase("PAID")) {
            holder.paymentStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.galvirix_green));
        } else if(invoice.getPaymentStatus().contains("NOT")){
            holder.paymentStatusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.galvirix_red));
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView invoiceNumberTextView;
        private TextView totalCostTextView;
        private TextView invoiceDateTextView;
        private TextView invoiceGidTextView;
        private TextView paymentStatusTextView;
        private RelativeLayout invoiceItem;
        private RelativeLayout approveRl;
        private RelativeLayout editRl;

        public ViewHolder(View itemView) {
            super(itemView);
            invoiceNumberTextView = itemView.findViewById(R.id.invoice_number_data);
            totalCostTextView = itemView.findViewById(R.id.total_cost_tv_data);
            invoiceDateTextView = itemView.findViewById(R.id.invoice_date_tv);
            invoiceGidTextView = itemView.findViewById(R.id.invoice_gid_data);
            paymentStatusTextView = itemView.findViewById(R.id.invoice_payment_status);
            invoiceItem = itemView.findViewById(R.id.invoice_item);
            approveRl=itemView.findViewById(R.id.approve_rl);
            editRl=itemView.findViewById(R.id.edit_rl);
        }
    }

    @Override
    public int getItemCount() {
        return mInvoiceList.size();
    }

    /**
     * Implemented by the hosting context to open an invoice from its full gid.
     */
    public interface OnShowInvoice{
        void showInvoice(String invoiceGid);
    }
}
