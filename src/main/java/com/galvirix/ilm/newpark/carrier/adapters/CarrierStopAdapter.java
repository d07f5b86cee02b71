/*
 * Shows a shipment's stops as an expandable list in which each stop is one group row that owns
 * exactly one child row. Group rows show the stop number, name, distance from the previous stop
 * and estimated arrival, and the child row offers an address popup and a contacts strip. Both row
 * builders look up the stop's Location by its location gid. The contacts are queried by the same
 * gid when the call area is tapped. The nested StopContactAdapter fills that strip and starts SMS
 * and dialer screens through the outer context, and the dialog field is shared by the address
 * popup and its own button handlers.
 */
package com.galvirix.ilm.newpark.carrier.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;

import java.util.ArrayList;
import java.util.List;

public class CarrierStopAdapter extends BaseExpandableListAdapter {

    /**
     * The most recent address popup. The popup's click handlers read this field only when they are
     * clicked, so they dismiss whichever popup initiatePopupWindow created last.
     */
    private android.app.AlertDialog dialog;
    private Location loc;
    private Context context;
    private List<ShipmentStop> mShipmentStopList;
    private final LayoutInflater layoutInflater;
    /**
     * Kept so that a tap in a child row can mark that child as selected before its contacts are
     * shown.
     */
    private final ExpandableListView listView;

    /**
     * Holds the stop list by reference, and every bind reads rows from it by position.
     */
    public CarrierStopAdapter(Context context, List<ShipmentStop> shipmentStopList, ExpandableListView listView) {
        this.context = context;
        this.listView = listView;
        this.mShipmentStopList = shipmentStopList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return mShipmentStopList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each stop has exactly one child row, which holds its address, contacts and call
        // controls.
        return 1;
    }

