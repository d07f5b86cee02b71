/*
 * Shows the delivery tickets that match the host activity's intent extras "type" and
 * "en_route_status" as an expandable list, with one group per delivery ticket id. onCreateView
 * runs one grouped query and hands the rows to DTExpandableViewAdapter. Each group row shows the
 * ticket id and an up or down arrow. Its single child panel shows the shipment id, the ETA and a
 * nested RecyclerView of the ticket's lines, which a second query loads. Tapping the underlined
 * shipment id passes the shipment id and en-route status to the host activity through
 * AdapterCallback, so the host must implement that interface.
 */
package com.galvirix.ilm.newpark.mud_engineer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DeliveryTicket;
import com.galvirix.ilm.newpark.mud_engineer.activities.AdapterCallback;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

public class ByDTExpandFragment extends Fragment {

    ExpandableListView dtExpandableView;
    DTExpandableViewAdapter dtRecyclerAdapter;
    /**
     * Set by the adapter's constructor from its context; the click handlers of the child views
     * read it.
     */
    private AdapterCallback mAdapterCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_by_dtexpand,
                container, false);

        // Both conditions come from the launching activity's intent, and the status column is
        // compared with a fixed prefix prepended to the extra. groupBy collapses rows that share a
        // delivery ticket id into one row, and each such row becomes one group.
        List<DeliveryTicket> deliveryTicketList = Select.from(DeliveryTicket.class)
                .where(Condition.prop("type").eq(getActivity().getIntent().getStringExtra("type")),
                        Condition.prop("en_route_status").eq("NRCORP." + getActivity().getIntent().getStringExtra("en_route_status")))
                .groupBy("delivery_ticket_id")
                .list();

        dtExpandableView=rootView.findViewById(R.id.dt_expand);
        // Null removes the list's built-in expand indicator, because getGroupView draws its own
        // arrow.
        dtExpandableView.setGroupIndicator(null);
        dtRecyclerAdapter=new DTExpandableViewAdapter(getContext(),deliveryTicketList);
        dtExpandableView.setAdapter(dtRecyclerAdapter);

        return rootView;
    }

    /**
     * Backs the list with one group per grouped row and exactly one child per group; getGroup and
     * getChild both return the ticket at the group position.
     */
    class DTExpandableViewAdapter extends BaseExpandableListAdapter {

        List<DeliveryTicket> deliveryTicketList;
        private Context mContext;

        DTExpandableViewAdapter(Context context, List<DeliveryTicket> deliveryTicketList) {
            this.mContext = context;
            this.deliveryTicketList = deliveryTicketList;
            // The context must be the host activity and must implement AdapterCallback; otherwise
            // this cast throws ClassCastException while onCreateView builds the adapter.
            mAdapterCallback = ((AdapterCallback) mContext);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return deliveryTicketList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return deliveryTicketList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every group and child reports id 0 and hasStableIds returns false, so the list does
            // not use these ids to tell rows apart.
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the passed-in view is not reused. A null
            // ticket id leaves the text view with its layout default.
            View rView = LayoutInflater.from(getContext()).inflate(R.layout.by_dt_expa_group_structure, viewGroup, false);
            TextView eta = rView.findViewById(R.id.dt_id_tv);
            DeliveryTicket deliveryTicket = deliveryTicketList.get(groupPosition);
            if(deliveryTicket.getDeliveryTicketId()!=null){
                eta.setText(deliveryTicket.getDeliveryTicketId());
            }
            ImageView childIndicator = rView.findViewById(R.id.child_indicator);
            childIndicator.setVisibility(View.VISIBLE);
            // b is the expanded flag: the up arrow shows while the group is open and the down
            // arrow while it is closed.
            if (b) {
                childIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_uparrow));
            } else {
                childIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_downarrow));
            }
            return rView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each ticket group has a single child panel that holds all of its details.
            return 1;
        }

        @Override
        public Object getChild(int i, int i1) {
            return deliveryTicketList.get(i);
        }

        @Override
        public long getChildId(int i, int i1) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getChildView(int i, final int i1, boolean b, View view, ViewGroup viewGroup) {

            View rView = LayoutInflater.from(getContext())
                    .inflate(R.layout.by_dt_expa_child_structure, viewGroup, false);

            TextView shipmentIdTV = rView.findViewById(R.id.txt_shipment_id);
            TextView eta = rView.findViewById(R.id.txt_shipment__date);
            final DeliveryTicket deliveryTicket = deliveryTicketList.get(i);
            String shipmentId = deliveryTicket.getShipmentId();
            // The whole shipment id is underlined to mark it as tappable; the tap hands the
            // shipment id and en-route status of this group's ticket to the host.
            SpannableString content = new SpannableString(shipmentId);
            content.setSpan(new UnderlineSpan(), 0, shipmentId.length(), 0);
            shipmentIdTV.setText(content);
            shipmentIdTV.setOnClickListener(v -> {
                mAdapterCallback.callBack(deliveryTicket.getShipmentId(), deliveryTicket.getEnRouteStatus());
            });
            if(deliveryTicket.getETA()!=null){
                eta.setText(deliveryTicket.getETA());
            }
            // The nested list holds the lines of this ticket of the shipment.
            List<DeliveryTicket> deliveryTicketList = DeliveryTicket.find(DeliveryTicket.class,
                    "shipment_id=? and delivery_ticket_id=?", deliveryTicket.getShipmentId(), deliveryTicket.getDeliveryTicketId());
            // This query result is a new local list for every child view and shadows the adapter's
            // deliveryTicketList field. It is selected only by shipment and ticket id, not by type
            // or status.
            RecyclerView deliveryTicketRV = rView.findViewById(R.id.view_delivery_ticket);
            DeliveryTicketAdapter deliveryTicketAdapter = new DeliveryTicketAdapter(deliveryTicketList);
            // A new layout manager and nested adapter are created each time the child view is
            // built; setHasFixedSize tells the RecyclerView its own size does not depend on the
            // adapter's contents.
            deliveryTicketRV.setHasFixedSize(true);
            deliveryTicketRV.setLayoutManager(new LinearLayoutManager(getContext()));
            deliveryTicketRV.setAdapter(deliveryTicketAdapter);
            return rView;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return false;
        }

        /**
         * Lists the rows of one shipment and ticket pair, one line each with item text, count and
         * unit of measure.
         */
        class DeliveryTicketAdapter extends RecyclerView.Adapter<DeliveryTicketAdapter.DeliveryTicketHolder> {
            List<DeliveryTicket> mDeliveryTicketList;

            DeliveryTicketAdapter(List<DeliveryTicket> deliveryTicketList) {
                this.mDeliveryTicketList = deliveryTicketList;
            }

            @NonNull
            @Override
            public DeliveryTicketHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_delivery_ticket, parent, false);
                return new DeliveryTicketHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull DeliveryTicketHolder holder, int position) {
                DeliveryTicket deliveryTicket = mDeliveryTicketList.get(position);
                if (deliveryTicket.getItemName() != null) {
                    holder.item.setText(deliveryTicket.getItemDescription());
                }

                // Count and unit of measure are set only when non-null; otherwise the view keeps
                // whatever text it already has.
                if (deliveryTicket.getItemCount() != null) {
                    holder.count.setText(deliveryTicket.getItemCount());
                }

                if (deliveryTicket.getUom() != null) {
                    holder.uom.setText(deliveryTicket.getUom());
                }
            }

            @Override
            public int getItemCount() {
                return mDeliveryTicketList.size();
            }

            class DeliveryTicketHolder extends RecyclerView.ViewHolder {
                TextView item;
                TextView count;
                TextView uom;

                public DeliveryTicketHolder(@NonNull View itemView) {
                    super(itemView);
                    item = itemView.findViewById(R.id.item_text_view);
                    count = itemView.findViewById(R.id.count_text_view);
                    uom = itemView.findViewById(R.id.uom_text_view);
                }
            }
        }
    }
}
