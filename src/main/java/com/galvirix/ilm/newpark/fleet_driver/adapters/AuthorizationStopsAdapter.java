/*
 * Shows a shipment's stops as an expandable list: each stop is a group, and its children are the
 * Location rows whose location_gid matches that stop, each listing the customer order numbers
 * shipped from there plus a confirm control. Every bind queries the local model tables again
 * (Location, Shipment, ShipmentUnit, ShipUnitLine, AuthorizationTable), so nothing is cached apart
 * from the shipment last loaded in getChildView. Tapping confirm asks yes or no, and on yes
 * addEventToDb queues an event payload through SessionManager.saveEvent and stores an
 * AuthorizationTable row for the shipment, stop number and event code. Later binds look for that
 * row to keep the confirm control hidden. addEventToDb reads the shipment field, so a child view
 * must have been bound before any confirmation.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.AuthorizationTable;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.Helper;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;
import com.galvirix.ilm.newpark.utilities.TLocationManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationStopsAdapter extends BaseExpandableListAdapter {

    /**
     * One group row per stop, in the order of the caller's list; the group count follows this
     * list's size.
     */
    private List<ShipmentStop> stopsList;
    /**
     * Fetched again each time a fresh row view is inflated.
     */
    private LayoutInflater inflater;
    /**
     * Used both to load the Shipment record and as the shipment key of AuthorizationTable rows.
     */
    private String shipmentId;
    /**
     * Sent as the event code of every confirmation and part of the key that decides whether a stop
     * is already confirmed.
     */
    private String eventCode;
    /**
     * Assigned on each child bind and read later by addEventToDb when confirm is tapped.
     */
    private Shipment shipment;
    private Context context;

    public AuthorizationStopsAdapter(Context context, List<ShipmentStop> shipments, String id, String event) {
        this.stopsList = shipments;
        this.shipmentId = id;
        this.context = context;
        this.eventCode=event;
    }



    @Override
    public int getGroupCount() {
        return stopsList.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Zero when no Location row is stored for the stop's gid, and the group then expands to
        // nothing.
        return Location.find(Location.class,"location_gid=?",stopsList.get(i).getLocationGid()).size();
    }

    @Override
    public Object getGroup(int i) {
        return null;
    }

    @Override
    public Object getChild(int i, int i1) {
        // Repeats the query used by getChildrenCount, so child index i1 picks the i1-th matching
        // Location.
        return Location.find(Location.class,"location_gid=?",stopsList.get(i).getLocationGid()).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are a constant 0, consistent with hasStableIds returning false.
        return 0;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final ViewHolderGroup holder;
        // Inflates and wires a holder only when no recycled view is offered; recycled views carry
        // their holder in the tag.
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.stop_autherization_item_group,null);
            holder = new ViewHolderGroup();
            holder.stopNum = (TextView) convertView.findViewById(R.id.stop_no);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolderGroup)convertView.getTag();
        }
        // The label reads "display stop number : location name", and falls back to the raw
        // location gid when no Location row exists.
        if(Location.find(Location.class,"location_gid=?",stopsList.get(groupPosition).getLocationGid()).size()>0) {
            Location location= (Location) Location.find(Location.class, "location_gid=?", stopsList.get(groupPosition).getLocationGid()).get(0);

            holder.stopNum.setText(stopsList.get(groupPosition).getDisplayStopNum()+" : "+location.getLocationName());
        }else{
            holder.stopNum.setText(stopsList.get(groupPosition).getDisplayStopNum()+" : "+stopsList.get(groupPosition).getLocationGid());
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final ViewHolderChild holder;

        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.authorization_alert,null);
            holder = new ViewHolderChild();
            holder.shipmentIdTv = (TextView) convertView.findViewById(R.id.shipment_id);
            holder.customerOrderNoListview = (ListView) convertView.findViewById(R.id.customerOrderNoListview);
            holder.confirmLayout= (LinearLayout) convertView.findViewById(R.id.confirm);
            holder.customerOrderNumberLayout = (LinearLayout) convertView.findViewById(R.id.orderLinear);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolderChild) convertView.getTag();
        }
        // Takes the first Shipment row with this id, so at least one must exist; the result is
        // kept in the field for addEventToDb.
        shipment = (Shipment) Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);

        TLog.d("AuthorizationStopsAdapter","shipment"+shipment.getShipmentId()+stopsList.get(groupPosition).getStopNum());

        // A LinkedHashSet drops repeated order numbers but keeps first-seen order: lines carrying
        // A, B, A give A, B.
        Set<CharSequence> orderNoHashSet = new LinkedHashSet<>();
        TLog.e("Authorization", String.valueOf(""+ShipmentUnit.listAll(ShipmentUnit.class)));
        // Selects units of this shipment whose ship_from equals the stop's location gid, that is,
        // units shipped from this stop.
        List<ShipmentUnit> shipmentUnits = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_from = ?", shipment.getShipmentId(),String.valueOf(stopsList.get(groupPosition).getLocationGid()));
        TLog.d("AuthorizationStopsAdapter","");
        for(ShipmentUnit shipUnit : shipmentUnits){
            // Lines are joined to their unit by ship_unit_id; lines with a null order number add
            // nothing.
            List<ShipUnitLine> shipUnitLines = ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=?", shipUnit.getShipUnitGid());
            for(ShipUnitLine shipUnitLine : shipUnitLines){
                if(shipUnitLine.getCustomerOrderNo()!=null)
                    orderNoHashSet.add(shipUnitLine.getCustomerOrderNo());
            }
        }
        TLog.d("AuthorizationStopsAdapter","set"+orderNoHashSet);
        // Visibility is only set when the table has rows at all; otherwise the confirm control
        // keeps its inflated state or whatever the recycled view last had.
        if (AuthorizationTable.listAll(AuthorizationTable.class).size()>0) {
            // Matches on the internal stop number, not the display number; any matching row hides
            // confirm for this stop and event.
            List<AuthorizationTable> authorizationTables = AuthorizationTable.find(AuthorizationTable.class,"shipment_id = ? and stop_number = ? and event_code = ?",String.valueOf(shipmentId),String.valueOf(stopsList.get(groupPosition).getStopNum()),eventCode);
            if (authorizationTables!=null && authorizationTables.size()>0) {
                holder.confirmLayout.setVisibility(View.GONE);
            }   else    {
                holder.confirmLayout.setVisibility(View.VISIBLE);
            }
        }

        // Takes the first Location for the stop, so at least one must exist; its time zone gid is
        // sent with the event.
        final Location loc= (Location) Location.find(Location.class,"location_gid=?",stopsList.get(groupPosition).getLocationGid()).get(0);

        // The listener is replaced on each bind, so it always acts for the group bound last into
        // this view.
        holder.confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder= new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.msg_confirm));
                builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The confirm layout is passed in so addEventToDb can hide it once the
                        // record is saved.
                        addEventToDb(loc.getTimeZoneGid(),stopsList.get(groupPosition).getStopNum(),holder.confirmLayout);
                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        List<String> list = new ArrayList<>();

        // Empty order numbers are skipped, so a set of "A" and "" shows only A.
        for(CharSequence str:orderNoHashSet){
            String order = str.toString();
            if(order.length() > 0)
            list.add(order);
        }


        // Each order number is shown in the tv text view of the fragment_blank row layout.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                context,
                R.layout.fragment_blank,R.id.tv, list);
        TLog.e("checkListAuthor","---->"+list.toString());
        holder.customerOrderNoListview.setAdapter(arrayAdapter);
        Helper.getListViewSize(holder.customerOrderNoListview);
        // Let the nested list scroll inside the expandable list
        holder.customerOrderNoListview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the touch to the ListView's own handling; the parent is
                // only asked not to intercept the gesture.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return convertView;
    }

    /**
     * Builds the event JSON from driver, shipment, stop, time and optional position, queues it for
     * the mobile server's addEvent URL, then records the confirmation locally and hides the
     * control.
     */
    private void addEventToDb(String timeZone, Integer stopNum, LinearLayout layout) {
        Double latitude = null;
        Double longitude= null;

        // Rounds to at most five decimals with US symbols so the text always uses '.', which
        // Double.parseDouble needs: 12.3456789 becomes "12.34568" and then 12.34568.
        DecimalFormat df = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));

        android.location.Location location= TLocationManager.getInstance(context).getCurrentLocation();

        // Without a current fix, latitude and longitude stay null and eventEntryLatLong is left
        // out of the payload.
        if (location!=null){
            longitude=location.getLongitude();
            latitude=location.getLatitude();
            longitude= Double.parseDouble(df.format(longitude));
            latitude= Double.parseDouble(df.format(latitude));
        }

        // Uses the first stored Driver row, so one must exist.
        Driver driver= (Driver) Driver.listAll(Driver.class).get(0);
        HashMap<String,String> userParams = new HashMap<>();

        userParams.put("otm_url", "" + driver.getOtmUrl());
        userParams.put("otm_auth", driver.getOtmAuthCode64());
        JSONObject rootVar = new JSONObject();
        JSONObject json = new JSONObject();
        try {

            json.put("domainName", driver.getDomain());
            json.put("eventCode", eventCode);
            json.put("shipmentGid", shipment.getShipmentXId());
            json.put("timeZone", timeZone);
            // The stop number is sent as a string.
            json.put("stopNumber",""+stopNum);

            Date date = new Date();
            // eventDate is device-local time as 14 digits, year through seconds, using English
            // digits.
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat(
                    "yyyyMMddHHmmss", Locale.ENGLISH);
            Log.e("checkDate", "---->" + simpleDateFormat.format(date));
            json.put("eventDate", simpleDateFormat.format(date));
            json.put("eventEntrySysDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));

            if (latitude != null && longitude != null)
                json.put("eventEntryLatLong", latitude + "," + longitude);
            // The payload takes the form {"Event": {...}}.
            rootVar.put("Event", json);
        } catch (JSONException e) {
            // On a JSONException, whatever fields were already put stay in the payload, and it is
            // still queued.
            e.printStackTrace();
        }

        userParams.put("JSON", rootVar.toString());

        TLog.e("CREDENTIALS",userParams.toString()+""+rootVar.toString());


        // The endpoint is the driver's mobile server URL with "/otm/addEvent" appended.
        String mobServerURL = driver.getMobileServerUrl() + "/otm/addEvent";

        // Queued under the shipment's shipmentId, while the payload itself carries the shipment
        // XId.
        SessionManager.saveEvent(rootVar, mobServerURL, eventCode, shipment.getShipmentId());
        // A new row is added for each confirmation, and a single matching row is enough to hide
        // the control on later binds.
        AuthorizationTable authorizationTable = new AuthorizationTable();

        authorizationTable.setEventCode(eventCode);
        authorizationTable.setShipmentId(shipmentId);
        authorizationTable.setStopNumber(""+stopNum);

        authorizationTable.save();

        layout.setVisibility(View.GONE);
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Children are not selectable; the only action in a child is the confirm listener.
        return false;
    }


    /**
     * Caches the group label view in the row's tag.
     */
    private class ViewHolderGroup{

        TextView stopNum;

    }

    /**
     * Caches the child row's views in its tag; the listener in getChildView captures this holder
     * to hide confirmLayout.
     */
    private class ViewHolderChild{

        TextView shipmentIdTv;
        ListView customerOrderNoListview;
        LinearLayout confirmLayout;
        LinearLayout customerOrderNumberLayout;
    }
}
