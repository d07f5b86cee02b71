/*
 * Lists completed shipments. onCreate loads OrderReleaseLine rows whose en_route_status is
 * "NRCORP.ENROUTE_COMPLETED", grouped by shipment_id so each shipment appears once, and hands them
 * to the inner RecyclerView adapter. Each row shows the shipment id, and tapping its card opens
 * MudEngShipmentDetailsActivity with that row's shipment id and en-route status as extras. The
 * adapter is a non-static inner class so its click handler can use the activity as the Intent
 * context and start the new screen.
 */
package com.galvirix.ilm.newpark.mud_engineer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.OrderReleaseLine;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;

public class MudEngineerShipmentHistoryActivity extends BaseActivity {
    class ShipmentHistoryAdapter extends RecyclerView.Adapter<ShipmentHistoryAdapter.HistoryViewHolder> {

        /**
         * Holds the list passed to the constructor itself, without copying it. It must not be
         * null, because getItemCount calls size on it.
         */
        private List<OrderReleaseLine> mOrderReleaseLineList;

        ShipmentHistoryAdapter(List<OrderReleaseLine> shipmentId) {
            mOrderReleaseLineList = shipmentId;
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView shipmentIdTv;
            CardView shipmentCardView;

            HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                shipmentIdTv = itemView.findViewById(R.id.shipment_id_tv);
                // This id is also used for the RecyclerView in the activity layout. The lookup
                // here searches only inside the row view, so it finds the card.
                shipmentCardView = itemView.findViewById(R.id.view_shipment_history);
            }
        }

        @NonNull
        @Override
        public ShipmentHistoryAdapter.HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating against the parent without attaching lets the row take the RecyclerView's
            // layout params. The RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shipment_history, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ShipmentHistoryAdapter.HistoryViewHolder holder, int position) {
            OrderReleaseLine orderReleaseLine = mOrderReleaseLineList.get(position);
            holder.shipmentIdTv.setText(orderReleaseLine.getShipmentId());
            // A fresh listener is set on each bind, so a recycled card always opens the row it
            // currently shows.
            holder.shipmentCardView.setOnClickListener(view -> {
                Intent intent =
                        new Intent(MudEngineerShipmentHistoryActivity.this, MudEngShipmentDetailsActivity.class);
                intent.putExtra("shipment_id", orderReleaseLine.getShipmentId());
                intent.putExtra("enroute_status", orderReleaseLine.getEnRouteStatus());
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return mOrderReleaseLineList.size();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_shipment_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getResources().getString(R.string.shipment_history));

        // Grouping by shipment_id turns, for example, three lines of the same shipment into one
        // row. That row's other columns come from one of those lines.
        List<OrderReleaseLine> orderReleaseLines = Select.from(OrderReleaseLine.class)
                .where(Condition.prop("en_route_status").eq("NRCORP.ENROUTE_COMPLETED")).groupBy("shipment_id").list();

        RecyclerView recyclerView = findViewById(R.id.view_shipment_history);
        // A vertical list, not reversed, so the first query row is at the top.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        ShipmentHistoryAdapter shipmentHistoryAdapter = new ShipmentHistoryAdapter(orderReleaseLines);
        recyclerView.setAdapter(shipmentHistoryAdapter);
    }
}