    /**
     * Item objects and ids are not used: rows are built straight from mShipmentStopList by
     * position, and the constant 0 ids match hasStableIds returning false.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh group layout is inflated on every call, and convertView is not reused.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_shipment_stops_carrier_group, parent, false);

        TextView stopNumberTextView = convertView.findViewById(R.id.stop_number_tv);
        TextView stopNameTextView = convertView.findViewById(R.id.stop_name_tv);
        TextView distanceTextView = convertView.findViewById(R.id.distance_from_current_location);
        TextView timeTextView = convertView.findViewById(R.id.time);

        ShipmentStop shipmentStop = mShipmentStopList.get(groupPosition);
        // A matching Location row is required, because get(0) throws IndexOutOfBoundsException
        // when the query finds none. Only the first match is used.
        List<Location> locationList = Location.find(Location.class, "location_gid=?", shipmentStop.getLocationGid());
        Location location = locationList.get(0);

        // Stop numbers start at 1, so group position 0 shows "1".
        stopNumberTextView.setText("" + (groupPosition + 1));
        // The visited flag is a string, compared case-insensitively with "true", and it must not
        // be null. A visited stop gets a green circle behind its number.
        if (shipmentStop.getIsVisited().equalsIgnoreCase("true")) {
            stopNumberTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.inner_circle_shape_green));
        }

        stopNameTextView.setText(location.getLocationName());
        distanceTextView.setText(shipmentStop.getDistFromPrevStop() + "");
        // The estimated arrival must be a numeric string: it is parsed as a long, and
        // SessionManager formats it into a date line and a time line. When it is null or empty,
        // the time text keeps its inflated value and the icon view is hidden.
        if (shipmentStop.getEstimatedArrival()!=null && shipmentStop.getEstimatedArrival().length()>0) {
            String date=SessionManager.getInstance(context).getDate(Long.valueOf(shipmentStop.getEstimatedArrival()));
            String time=SessionManager.getInstance(context).getTime(Long.valueOf(shipmentStop.getEstimatedArrival()));
            timeTextView.setText(date+"\n"+time);
        } else{
            convertView.findViewById(R.id.icon).setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ShipmentStop shipmentStop = mShipmentStopList.get(groupPosition);

        convertView = LayoutInflater.from(context).inflate(R.layout.shipment_stops_carrier_child_item, parent, false);
        // This is the same lookup as in the group row. The result is captured in a final local, so
        // each row's click handler keeps its own stop's location.
        List<Location> locationList = Location.find(Location.class, "location_gid=?", shipmentStop.getLocationGid());
        final Location stopLocation = locationList.get(0);
        loc = stopLocation;
        Log.e("CarrierStopAdapter", "location out" + loc);
        // Tapping the address area opens the popup for this row's stop.
        convertView.findViewById(R.id.address_layout).setOnClickListener(v -> {
            Log.e("CarrierStopAdapter", "location in" + stopLocation);
            initiatePopupWindow(stopLocation, shipmentStop);
        });


        // The contacts strip scrolls horizontally and gets its adapter only when the call area is
        // tapped.
        RecyclerView recyclerView = convertView.findViewById(R.id.home_screen_list_events_of_stop);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);


        convertView.findViewById(R.id.call_layout_child).setOnClickListener(view -> {
            // The child is marked selected in the list view before the contacts are loaded into
            // this row's strip.
            listView.setSelectedChild(groupPosition, childPosition, true);
            showContacts(recyclerView, shipmentStop);
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }


    /**
     * Loads the contacts whose location_id equals the stop's location gid. With at least one
     * contact, the strip is shown and given a new StopContactAdapter. With none, the strip is
     * hidden and a short toast says that no contacts are available.
     */
    private void showContacts(RecyclerView recyclerView, ShipmentStop shipmentStop) {
        List<ShipmentContact> shipmentContacts = ShipmentContact.find(ShipmentContact.class, "location_id=?", shipmentStop.getLocationGid());

        if (shipmentContacts.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            shipmentContacts = ShipmentContact.find(ShipmentContact.class, "location_id=?", shipmentStop.getLocationGid());
            recyclerView.setAdapter(new StopContactAdapter(shipmentContacts));
        } else {
            recyclerView.setVisibility(View.GONE);
            Toast.makeText(context, context.getResources().getString(R.string.no_contacts_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An inner, non-static adapter for one stop's contacts. It uses the outer context to build
     * dialogs and to start SMS and dialer activities.
     */
    class StopContactAdapter extends RecyclerView.Adapter<StopContactAdapter.ContactViewHolder> {

        private final List<ShipmentContact> contactDetails;

        public StopContactAdapter(List<ShipmentContact> contactDetails) {
            this.contactDetails = contactDetails;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_contacts_layout, parent, false);
            return new ContactViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            setSummaryDetails(holder, contactDetails.get(position));
        }

        private void setSummaryDetails(ContactViewHolder holder, final ShipmentContact contact) {
            // The two name parts are joined with a space, and a null part appears as the text
            // "null".
            holder.personName.setText(contact.getFirstName() + " " + contact.getLastName());
            holder.designation.setText(contact.getJobTitle());

            holder.smsIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An ACTION_VIEW intent with an sms: URI opens a messaging screen addressed to
                    // the first phone number, with an empty body.
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + contact.getPhoneNo1()));
                    smsIntent.putExtra("sms_body", "");
                    context.startActivity(smsIntent);
                }
            });

            // The arrival-alert button is hidden for every contact shown in this strip.
            holder.itemView.findViewById(R.id.button_stop_contact_arrivel_alert).setVisibility(View.GONE);

