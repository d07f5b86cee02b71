/*
 * Binds a list of shipment stops to an ExpandableListView. Each stop is one group row and has
 * exactly one child row, an action panel with call, address, events and pick/drop buttons. Both
 * row kinds look up the stop's Location by its location gid. Each child panel has one RecyclerView
 * that is shared: changeBackGround hides it first, then showContacts or showEvents fills it with a
 * contacts adapter or an events adapter and shows it again. The eventRecyclerAdapter and dialog
 * fields keep the most recent events adapter and address popup, so later calls and button
 * listeners can reach them.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.activities.DropActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.PickUpActivity;
import com.galvirix.ilm.newpark.fleet_driver.fragments.ArriralAlertFragment;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StopsExpandableAdapter extends BaseExpandableListAdapter{

    /**
     * Used by the call and events buttons to select the tapped child row in the list.
     */
    private final ExpandableListView listView;
    private Context context;
    private final LayoutInflater layoutInflater;
    /**
     * The address popup opened most recently. Its route and OK listeners dismiss it through this
     * field, so opening a new popup replaces the reference.
     */
    private AlertDialog dialog;
    /**
     * Stored as passed in. Group positions index straight into this list, and getGroupId returns
     * each stop's own id.
     */
    private List<ShipmentStop> mShipmentStopList;
    /**
     * Null until showEvents runs for the first time. After that it is replaced each time the
     * events list of any stop is opened.
     */
    private EventRecyclerAdapter eventRecyclerAdapter;

    public StopsExpandableAdapter(Context context,List<ShipmentStop> mShipmentStopList, ExpandableListView listView){
        this.context=context;
        this.listView = listView;
        this.mShipmentStopList=mShipmentStopList;
        this.layoutInflater=LayoutInflater.from(context);

    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


        // A new row is inflated on every call, and convertView is not used.
        View userInflator=LayoutInflater.from(context).inflate(R.layout.item_shipment_stops_group,parent,false);

        TextView stop_number_tv = userInflator.findViewById(R.id.stop_number_tv);
        TextView stop_name_tv = userInflator.findViewById(R.id.stop_name_tv);
        TextView stop_estimated_time_tv = userInflator.findViewById(R.id.estimated_time);
        ShipmentStop stop = mShipmentStopList.get(groupPosition);
        // Takes the first Location row whose location_gid matches the stop. get(0) needs at least
        // one match, otherwise it throws IndexOutOfBoundsException.
        Location loc = (Location) Location.find(Location.class, "location_gid=?", stop.getLocationGid()).get(0);
        TextView stop_label_type_tv = userInflator.findViewById(R.id.distance_from_current_location);
        stop_label_type_tv.setText(stop.getDistFromPrevStop());
        ImageView childIndicator=userInflator.findViewById(R.id.child_indicator);
        childIndicator.setVisibility(View.VISIBLE);
        // The arrow follows the group's state: up while expanded, down while collapsed.
        if (isExpanded){
            childIndicator.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_uparrow));
        }else {
            childIndicator.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_downarrow));
        }
        String stopNo = String.valueOf(stop.getDisplayStopNum());
        stop_number_tv.setText(stopNo);
        // The visited flag is a string compared case-insensitively with "true". Visited stops get
        // a green number circle and all others a red one.
        if(stop.getIsVisited().equalsIgnoreCase("true")){
            stop_number_tv.setBackground(context.getResources().getDrawable(R.drawable.inner_circle_shape_green));
        }else {
            stop_number_tv.setBackground(context.getResources().getDrawable(R.drawable.inner_circle_shape_red));
        }
        stop_name_tv.setText(loc.getLocationName());
        // An empty estimate leaves the time field blank. Any other value must parse as a long, or
        // a NumberFormatException is thrown. The whole value goes to the date and time helpers,
        // which the arrival alert below calls with milliseconds divided by 1000.
        if(!stop.getEstimatedArrival().equalsIgnoreCase("")){
            stop_estimated_time_tv.setText(CommonFunctions.getDate(Long.parseLong(stop.getEstimatedArrival()))+"\n"+CommonFunctions.getTime(Long.parseLong(stop.getEstimatedArrival())));
        }
        return userInflator;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        final ShipmentStop stop=mShipmentStopList.get(groupPosition);
        View view = LayoutInflater.from(context).inflate(R.layout.shipment_stops_child_item,parent, false);

        // Same first-match lookup as in getGroupView, with the same need for at least one matching
        // Location.
        final Location loc = (Location)Location.find(Location.class, "location_gid=?", stop.getLocationGid()).get(0);

        final RecyclerView events_recycler_view = view.findViewById(R.id.home_screen_list_events_of_stop);

        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(context);
        final  TextView stopTypeTv = view.findViewById(R.id.stop_type);
        // A stop type of "P" shows the pick label and "D" shows the drop label. Any other value
        // shows both labels joined, for example "Pick / Drop".
        if(stop.getStopType().equalsIgnoreCase("P")){
            stopTypeTv.setText(context.getResources().getString(R.string.pick));
        }else if(stop.getStopType().equalsIgnoreCase("D")){
            stopTypeTv.setText(context.getResources().getString(R.string.drop));
        }else {
            stopTypeTv.setText(context.getResources().getString(R.string.pick)+" / "+ context.getResources().getString(R.string.drop));
        }
        // The events and contacts list scrolls sideways inside the child row.
        horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
        events_recycler_view.setLayoutManager(horizontalLayoutManagaer);
        events_recycler_view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        final RecyclerView finalEvents_recycler_view = events_recycler_view;
        final View finalChildView = view;
        // A call tap highlights the call icon and hides the shared list. For drop stops it also
        // selects the child row. showContacts then decides whether the list reappears.
        view.findViewById(R.id.call_layout).setOnClickListener(v -> {

            changeBackGround(finalEvents_recycler_view, finalChildView, 1);
            if(stop.getStopType().equalsIgnoreCase("D")){
                listView.setSelectedChild(groupPosition,childPosition,true);
            }
            showContacts(finalEvents_recycler_view,stop);
        });


        // An address tap highlights the location icon and opens the address popup. The shared list
        // stays hidden, because changeBackGround hid it.
        view.findViewById(R.id.address_layout).setOnClickListener(v -> {

            changeBackGround(events_recycler_view,finalChildView, 2);
            initiatePopupWindow(loc,stop);

        });

        // changeBackGround hides the list before showEvents checks its visibility. So showEvents
        // always finds it GONE and makes it visible, and each tap reopens the events list.
        view.findViewById(R.id.events_layout).setOnClickListener(v -> {

            changeBackGround(finalEvents_recycler_view,finalChildView, 3);
            listView.setSelectedChild(groupPosition,childPosition,true);
            showEvents(finalEvents_recycler_view,stop,loc);

        });

        // A visited stop starts with a dark pick/drop icon, matching the toast its button shows.
        if(stop.getIsVisited().equalsIgnoreCase("true")){
            view.findViewById(R.id.icon_pick_drop).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
        }

        // A visited stop only shows a toast. For any other stop, type "P" opens PickUpActivity,
        // and every other type opens DropActivity, including mixed types. Each screen gets the
        // location gid, the shipment id and the stop number.
        view.findViewById(R.id.action_pick_up_drop).setOnClickListener(v -> {

            if(stop.getIsVisited().equalsIgnoreCase("true")) {
                Toast.makeText(context,R.string.msg_event_already_added_action,Toast.LENGTH_SHORT).show();
            }else {

                changeBackGround(events_recycler_view,finalChildView, 4);
                Intent intent;
                if(stop.getStopType().equalsIgnoreCase("P")) {
                    intent = new Intent(context,PickUpActivity.class);
                }else {
                    intent = new Intent(context, DropActivity.class);
                }
                intent.putExtra("locationId",stop.getLocationGid());
                intent.putExtra("SHIPMENT_ID",stop.getShipmentId());
                intent.putExtra("stopNumber",stop.getStopNum());
                context.startActivity(intent);
            }


        });
        return view;
    }

    // selected: 1 = call, 2 = location, 3 = events, 4 = pick/drop; anything else resets the icons
    private void changeBackGround(View events_recycler_view,View finalChildView, int selected) {

        // Each action starts by hiding the shared list, so contacts and events never show at the
        // same time. In each case the chosen icon gets its own colour and the other three are
        // darkened.
        events_recycler_view.setVisibility(View.GONE);
        switch (selected){
            case 1:
                finalChildView.findViewById(R.id.icon_location).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_events).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_pick_drop).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_call).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_pale_grey));
                break;

            case 2:
                finalChildView.findViewById(R.id.icon_call).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_events).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_pick_drop).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_location).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_blue));
                break;

            case 3:
                finalChildView.findViewById(R.id.icon_call).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_location).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_pick_drop).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_events).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_purple));
                break;
            case 4:
                finalChildView.findViewById(R.id.icon_call).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_location).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_events).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_pick_drop).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_green));
                break;
            default:
                finalChildView.findViewById(R.id.icon_call).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_location).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_events).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_dark_gray));
                finalChildView.findViewById(R.id.icon_pick_drop).setBackground(context.getResources().getDrawable(R.drawable.circle_shape_gray));
                break;
        }
        finalChildView.findViewById(R.id.call_layout);


    }

    private void showContacts(RecyclerView events_recycler_view, ShipmentStop stop) {
        // Contacts are matched by comparing their location_id column with the stop's location gid.
        List<ShipmentContact> shipmentContacts = ShipmentContact.find(ShipmentContact.class, "location_id=?", stop.getLocationGid());
        // With no contacts the list stays hidden and a toast explains why. Otherwise a new
        // contacts adapter replaces whatever the list showed before.
        if(shipmentContacts.size()>0) {
            events_recycler_view.setVisibility(View.VISIBLE);
            StopContactAdapter contactAdapter = new StopContactAdapter(shipmentContacts);
            // The inner adapter reads this stop's shipment id when it builds the arrival alert
            // message.
            contactAdapter.stop = stop;
            events_recycler_view.setAdapter(contactAdapter);
        }else{
            events_recycler_view.setVisibility(View.GONE);
            Toast.makeText(context,context.getResources().getString(R.string.no_contacts_available),Toast.LENGTH_SHORT).show();

        }

    }

    private void showEvents(RecyclerView events_recycler_view, ShipmentStop stop,Location loc) {

        // Toggles visibility. Both callers in this adapter hide the list first, so in practice
        // this shows it.
        if(events_recycler_view.getVisibility() == View.GONE){
            events_recycler_view.setVisibility(View.VISIBLE);
        }else {
            events_recycler_view.setVisibility(View.GONE);
        }
        List<EventCodes> eventCodes = new ArrayList<>();
        // The seeded query runs only when the event_codes table has at least one row. Otherwise no
        // events are shown. Results are sorted by sequence, ignoring case.
        if(EventCodes.listAll(EventCodes.class).size()>0) {
            eventCodes = EventCodes.findWithQuery(EventCodes.class, "Select * from event_codes where category='SEEDED' ORDER BY sequence COLLATE NOCASE ASC");
        }
        List<EventCodes> events_to_add = new ArrayList<EventCodes>();

        for(EventCodes ec: eventCodes){

            // An event's type is a comma-separated list of stop types. For example, an event with
            // type "P,D" is kept for a stop of type "D". The event is added once for each entry
            // that matches.
            String types[] =  ec.getType().split(",");
            for(String type: types ){
                if(stop.getStopType().equalsIgnoreCase(type)){
                    events_to_add.add(ec);
                }
            }
        }

        // The events adapter also gets the stop's Location time zone gid, and the field keeps it
        // for setImageIntent and notifyDataChanged.
        eventRecyclerAdapter = new EventRecyclerAdapter(context,events_to_add,stop,loc.getTimeZoneGid());
        events_recycler_view.setAdapter(eventRecyclerAdapter);

    }

    /**
     * An inner, non-static adapter, so its dialogs and intents use the outer adapter's context.
     */
    class StopContactAdapter extends RecyclerView.Adapter<StopContactAdapter.ContactViewHolder>{

        private final List<ShipmentContact> shipmentContacts;
        /**
         * Not set by the constructor. showContacts assigns it before the adapter is attached.
         */
        private ShipmentStop stop;

        public StopContactAdapter( List<ShipmentContact> shipmentContacts) {

            this.shipmentContacts = shipmentContacts;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_contacts_layout, parent, false);
            final ContactViewHolder myViewHolder = new ContactViewHolder(myView);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {


            // New click listeners are attached on each bind, so they always capture the contact at
            // the current position.
            final ShipmentContact shipContact = shipmentContacts.get(position);
            holder.personName.setText(shipContact.getFirstName()+" "+shipContact.getLastName());
            holder.designation.setText(shipContact.getJobTitle());


            holder.itemView.findViewById(R.id.button_stop_contact_sms).setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // A chooser appears only when the second number is non-empty. It lists the
                    // first number (if non-empty) and then the second. For example, with phone1 ""
                    // and phone2 set, it lists only phone2. Picking an entry opens an SMS compose
                    // screen through an smsto: URI.
                    if((shipContact.getPhoneNo2() != null) &&(!shipContact.getPhoneNo2().equalsIgnoreCase(""))) {

                        final List<String> phones = new ArrayList<>();
                        if((shipContact.getPhoneNo1() != null) && (!shipContact.getPhoneNo1().equalsIgnoreCase("")))
                            phones.add(shipContact.getPhoneNo1());
                        if((shipContact.getPhoneNo2() != null) && (!shipContact.getPhoneNo2().equalsIgnoreCase("")))
                            phones.add(shipContact.getPhoneNo2());


                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.msg_select_no_to_msg));
                        builder.setSingleChoiceItems(phones.toArray(new String[phones.size()]), 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phones.get(i)));
                                context.startActivity(intent);
                                dialogInterface.dismiss();
                            }
                        });
                        builder.show();
                    }else{
                        // With no second number, the SMS goes straight to the first number as
                        // stored.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" +shipContact.getPhoneNo1()));
                        context.startActivity(intent);
                    }


                }

            });


            // Tapping the whole row starts a call. It uses the same one-or-two-number rule as SMS,
            // but the chosen number then goes through startCall's confirmation dialog.
            holder.itemView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    List<String> phones = new ArrayList<>();
                    if((shipContact.getPhoneNo2() != null) &&(!shipContact.getPhoneNo2().equalsIgnoreCase(""))) {



                        if((shipContact.getPhoneNo1() != null) && (!shipContact.getPhoneNo1().equalsIgnoreCase("")))
                            phones.add(shipContact.getPhoneNo1());
                        if((shipContact.getPhoneNo2() != null) && (!shipContact.getPhoneNo2().equalsIgnoreCase("")))
                            phones.add(shipContact.getPhoneNo2());


                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.msg_select_no_to_call));
                        final String phoneNumber[] = phones.toArray(new String[phones.size()]);
                        builder.setSingleChoiceItems(phoneNumber, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {



                                dialogInterface.dismiss();
                                startCall(phoneNumber[i]);
                            }
                        });




                        builder.create();
                        builder.show();

                    }else{
                        startCall(shipContact.getPhoneNo1());
                    }

                }

            });

            holder.itemView.findViewById(R.id.button_stop_contact_arrivel_alert).setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    // The arrival alert fragment gets the contact. Its positive button sends an
                    // SMS to the first number, using the date and time picked in the fragment. The
                    // negative button is given no handler.
                    final ArriralAlertFragment alertFragment = new ArriralAlertFragment();
                    alertFragment.setArguments(shipContact);
                    alertFragment.setButtons(new ArriralAlertFragment.PositiveButton() {
                        @Override
                        public void positiveOnClick() {

                            Calendar calender = alertFragment.getCalender();
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" +shipContact.getPhoneNo1()));
                            // The shipment id has its "<userDomain>." prefix removed. For example,
                            // with domain "DOM", "DOM.123" becomes "123". Calendar milliseconds
                            // are divided by 1000 before going to the date and time helpers.
                            intent .putExtra("sms_body",  "Dear Mr/Mrs "+shipContact.getFirstName()+" "+shipContact.getLastName()+", Driver for  Shipment No: " +stop.getShipmentId().replace(SessionManager.getInstance(context).getUserDomain()+".","")
                                    +
                                    " will be arriving at location " +shipContact.getLocationName()+" on   "
                                    +CommonFunctions.getDate(calender.getTimeInMillis()/1000)+" at "
                                    + CommonFunctions.getTime(calender.getTimeInMillis()/1000) +"  . Please plan accordingly.");
                            context.startActivity(intent);
                            alertFragment.dismiss();

                        }
                    },null);
                    // The context is cast to AppCompatActivity to get its fragment manager, so
                    // this adapter must be created with such an activity.
                    alertFragment.show(((AppCompatActivity)context).getSupportFragmentManager(),"Arrival Alert");

                }

            });


        }

        /**
         * Asks for confirmation first. ACTION_DIAL opens the dialer with the number filled in and
         * does not place the call itself. The "no" button has no listener, so it just closes the
         * dialog.
         */
        private void startCall(final String phoneNumber) {

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setMessage(context.getResources().getString(R.string.msg_ask_for_call)+ " " +phoneNumber+" ?" );

            builder.setPositiveButton(context.getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNumber));

                    context.startActivity(intent);
                    dialogInterface.dismiss();
                }
            });

            builder.setNegativeButton(context.getResources().getString(R.string.no), null);


            builder.create().show();


        }


        @Override
        public int getItemCount() {
            return shipmentContacts.size();
        }

        /**
         * Holds the name and job title views, so binding does not look them up again.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {

            private TextView personName;
            private TextView designation;

            ContactViewHolder(View itemView) {
                super(itemView);


                personName =  itemView.findViewById(R.id.stop_contact_name);
                designation = itemView.findViewById(R.id.stop_contact_post);
            }
        }
    }

    @Override
    public Object getChild(int i, int i1) {
        return null;
    }

    /**
     * The group id is the stop's own id. hasStableIds returns false, so the list does not rely on
     * these ids staying stable.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return mShipmentStopList.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public int getGroupCount() {
        return mShipmentStopList.size();
    }

    /**
     * Each stop has exactly one child, its action panel.
     */
    @Override
    public int getChildrenCount(int i) {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public ShipmentStop getGroup(int position) {
        return mShipmentStopList.get(position);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    private void initiatePopupWindow(Location loc,ShipmentStop stop) {


        // The popup layout is inflated with a null parent because AlertDialog.Builder.setView
        // places it in the dialog.
        View layout = layoutInflater.inflate(R.layout.location_layout,null);

        TextView mapButton = layout.findViewById(R.id.landing_page_button_map);
        // The map button's text is drawn with an icon font loaded from the app's assets.
        Typeface font = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/fontawesome.ttf");
        mapButton.setTypeface(font);

        LinearLayout okButton = layout.findViewById(R.id.okBt);

        TextView nameTV = layout.findViewById(R.id.nameTv);
        TextView cityTV = layout.findViewById(R.id.cityTv);
        TextView countyTV = layout.findViewById(R.id.countyTv);
        TextView routeTV = layout.findViewById(R.id.routeTv);



        // Only null parts are skipped. Each part goes on a new line, and the postal code follows a
        // comma. For example, line1 "1 Main", city "Town", province "ON" and postal "A1" give "\n1
        // Main\nTown\nON,A1". If the province is null, the postal code follows the city instead.
        String address = "";
        if(loc.getAddressLine1() !=null){
            address = "\n"+loc.getAddressLine1();
        }
        if(loc.getAddressLine2() !=null){
            address = address + "\n"+loc.getAddressLine2();
        }
        if(loc.getCity() !=null){
            address = address + "\n"+loc.getCity();
        }

        if(loc.getProvinceCode() !=null){
            address = address +"\n"+loc.getProvinceCode();
        }
        if(loc.getPostalCode() !=null){
            address = address +","+loc.getPostalCode();
        }

        final String full_add = address;
        // Dismisses the popup, then opens the map screen class that SessionManager supplies. It
        // passes the stop's shipment id and stop number, and FROM set to "STOP".
        layout.findViewById(R.id.route_relative).setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(context,SessionManager.getInstance(context).getMap(context));
            intent.putExtra("SHIPMENT_ID",stop.getShipmentId());
            intent.putExtra("STOP_NO",stop.getStopNum());
            intent.putExtra("FROM","STOP");
            context.startActivity(intent);

        });



        routeTV.setText("Show Location");
        nameTV.setText(loc.getLocationName());
        cityTV.setText(full_add);
        countyTV.setText(loc.getCountryCode3Gid());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        // The field is assigned before any button can be tapped, so the listeners above always
        // dismiss this popup.
        dialog = builder.create();
        dialog.show();

        okButton.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Forwards to the events adapter created most recently. showEvents must have run at least once
     * first, because until then the field is null.
     */
    public void setImageIntent(Integer imageIntent){
        eventRecyclerAdapter.setImageIntent(imageIntent);
    }

    /**
     * Refreshes only the events adapter created most recently. It does nothing if no events list
     * has been opened yet.
     */
    public void notifyDataChanged() {
        if(eventRecyclerAdapter!=null){
            eventRecyclerAdapter.notifyDataSetChanged();
        }
    }
}
