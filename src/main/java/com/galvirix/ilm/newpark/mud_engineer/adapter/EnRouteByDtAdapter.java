/*
 * Shows en-route order release lines as a three-level nested list: each line, then its delivery
 * tickets, then the items on each ticket. When an outer row is bound, it runs an ORM query for
 * that line's tickets and hands the result to a new DeliveryTicketAdapter. Binding each ticket row
 * runs a second query for that ticket's items and hands it to a new DeliveryItemAdapter. Tapping a
 * shipment id reports the shipment id and en-route status to the hosting context through
 * AdapterCallback.
 */
package com.galvirix.ilm.newpark.mud_engineer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DeliveryTicket;
import com.galvirix.ilm.newpark.models.OrderReleaseLine;
import com.galvirix.ilm.newpark.mud_engineer.activities.AdapterCallback;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

public class EnRouteByDtAdapter extends RecyclerView.Adapter<EnRouteByDtAdapter.EnRouteViewHolder> {

    private List<OrderReleaseLine> enRouteList;
    private Context mContext;
    private AdapterCallback mAdapterCallback;
    /**
     * Matched against the "type" column, so only tickets of this kind appear under each line.
     */
    private String mFrom;

    public EnRouteByDtAdapter(List<OrderReleaseLine> enRouteList, Context mContext, String from) {
        this.enRouteList = enRouteList;
        this.mContext = mContext;
        mFrom = from;
        // The context must implement AdapterCallback, or this cast throws ClassCastException when
        // the adapter is built.
        mAdapterCallback = (AdapterCallback) mContext;
    }

