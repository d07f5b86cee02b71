/*
 * Binds a list of Shipment records to carrier shipment rows in a RecyclerView and forwards row
 * taps to the hosting Activity. The constructor uses its Context both as the Activity for
 * inflating views and reading resources, and as the OnShipmentClick listener, so the host must be
 * an Activity that implements that interface. onBindViewHolder works out the status text from the
 * routing and overall status, shows either the driver or the truck number with a matching icon,
 * and formats the start time through SessionManager. The cameFrom string is fixed at construction,
 * changes what each row shows, and is passed back with every tap.
 */
package com.galvirix.ilm.newpark.carrier.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.List;

public class ShipmentRecyclerAdapter extends RecyclerView.Adapter<ShipmentRecyclerAdapter.ShipmentHolder> {

    private List<Shipment> shipmentList;
    private Activity mContext;
    private OnShipmentClick onShipmentClick;
    /**
     * Tag set by the creator; the value "new" (any case) forces the pending status and skips the
     * trip status line.
     */
    private String cameFrom;

    /**
     * Both casts happen here, so a Context that is not an Activity, or does not implement
     * OnShipmentClick, throws ClassCastException when the adapter is built rather than on the
     * first tap.
     */
    public ShipmentRecyclerAdapter(Context context, List<Shipment> shipments, String cameFrom) {
        this.mContext = (Activity) context;
        this.shipmentList = shipments;
        this.cameFrom = cameFrom;
        this.onShipmentClick = (OnShipmentClick) context;
    }

