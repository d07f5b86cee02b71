/*
 * Lists delivery ticket rows by item. Each row shows an item's part number and description, with a
 * nested list of every ticket row sharing that item id. Binding a row looks up those rows with
 * DeliveryTicket.find and gives them to a new EnRouteItemInnerAdapter. That inner adapter shows
 * count, unit, ETA and an underlined ticket id whose tap reports the shipment and status through
 * AdapterCallback. The inner adapter is Filterable: filtering narrows its rows by item description
 * and tells the context through UpdateItemListener.
 */
package com.galvirix.ilm.newpark.mud_engineer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DeliveryTicket;
import com.galvirix.ilm.newpark.mud_engineer.activities.AdapterCallback;

import java.util.ArrayList;
import java.util.List;

public class EnRouteByItemAdapter extends RecyclerView.Adapter<EnRouteByItemAdapter.EnRouteItemViewHolder> {

    private List<DeliveryTicket> deliveryTicketList;
    private Context context;
    private UpdateItemListener updateItemListener;
    private AdapterCallback mAdapterCallback;
    /**
     * Reassigned on every outer bind, so it holds only the inner adapter of the row bound most
     * recently, not one per row.
     */
    public EnRouteItemInnerAdapter enRouteItemInnerAdapter;

    public EnRouteByItemAdapter(List<DeliveryTicket> deliveryTicketList, Context context) {
        this.deliveryTicketList = deliveryTicketList;
        this.context = context;
        // The context must implement both UpdateItemListener and AdapterCallback, or these casts
        // throw ClassCastException in the constructor.
        updateItemListener = (UpdateItemListener) context;
        mAdapterCallback = (AdapterCallback) context;
    }

