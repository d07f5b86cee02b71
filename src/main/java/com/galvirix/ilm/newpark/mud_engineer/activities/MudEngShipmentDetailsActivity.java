/*
 * Shows one shipment from data already stored on the device. The id and status come from the
 * launching intent. The ETA and stop number come from the first stored OrderReleaseLine, and the
 * listed lines come from the stored DeliveryTicket rows, both found by the same shipment_id.
 * LinesAdapter renders one row per ticket. The proof-of-delivery button opens ShowPODActivity with
 * the shipment id and that stop number, and it appears only for a completed status with a stored
 * line.
 */
package com.galvirix.ilm.newpark.mud_engineer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.DeliveryTicket;
import com.galvirix.ilm.newpark.models.OrderReleaseLine;

import java.util.List;

/**
 * One shipment of the selected rig: its stored delivery lines and ETA, and for a delivered one
 * the proof of delivery. Opened with the extras "shipment_id" and "enroute_status".
 */
public class MudEngShipmentDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mud_eng_shipment_details);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.mud_shipment_details_title));

        // Declared final because the button's click lambda below reads it after onCreate returns.
        final String shipmentId = getIntent().getStringExtra("shipment_id");
        // If the status has no dot, indexOf returns -1 and the substring starts at 0, so the whole
        // text is shown with underscores turned into spaces. A null status leaves the view's
        // default text.
        String enRouteStatus = getIntent().getStringExtra("enroute_status");
        ((TextView) findViewById(R.id.mud_shipment_id_tv)).setText(shipmentId);
        // Stored statuses carry the domain, e.g. "NRCORP.ENROUTE_COMPLETED" shows "ENROUTE COMPLETED".
        if (enRouteStatus != null) {
            ((TextView) findViewById(R.id.mud_shipment_status_tv)).setText(
                    enRouteStatus.substring(enRouteStatus.indexOf(".") + 1).replace("_", " "));
        }

        // The ETA refresh writes the first stored line of a shipment, so that line gives the ETA
        // and the stop at the rig.
        List<OrderReleaseLine> lines = OrderReleaseLine.find(OrderReleaseLine.class, "shipment_id=?", shipmentId);
        // An empty result gives null, and every later use of firstLine checks for that before
        // reading it.
        final OrderReleaseLine firstLine = lines.size() > 0 ? lines.get(0) : null;
        if (firstLine != null && firstLine.getEstimatedArrival() != null) {
            ((TextView) findViewById(R.id.mud_shipment_eta_tv)).setText(firstLine.getEstimatedArrival());
        }

        List<DeliveryTicket> deliveryTickets = DeliveryTicket.find(DeliveryTicket.class, "shipment_id=?", shipmentId);
        // GONE rather than INVISIBLE, so the empty-state text takes no space when tickets exist.
        findViewById(R.id.mud_shipment_no_lines_tv).setVisibility(deliveryTickets.size() == 0 ? View.VISIBLE : View.GONE);
        RecyclerView linesView = (RecyclerView) findViewById(R.id.mud_shipment_lines);
        linesView.setLayoutManager(new LinearLayoutManager(this));
        linesView.setAdapter(new LinesAdapter(deliveryTickets));

        View podButton = findViewById(R.id.mud_shipment_pod_button);
        // contains matches any status that includes COMPLETED, such as "NRCORP.ENROUTE_COMPLETED".
        // firstLine must exist because the stop number passed on comes from it.
        if (enRouteStatus != null && enRouteStatus.contains("COMPLETED") && firstLine != null) {
            podButton.setVisibility(View.VISIBLE);
            podButton.setOnClickListener(v -> {
                Intent intent = new Intent(MudEngShipmentDetailsActivity.this, ShowPODActivity.class);
                intent.putExtra("SHIPMENT_ID", shipmentId);
                // The extra keys here are upper-case, unlike the lower-case keys this screen
                // reads, and the stop number is passed as text.
                intent.putExtra("STOP_NUM", String.valueOf(firstLine.getStopNumber()));
                startActivity(intent);
            });
        } else {
            podButton.setVisibility(View.GONE);
        }
    }

    /**
     * Not static, so each adapter refers to its enclosing activity. It shows the list passed in
     * and never reloads it.
     */
    class LinesAdapter extends RecyclerView.Adapter<LinesAdapter.LineHolder> {
        private List<DeliveryTicket> deliveryTickets;

        LinesAdapter(List<DeliveryTicket> deliveryTickets) {
            this.deliveryTickets = deliveryTickets;
        }

        @NonNull
        @Override
        public LineHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false, so the RecyclerView adds the row itself while the parent
            // still supplies the layout parameters.
            return new LineHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mud_eng_shipment_line, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LineHolder holder, int position) {
            DeliveryTicket deliveryTicket = deliveryTickets.get(position);
            holder.ticket.setText(deliveryTicket.getDeliveryTicketId());
            holder.item.setText(deliveryTicket.getItemDescription());
            // A null count or unit becomes empty text instead of the word "null"; for example,
            // count "4" with no unit shows "4 ".
            holder.count.setText((deliveryTicket.getItemCount() == null ? "" : deliveryTicket.getItemCount())
                    + " " + (deliveryTicket.getUom() == null ? "" : deliveryTicket.getUom()));
        }

        @Override
        public int getItemCount() {
            return deliveryTickets.size();
        }

        /**
         * Looks up the three text views once per row view, so binding only has to set text.
         */
        class LineHolder extends RecyclerView.ViewHolder {
            TextView ticket;
            TextView item;
            TextView count;

            LineHolder(View itemView) {
                super(itemView);
                ticket = itemView.findViewById(R.id.mud_line_ticket_tv);
                item = itemView.findViewById(R.id.mud_line_item_tv);
                count = itemView.findViewById(R.id.mud_line_count_tv);
            }
        }
    }
}