    @NonNull
    @Override
    public ShipmentHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching to the RecyclerView.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_shipmentcarrier, viewGroup, false);
        return new ShipmentHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ShipmentHolder shipmentHolder, int i) {
        final Shipment shipment = shipmentList.get(i);
        shipmentHolder.shipmentId.setText(shipment.getShipmentXId());

        // Both icons are set in each branch because holders are reused; setting only one branch
        // would leave the previous shipment's icon on a recycled row.
        if (shipment.getIsHazardous()) {
            shipmentHolder.hazardous.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_fan));
        } else {
            shipmentHolder.hazardous.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_fan_disabled));
        }
        if (shipment.getTankerEndorsed()) {
            shipmentHolder.tempretureControled.setImageDrawable(mContext.getResources().getDrawable(R.drawable.image_tanler_endorsed));
        } else {
            shipmentHolder.tempretureControled.setImageDrawable(mContext.getResources().getDrawable(R.drawable.image_tanker_endorse_disable));
        }

        // Order decides the label when several match: a routing status containing "ENROUTE_NOT
        // STARTED" wins even over a COMPLETED status, and COMPLETED wins over delayed or en route.
        // If nothing matches, the text is not set here.
        if (shipment.getRoutingStatus().contains("ENROUTE_NOT STARTED")) {
            shipmentHolder.routingStatus.setText(mContext.getResources().getString(R.string.routing_status_not_started));
        } else if (shipment.getStatus().contains("COMPLETED")) {
            shipmentHolder.routingStatus.setText(mContext.getResources().getString(R.string.routing_status_completed));
        } else if (shipment.getRoutingStatus().contains("ENROUTE_DELAYED")) {
            shipmentHolder.routingStatus.setText(mContext.getResources().getString(R.string.routing_status_delayed));
        } else if (shipment.getRoutingStatus().contains("ENROUTE_ENROUTE")) {
            shipmentHolder.routingStatus.setText(mContext.getResources().getString(R.string.routing_status_enroute));
        } else if (shipment.getStatus().contains("DECLINED")) {
            shipmentHolder.routingStatus.setText(mContext.getResources().getString(R.string.routing_status_declined));
        } else if (shipment.getStatus().contains("PENDING")) {
            shipmentHolder.routingStatus.setText(mContext.getResources().getString(R.string.routing_status_pending));
        }

        // This runs after the chain above, so for "new" every row reads pending whatever its
        // statuses say.
        if (cameFrom.equalsIgnoreCase("new")) {
            shipmentHolder.routingStatus.setText(mContext.getResources().getString(R.string.routing_status_pending));
        }
        if (!cameFrom.equalsIgnoreCase("new")) {
            // Hidden first so the view only reappears when the trip status below yields a second
            // segment.
            shipmentHolder.tvStatus.setVisibility(View.GONE);
            if (shipment.getTripStatus() != null) {
                // Only the segment after the first dot is shown, with underscores turned into
                // spaces: "A.IN_TRANSIT" shows "IN TRANSIT". Without a second segment, tvStatus
                // stays hidden.
                String[] str = shipment.getTripStatus().split("\\.");
                if (str.length > 1 && str[1] != null) {
                    shipmentHolder.tvStatus.setText(str[1].replace("_", " "));
                    shipmentHolder.tvStatus.setVisibility(View.VISIBLE);
                }
            }
        }

        // A driver name takes priority over a truck number, and each gets its own icon.
        if (shipment.getDriverName() != null && shipment.getDriverName().length() > 0) {
            if (shipment.getDriverName().contains(".")) {
                // "ABC.DEF" shows "DEF"; "ABC." splits to just ["ABC"] because split drops
                // trailing empty strings, so the text becomes empty.
                String[] driver = shipment.getDriverName().split("\\.");
                shipmentHolder.truckNumberTv.setText(driver.length > 1 ? driver[1] : "");
            } else {
                shipmentHolder.truckNumberTv.setText(shipment.getDriverName());
            }
            shipmentHolder.statusIconTv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.steering_icon));
            shipmentHolder.statusIconTv.setVisibility(View.VISIBLE);
            shipmentHolder.truckNumberTv.setVisibility(View.VISIBLE);
        } else if (shipment.getTruckNumber() != null && shipment.getTruckNumber().length() > 0) {
            shipmentHolder.truckNumberTv.setText(shipment.getTruckNumber());
            shipmentHolder.statusIconTv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_truck));
            shipmentHolder.statusIconTv.setVisibility(View.VISIBLE);
            shipmentHolder.truckNumberTv.setVisibility(View.VISIBLE);
        } else {
            // With neither value, both the icon and the text are hidden so nothing stale from a
            // reused row shows.
            shipmentHolder.truckNumberTv.setVisibility(View.GONE);
            shipmentHolder.statusIconTv.setVisibility(View.GONE);
        }
        if (shipment.getStartDate() != null){
            // The formatted date and time are joined with no separator between them. When both
            // start fields are null, the text is not set.
            shipmentHolder.startTimeTv.setText(SessionManager.getInstance(mContext).getDate(shipment.getStartDate()) + SessionManager.getInstance(mContext).getTime(shipment.getStartDate()));
        } else if (shipment.getStartTime() != null){
            shipmentHolder.startTimeTv.setText(SessionManager.getInstance(mContext).changeDateFormat(shipment.getStartTime()));
        }
        // The listener is replaced on every bind so it captures this row's shipment; it passes
        // getShipmentId, not the displayed getShipmentXId.
        shipmentHolder.itemView.setOnClickListener(view -> {
            onShipmentClick.onShipmentClickListener(shipment.getShipmentId(), cameFrom);
        });
    }

    @Override
    public int getItemCount() {
        return shipmentList.size();
    }

    /**
     * The old list is emptied in place before the reference is swapped, then every row is rebound.
     */
    public void updateList(List<Shipment> shipments) {
        shipmentList.clear();
        this.shipmentList = shipments;
        notifyDataSetChanged();
    }

    public interface OnShipmentClick {
        void onShipmentClickListener(String shipmentId, String cameFrom);
    }

    /**
     * Looks up each row view once per inflated layout so binding only sets values.
     */
    class ShipmentHolder extends RecyclerView.ViewHolder {
        private TextView shipmentId, routingStatus, startTimeTv, truckNumberTv, tvStatus;
        private ImageView hazardous, tempretureControled, statusIconTv;

        ShipmentHolder(View itemView) {
            super(itemView);
            shipmentId = itemView.findViewById(R.id.item_shipment_id);
            routingStatus = itemView.findViewById(R.id.routing_status);
            startTimeTv = itemView.findViewById(R.id.shipment_start_date);
            statusIconTv = itemView.findViewById(R.id.status_icon);
            truckNumberTv = itemView.findViewById(R.id.truck_number);
            hazardous = itemView.findViewById(R.id.image_is_hazardous);
            tempretureControled = itemView.findViewById(R.id.item_carrier_tanker_endorse);
            tvStatus = itemView.findViewById(R.id.status_type);
        }
    }
}