    @Override
    public @NonNull
    EnRouteItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.by_item_structure, viewGroup, false);
        return new EnRouteItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EnRouteItemViewHolder viewHolder, int i) {
        DeliveryTicket deliveryTicket = deliveryTicketList.get(i);
        String itemName = deliveryTicket.getItemPartNumber() + " " + deliveryTicket.getItemDescription();
        viewHolder.itemNo.setText(itemName);
        String itemId = deliveryTicket.getItemId();

        // Fetches every ticket row for this item, across all tickets and shipments, so one item
        // can list several deliveries.
        List<DeliveryTicket> deliveryTickets = DeliveryTicket.find(DeliveryTicket.class, "item_id=?", itemId);

        enRouteItemInnerAdapter = new EnRouteItemInnerAdapter(deliveryTickets);
        // The layout manager gets the application context instead of the activity context.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context.getApplicationContext());
        viewHolder.recyclerView.setLayoutManager(linearLayoutManager);
        viewHolder.recyclerView.setAdapter(enRouteItemInnerAdapter);
    }

    @Override
    public int getItemCount() {
        return deliveryTicketList.size();
    }

    class EnRouteItemViewHolder extends RecyclerView.ViewHolder {

        TextView itemNo;
        RecyclerView recyclerView;

        EnRouteItemViewHolder(@NonNull View itemView) {
            super(itemView);
            itemNo = itemView.findViewById(R.id.item_no);
            recyclerView = itemView.findViewById(R.id.rv_inner_by_item);
        }
    }

    /**
     * mDeliveryTicketList is what is displayed; originalDeliveryTicketList keeps the full list so
     * filtering can always be undone.
     */
    public class EnRouteItemInnerAdapter extends RecyclerView.Adapter<EnRouteItemInnerAdapter.EnRouteItemInnerViewHolder> implements Filterable {

        ItemFilter itemFilter;
        List<DeliveryTicket> mDeliveryTicketList;
        List<DeliveryTicket> originalDeliveryTicketList;

        EnRouteItemInnerAdapter(List<DeliveryTicket> mDeliveryTicketList) {
            this.mDeliveryTicketList = mDeliveryTicketList;
            // Both fields start as the same list. Only publishResults points mDeliveryTicketList
            // elsewhere.
            originalDeliveryTicketList = mDeliveryTicketList;
        }

        @Override
        public @NonNull
        EnRouteItemInnerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.by_item_inner_structure, viewGroup, false);
            return new EnRouteItemInnerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EnRouteItemInnerViewHolder enRouteItemInnerViewHolder, int i) {
            final DeliveryTicket deliveryTicket = mDeliveryTicketList.get(i);
            enRouteItemInnerViewHolder.count.setText(deliveryTicket.getItemCount());
            enRouteItemInnerViewHolder.uom.setText(deliveryTicket.getUom());
            enRouteItemInnerViewHolder.eta.setText(deliveryTicket.getETA());

            // The span length comes from the ticket id, so the id must be non-null.
            String textUnderline = deliveryTicket.getDeliveryTicketId();
            SpannableString spannableString = new SpannableString(textUnderline);
            spannableString.setSpan(new UnderlineSpan(), 0, textUnderline.length(), 0);

            enRouteItemInnerViewHolder.dtId.setText(spannableString);
            // The tap reports the ticket's shipment id and status, not the underlined ticket id.
            enRouteItemInnerViewHolder.dtId.setOnClickListener(v ->
                    mAdapterCallback.callBack(deliveryTicket.getShipmentId(), deliveryTicket.getEnRouteStatus()));
        }

        @Override
        public int getItemCount() {
            Log.e("EnrouteItems in filter", "" + mDeliveryTicketList);
            return mDeliveryTicketList.size();
        }

        @Override
        public Filter getFilter() {
            // Created lazily and then reused, so every getFilter call returns the same ItemFilter.
            if (itemFilter == null) {
                itemFilter = new ItemFilter();
            }
            return itemFilter;
        }

        public class ItemFilter extends Filter {

            /**
             * Overwritten at the start of each filtering pass and not read elsewhere in this
             * class.
             */
            CharSequence selectedItem;

            @Override
            protected FilterResults performFiltering(CharSequence selectedItem) {
                // Filter runs this method off the UI thread and publishResults on it, which is
                // handed the constraint that matches its results.
                this.selectedItem = selectedItem;
                FilterResults filterResults = new FilterResults();
                // A null or empty constraint falls through to the else branch, which restores the
                // full list.
                if (selectedItem != null && selectedItem.length() > 0) {
                    List<DeliveryTicket> deliveryTickets = new ArrayList<>();
                    // Always filter from the full list so a new selection isn't limited by the previous one
                    for (int i = 0; i < originalDeliveryTicketList.size(); i++) {
                        // Both sides are uppercased, so the match ignores case, e.g. "bar" matches
                        // "Barite" because "BARITE" contains "BAR".
                        if (originalDeliveryTicketList.get(i).getItemDescription().toUpperCase().contains(selectedItem.toString().toUpperCase())) {
                            deliveryTickets.add(originalDeliveryTicketList.get(i));
                        }
                    }
                    filterResults.count = deliveryTickets.size();
                    filterResults.values = deliveryTickets;
                } else {
                    // With no constraint, the full list itself is published, not a copy.
                    filterResults.count = originalDeliveryTicketList.size();
                    filterResults.values = originalDeliveryTicketList;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast is unchecked. It holds because performFiltering only ever stores a
                // List<DeliveryTicket> in values.
                mDeliveryTicketList = (List<DeliveryTicket>) filterResults.values;
                notifyDataSetChanged();
                // The listener hears of the change after the list is swapped and the refresh is
                // requested.
                updateItemListener.OnItemUpdated(charSequence);
            }
        }

        class EnRouteItemInnerViewHolder extends RecyclerView.ViewHolder {

            TextView dtId;
            TextView count;
            TextView uom;
            TextView eta;
            LinearLayout itemBgLayout;

            EnRouteItemInnerViewHolder(@NonNull View itemView) {
                super(itemView);
                dtId = itemView.findViewById(R.id.item_dt_id);
                count = itemView.findViewById(R.id.item_count);
                uom = itemView.findViewById(R.id.item_uom);
                eta = itemView.findViewById(R.id.item_eta);
                itemBgLayout = itemView.findViewById(R.id.item_structure_layout);
            }
        }
    }

    /**
     * Implemented by the hosting context. It receives the constraint after each filter result is
     * published.
     */
    public interface UpdateItemListener {
        void OnItemUpdated(CharSequence itemName);
    }
}
