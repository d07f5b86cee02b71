/*
 * Lists the ship unit lines for a pick-up or drop and lets the driver enter or confirm the actual
 * count of each line against its planned count. The activity string chooses the mode and is
 * compared case-insensitively with "Pick" and "Drop". In Pick mode a count is written to both the
 * pick-up and the drop counts; in Drop mode it goes only to the drop count. Each edit or status
 * tap saves the line at once and recolours its status mark through updateShipUnitView. Status taps
 * also pass the whole list to ShipUnitLinesActivity.updateActuals.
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
import com.galvirix.ilm.newpark.fleet_driver.activities.ShipUnitLinesActivity;
import com.galvirix.ilm.newpark.models.ShipUnitLine;

import java.util.List;

public class ShipUnitLinesRecyclerAdapter extends RecyclerView.Adapter<ShipUnitLinesRecyclerAdapter.ShipUnitHolder> {

    private Context mContext;
    private List<ShipUnitLine> shipUnitLinesList;
    /**
     * Mode string; any value other than "Pick" or "Drop" turns every count branch below into a
     * no-op, though lines are still saved.
     */
    private String activity;
    /**
     * Loaded once from assets and applied to the status mark, which displays the check_rectangle
     * and un_check_rectangle string resources.
     */
    private Typeface typefaceRegular;
    public interface updateValues {
        public void updateValues(String values);
    }
    private LayoutInflater inflater;
    private ShipUnitLinesActivity parentActivity;

    public ShipUnitLinesRecyclerAdapter(Context mContext, List<ShipUnitLine> shipUnitLines, String activity, ShipUnitLinesActivity activityRef) {
        this.mContext = mContext;
        this.parentActivity= activityRef;
        this.shipUnitLinesList = shipUnitLines;
        this.activity = activity;
        this.typefaceRegular = Typeface.createFromAsset(mContext.getResources().getAssets(), "fonts/fontawesome-webfont.ttf");
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public ShipUnitHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_shipunits_recycler, parent, false);
        return new ShipUnitHolder(view);
    }

    @Override
    public void onBindViewHolder(final ShipUnitHolder holder, int position) {

        final ShipUnitLine shipUnitLine = shipUnitLinesList.get(position);

        /**
         * Formatting the item id
         */
        String shipUnitId = shipUnitLine.getPackagedItemGid();
        // Removes the user's domain followed by a dot wherever it occurs, e.g. domain "D1" turns
        // "D1.BOX12" into "BOX12".
        holder.shipUnitIdTV.setText(shipUnitId.replace(SessionManager.getInstance(mContext).getUserDomain()+".", ""));

        // The planned count is stored as text and must parse as a decimal integer, or binding
        // throws NumberFormatException.
        final Integer plannedCount = Integer.parseInt(shipUnitLine.getPackagedItemCount());

        /**
         * Check if picked up or delivered.
         */
        updateShipUnitView(holder, shipUnitLine);

        /**
         * Setting the PackagedItemCount
         */
        holder.plannedValue.setText("" + plannedCount);
        // The old watcher belongs to whichever line this recycled view showed before; detaching it
        // first stops the setText calls below from saving this value into that other line.
        if(holder.textWatcher != null) {
            holder.actualValue.removeTextChangedListener(holder.textWatcher);
        }

        /**
         * Setting the values which are already picked up or dropped
         */
        if(activity.equalsIgnoreCase("Pick")) {
            holder.actualValue.setText("" + shipUnitLine.getActualPackagedItemCountAtPickUp());
        }
        else if(activity.equalsIgnoreCase("Drop")){
            holder.actualValue.setText("" + shipUnitLine.getActualPackagedItemCountAtDrop());
        }

        /**
         * Text change listener for user input
         */
        holder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Runs on every keystroke: a non-empty field is parsed and stored, an empty one
                // stores 0, and either way the line is saved and its mark recoloured, e.g. typing
                // "7" against a planned 10 saves 7 and turns the mark yellow.
                if(charSequence.length() > 0){
                    // In Pick mode the drop count is set to the same value, so it stays equal to
                    // the picked count.
                    if(activity.equalsIgnoreCase("Pick")) {
                        shipUnitLine.setActualPackagedItemCountAtPickUp(Integer.parseInt(holder.actualValue.getText().toString()));
                        shipUnitLine.setActualPackagedItemCountAtDrop(Integer.parseInt(holder.actualValue.getText().toString()));
                    }
                    else if(activity.equalsIgnoreCase("Drop")) {
                        shipUnitLine.setActualPackagedItemCountAtDrop(Integer.parseInt(holder.actualValue.getText().toString()));
                    }
                }
                else {
                    if(activity.equalsIgnoreCase("Pick")) {
                        shipUnitLine.setActualPackagedItemCountAtPickUp(0);
                        shipUnitLine.setActualPackagedItemCountAtDrop(0);
                    }
                    else  if(activity.equalsIgnoreCase("Drop")){
                        shipUnitLine.setActualPackagedItemCountAtDrop(0);
                    }

                }
                shipUnitLine.save();
                updateShipUnitView(holder, shipUnitLine);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        // Attached only after the stored count is displayed, so that display triggers no save; the
        // reference stays on the holder so the next bind can detach it.
        holder.actualValue.addTextChangedListener(holder.textWatcher);

        holder.shipUnitStatusCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the mark toggles the done flag: unchecking resets the counts to 0, and
                // checking fills them with the planned count, e.g. planned 10 sets the field and
                // counts to 10.
                if(activity.equalsIgnoreCase("Pick")){

                    /**
                     *   Check if Picked up or not.
                     */
                    if(shipUnitLine.getPickupDone()){
                        shipUnitLine.setPickupDone(false);
                        shipUnitLine.setActualPackagedItemCountAtPickUp(0);
                        shipUnitLine.setActualPackagedItemCountAtDrop(0);
                        holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.un_check_rectangle));
                        // Changing the field text also fires the text watcher, which saves the
                        // same zero counts and refreshes the mark.
                        holder.actualValue.setText("0");
                        holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_grey));
                    }
                    else{
                        shipUnitLine.setPickupDone(true);
                        shipUnitLine.setActualPackagedItemCountAtPickUp(plannedCount);
                        shipUnitLine.setActualPackagedItemCountAtDrop(plannedCount);
                        // This setText runs the watcher too, which in Pick mode writes the planned
                        // count to both counts before the save below.
                        holder.actualValue.setText(""+String.valueOf(plannedCount));
                    }

                }
                else if(activity.equalsIgnoreCase("Drop")){

                    /**
                     *   Check if Delivered or not.
                     */
                    if(shipUnitLine.getDropDone()){
                        shipUnitLine.setDropDone(false);
                        shipUnitLine.setActualPackagedItemCountAtDrop(0);
                        // In Drop mode only the drop flag and drop count change; the pick-up count
                        // stays as recorded.
                        holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.un_check_rectangle));
                        holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_grey));
                    }
                    else{
                        shipUnitLine.setDropDone(true);
                        holder.actualValue.setText(""+String.valueOf(plannedCount));
                        shipUnitLine.setActualPackagedItemCountAtDrop(plannedCount);
                    }

                }
                // Saves the toggled done flag, which the text watcher never writes, then refreshes
                // the mark and hands the full list and mode to the activity.
                shipUnitLine.save();
                updateShipUnitView(holder, shipUnitLine);
                parentActivity.updateActuals(shipUnitLinesList, activity);
            }
        });

        // Applied on every bind so that the glyph strings set on the mark render with the loaded
        // font.
        holder.shipUnitStatusCheckBox.setTypeface(typefaceRegular);

    }

    /**
     * Updating the UI of the ship unit status
     */
    private void updateShipUnitView(ShipUnitHolder holder, ShipUnitLine shipUnitLine) {
        // Colours the mark from the current mode's actual count against the planned count. An
        // equal count gives a green check, any other non-zero count (under or over) gives a yellow
        // check, and zero gives a grey unchecked box. With planned 10, an actual of 10 shows
        // green, 4 or 12 show yellow, and 0 shows grey. With planned 0, an actual of 0 counts as
        // equal and shows green.
        Integer plannedCount = Integer.valueOf(shipUnitLine.getPackagedItemCount());
        if(activity.equalsIgnoreCase("Pick")) {

            // Integer.equals compares by value, so this holds for any equal counts, not only small
            // cached ones.
            if(plannedCount.equals(shipUnitLine.getActualPackagedItemCountAtPickUp())){
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_green));
            }
            else if(plannedCount>shipUnitLine.getActualPackagedItemCountAtPickUp() && shipUnitLine.getActualPackagedItemCountAtPickUp() != 0 ){
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_yellow));
            }
            else if(plannedCount<shipUnitLine.getActualPackagedItemCountAtPickUp()){
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_yellow));
            }
            else {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.un_check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_grey));
            }
        }
        else if(activity.equalsIgnoreCase("Drop")){

            // Same rules as the Pick branch, applied to the drop count.
            if(plannedCount.equals(shipUnitLine.getActualPackagedItemCountAtDrop())){
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_green));
            }
            else if(plannedCount>shipUnitLine.getActualPackagedItemCountAtDrop() && shipUnitLine.getActualPackagedItemCountAtDrop() != 0 ){
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_yellow));
            }
            else if(plannedCount<shipUnitLine.getActualPackagedItemCountAtDrop()){
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_yellow));
            }
            else {
                holder.shipUnitStatusCheckBox.setText(mContext.getResources().getString(R.string.un_check_rectangle));
                holder.shipUnitStatusCheckBox.setTextColor(mContext.getResources().getColor(R.color.galvirix_grey));
            }
        }

    }

    @Override
    public int getItemCount() {
        return shipUnitLinesList.size();
    }

    /**
     * ViewHolder class
     */
    class ShipUnitHolder extends RecyclerView.ViewHolder {
        TextView shipUnitIdTV, plannedValue;
        EditText actualValue;
        /**
         * The watcher currently attached to actualValue, kept so that the next bind of this
         * recycled view can remove it.
         */
        TextWatcher textWatcher;
        TextView shipUnitStatusCheckBox;
        LinearLayout linearLayout;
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
