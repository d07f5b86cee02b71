/*
 * RecyclerView adapter that lists shipment units for a pick or drop step. Each row shows the
 * unit's planned count, an editable actual count, and a status mark whose text and colour come
 * from comparing the two counts. The adapter keeps the same unit list it was given and changes
 * those objects in place. Typing in a row or tapping its status mark writes the counts into the
 * unit, saves it, and hands the whole list to the parent activity's updateActuals. It then redraws
 * the status mark through updateShipUnitView.
 */
package com.galvirix.ilm.newpark.fleet_driver.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.activities.ShipmentUnitsActivity;
import com.galvirix.ilm.newpark.models.ShipmentUnit;

import java.util.List;

public class ShipUnitsRecyclerAdapter extends RecyclerView.Adapter<ShipUnitsRecyclerAdapter.ShipUnitHolder> {

    private List<ShipmentUnit> shipmentUnits;
    /**
     * Compared without regard to case against "Pick" and "Drop". With any other value the actual
     * field is never filled, and edits change no counts, though the unit is still saved and
     * updateActuals is still called.
     */
    private String activity;

    private Context mContext;
    private ShipmentUnitsActivity parentActivity;

    private Typeface typefaceRegular;
    private LayoutInflater inflater;

    public ShipUnitsRecyclerAdapter(Context mContext, List<ShipmentUnit> shipmentUnits, String activity, ShipmentUnitsActivity parentActivity) {
        this.mContext = mContext;
        this.parentActivity = parentActivity;
        this.shipmentUnits = shipmentUnits;
        this.activity = activity;
        // Loaded once per adapter and applied to every status mark in onBindViewHolder, so the
        // check and uncheck strings are drawn in this asset font.
        typefaceRegular = Typeface.createFromAsset(mContext.getResources().getAssets(), "fonts/fontawesome-webfont.ttf");
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public ShipUnitHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = inflater.inflate(R.layout.item_shipunits_recycler, parent, false);
        return new ShipUnitHolder(view);
    }

