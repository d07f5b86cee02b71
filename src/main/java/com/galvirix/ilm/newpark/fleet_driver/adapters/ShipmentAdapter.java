/*
 * ArrayAdapter that draws one list row per shipment. Each row shows the shipment id, a start date
 * and time formatted in English, two flag icons, and a status label whose text, colour and row
 * background depend on the status string. The adapter uses the list it was constructed with and
 * fills it in place through updateList. Rows are reused through a ViewHolder kept in each view's
 * tag.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.models.Shipment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShipmentAdapter extends ArrayAdapter<Shipment> {
    /**
     * The same list reference is handed to the superclass, so changing it in place also changes
     * what ArrayAdapter reports for count and items.
     */
    private List<Shipment> shipmentList;
    private Context context;
    private LayoutInflater inflater;

    private int resource;


    public ShipmentAdapter(Context context, int resource, List<Shipment> list) {
        super(context, resource, list);
        this.context = context;
        this.shipmentList = list;
        this.resource = resource;
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Replaces the contents without swapping the reference, then asks the list to redraw. Passing
     * the adapter's own list leaves it empty, because clear runs before addAll.
     */
    public void updateList(List<Shipment> list) {
        this.shipmentList.clear();
        this.shipmentList.addAll(list);
        notifyDataSetChanged();
    }


    class ViewHolder {
        TextView status;
        TextView shipmentID;
        TextView startDate;
        ImageView hazardous;
        ImageView tempretureControled;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated and its views are looked up only when no reusable view is offered.
        // Later calls read the holder back from the tag.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();

            convertView = inflater.inflate(resource, null);

            holder.status = (TextView) convertView.findViewById(R.id.item_shipment_list_shipment_status);
            holder.startDate = (TextView) convertView.findViewById(R.id.shipment_start_date);
            holder.shipmentID = (TextView) convertView.findViewById(R.id.item_shipment_list_shipment_id);
            holder.hazardous = (ImageView) convertView.findViewById(R.id.image_is_hazardous);
            holder.tempretureControled = (ImageView) convertView.findViewById(R.id.iv_shipment_tanker_endorsed);
            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final Shipment shipment = shipmentList.get(position);

        // Both icons are set on every call, in both branches, so a reused row never keeps the
        // previous shipment's images.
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

        // Status is matched without regard to case. For a value outside these five, the label
        // text, colour and background stay as the reused view last had them.
        if (shipmentList.get(position).getStatus().equalsIgnoreCase("PENDING")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.galvirix_red));
            holder.status.setText(context.getResources().getString(R.string.text_pending));
            convertView.setBackground(context.getResources().getDrawable(R.drawable.layout_pending_shipments));
        } else if (shipmentList.get(position).getStatus().equalsIgnoreCase("ACCEPTED")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.galvirix_green));
            holder.status.setText(context.getResources().getString(R.string.text_accepted));
            convertView.setBackground(context.getResources().getDrawable(R.drawable.layout_commen));
        } else if (shipmentList.get(position).getStatus().equalsIgnoreCase("COMPLETED")) {
            holder.status.setText(context.getResources().getString(R.string.text_completed));
            holder.status.setTextColor(context.getResources().getColor(R.color.green_dark));
            convertView.setBackground(context.getResources().getDrawable(R.drawable.layout_commen));
        } else if (shipmentList.get(position).getStatus().equalsIgnoreCase("CURRENT")) {
            holder.status.setText(context.getResources().getString(R.string.text_current));
            holder.status.setTextColor(context.getResources().getColor(R.color.green_dark));
            convertView.setBackground(context.getResources().getDrawable(R.drawable.layout_commen));
        } else if (shipmentList.get(position).getStatus().equalsIgnoreCase("DECLINED")) {
            // Two colours are set in a row; the later galvirix_red is the one that shows.
            holder.status.setTextColor(Color.RED);
            holder.status.setText(context.getResources().getString(R.string.text_declined));
            holder.status.setTextColor(context.getResources().getColor(R.color.galvirix_red));
            convertView.setBackground(context.getResources().getDrawable(R.drawable.layout_commen));
        }
        holder.shipmentID.setText(shipment.getShipmentXId() + "");
        // Date and time come from the same start value, joined with a single space.
        String date_time = getDate(shipment.getStartDate()) + " " + getTime(shipment.getStartDate());
        holder.startDate.setText(date_time);
        return convertView;
    }

    /**
     * The argument is treated as seconds and multiplied by 1000 into the milliseconds that Date
     * expects. For example, 1,500,000,000 becomes 1,500,000,000,000 ms. It is formatted as day,
     * abbreviated English month and four-digit year in the device's default time zone.
     */
    public String getDate(Long milliSeconds) {
        Date date = new Date(milliSeconds * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Uses the same seconds-to-milliseconds step as getDate and gives a 12-hour clock time with an
     * English AM/PM marker.
     */
    public String getTime(Long milliSeconds) {
        Date date = new Date(milliSeconds * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return formatter.format(date);
    }

    @Override
    public int getViewTypeCount() {
        // ListView rejects a view type count below one
        return 1;
    }

    /**
     * All positions share one view type, so a view handed back as convertView may have been built
     * for another position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
