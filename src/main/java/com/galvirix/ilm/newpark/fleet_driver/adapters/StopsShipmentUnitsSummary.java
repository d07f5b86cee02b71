/*
 * Shows one row per shipment stop, with its location name, stop number and planned, actual and
 * unplanned pickup and drop counts. Each bind runs database lookups through the models' static
 * find and listAll methods, then hands off to getShipUnitDetails. That method sums counts at the
 * level set by the shipment's scan level, fills the count views and colours the stop marker by
 * visit state. It also wires the row's event summary button to the ShowEvents callback. The
 * shipmentId passed to the constructor scopes every shipment and ship-unit query for all rows.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.activities.EventSummaryActivity;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;

import java.util.List;

public class StopsShipmentUnitsSummary extends RecyclerView.Adapter<StopsShipmentUnitsSummary.ShipUnitHolder> {
    private final Context mContext;
    private LayoutInflater inflater;
    /**
     * Callback that receives the row's adapter position when the row's event summary button is
     * tapped.
     */
    EventSummaryActivity.ShowEvents showEvents;
    /**
     * Stops shown in list order; getItemCount reads its size directly.
     */
    private List<ShipmentStop> shipmentStopList;

    private String shipmentId;

    public StopsShipmentUnitsSummary(Context context, List<ShipmentStop> sds, String shipmentId, EventSummaryActivity.ShowEvents showEvents) {
        mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.showEvents = showEvents;
        this.shipmentStopList = sds;
        this.shipmentId = shipmentId;

    }

    @NonNull
    @Override
    public ShipUnitHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed only for layout params, with attachToRoot false, because
        // RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.shipment_unit_stops_summary, parent, false);
        ShipUnitHolder shipUnitHolder = new ShipUnitHolder(view);
        return shipUnitHolder;
    }

    @Override
    public void onBindViewHolder(ShipUnitHolder holder, int position) {

        ShipmentStop shipmentStop = shipmentStopList.get(position);
        Location location = null;
        // Takes the first matching location; an empty result makes get(0) throw
        // IndexOutOfBoundsException instead of yielding null.
        location = Location.find(Location.class, "  location_gid=? ", shipmentStop.getLocationGid()).get(0);
        shipmentStop.getUnplannedActivity();
        // The icon font is loaded from assets on every bind so the icon_right text renders as a
        // glyph.
        Typeface iconFont = Typeface.createFromAsset(mContext.getResources().getAssets(), "fonts/fontawesome.ttf");
        ((TextView) holder.itemView.findViewById(R.id.icon_right)).setTypeface(iconFont);

        // Looked up on each bind and passed on so getShipUnitDetails can read its scan level;
        // get(0) throws if no shipment matches shipmentId.
        Shipment shipment = Shipment.find(Shipment.class, "shipment_id=?",shipmentId).get(0);

        if (location != null)
            holder.location.setText(location.getLocationName());

        // Concatenating with "" makes a String, so setText(CharSequence) is called rather than the
        // int resource-id overload.
        holder.stopNo.setText("" + shipmentStop.getDisplayStopNum());


        // When the table has no ship units, the count views and button listener keep whatever the
        // layout or an earlier bind of this recycled view set.
        if (ShipmentUnit.listAll(ShipmentUnit.class).size() > 0) {
            getShipUnitDetails(shipment,shipmentStop, holder.itemView, position);
        }
    }


    void getShipUnitDetails(Shipment shipment,ShipmentStop shipmentStop, View itemView, final Integer position) {

        // Units picked up at this stop have ship_from equal to the stop's location; the next query
        // finds units dropped here through ship_to.
        List<ShipmentUnit> shipmentUnits_ship_from = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_from = ?", shipmentId, shipmentStop.getLocationGid());
        List<ShipmentUnit> shipmentUnits_ship_to = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_to = ?", shipmentId, shipmentStop.getLocationGid());


        Integer planned_pick = 0, planned_drop = 0, actual_pick = 0, actual_drop = 0, unplanned_pickup = 0, unplanned_drop = 0;

        // SHIP_UNIT sums whole-unit counts; SHIP_UNIT_LINE sums packaged-item counts of each
        // unit's lines. Any other scan level leaves planned and actual at 0. For example, two
        // outgoing units with counts "3" and "5" give planned_pick 8.
        if (shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT")) {

            for (ShipmentUnit shipmentUnit : shipmentUnits_ship_from) {

                // Counts are stored as strings, so a non-numeric value throws
                // NumberFormatException and aborts the bind.
                planned_pick = planned_pick + Integer.parseInt(shipmentUnit.getShipUnitCount());
                actual_pick += shipmentUnit.getActualCountAtPickUp();
            }

            for (ShipmentUnit shipmentUnit : shipmentUnits_ship_to) {

                planned_drop = planned_drop + Integer.parseInt(shipmentUnit.getShipUnitCount());
                actual_drop += shipmentUnit.getActualCountAtDrop();
            }
        } else if (shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {

            for (ShipmentUnit shipmentUnit : shipmentUnits_ship_from) {

                // Lines belong to a unit through its ship unit gid.
                for (ShipUnitLine shipUnitLine : ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=? ", shipmentUnit.getShipUnitGid())
                        ) {
                    planned_pick = planned_pick + Integer.parseInt(shipUnitLine.getPackagedItemCount());
                    actual_pick += shipUnitLine.getActualPackagedItemCountAtPickUp();
                }
            }

            for (ShipmentUnit shipmentUnit : shipmentUnits_ship_to) {

                for (ShipUnitLine shipUnitLine : ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=? ", shipmentUnit.getShipUnitGid())
                        ) {
                    planned_drop = planned_drop + Integer.parseInt(shipUnitLine.getPackagedItemCount());
                    actual_drop += shipUnitLine.getActualPackagedItemCountAtDrop();
                }
            }
        }


        // Unplanned lines are matched by stop number, not display number, and by the literal type
        // "UN PLANNED", independent of scan level.
        List<ShipUnitLine> shipUnitLines = ShipUnitLine.find(ShipUnitLine.class, "Shipment_id=? and stop_number=? and type=?", shipment.getShipmentId(),String.valueOf(shipmentStop.getStopNum()),"UN PLANNED");

        for (ShipUnitLine shipUnitLine : shipUnitLines) {

            // Each line adds to only one total: its pickup count once pickup is done, or otherwise
            // its drop count, so a line with pickup done and drop count 4 adds nothing to
            // unplanned_drop.
            if(shipUnitLine.getPickupDone()){
                unplanned_pickup+=shipUnitLine.getActualPackagedItemCountAtPickUp();
            }else{
                unplanned_drop+=shipUnitLine.getActualPackagedItemCountAtDrop();
            }


            Log.d("ShipUnitLiness", "shipUnitLine" + shipUnitLine);
        }



        //planned
        ((TextView) itemView.findViewById(R.id.planned_pick)).setText("" + planned_pick);
        ((TextView) itemView.findViewById(R.id.planned_drop)).setText("" + planned_drop);

        //unplanned
        ((TextView) itemView.findViewById(R.id.unplanned_pick)).setText("" + unplanned_pickup);
        ((TextView) itemView.findViewById(R.id.unplanned_drop)).setText("" + unplanned_drop);

        // Only a case-insensitive "true" counts as visited; any other string is unvisited.
        boolean isVisted = shipmentStop.getIsVisited().equalsIgnoreCase("true") ? true : false;
        // Visited stops get a green marker and real actuals. Unvisited stops get red, and their
        // actual and unplanned fields are forced to 0, overwriting the unplanned values set just
        // above.
        if (isVisted) {

            TLog.e( "chechThis","---->"+shipmentStop.toString());

            ((ImageView) itemView.findViewById(R.id.index)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.inner_circle_shape_green));

            // actual
            ((TextView) itemView.findViewById(R.id.actuals_pick)).setText("" + actual_pick);
            ((TextView) itemView.findViewById(R.id.actuals_drop)).setText("" + actual_drop);

            // unplanned
            ((TextView) itemView.findViewById(R.id.unplanned_pick)).setText("" + unplanned_pickup);
            ((TextView) itemView.findViewById(R.id.unplanned_drop)).setText("" + unplanned_drop);
        } else {
            ((ImageView) itemView.findViewById(R.id.index)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.inner_circle_shape_red));

            // actual

            ((TextView) itemView.findViewById(R.id.actuals_pick)).setText("0");
            ((TextView) itemView.findViewById(R.id.actuals_drop)).setText("0");

            // unplanned
            ((TextView) itemView.findViewById(R.id.unplanned_pick)).setText("0");
            ((TextView) itemView.findViewById(R.id.unplanned_drop)).setText("0");
        }

        // Rebinding replaces the previous listener; position is the value captured at this bind.
        itemView.findViewById(R.id.eventsummary_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEvents.showEvents(position);
            }
        });


    }


    @Override
    public int getItemCount() {
        // One row per stop; the list is read as held, so callers must notify the adapter after
        // changing it.
        return shipmentStopList.size();
    }


    /**
     * Caches the marker, location and stop-number views; the count views are still found with
     * findViewById on each bind.
     */
    class ShipUnitHolder extends RecyclerView.ViewHolder {
        ImageView indexBackground;
        TextView location;
        TextView stopNo;

        ShipUnitHolder(View view) {
            super(view);
            indexBackground = (ImageView) view.findViewById(R.id.index);
            location = (TextView) view.findViewById(R.id.location_name);
            stopNo = (TextView) view.findViewById(R.id.stop_no_tv);

        }
    }

}