    @Override
    public @NonNull EnRouteViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.by_dt_structure, viewGroup, false);
        return new EnRouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final EnRouteViewHolder viewHolder, final int i) {
        final OrderReleaseLine orderReleaseLine = enRouteList.get(i);
        viewHolder.shipmentDate.setText(orderReleaseLine.getEstimatedArrival());

        // The span runs from 0 to the id's length, so the shipment id must be non-null.
        String textUnderline = orderReleaseLine.getShipmentId();
        SpannableString spannableString = new SpannableString(textUnderline);
        spannableString.setSpan(new UnderlineSpan(), 0, textUnderline.length(), 0);

        viewHolder.shipmentId.setText(spannableString);
        // The lambda captures this position's line, so a tap reports the shipment shown in this
        // row even after the holder is reused.
        viewHolder.shipmentId.setOnClickListener(v ->
                mAdapterCallback.callBack(orderReleaseLine.getShipmentId(), orderReleaseLine.getEnRouteStatus()));
        // Matches the line's delivery ticket id, shipment id and mFrom together. Grouping by
        // delivery_ticket_id keeps one row per ticket, so a ticket stored as several item rows
        // still appears once.
        List<DeliveryTicket> deliveryTicketList = Select.from(DeliveryTicket.class)
                .where(Condition.prop("delivery_ticket_id").eq(orderReleaseLine.getDeliveryTicket())
                        , Condition.prop("shipment_id").eq(orderReleaseLine.getShipmentId())
                        , Condition.prop("type").eq(mFrom))
                .groupBy("delivery_ticket_id").list();
        // A new inner adapter and layout manager are made on every bind, replacing whatever a
        // recycled holder showed before.
        DeliveryTicketAdapter deliveryTicketAdapter =
                new DeliveryTicketAdapter(deliveryTicketList, mContext);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        viewHolder.deliveryTicketView.setLayoutManager(linearLayoutManager);
        viewHolder.deliveryTicketView.setAdapter(deliveryTicketAdapter);

    }

    @Override
    public int getItemCount() {
        return enRouteList.size();
    }

    class EnRouteViewHolder extends RecyclerView.ViewHolder {

        TextView shipmentId;
        TextView shipmentDate;
        RecyclerView deliveryTicketView;

        EnRouteViewHolder(@NonNull View view) {
            super(view);
            shipmentId = (TextView) view.findViewById(R.id.txt_shipment_id);
            shipmentDate = (TextView) view.findViewById(R.id.txt_shipment__date);
            deliveryTicketView = (RecyclerView) view.findViewById(R.id.view_delivery_ticket);
        }
    }

    /**
     * Lists the tickets found for one order release line. It runs its own query per ticket to fill
     * that ticket's nested item list.
     */
    class DeliveryTicketAdapter extends RecyclerView.Adapter<DeliveryTicketAdapter.DeliveryTicketHolder> {
        List<DeliveryTicket> mDeliveryTicketList;
        Context context;

        DeliveryTicketAdapter(List<DeliveryTicket> mDeliveryTicketList, Context context) {
            this.mDeliveryTicketList = mDeliveryTicketList;
            this.context = context;
        }

        @NonNull
        @Override
        public DeliveryTicketHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_delivery_ticket, viewGroup, false);
            return new DeliveryTicketHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final DeliveryTicketHolder holder, int i) {
            final DeliveryTicket deliveryTicket = mDeliveryTicketList.get(i);
            // There is no space after the colon, so id 1234 is shown as "DT ID:1234".
            String deliveryId = "DT ID:" + deliveryTicket.getDeliveryTicketId();
            holder.deliveryTicketIdTv.setText(deliveryId);
            // Filters only by ticket id, not by shipment or type. Grouping by item_id leaves one
            // row per distinct item on the ticket.
            List<DeliveryTicket> newDeliveryTicketList = Select.from(DeliveryTicket.class)
                    .where(Condition.prop("delivery_ticket_id").eq(deliveryTicket.getDeliveryTicketId()))
                    .groupBy("item_id")
                    .list();
            DeliveryItemAdapter deliveryItemAdapter = new DeliveryItemAdapter(newDeliveryTicketList, context);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            holder.deliveryItemView.setLayoutManager(linearLayoutManager);
            holder.deliveryItemView.setAdapter(deliveryItemAdapter);
        }

        @Override
        public int getItemCount() {
            return mDeliveryTicketList.size();
        }

        class DeliveryTicketHolder extends RecyclerView.ViewHolder {
            RecyclerView deliveryItemView;
            TextView deliveryTicketIdTv;

            DeliveryTicketHolder(@NonNull View view) {
                super(view);
                deliveryItemView = (RecyclerView) view.findViewById(R.id.recycle_view_item_delivery_ticket);
                deliveryTicketIdTv = (TextView) view.findViewById(R.id.txt_dt_value);
            }
        }
    }

    /**
     * Shows one line per item row passed in, with no further queries.
     */
    class DeliveryItemAdapter extends RecyclerView.Adapter<DeliveryItemViewHolder> {

        List<DeliveryTicket> mDeliveryTickets;
        Context mContext;

        DeliveryItemAdapter(List<DeliveryTicket> mDeliveryTickets, Context context) {
            this.mDeliveryTickets = mDeliveryTickets;
            this.mContext = context;
        }

        @NonNull
        @Override
        public DeliveryItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_delivery_ticket, viewGroup, false);
            return new DeliveryItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeliveryItemViewHolder holder, int i) {
            DeliveryTicket deliveryTickets = mDeliveryTickets.get(i);

            // Part number and description joined by one space, e.g. "P-100" and "Barite" give
            // "P-100 Barite".
            String itemName = deliveryTickets.getItemPartNumber() + " " + deliveryTickets.getItemDescription();
            holder.itemNameTv.setText(itemName);

            // This is the model's item count, returned as a String, not the adapter's
            // getItemCount.
            String count = deliveryTickets.getItemCount();
            holder.countTextView.setText(count);

            String uom = deliveryTickets.getUom();
            holder.uomTextView.setText(uom);
        }

        @Override
        public int getItemCount() {
            return mDeliveryTickets.size();
        }
    }

    /**
     * Declared on the outer class rather than inside DeliveryItemAdapter, which is the only
     * adapter that creates it.
     */
    class DeliveryItemViewHolder extends RecyclerView.ViewHolder {
        TextView itemNameTv;
        TextView countTextView;
        TextView uomTextView;

        DeliveryItemViewHolder(@NonNull View itemView) {
            super(itemView);
            itemNameTv = (TextView) itemView.findViewById(R.id.item_text_view);
            countTextView = (TextView) itemView.findViewById(R.id.count_text_view);
            uomTextView = (TextView) itemView.findViewById(R.id.uom_text_view);
        }
    }
}