            holder.itemView.findViewById(R.id.call_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final List<String> phoneNumberList = new ArrayList<>();
                    // A chooser is shown only when the second number is non-empty. It also lists
                    // the first number if that one is non-empty, the first entry is preselected,
                    // and picking an entry passes that number to startCall. Otherwise the first
                    // number goes straight to startCall. Example: numbers "" and "B" give a
                    // one-entry chooser holding "B".
                    if (contact.getPhoneNo2() != null && !contact.getPhoneNo2().equalsIgnoreCase("")) {
                        if (contact.getPhoneNo1() != null && !contact.getPhoneNo1().equalsIgnoreCase("")) {
                            phoneNumberList.add(contact.getPhoneNo1());
                        }
                        if (contact.getPhoneNo2() != null && !contact.getPhoneNo2().equalsIgnoreCase("")) {
                            phoneNumberList.add(contact.getPhoneNo2());
                        }
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setTitle(R.string.msg_select_no_to_call);
                        final String[] phoneNumber = phoneNumberList.toArray(
                                new String[phoneNumberList.size()]);
                        builder.setSingleChoiceItems(phoneNumber, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                startCall(phoneNumber[item]);
                                dialog.dismiss();
                            }
                        });
                        final android.support.v7.app.AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        startCall(contact.getPhoneNo1());
                    }
                }
            });
        }

        /**
         * Asks for confirmation first. The positive button opens the dialer with the number filled
         * in through ACTION_DIAL, which does not place the call itself. The negative button has no
         * listener and only closes the dialog.
         */
        private void startCall(final String phoneNumber) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setMessage(context.getResources().getString(R.string.msg_ask_for_call) + " " + phoneNumber + " ?");
            builder.setPositiveButton(context.getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                    context.startActivity(callIntent);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(context.getResources().getString(R.string.no), null);

            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public int getItemCount() {
            return contactDetails.size();
        }

        class ContactViewHolder extends RecyclerView.ViewHolder {
            private TextView personName;
            private TextView designation;
            private ImageView smsIv;

            ContactViewHolder(View itemView) {
                super(itemView);
                personName = itemView.findViewById(R.id.stop_contact_name);
                designation = itemView.findViewById(R.id.stop_contact_post);
                smsIv = itemView.findViewById(R.id.button_stop_contact_sms);
            }
        }
    }

    /**
     * Builds and shows the address popup for one stop and stores it in the dialog field, which the
     * popup's buttons dismiss.
     */
    private void initiatePopupWindow(Location location, ShipmentStop shipmentStop) {
        Log.e("CarrierStopAdapter", "location" + location);
        // Inflated with a null parent because the view is handed to the dialog rather than
        // attached to a layout here.
        View view = layoutInflater.inflate(R.layout.location_layout, null);
        LinearLayout okayLayout = view.findViewById(R.id.okBt);
        TextView nameTv = view.findViewById(R.id.nameTv);
        TextView cityTv = view.findViewById(R.id.cityTv);
        TextView countyTv = view.findViewById(R.id.countyTv);
        TextView iconTv = view.findViewById(R.id.landing_page_button_map);
        // The map button's text is drawn with an icon font loaded from the app's assets.
        iconTv.setTypeface(Typeface.createFromAsset(context.getResources().getAssets(), "fonts/fontawesome.ttf"));

        TextView route = view.findViewById(R.id.routeTv);
        route.setText("Show Location");
        // "Show Location" closes the popup and opens the map screen whose class SessionManager
        // supplies. It passes the shipment id, the stop number and FROM = "STOP".
        view.findViewById(R.id.route_relative).setOnClickListener(view1 -> {
            dialog.dismiss();

            Intent showInMap = new Intent(context, SessionManager.getInstance(context).getMap(context));
            showInMap.putExtra("SHIPMENT_ID", shipmentStop.getShipmentId());
            showInMap.putExtra("STOP_NO", shipmentStop.getStopNum());
            showInMap.putExtra("FROM", "STOP");
            context.startActivity(showInMap);

        });

        String address = "";
        if (location.getAddressLine1() != null)
            address = address + "\n" + location.getAddressLine1();
        if (location.getAddressLine2() != null)
            address = address + "\n" + location.getAddressLine2();
        if (location.getCity() != null)
            address = address + "\n" + location.getCity();
        if (location.getProvinceCode() != null)
            address = address + "\n" + location.getProvinceCode();
        if (location.getPostalCode() != null)
            address = address + "," + location.getPostalCode();

        nameTv.setText(location.getLocationName());
        cityTv.setText(address);
        countyTv.setText(location.getCountryCode3Gid());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();

        // The OK area is wired after show() and dismisses the dialog held in the field.
        okayLayout.setOnClickListener(v -> dialog.dismiss());

    }
}
