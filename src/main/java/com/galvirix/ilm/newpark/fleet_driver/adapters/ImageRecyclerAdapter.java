/*
 * Shows one row per document definition for a shipment stop and event, and marks each row by
 * whether a matching image record is already stored. Binding looks up stored ImageSaved records by
 * event code, shipment id, stop number and definition code. No match gives the orange background
 * and a match gives the events background. A tap is handed to the owning CaptureImage activity:
 * codes containing "_SIGN" start the signature screen for a result, and any other code asks the
 * activity to capture and save an image for that code.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.activities.CaptureImage;
import com.galvirix.ilm.newpark.fleet_driver.activities.SignatureActivityDriver;
import com.galvirix.ilm.newpark.models.DocumentDefinitions;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.ImageSaved;
import com.galvirix.ilm.newpark.models.ShipmentStop;

import java.util.ArrayList;
import java.util.List;

public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ImageViewHolder> {

    private final LayoutInflater inflater;
    private Context context;
    private CaptureImage parentActivity;
    /**
     * The rows shown; its size is the item count, and adapter positions index it directly.
     */
    private List<DocumentDefinitions> definitionsList;
    private ShipmentStop shipmentStop;
    private EventCodes eventCode;

    public ImageRecyclerAdapter(Context context, List<DocumentDefinitions> definitionsList, ShipmentStop stop, EventCodes eventCode, CaptureImage activity) {
        this.context = context;
        this.definitionsList = definitionsList;
        inflater = LayoutInflater.from(context);
        this.shipmentStop = stop;
        this.parentActivity = activity;
        this.eventCode = eventCode;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_recycler_event, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        holder.name.setText(definitionsList.get(position).getName());
        List<ImageSaved> imageSaved;
        // The whole table is read only to test whether any image is stored at all; an empty table
        // skips the filtered query and the row counts as having none.
        List<ImageSaved> list1 = ImageSaved.listAll(ImageSaved.class);
        if (list1.size() > 0) {
            imageSaved =  new ArrayList<ImageSaved>();
            // Without an event code no query runs, and the row stays in the no-image state.
            if(eventCode != null && eventCode.getEventCode() != null) {
                // Placeholders are bound in order; the stop number is joined with an empty string
                // because the arguments are strings, so stop 3 is passed as "3".
                imageSaved = ImageSaved.find(ImageSaved.class, "event_code=? and " + "shipment_id=? and " + "stop_num=? and " + "document_definition_code=?",
                        eventCode.getEventCode(), shipmentStop.getShipmentId(), shipmentStop.getStopNum() + "", definitionsList.get(position).getCode());
            }
        } else {
            imageSaved = new ArrayList<ImageSaved>();
        }
        // Both branches set the background, so a recycled view never keeps the state of the row it
        // showed before.
        if (imageSaved.size() == 0) {
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners_orenge));
        } else {
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners_events));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Signature definitions are found by substring, so a code such as "DELIVERY_SIGN"
                // takes this branch, while a null code falls through to image capture with a null
                // code.
                if(definitionsList.get(position).getCode() != null && definitionsList.get(position).getCode().contains("_SIGN")){
                    Intent intent = new Intent(context, SignatureActivityDriver.class);
                    intent.putExtra("shipmentId", shipmentStop.getShipmentId());
                    intent.putExtra("locationId", shipmentStop.getLocationGid());
                    intent.putExtra("documentDefinitionCode", definitionsList.get(position).getCode());
                    intent.putExtra("documentDefinitionName",  definitionsList.get(position).getName());
                    // As in the bind path, a null eventCode is allowed; its extras are then null.
                    intent.putExtra("eventCode", eventCode != null ? eventCode.getEventCode() : null);
                    intent.putExtra("eventName", eventCode != null ? eventCode.getEventName() : null);
                    intent.putExtra("stopNumber", shipmentStop.getStopNum());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 1000 lets the activity recognise the signature result when it
                    // returns.
                    parentActivity.startActivityResult(intent, 1000);
                }else {
                    parentActivity.captureAndSaveImage(definitionsList.get(position).getCode());
                }
            }
        });

        // Branches are tested in order and the first match wins, so a code containing both "SEAL"
        // and "_SIGN" gets the seal icon.
        String code = definitionsList.get(position).getCode();
        if(code!=null){
            if(code.contains("SEAL")){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_seal));
            }
            else if(code.contains("_SIGN") || code.contains("LOADING_CONFORMATION")){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_loading_confirmation));
            }
            else if(code.contains("_SHEET")){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_loading_sheet));
            }
            else if(code.contains("_TEMP")){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_loading_temperature));
            }
            else if(code.contains("_TEMP")){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_luggege));
            }
            else if(code.contains("")){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_general));
            }
        }
    }

    @Override
    public int getItemCount() {
        return definitionsList.size();
    }

    /**
     * Returns the definition behind a row position, indexed the same way as binding.
     */
    public DocumentDefinitions getItem(int position) {
        return definitionsList.get(position);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView icon;

        public ImageViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.item_event_code_name);
            icon = (ImageView) itemView.findViewById(R.id.events_icon);
            // Starts each newly inflated row in the no-image background; binding then sets the
            // real one.
            itemView.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners_orenge));

        }
    }

}