    @Override
    public void onBindViewHolder(final ShipUnitHolder holder, final int position) {
        final ShipmentUnit shipmentUnit = shipmentUnits.get(position);
        String shipunitID = shipmentUnit.getShipUnitGid();
        // Removes every occurrence of the session's user domain followed by a dot. For example,
        // with domain "D" the id "D.U7" shows as "U7".
        holder.shipUnitIdTV.setText(shipunitID.replace(SessionManager.getInstance(mContext).getUserDomain() + ".", ""));

        // Parsed once per bind; text that is not a number throws NumberFormatException here. The
        // click listener captures this value, so a tap uses the planned count from the last bind.
        final Integer plannedCount = Integer.parseInt(shipmentUnit.getShipUnitCount());
        updateShipUnitView(holder, shipmentUnit);
        holder.plannedValue.setText(plannedCount + "");

        // A recycled holder still carries the watcher of the unit it showed before
        if (holder.actualWatcher != null) {
            holder.actualValue.removeTextChangedListener(holder.actualWatcher);
        }
        // The actual count is written while no watcher is attached, so showing the stored value
        // does not itself save the unit or call updateActuals.
        if (activity.equalsIgnoreCase("Pick")) {
            holder.actualValue.setText(shipmentUnit.getActualCountAtPickUp() + "");
        } else if (activity.equalsIgnoreCase("Drop")) {
            holder.actualValue.setText(shipmentUnit.getActualCountAtDrop() + "");
        }
        holder.actualWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field counts as zero. Otherwise the field text is parsed as an
                // integer.
                if (s.length() > 0) {
                    if (activity.equalsIgnoreCase("Pick")) {
                        // During pick, the drop count is set to the same value as the pickup
                        // count, so the drop step starts from what was picked up.
                        shipmentUnit.setActualCountAtPickUp(Integer.parseInt(holder.actualValue.getText().toString()));
                        shipmentUnit.setActualCountAtDrop(Integer.parseInt(holder.actualValue.getText().toString()));
                    } else if (activity.equalsIgnoreCase("Drop")) {
                        shipmentUnit.setActualCountAtDrop(Integer.parseInt(holder.actualValue.getText().toString()));
                    }
                } else {
                    if (activity.equalsIgnoreCase("Pick")) {
                        shipmentUnit.setActualCountAtPickUp(0);
                        shipmentUnit.setActualCountAtDrop(0);
                    } else if (activity.equalsIgnoreCase("Drop")) {
                        shipmentUnit.setActualCountAtDrop(0);
                    }
                }
                // Order matters: the unit is saved first, then the parent recomputes from the full
                // list, then the mark is redrawn from the new count.
                shipmentUnit.save();
                parentActivity.updateActuals(shipmentUnits, activity);
                updateShipUnitView(holder, shipmentUnit);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        holder.actualValue.addTextChangedListener(holder.actualWatcher);

        // Each setText on actualValue inside this listener also fires the watcher attached above.
        // Marking a unit therefore saves it, calls updateActuals and recolours the mark through
        // the watcher, even though that branch sets no colour itself.
        holder.shipUnitStatusCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.equalsIgnoreCase("Pick")) {
                    // Tapping toggles between recorded, with the actual count equal to the planned
                    // count, and not recorded, with the actual count reset to zero. During pick,
                    // both counts are reset.
                    if (shipmentUnit.getActualsRecordedPickup()) {
                        shipmentUnit.setActualsRecordedPickup(false);
                        shipmentUnit.setActualCountAtPickUp(0);
                        shipmentUnit.setActualCountAtDrop(0);
                        shipmentUnit.setActualsRecordedPickup(false);
                        holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.un_check_rectangle));
                        holder.actualValue.setText("0");
                        holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_grey));
                    } else {
                        holder.actualValue.setText(String.valueOf(plannedCount) + "");
                        shipmentUnit.setActualsRecordedPickup(true);
                        shipmentUnit.setActualCountAtPickUp(plannedCount);
                        shipmentUnit.setActualCountAtDrop(plannedCount);
                    }
                    holder.actualValue.setText(shipmentUnit.getActualCountAtPickUp() + "");
                } else if (activity.equalsIgnoreCase("Drop")) {
                    if (shipmentUnit.getActualsRecordedDrop()) {
                        shipmentUnit.setActualsRecordedDrop(false);
                        shipmentUnit.setActualCountAtDrop(0);
                        holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.un_check_rectangle));
                        holder.actualValue.setText("0");
                        holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_grey));
                    } else {
                        shipmentUnit.setActualsRecordedDrop(true);
                        shipmentUnit.setActualCountAtDrop(plannedCount);
                        holder.actualValue.setText(String.valueOf(plannedCount) + "");
                    }
                    holder.actualValue.setText(shipmentUnit.getActualCountAtDrop() + "");
                }
                // The listener saves the unit and notifies the parent again once the flag and
                // counts are set.
                shipmentUnit.save();
                parentActivity.updateActuals(shipmentUnits, activity);
            }
        });
        holder.shipUnitStatusCheckBox.setTypeface(typefaceRegular);
    }

    /**
     * Sets the status mark from the planned and actual counts for the current step. Equal counts
     * give a green check. A non-zero count that is lower or higher gives a yellow check. Anything
     * else gives a grey unchecked mark. For example, with 10 planned: 10 is green, 7 or 12 is
     * yellow, and 0 is grey. With 0 planned and 0 actual, the equal branch gives green.
     */
    private void updateShipUnitView(ShipUnitHolder holder, ShipmentUnit shipmentUnit) {
        Integer plannedCount = Integer.valueOf(shipmentUnit.getShipUnitCount());
        if (activity.equalsIgnoreCase("Pick")) {
            if (plannedCount.equals(shipmentUnit.getActualCountAtPickUp())) {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_green));
            } else if (plannedCount > shipmentUnit.getActualCountAtPickUp() && shipmentUnit.getActualCountAtPickUp() != 0) {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_yellow));
            } else if (plannedCount < shipmentUnit.getActualCountAtPickUp()) {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_yellow));
            } else {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.un_check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_grey));
            }
        } else if (activity.equalsIgnoreCase("Drop")) {
            if (plannedCount.equals(shipmentUnit.getActualCountAtDrop())) {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_green));
            } else if (plannedCount > shipmentUnit.getActualCountAtDrop() && shipmentUnit.getActualCountAtDrop() != 0) {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_yellow));
            } else if (plannedCount < shipmentUnit.getActualCountAtDrop()) {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_yellow));
            } else {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.un_check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_grey));
            }
        }
    }

    @Override
    public int getItemCount() {
        return shipmentUnits.size();
    }

    /**
     * Caches the row's views, looked up once when the row is created, and the watcher currently
     * attached to the actual field.
     */
    class ShipUnitHolder extends RecyclerView.ViewHolder {
        TextView shipUnitIdTV;
        EditText actualValue;
        TextView plannedValue;
        TextView shipUnitStatusCheckBox;
        LinearLayout linearLayout;
        /**
         * Kept on the holder so a later bind can detach it before the view shows another unit.
         */
        TextWatcher actualWatcher;

        ShipUnitHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.shipunit_container);
            shipUnitIdTV = (TextView) itemView.findViewById(R.id.shipunit_recycler_shipunit_id);
            plannedValue = (TextView) itemView.findViewById(R.id.item_shipunit_recycler_planned);
            actualValue = (EditText) itemView.findViewById(R.id.item_edit_text_actual_count);
            shipUnitStatusCheckBox = (TextView) itemView.findViewById(R.id.shipunit_recycler_checkbox);
        }
    }
}
