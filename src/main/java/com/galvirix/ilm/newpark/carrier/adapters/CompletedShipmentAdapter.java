/*
 * Binds completed shipments to cards in a RecyclerView, one card per list entry. Each card shows
 * the shipment's external id, a fixed completed routing label, hazard and tanker icons, the driver
 * or truck, and the start date and time formatted through SessionManager. updateList swaps in a
 * new list and redraws all rows.
 */
package com.galvirix.ilm.newpark.carrier.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.List;

public class CompletedShipmentAdapter extends RecyclerView.Adapter<CompletedShipmentAdapter.ShipmentHolder> {

    private Activity context;
    private List<Shipment> shipmentList;

    /**
     * The context must be an Activity, because the cast throws ClassCastException otherwise.
     */
    public CompletedShipmentAdapter(Context context, List<Shipment> shipmentList) {
        this.context = (Activity) context;
        this.shipmentList = shipmentList;
    }

    @Override
    public ShipmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_shipmentcarrier, parent, false);
        return new ShipmentHolder(view);
    }

    @Override
    public void onBindViewHolder(ShipmentHolder holder, int position) {
        Shipment shipment = shipmentList.get(position);

        holder.shipmentId.setText(shipment.getShipmentXId());

        // Both the routing status and the general status are logged, but the label set below
        // depends on neither of them.
        TLog.d("ShipmentRecyclerAdapter Shipment ID : " + shipment.getShipmentXId(), "Shipments Status : " + shipment.getRoutingStatus());
        TLog.d("ShipmentRecyclerAdapter Shipment ID : " + shipment.getShipmentXId(), "Shipments Status : " + shipment.getStatus());

        holder.routingStatus.setText(context.getResources().getString(R.string.routing_status_completed));

        // Each flag picks between an active icon and a disabled icon, so a recycled card never
        // keeps an earlier shipment's icon.
        if (shipment.getIsHazardous()) {
            holder.hazardous.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_fan));
        } else {
            holder.hazardous.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_fan_disabled));
        }

        if (shipment.getTankerEndorsed()) {
            holder.tempretureControled.setImageDrawable(context.getResources().getDrawable(R.drawable.image_tanler_endorsed));
        } else {
            holder.tempretureControled.setImageDrawable(context.getResources().getDrawable(R.drawable.image_tanker_endorse_disable));
        }

        // The driver name takes precedence over the truck number. With neither, the text is
        // cleared so that a recycled card shows no old value.
        if (shipment.getDriverName() != null) {
            holder.statusIconTv.setText(shipment.getDriverName());
        } else if (shipment.getTruckNumber() != null) {
            holder.statusIconTv.setText(shipment.getTruckNumber());
        } else {
            holder.statusIconTv.setText("");
        }

        // The date text is followed directly by the time text, with only an empty string between
        // them.
        holder.startTimeTv.setText(SessionManager.getInstance(context).getDate(shipment.getStartDate()) + "" + SessionManager.getInstance(context).getTime(shipment.getStartDate()));

    }

    @Override
    public int getItemCount() {
        return shipmentList.size();
    }

    /**
     * Empties the list object held until now, which a caller may still reference. It then keeps
     * the new list and redraws every row.
     */
    public void updateList(List<Shipment> shipmentList) {
        this.shipmentList.clear();
        this.shipmentList = shipmentList;
        notifyDataSetChanged();
    }

    public class ShipmentHolder extends RecyclerView.ViewHolder {
        private TextView shipmentId;
        private TextView routingStatus;
        private TextView startTimeTv;
        private TextView statusIconTv;
        private ImageView hazardous;
        private ImageView tempretureControled;

        public ShipmentHolder(View view) {
            super(view);
            shipmentId = view.findViewById(R.id.item_shipment_id);
            routingStatus = view.findViewById(R.id.routing_status);
            startTimeTv = view.findViewById(R.id.shipment_start_date);
            statusIconTv = view.findViewById(R.id.truck_number);
            hazardous = view.findViewById(R.id.image_is_hazardous);
            tempretureControled = view.findViewById(R.id.item_carrier_tanker_endorse);
        }
    }
}
