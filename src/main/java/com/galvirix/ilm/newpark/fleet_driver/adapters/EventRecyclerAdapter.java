/*
 * Binds a stop's event codes into RecyclerView tiles, and shades each tile by whether an
 * AddEventsTable row with status "1" exists for that shipment, stop and code. The hosting context
 * must implement OnPickOrDropClick and OnShowReasons, because the constructor casts it to both. It
 * must also be an AppCompatActivity for the dialog to open. Loading-end and unloading-end codes
 * are passed to the host as pick and drop. Other codes open an AddEventsDialog, and its confirm
 * action either asks the host for delay reasons or calls addEvent, which queues a JSON event via
 * SessionManager.saveEvent and upserts the local row, followed by a rebind and a SendDataService
 * network broadcast.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.fragments.AddEventsDialog;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.models.AddEventsTable;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.utilities.TLocationManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecyclerAdapter extends RecyclerView.Adapter<EventRecyclerAdapter.EventsViewHolder> {

    private Context context;
    private List<EventCodes> eventList;
    private final LayoutInflater inflater;
    private ShipmentStop shipmentStop;
    /**
     * Holds the dialog opened last; it is null until a tile other than pick or drop has been
     * tapped.
     */
    private AddEventsDialog addEventsDialog;
    /**
     * Sent unchanged as the time zone of every event this adapter adds.
     */
    private final String timeZone;
    private OnPickOrDropClick pickOrDropClickListener;
    private OnShowReasons onShowReasons;

    EventRecyclerAdapter(Context context, List<EventCodes> eventCodesList, ShipmentStop shipmentStop, String timeZone) {
        this.context = context;
        this.shipmentStop = shipmentStop;
        this.eventList = eventCodesList;
        this.timeZone = timeZone;
        inflater = LayoutInflater.from(context);
        // Both casts throw ClassCastException at construction if the context does not implement
        // the interface.
        pickOrDropClickListener = (OnPickOrDropClick) context;
        onShowReasons = (OnShowReasons) context;

    }

    @NonNull
    @Override
    public EventsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_recycler_event, parent, false);
        return new EventsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventsViewHolder holder, int position) {

        EventCodes event = eventList.get(position);

        // Pick and drop tiles show uppercase resource labels; every other code shows its event
        // name.
        if (event.getEventCode().equalsIgnoreCase("MOB_E_LOADING_END")) {
            holder.name.setText(context.getResources().getString(R.string.pick).toUpperCase());
        } else if (event.getEventCode().equalsIgnoreCase("MOB_E_UNLOADING_END")) {
            holder.name.setText(context.getResources().getString(R.string.drop).toUpperCase());
        } else {
            holder.name.setText(eventList.get(position).getEventName());
        }

        // Runs on every bind, and only rows with status "1" count as already added.
        List<AddEventsTable> addEventsTables = AddEventsTable.find(AddEventsTable.class,
                "shipment_id=? and stop_no=? and event_code=? and status=?",
                shipmentStop.getShipmentId(),
                shipmentStop.getStopNum() + "",
                event.getEventCode(),
                "1");

        AddEventsTable addEventsTable = null;
        Boolean isAdded = false;

        // The first matching row decides the state and supplies the saved date for the dialog.
        if (addEventsTables.size() != 0) {
            isAdded = true;
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners_events));
            addEventsTable = addEventsTables.get(0);
        } else {
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners_orenge));
        }

        // Effectively final copies so the click lambda can capture them.
        Boolean finalIsAdded = isAdded;
        AddEventsTable finalAddEventsTable = addEventsTable;

        // Only the position is kept in the holder; the added flag is not stored.
        holder.setEventCode(position, finalIsAdded);

        holder.itemView.setOnClickListener(v -> {
            if (event.getEventCode().equalsIgnoreCase("MOB_E_LOADING_END")) {
                // An event that is already added only shows a toast; otherwise the host handles
                // the pick or drop flow for this stop.
                if (finalAddEventsTable != null && finalAddEventsTable.getStatus()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_event_already_added), Toast.LENGTH_SHORT).show();
                } else {
                    pickOrDropClickListener.onPickOrDropClickListener("MOB_E_LOADING_END", shipmentStop);
                }
            } else if (event.getEventCode().equalsIgnoreCase("MOB_E_UNLOADING_END")) {
                if (finalAddEventsTable != null && finalAddEventsTable.getStatus()) {
                    Toast.makeText(context, context.getResources().getString(R.string.msg_event_already_added), Toast.LENGTH_SHORT).show();
                } else {
                    pickOrDropClickListener.onPickOrDropClickListener("MOB_E_UNLOADING_END", shipmentStop);
                }
            } else {
                // A new dialog is built on every tap and replaces the field, so setImageIntent
                // always reaches the dialog shown last.
                addEventsDialog = new AddEventsDialog();
                Bundle bundle = new Bundle();
                bundle.putString("Title", eventList.get(position).getEventName());
                addEventsDialog.setArguments(bundle);
                addEventsDialog.setShipmentStop(shipmentStop);
                addEventsDialog.eventAdded(finalIsAdded);
                addEventsDialog.setEventCodes(eventList.get(position));
                if (finalAddEventsTable != null) {
                    // For an added event the dialog shows the saved date, which addEvent stores as
                    // epoch seconds text.
                    addEventsDialog.setEventDate(Long.parseLong(finalAddEventsTable.getDate()));
                } else {

                    // Only events not yet added get a confirm action; the second argument is
                    // passed as null.
                    addEventsDialog.setButtons(() -> {
                                String eventCode = eventList.get(position).getEventCode();
                                // An expected delay that requires a reason goes to the host's
                                // reason picker for this stop number, and nothing is saved here.
                                if (eventCode != null && eventCode.equalsIgnoreCase("MOB_E_EXPECTED_DELAY") && eventList.get(position).getReasonReq()) {
                                    onShowReasons.onShow(shipmentStop.getStopNum());
                                } else {
                                    // Saves first, then dismisses and calls notifyDataSetChanged
                                    // so the tile re-queries and repaints as added, then
                                    // broadcasts SendDataService.action_network.
                                    addEvent(position, addEventsDialog.getCalendarInstance());
                                    Toast.makeText(context, context.getResources().getString(R.string.msg_event_added), Toast.LENGTH_SHORT).show();
                                    addEventsDialog.dismiss();
                                    notifyDataSetChanged();
                                    context.sendBroadcast(new Intent().setAction(SendDataService.action_network));
                                }
                            }
                            , null);
                }
                addEventsDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "AddEvent");
            }
        });

        // The first matching substring picks the icon, and codes that match none get the default
        // icon; for example, any code containing GATE_IN gets the gate-in icon.
        if (event.getEventCode().contains("GATE_IN")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_gate_in));
        } else if (event.getEventCode().contains("REPORTED_AT_GATE")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_reporting_gate));
        } else if (event.getEventCode().contains("GATE_OUT")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_gateout));
        } else if (event.getEventCode().contains("_UNLOADING_START")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_unloading_start));
        } else if (event.getEventCode().contains("_LOADING_START")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_loading));
        } else if (event.getEventCode().contains("WEATHER")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bad_whether));
        } else if (event.getEventCode().contains("ACCIDENT")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_accident));
        } else if (event.getEventCode().contains("MOB_E_LOADING_END")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_cart));
        } else if (event.getEventCode().contains("MOB_E_UNLOADING_END")) {
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_cart));
        } else
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_event_default));

    }

    /**
     * Builds the event JSON for the tile at position with the dialog's chosen time, queues it for
     * the addEvent endpoint, then inserts or updates the local AddEventsTable row.
     */
    private void addEvent(int position, Calendar calendarInstance) {
        Double latitude = null;
        Double longitude = null;

        // Five-decimal rounding with US symbols keeps '.' as the separator so parseDouble accepts
        // it: 77.1234567 becomes 77.12346.
        DecimalFormat df = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
        Location location = TLocationManager.getInstance(context).getCurrentLocation();
        // With no current location the payload has no eventEntryLatLong.
        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            longitude = Double.parseDouble(df.format(longitude));
            latitude = Double.parseDouble(df.format(latitude));
        }

        JSONObject rootVar = new JSONObject();
        JSONObject json = new JSONObject();

        try {

            json.put("domainName", SessionManager.getInstance(context).getUserDomain());
            json.put("eventCode", eventList.get(position).getEventCode());
            // Strips every occurrence of "domain." from the shipment id: with domain ABC,
            // "ABC.123" is sent as "123".
            json.put("shipmentGid", shipmentStop.getShipmentId().replace(SessionManager.getInstance(context).getUserDomain() + ".", ""));
            json.put("timeZone", timeZone);
            // The stop number is put as a number, not text.
            json.put("stopNumber", shipmentStop.getStopNum());
            // eventDate is the time picked in the dialog; eventEntrySysDate is the moment of
            // saving.
            json.put("eventDate", CommonFunctions.getOTMFormatDate(calendarInstance));
            json.put("eventEntrySysDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
            if (latitude != null && longitude != null)
                json.put("eventEntryLatLong", latitude + "," + longitude);
            rootVar.put("Event", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the first stored Driver row, so one must exist.
        Driver driver = (Driver) Driver.listAll(Driver.class).get(0);

        String mobServerURL = driver.getMobileServerUrl() + "/otm/addEvent";

        if (context != null) {
            SessionManager.saveEvent(rootVar, mobServerURL, eventList.get(position).getEventCode(), shipmentStop.getShipmentId());
        }

        List<AddEventsTable> addEventsTables = null;
        // The lookup ignores status, so an existing row for the same shipment, code and stop is
        // updated rather than duplicated.
        if (AddEventsTable.listAll(AddEventsTable.class).size() > 0) {


            String shipmentId = shipmentStop.getShipmentId();
            String eventCode = eventList.get(position).getEventCode();
            String stopNo = String.valueOf(shipmentStop.getStopNum());
            String dropQuery = "Select * from add_events_table where SHIPMENT_ID = ? and event_code = ? and stop_no = ?";
            addEventsTables = AddEventsTable.findWithQuery(AddEventsTable.class, dropQuery, shipmentId, eventCode, stopNo);
        }
        AddEventsTable eventsTable;

        if(addEventsTables != null && addEventsTables.size()>0){
            eventsTable = addEventsTables.get(0);
        }else{
            eventsTable = new AddEventsTable();
        }

        eventsTable.setEventCode(eventList.get(position).getEventCode());
        eventsTable.setShipmentId(shipmentStop.getShipmentId());
        eventsTable.setStopNo(shipmentStop.getStopNum());
        // Milliseconds are cut to whole seconds: 1,234,567 ms is stored as "1234".
        eventsTable.setDate(String.valueOf(calendarInstance.getTimeInMillis() / 1000));
        // The status flag makes the next bind treat this event as added.
        eventsTable.setStatus(true);
        eventsTable.setEventName(eventList.get(position).getEventName());
        eventsTable.save();

    }

    @Override
    public int getItemCount() {
        return eventList.size();
    }

    public EventCodes getItem(int index) {
        return eventList.get(index);
    }

    /**
     * Forwards to the dialog opened last, so it relies on a non-pick/drop tile having been tapped
     * first.
     */
    void setImageIntent(Integer integer) {
        addEventsDialog.setImagesIntent(integer);
    }

    /**
     * Implemented by the host to show delay reasons for a stop.
     */
    public interface OnShowReasons {
        void onShow(Integer stopNumber);
    }

    /**
     * Implemented by the host to run the pick or drop flow for the given code and stop.
     */
    public interface OnPickOrDropClick {
        void onPickOrDropClickListener(String eventCode, ShipmentStop shipmentStop);
    }

    class EventsViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon;
        int position;

        EventsViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.item_event_code_name);
            icon = view.findViewById(R.id.events_icon);
        }

        /**
         * Records the bound position; isAdded is accepted but not kept.
         */
        public void setEventCode(int position, boolean isAdded) {
            this.position = position;
        }


    }
}
