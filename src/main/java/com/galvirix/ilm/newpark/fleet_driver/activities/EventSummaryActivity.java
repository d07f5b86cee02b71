/*
 * Shows one shipment's summary screen, loading the Shipment named by the SHIPMENT_ID extra and
 * filling in its header icons and its call, map and End Shipment buttons. The one RecyclerView
 * switches between two adapters: StopsShipmentUnitsSummary over the shipment's pickup and delivery
 * stops, and EventsSummaryAdapter over recorded AddEventsTable rows. When the stop adapter calls
 * the ShowEvents callback with a position, the list switches to that stop's events. The shipmentId
 * and shipment fields are set first in onCreate, and setupUI, callStopsSummary and every click
 * handler read them. noEventsTv is hidden by callStopsSummary and set again by each
 * EventsSummaryAdapter constructor.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.adapters.StopsShipmentUnitsSummary;
import com.galvirix.ilm.newpark.fleet_driver.fragments.ShipmentStartEndDialog;
import com.galvirix.ilm.newpark.fleet_driver.fragments.ShipmentsContactDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.AddEventsTable;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.ImageSaved;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentContact;
import com.galvirix.ilm.newpark.models.ShipmentStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventSummaryActivity extends BaseActivity
{
    /**
     * Set once in onCreate from the first Shipment row whose shipment_id matches the extra;
     * setupUI and its click listeners read its flags and status.
     */
    private Shipment shipment;
    /**
     * The SHIPMENT_ID extra, passed as the query parameter to every stop, event and image lookup
     * on this screen.
     */
    private String shipmentId;
    RecyclerView recycleView;
    CardView summaryLinear;
    CardView eventsLinear;
    TextView summaryTv;
    TextView eventsTv;
    TextView noEventsTv;

    /**
     * Callback handed to the stop adapter; the Integer is an index into callStopsSummary's
     * filtered stopList, not a stop number.
     */
    public interface ShowEvents
    {
        void showEvents(Integer i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // From here on, uncaught exceptions in threads that have no handler of their own go to
        // TExceptionHandler, including any thrown during the setup below.
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        setContentView(R.layout.add_event_result_layout);
        recycleView = (RecyclerView) findViewById(R.id.recycle_view);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.shipment_summary));
        summaryLinear = (CardView) findViewById(R.id.linear_summary);
        eventsLinear = (CardView) findViewById(R.id.linear_events);
        summaryTv = (TextView) findViewById(R.id.summary_tv);
        eventsTv = (TextView) findViewById(R.id.events_tv);
        noEventsTv = (TextView) findViewById(R.id.no_events_tv);

        Intent i=getIntent();
        if(i!=null)
        {
            Bundle b=i.getExtras();
            shipmentId=b.getString("SHIPMENT_ID");
            // Needs at least one matching Shipment row; an empty result makes get(0) throw
            // IndexOutOfBoundsException before the screen is built.
            shipment= Shipment.find(Shipment.class,"shipment_id=?",shipmentId).get(0);
            ((TextView)findViewById(R.id.landing_page_shipment_id)).setText(shipment.getShipmentXId());

            // The status check ignores case, so "current" also shows the End Shipment button; any
            // other status hides it.
            if(shipment.getStatus().equalsIgnoreCase("CURRENT"))
                findViewById(R.id.button_end_shipment).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.button_end_shipment).setVisibility(View.GONE);
        }
        // Has to run after shipment is loaded above, because it reads the hazardous and tanker
        // flags and the click handlers use shipment.
        setupUI();
        // A LinearLayoutManager built with just a context lays items out vertically.
        LinearLayoutManager linearlayout = new LinearLayoutManager(EventSummaryActivity.this );

        recycleView.setLayoutManager(linearlayout);

        TLog.e("shipmentId", "--->" + shipmentId);

        // Events tab: highlights the events label, mutes the summary label, and replaces the
        // adapter with every event of the shipment; the adapter's constructor then shows or hides
        // noEventsTv.
        findViewById(R.id.linear_events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventsTv.setBackgroundColor(getResources().getColor(R.color.events_summary));
                summaryTv.setBackgroundColor(getResources().getColor(R.color.lightGreyBackground));
                eventsTv.setTextColor(getResources().getColor(R.color.whiteBackground));
                summaryTv.setTextColor(getResources().getColor(R.color.galvirix_grey));

                String shipmentId = EventSummaryActivity.this.shipmentId;
                // ORDER BY is appended to the where clause, so events from all stops come back
                // grouped by ascending stop_no.
                List<AddEventsTable> addEventList = AddEventsTable.find(AddEventsTable.class, "shipment_id=?  ORDER BY stop_no  ASC", shipmentId);

                EventsSummaryAdapter eventsSummaryAdapter = new EventsSummaryAdapter(EventSummaryActivity.this, addEventList, shipmentId);
                recycleView.setAdapter(eventsSummaryAdapter);
            }
        });

        // Summary tab: swaps the label colours back and rebuilds the stop list through
        // callStopsSummary.
        findViewById(R.id.linear_summary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventsTv.setBackgroundColor(getResources().getColor(R.color.lightGreyBackground));
                summaryTv.setBackgroundColor(getResources().getColor(R.color.events_summary));
                eventsTv.setTextColor(getResources().getColor(R.color.galvirix_grey));
                summaryTv.setTextColor(getResources().getColor(R.color.whiteBackground));
                callStopsSummary();

            }
        });

        findViewById(R.id.button_end_shipment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the shipmentId field that onCreate set from the intent.
                showDialog(shipmentId);
            }
        });

        callStopsSummary();
    }

    /**
     * Builds a ShipmentStartEndDialog whose positive button only dismisses it, passes the id
     * through its arguments bundle, and shows it with an empty fragment tag.
     */
    private void showDialog(String shipmentID)
    {
        ShipmentStartEndDialog shipmentStartEndDialog =new ShipmentStartEndDialog();

        // The anonymous class can use shipmentStartEndDialog because the local variable is never
        // reassigned, so it is effectively final.
        shipmentStartEndDialog.setPositiveButton(new ShipmentStartEndDialog.PositiveButton() {
            @Override
            public void positiveOnnClick() {

                shipmentStartEndDialog.dismiss();
            }
        });

        Bundle b=new Bundle();
        b.putString("Shipment_id",shipmentID);
        b.putString("Action",shipmentID);
        shipmentStartEndDialog.setArguments(b);
        shipmentStartEndDialog.show(getSupportFragmentManager(),"");
    }

    private void setupUI()
    {
        ImageView image_hazardous = (ImageView) findViewById(R.id.image_is_hazardous);
        ImageView image_tanker_endorsed = (ImageView) findViewById(R.id.image_header_tanker_endorsed);
        // callButton, locationButton and typeface are not declared in this class, so they are
        // fields inherited from BaseActivity or above.
        callButton = (TextView) findViewById(R.id.landing_page_button_call);
        locationButton = (TextView) findViewById(R.id.landing_page_button_map);
        callButton.setTypeface(typeface);
        locationButton.setTypeface(typeface);

        // Shows the enabled or disabled icon for each flag, so the header always shows one of the
        // two for both hazardous and tanker endorsement.
        if (shipment.getIsHazardous())
            image_hazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan));
        else
            image_hazardous.setImageDrawable(getResources().getDrawable(R.drawable.icon_fan_disabled));

        if (shipment.getTankerEndorsed())
            image_tanker_endorsed.setImageDrawable(getResources().getDrawable(R.drawable.image_tanler_endorsed));
        else
            image_tanker_endorsed.setImageDrawable(getResources().getDrawable(R.drawable.image_tanker_endorse_disable));

        callButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The call button does nothing unless the shipment is CURRENT; then it opens the
                // contacts dialog if at least one contact row exists, and otherwise shows a toast.
                if (shipment.getStatus().equalsIgnoreCase("CURRENT"))
                {
                    List<ShipmentContact> contacts = ShipmentContact.find(ShipmentContact.class, "Shipment_id=?", shipment.getShipmentId());
                    if (contacts.size() > 0)
                    {
                        ShipmentsContactDialogFragment contactFragment = new ShipmentsContactDialogFragment();
                        Bundle extras = new Bundle();
                        extras.putString("SHIPMENT_ID", shipment.getShipmentId());
                        contactFragment.setArguments( extras );
                        contactFragment.show(getSupportFragmentManager(), "Shipment Contacts");
                    }
                    else
                    {
                        Toast.makeText( EventSummaryActivity.this, "No Contacts Available",Toast.LENGTH_SHORT ).show();
                    }
                }
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The destination activity class comes from SessionManager at click time; the
                // intent carries only the shipment id.
                Intent i=new Intent( EventSummaryActivity.this, SessionManager.getInstance(EventSummaryActivity.this).getMap(EventSummaryActivity.this));
                i.putExtra( "SHIPMENT_ID",shipment.getShipmentId());
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is prepared, so the home item is shown on this screen whatever
        // the menu resource sets by default.
        MenuItem home_item = menu.findItem(R.id.home_screen);
        home_item.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the stop summary list. It hides noEventsTv first, because a previous events view may
     * have left it visible.
     */
    private void callStopsSummary()
    {
        noEventsTv.setVisibility(View.GONE);
        // This checks that the whole ShipmentStop table, across all shipments, is non-empty. If it
        // is empty, no adapter is set and the recycler keeps whatever it had before.
        if (ShipmentStop.listAll(ShipmentStop.class).size() > 0)
        {
            final List<ShipmentStop> stopList = new ArrayList<>();
            String shipmentId = EventSummaryActivity.this.shipmentId;
            List<ShipmentStop> shipmentStopList = ShipmentStop.findWithQuery(ShipmentStop.class, "Select *  from Shipment_stop where shipment_id=? ORDER BY stop_num  ASC", shipmentId);

            TLog.e("EventSummaryActivity", "Stops LIst" + shipmentStopList.toString());

            // Only pickup and delivery stops are summarised
            for (ShipmentStop shipmentStop : shipmentStopList)
            {
                // Uses contains, not equals, so any stop type holding a P or a D passes. For stops
                // typed P, X, D the list becomes [P, D].
                if ((shipmentStop.getStopType().contains("P") || shipmentStop.getStopType().contains("D")))
                {
                    stopList.add(shipmentStop);
                    TLog.e("chechThis", "---->");
                }
            }

            // stopList is final so the callback can index into it. With stops P, X, D,
            // showEvents(1) looks up events for the D stop's stop_num, not for stop 1.
            StopsShipmentUnitsSummary shipmentUnitsAdapter = new StopsShipmentUnitsSummary( EventSummaryActivity.this, stopList, shipmentId, new ShowEvents()
            {
                @Override
                public void showEvents(Integer i)
                {
                    eventsTv.setBackgroundColor(getResources().getColor(R.color.events_summary));
                    summaryTv.setBackgroundColor(getResources().getColor(R.color.lightGreyBackground));
                    eventsTv.setTextColor(getResources().getColor(R.color.whiteBackground));
                    summaryTv.setTextColor(getResources().getColor(R.color.galvirix_grey));
                    // The toolbar title changes to the events summary here; callStopsSummary does
                    // not change it back.
                    setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.events_summary));

                    // Matches only this stop's events. The query has no ORDER BY, so rows keep the
                    // database order.
                    List<AddEventsTable> eventsSummary = AddEventsTable.find(AddEventsTable.class, "shipment_id = ? and stop_no = ?  ", String.valueOf(EventSummaryActivity.this.shipmentId), "" + String.valueOf(stopList.get(i).getStopNum()));
                    noEventsTv.setVisibility(View.GONE);

                    String shipmentId = EventSummaryActivity.this.shipmentId;

                    EventsSummaryAdapter eventsSummaryAdapter = new EventsSummaryAdapter(EventSummaryActivity.this, eventsSummary, shipmentId);
                    recycleView.setAdapter(eventsSummaryAdapter);

                }
            });

            recycleView.setAdapter(shipmentUnitsAdapter);
            shipmentUnitsAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Inner, non-static adapter, so it can use the activity's noEventsTv, shipmentId and
     * startActivity directly.
     */
    private class EventsSummaryAdapter extends RecyclerView.Adapter<EventsSummaryAdapter.ViewHolder>
    {

        private Context mContext;
        private List<AddEventsTable> addEventList;
        /**
         * Only used as the shipmentId extra when opening an image.
         */
        private String id;


        public EventsSummaryAdapter(Context mContext, List<AddEventsTable> addEventsTables, String id)
        {
            this.mContext = mContext;
            // A null list is rejected at once; an empty list is allowed and makes noEventsTv
            // visible.
            if (addEventsTables == null)
                throw new IllegalArgumentException("modelData must not be null");
            this.addEventList = addEventsTables;
            this.id = id;

            if (addEventsTables.size() > 0) {
                noEventsTv.setVisibility(View.GONE);
            } else
                noEventsTv.setVisibility(View.VISIBLE);

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_list_event_summary, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {
            // English month abbreviation, day, year and 12-hour time with AM/PM, whatever the
            // device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy  hh:mm a", Locale.ENGLISH);

            // Holders are recycled, so the fields are cleared first. A row whose event code is
            // null, or has no EventCodes match, stays blank with the image link hidden.
            holder.event.setText("");
            holder.date.setText("");
            holder.stopNum.setText("");
            holder.viewImageTv.setVisibility(View.GONE);
            if (addEventList.get(position).getEventCode() != null)
            {
                // EventCodes is queried twice for the same code: once to check for a match and
                // once to read the name.
                if (EventCodes.find(EventCodes.class, "event_code=?", addEventList.get(position).getEventCode()).size() > 0)
                {
                    String str = EventCodes.find(EventCodes.class, "event_code=?", addEventList.get(position).getEventCode()).get(0).getEventName();

                    holder.event.setText(str);
                    // getDate is read as seconds since the epoch, in string form, and turned into
                    // milliseconds; "60" becomes 60000 ms. A non-numeric value throws
                    // NumberFormatException.
                    String date = "on " + dateFormat.format(new java.sql.Date(Long.parseLong(addEventList.get(position).getDate()) * 1000));
                    holder.date.setText(date);
                    // Needs a ShipmentStop row for this shipment and stop number, otherwise get(0)
                    // throws; the row shows the stop's display number rather than stop_no.
                    ShipmentStop shipmentStop = ShipmentStop.find(ShipmentStop.class, "shipment_id=? and stop_num=?", EventSummaryActivity.this.shipmentId, "" + String.valueOf(addEventList.get(position).getStopNo())).get(0);
                    holder.stopNum.setText("" + shipmentStop.getDisplayStopNum());
                    TextView checkCircle = (TextView) holder.itemView.findViewById(R.id.check_circle);
                    // The font asset is loaded from assets again on every bind.
                    Typeface typeface = Typeface.createFromAsset(mContext.getResources().getAssets(), "fonts/fontawesome.ttf");
                    checkCircle.setTypeface(typeface);

                    // If no images are saved for any shipment, the lookup is skipped and the link
                    // is GONE. If images exist but none for this event, the link is INVISIBLE and
                    // keeps its space.
                    if (ImageSaved.listAll(ImageSaved.class).size() != 0)
                    {
                        String shipment_Id = EventSummaryActivity.this.shipmentId;
                        String stop_No = addEventList.get(position).getStopNo().toString();
                        String eventCode = addEventList.get(position).getEventCode();
                        List<ImageSaved> imageSavedList = ImageSaved.find(ImageSaved.class,
                                "shipment_id=?  and stop_num=? and event_code=?", shipment_Id, stop_No, eventCode);
                        // New lists are made on every bind and captured by this row's listener, so
                        // each row's dialog lists only its own codes.
                        final List<String> imagesCaptured = new ArrayList<>();
                        final List<String> imageCodes = new ArrayList<>();
                        TLog.d("skdjfg", imageSavedList.toString());
                        if (imageSavedList.size() == 0) {
                            holder.viewImageTv.setVisibility(View.INVISIBLE);
                        } else {
                            holder.viewImageTv.setVisibility(View.VISIBLE);
                            imagesCaptured.clear();
                            imageCodes.clear();
                            // Image codes are kept in first-seen order, so the dialog lists one
                            // entry per document definition code.
                            for (ImageSaved imageSaved : imageSavedList) {
                                // Duplicates are detected by exact match against the codes already
                                // added.
                                if (!imageCodes.contains(imageSaved.getDocumentDefinitionCode())) {
                                    imageCodes.add(imageSaved.getDocumentDefinitionCode());
                                }
                            }
                        }
                        TLog.e("checkImageCodes", "--->" + imageCodes + "sdf" + imageSavedList);
                        holder.viewImageTv.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The array is built when the link is clicked, and which in the
                                // item callback indexes into this same array.
                                final CharSequence imageCodesArray[] = imageCodes.toArray(new CharSequence[imageCodes.size()]);
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setItems(imageCodesArray, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent(mContext, ImageViewActivityDriver.class);
                                        intent.putExtra("definitionCode", imageCodesArray[which]);
                                        intent.putExtra("shipmentId", id);
                                        // getAdapterPosition is read at click time rather than
                                        // using the captured position, so the stop number follows
                                        // the row even if the list has shifted since binding.
                                        intent.putExtra("stopNumber", addEventList.get(holder.getAdapterPosition()).getStopNo());
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        });
                    }
                    else
                        holder.viewImageTv.setVisibility( View.GONE );
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return addEventList.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Caches the four row views once per inflated item layout, so binding does not look them
         * up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView event;
            TextView date;
            TextView stopNum, viewImageTv;

            public ViewHolder(View v)
            {
                super(v);
                event = (TextView) v.findViewById(R.id.eventName);
                date = (TextView) v.findViewById(R.id.date);
                stopNum = (TextView) v.findViewById(R.id.event_list_item_stop_numberTV);
                viewImageTv = (TextView) v.findViewById(R.id.event_summary_view_image);
            }


        }
    }
}
