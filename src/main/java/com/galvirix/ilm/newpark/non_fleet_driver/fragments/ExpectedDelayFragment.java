/*
 * Dialog that lists the reasons stored for the MOB_E_EXPECTED_DELAY event code and passes the
 * tapped reason to an AddEventsDialog. That reason list is one comma-separated string, split into
 * rows of a RecyclerView by DelayAdapter. Tapping a row records the selection, dismisses the
 * dialog and calls onShowButton with the text. addExpectedDelayEvent, a separate entry point,
 * builds the delay event as JSON with the device position, hands it to SessionManager.saveEvent
 * for the server's addEvent path, and then inserts or updates the matching AddEventsTable row.
 */
package com.galvirix.ilm.newpark.non_fleet_driver.fragments;

import android.app.DialogFragment;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.fragments.AddEventsDialog;
import com.galvirix.ilm.newpark.models.AddEventsTable;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.utilities.TLocationManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpectedDelayFragment extends DialogFragment {

    /**
     * A fresh instance is made in each onCreateView call, and it is the object whose onShowButton
     * receives the chosen reason.
     */
    private AddEventsDialog dialog;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_decline_reasons, container, false);
        // To show without title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog = new AddEventsDialog();

        // At least one EventCodes row with this code must exist, with a non-null reason list.
        // Otherwise the get(0) or split calls below throw.
        List<EventCodes> eventCodes = EventCodes.find(EventCodes.class, "event_code=?", "MOB_E_EXPECTED_DELAY");
        String reasonList = eventCodes.get(0).getReasonList();
        // Splitting "Traffic,Weather" gives two rows. Spaces are not trimmed, so "Traffic,
        // Weather" gives " Weather" with a leading space, and trailing empty entries are dropped
        // by split.
        List<String> declineResones = Arrays.asList(reasonList.split(","));
        DelayAdapter adapter = new DelayAdapter(declineResones);
        RecyclerView declineList = (RecyclerView) rootView.findViewById(R.id.decline_reason_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        declineList.setLayoutManager(linearLayoutManager);
        declineList.setAdapter(adapter);
        // The included section of the shared decline-reasons layout is hidden, so only the list
        // shows.
        rootView.findViewById(R.id.include).setVisibility(View.GONE);

        return rootView;
    }

    class DelayAdapter extends RecyclerView.Adapter<DelayAdapter.ViewHolder> {

        private List<String> mDeclineResoneList;
        /**
         * -1 means nothing has been tapped yet, which is the case where getItem returns null.
         */
        private int selectedItem = -1;

        DelayAdapter(List<String> declineResoneList) {
            this.mDeclineResoneList = declineResoneList;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView declineReason;

            ViewHolder(View itemView) {
                super(itemView);
                declineReason = (TextView) itemView.findViewById(R.id.decline_reason);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_decline_reason, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            viewHolder.declineReason.setText(mDeclineResoneList.get(position));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time instead of using the bound position,
                    // which may be out of date if the list changed after binding.
                    selectedItem = viewHolder.getAdapterPosition();
                    // Rebinding every row here repaints the highlight. The dialog is then
                    // dismissed and the reason forwarded, in that order.
                    notifyDataSetChanged();
                    dismiss();
                    dialog.onShowButton(mDeclineResoneList.get(selectedItem));
                }
            });
            // Because rows are recycled, both branches must set a colour. Otherwise a reused row
            // could keep the grey highlight of another item.
            if (selectedItem == position) {
                viewHolder.itemView.setBackgroundColor(getActivity().getResources().getColor(R.color.lightGreyBackground));
            } else {
                viewHolder.itemView.setBackgroundColor(getActivity().getResources().getColor(R.color.whiteBackground));
            }
        }

        @Override
        public int getItemCount() {
            return mDeclineResoneList.size();
        }

        public String getItem() {
            if (selectedItem >= 0) {
                return mDeclineResoneList.get(selectedItem);
            } else {
                return null;
            }

        }
    }

    /**
     * Single-method callback type for receiving a chosen reason string.
     */
    public interface OnShowButtons {
        void onShowButton(String reason);
    }

    /**
     * Needs a ShipmentStop for the shipment and stop number, a Location for that stop's location
     * gid, an EventCodes row and a Driver row. Any get(0) below throws if one of them is missing.
     */
    public void addExpectedDelayEvent(Integer stopNo, String currentShipment, Calendar eventDateTime, String reason){
        Location lastLocation = TLocationManager.getInstance(getActivity()).getCurrentLocation() ;
        Double lng = null, lat = null;
        if (lastLocation != null){
            lng = lastLocation.getLongitude();
            lat = lastLocation.getLatitude();
            // With US symbols the decimal separator is always a dot, so parseDouble can read the
            // result on any device locale. Values are rounded to at most five decimals, for
            // example 29.7604267 becomes 29.76043.
            DecimalFormat df = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
            lng = Double.parseDouble(df.format(lng));
            lat = Double.parseDouble(df.format(lat));
        }

        // stopNo + "" turns the Integer into query text, for example 3 becomes "3".
        List<ShipmentStop> shipmentStops = ShipmentStop.find(ShipmentStop.class,"shipment_id=? and stop_num=?",currentShipment,stopNo+"");
        List<com.galvirix.ilm.newpark.models.Location> locations = com.galvirix.ilm.newpark.models.Location.find(com.galvirix.ilm.newpark.models.Location.class,"location_gid=?",shipmentStops.get(0).getLocationGid());
        com.galvirix.ilm.newpark.models.Location stopLocation = locations.get(0);
        List<EventCodes> events = EventCodes.find(EventCodes.class,"event_code=?","MOB_E_EXPECTED_DELAY");
        EventCodes eventCode = events.get(0);
        JSONObject mainJson = new JSONObject();
        JSONObject innerJson = new JSONObject();
        try {
            innerJson.put("domainName", SessionManager.getInstance(getActivity()).getUserDomain());
            innerJson.put("eventCode",eventCode.getEventCode());
            innerJson.put("shipmentGid",currentShipment);
            innerJson.put("timeZone",stopLocation.getTimeZoneGid());
            innerJson.put("stopNumber",stopNo);
            innerJson.put("eventReason",reason);
            // Both timestamps use the same CommonFunctions format: the event's own time, then the
            // current time at which the entry was made.
            innerJson.put("eventDate", CommonFunctions.getOTMFormatDate(eventDateTime));
            innerJson.put("eventEntrySysDate",CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
            // The position is sent only when a location was available, as "lat,lng", for example
            // "29.76043,-95.3698".
            if (lat != null && lng != null){
                innerJson.put("eventEntryLatLong", lat + "," + lng);
            }
            mainJson.put("Event",innerJson);


        } catch (JSONException e) {
            // On a JSONException the trace is printed and execution continues, so the save below
            // runs with whatever keys were already put.
            e.printStackTrace();
        }
        List<Driver> drivers = Driver.listAll(Driver.class);
        // The target URL is built from the first Driver row's mobile server URL plus
        // "/otm/addEvent", and the event code and shipment id are passed alongside the JSON.
        SessionManager.saveEvent(mainJson, drivers.get(0).getMobileServerUrl() + "/otm/addEvent", eventCode.getEventCode(),currentShipment);

        List<AddEventsTable> addEventsTables = null;
        // The table is queried only when it has any rows. An empty table leaves the list null,
        // which leads to a new row below.
        if (AddEventsTable.listAll(AddEventsTable.class).size() > 0) {
            addEventsTables = AddEventsTable.findWithQuery(AddEventsTable.class,"Select * from add_events_table where " +
                    "SHIPMENT_ID = ? and event_code = ? and stop_no = ?",
                    currentShipment, eventCode.getEventCode(), String.valueOf(stopNo));
        }
        AddEventsTable addEvent;
        // Acts as an upsert keyed on shipment, event code and stop number: a matching row is
        // updated in place, otherwise a new one is created.
        if (addEventsTables != null && addEventsTables.size()>0){
            addEvent = addEventsTables.get(0);
        }else {
            addEvent = new AddEventsTable();
        }
        addEvent.setEventCode(eventCode.getEventCode());
        addEvent.setShipmentId(currentShipment);
        addEvent.setStopNo(stopNo);
        // Stored as whole seconds since the epoch, in text. For example, 123456789 milliseconds is
        // saved as "123456".
        addEvent.setDate(eventDateTime.getTimeInMillis() / 1000 + "");
        addEvent.setStatus(true);
        addEvent.setEventName(eventCode.getEventName());
        addEvent.save();
    }
}
