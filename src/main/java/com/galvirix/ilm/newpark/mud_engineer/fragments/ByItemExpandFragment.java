/*
 * Shows delivery tickets grouped by item, filtered by the host activity's intent extras "type" and
 * "en_route_status", and lets a spinner narrow each item's ticket list by item description.
 * onCreateView runs one query grouped by item id, and those rows feed both the spinner entries and
 * the groups of ItemExpandableView. Expanding a group builds a child panel whose RecyclerView,
 * through EnRouteItemInnerAdapter, lists every matching row for that item with ticket id, count,
 * unit of measure and ETA. A spinner selection runs ItemFilter on the inner adapter, replaces its
 * rows and tells the host through UpdateItemListener. A tap on a ticket id calls AdapterCallback,
 * so the host must implement both interfaces.
 */
package com.galvirix.ilm.newpark.mud_engineer.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DeliveryTicket;
import com.galvirix.ilm.newpark.mud_engineer.activities.AdapterCallback;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * Root fragment for the MUD Engineer "By Item" expandable view.
 * The shipments are grouped by item.
 *
 * @see ByItemExpandFragment.ItemExpandableView
 * @see ByItemExpandFragment.ItemExpandableView.EnRouteItemInnerAdapter
 */
public class ByItemExpandFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    ExpandableListView itemExpandableView;
    /**
     * Rebuilt by setAdapter; onItemSelected reaches the inner list adapter through this field.
     */
    ItemExpandableView itemRecyclerAdapter;
    /**
     * Assigned by the ItemExpandableView constructor from the host context and read by the ticket
     * id click handlers.
     */
    private AdapterCallback mAdapterCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_by_item_expand, container, false);
        // Gives one row per item id among rows whose type matches the "type" extra and whose
        // status equals a fixed prefix followed by the "en_route_status" extra.
        List<DeliveryTicket> groupedList = Select.from(DeliveryTicket.class).where(
                Condition.prop("type").eq(getActivity().getIntent().getStringExtra("type")),
                Condition.prop("en_route_status").eq("NRCORP." + getActivity().getIntent().getStringExtra("en_route_status"))
        ).groupBy("item_id").list();

        Spinner spinner = rootView.findViewById(R.id.item_spinner);
        //create a list of items for the spinner.
        List<String> items = new ArrayList<>();
        // Position 0 is a placeholder label. ItemFilter treats exactly this text as "show all
        // rows", so the two strings must stay identical.
        items.add("Select Item");
        // Rows without a description add no spinner entry, so spinner positions do not line up
        // with group positions.
        for (DeliveryTicket deliveryTicket : groupedList) {
            if (deliveryTicket.getItemDescription() != null) {
                items.add(deliveryTicket.getItemDescription());
            }
        }
        spinner.getBackground().setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
        // onItemSelected dereferences itemRecyclerAdapter, which setAdapter creates further down
        // in this method. The spinner reports its first selection, the placeholder, only once the
        // view is laid out after onCreateView returns.
        spinner.setOnItemSelectedListener(this);
        //create an adapter to describe how the items are displayed.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, items);
        //set the spinners adapter to the previously created one.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        itemExpandableView = rootView.findViewById(R.id.item_expand);
        itemExpandableView.setGroupIndicator(null);
        setAdapter(groupedList);

        return rootView;
    }

    /**
     * Replaces the expandable list's adapter with a new one for the given rows. This also replaces
     * the inner adapter that spinner selections filter.
     */
    public void setAdapter(List<DeliveryTicket> groupedList) {
        itemRecyclerAdapter = new ItemExpandableView(getContext(), groupedList);
        itemExpandableView.setAdapter(itemRecyclerAdapter);
    }


    /**
     * Filter the list in the By Item view based on the item selected in the {@link Spinner}.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        String selectedItem = String.valueOf(adapterView.getItemAtPosition(position));
        // The filter acts on whichever adapter enRouteItemInnerAdapter holds at that moment: the
        // one the constructor built from the grouped rows until a child panel is created, then the
        // one of the most recently created panel. Filter runs performFiltering off the UI thread
        // and publishes the results back on it.
        itemRecyclerAdapter.enRouteItemInnerAdapter.getFilter().filter(selectedItem);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Notifies the host of the item selected in the {@link Spinner} once the list has been filtered.
     */
    public interface UpdateItemListener {
        /**
         * Called from ItemFilter.publishResults on the UI thread, with the spinner text that was
         * filtered on, after the inner list has been replaced.
         */
        public void OnItemUpdated(CharSequence selectedItem);
    }

    /**
     * Shows one group per grouped item row, each with exactly one child panel whose RecyclerView
     * lists that item's rows.
     */
    class ItemExpandableView extends BaseExpandableListAdapter {
        List<DeliveryTicket> deliveryTicketList;
        EnRouteItemInnerAdapter enRouteItemInnerAdapter;
        private Context mContext;
        private UpdateItemListener updateItemListener;

        ItemExpandableView(Context context, List<DeliveryTicket> deliveryTicketList) {
            this.mContext = context;
            this.deliveryTicketList = deliveryTicketList;
            // The host context must implement both UpdateItemListener and AdapterCallback;
            // otherwise either cast throws ClassCastException.
            this.updateItemListener = (UpdateItemListener) mContext;
            mAdapterCallback = ((AdapterCallback) mContext);
            // This starting inner adapter covers the grouped rows; each call to getChildView
            // replaces it.
            this.enRouteItemInnerAdapter = new EnRouteItemInnerAdapter(deliveryTicketList);
        }

        @Override
        public int getGroupCount() {
            return deliveryTicketList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return deliveryTicketList.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View rView = LayoutInflater.from(getContext()).inflate(R.layout.by_item_expa_group_structure, parent, false);
            TextView itemName = rView.findViewById(R.id.item_name_tv);
            DeliveryTicket deliveryTicket = deliveryTicketList.get(groupPosition);
            StringBuilder name = new StringBuilder();
            //Combine the item part number and description into a single string
            if (deliveryTicket.getItemPartNumber() != null && deliveryTicket.getItemDescription() != null) {
                name.append(deliveryTicket.getItemPartNumber());
                name.append(" ");
                name.append(deliveryTicket.getItemDescription());
            } else if (deliveryTicket.getItemDescription() != null) {
                name.append(deliveryTicket.getItemDescription());
            } else if (deliveryTicket.getItemPartNumber() != null) {
                name.append(deliveryTicket.getItemPartNumber());
            }

            itemName.setText(name.toString());
            ImageView childIndicator = rView.findViewById(R.id.child_indicator);
            childIndicator.setVisibility(View.VISIBLE);
            // The up arrow shows while the group is open and the down arrow while it is closed.
            if (isExpanded) {
                childIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_uparrow));
            } else {
                childIndicator.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_downarrow));
            }
            return rView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // No child object is exposed, because getChildView loads the panel's data itself.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View rView = LayoutInflater.from(getContext()).inflate(R.layout.by_item_expa_child_structure, parent, false);
            RecyclerView recyclerView = rView.findViewById(R.id.rv_inner_by_item);
            // Rows are reloaded by item id with the same type and status conditions as the groups,
            // so the nested list covers only the item's rows shown on this screen.
            List<DeliveryTicket> deliveryTicketList = Select.from(DeliveryTicket.class).where(
                    Condition.prop("item_id").eq(this.deliveryTicketList.get(groupPosition).getItemId()),
                    Condition.prop("type").eq(getActivity().getIntent().getStringExtra("type")),
                    Condition.prop("en_route_status").eq("NRCORP." + getActivity().getIntent().getStringExtra("en_route_status"))
            ).list();
            // Each child view gets its own adapter over a new query, and the field keeps only the
            // latest one.
            enRouteItemInnerAdapter = new EnRouteItemInnerAdapter(deliveryTicketList);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(enRouteItemInnerAdapter);
            return rView;

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Shipments from the selected item are listed here.
         *
         * @see ByItemExpandFragment
         */
        public class EnRouteItemInnerAdapter extends RecyclerView.Adapter<EnRouteItemInnerAdapter.EnRouteItemInnerViewHolder>
                implements Filterable {
            ItemFilter itemFilter;
            List<DeliveryTicket> mDeliveryTicketList;
            List<DeliveryTicket> originalDeliveryTicketList;

            /**
             * Both lists start as the same reference. Filtering only ever reassigns
             * mDeliveryTicketList, so originalDeliveryTicketList keeps the unfiltered rows for
             * later filter passes.
             */
            EnRouteItemInnerAdapter(List<DeliveryTicket> deliveryTicketList) {
                this.mDeliveryTicketList = deliveryTicketList;
                this.originalDeliveryTicketList = deliveryTicketList;
            }

            @NonNull
            @Override
            public EnRouteItemInnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.by_item_inner_structure, parent, false);
                return new EnRouteItemInnerViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull EnRouteItemInnerViewHolder holder, int position) {
                // Any exception while binding is printed and the row's id and click handler are
                // cleared. Other fields set before the failure stay: a null ticket id leaves count,
                // uom and ETA shown but no id.
                try {
                    DeliveryTicket deliveryTicket = mDeliveryTicketList.get(position);
                    holder.count.setText(deliveryTicket.getItemCount());
                    holder.uom.setText(deliveryTicket.getUom());
                    holder.eta.setText(deliveryTicket.getETA());
                    String dtId = deliveryTicket.getDeliveryTicketId();
                    // The ticket id is underlined to mark it as tappable; a tap passes this row's
                    // shipment id and en-route status to the host.
                    SpannableString content = new SpannableString(dtId);
                    content.setSpan(new UnderlineSpan(), 0, dtId.length(), 0);
                    holder.dtId.setText(content);

                    holder.dtId.setOnClickListener(v -> {
                                mAdapterCallback.callBack(deliveryTicket.getShipmentId(), deliveryTicket.getEnRouteStatus());

                            }
                    );
                } catch (Exception e) {
                    holder.dtId.setText(null);
                    holder.dtId.setOnClickListener(null);
                    e.printStackTrace();
                }

            }

            @Override
            public int getItemCount() {
                return mDeliveryTicketList.size();
            }

            @Override
            public Filter getFilter() {
                // Created lazily once per inner adapter and then reused, so its selectedItem field
                // holds the constraint of the last pass.
                if (itemFilter == null) {
                    itemFilter = new ItemFilter();
                }
                return itemFilter;
            }

            class EnRouteItemInnerViewHolder extends RecyclerView.ViewHolder {
                TextView dtId;
                TextView count;
                TextView uom;
                TextView eta;
                LinearLayout itemBgLayout;

                public EnRouteItemInnerViewHolder(@NonNull View itemView) {
                    super(itemView);
                    dtId = itemView.findViewById(R.id.item_dt_id);
                    count = itemView.findViewById(R.id.item_count);
                    uom = itemView.findViewById(R.id.item_uom);
                    eta = itemView.findViewById(R.id.item_eta);
                    itemBgLayout = itemView.findViewById(R.id.item_structure_layout);
                }
            }

            /**
             * Filter the items based on the selected item in the {@link Spinner}.
             */
            public class ItemFilter extends Filter {
                CharSequence selectedItem;

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Kept in a field because publishResults reports it to the host after
                    // filtering.
                    selectedItem = charSequence;
                    FilterResults results = new FilterResults();
                    // Does a case-insensitive substring match on the description. Example: the
                    // constraint "Barite" becomes "BARITE" and keeps a row described "barite
                    // bulk", because "BARITE BULK" contains it. Rows with a null description are
                    // dropped.
                    if (charSequence != null && charSequence.length() > 0) {
                        List<DeliveryTicket> list = new ArrayList<DeliveryTicket>();
                        for (int i = 0; i < originalDeliveryTicketList.size(); i++) {
                            String description = originalDeliveryTicketList.get(i).getItemDescription();
                            if (description != null && description.toUpperCase().contains(charSequence.toString().toUpperCase())) {
                                list.add(originalDeliveryTicketList.get(i));
                            }
                        }
                        // set the Filtered result to return
                        results.count = list.size();
                        results.values = list;
                    } else {
                        // An empty or null constraint restores the full original list.
                        results.count = originalDeliveryTicketList.size();
                        results.values = originalDeliveryTicketList;
                    }
                    // The placeholder entry also shows every row, and it overrides the substring
                    // result computed above.
                    if (selectedItem.equals("Select Item")) {
                        results.count = originalDeliveryTicketList.size();
                        results.values = originalDeliveryTicketList;
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Swaps in the filtered list or the original one and redraws the rows; the
                    // listener then learns which spinner text was applied.
                    mDeliveryTicketList = (List<DeliveryTicket>) filterResults.values;
                    notifyDataSetChanged();
                    updateItemListener.OnItemUpdated(selectedItem);
                }
            }

        }


    }
}
