/*
 * Records unplanned pick or drop ship unit lines for one shipment stop, then passes the stop on to
 * the inspection screen. onCreate wires the views in init and then loads the stop, its saved
 * unplanned lines and the starting pick/drop mode in getData. Adding a count saves a new
 * ShipUnitLine at once and appends it to the shared list. The inner adapter shows that list, edits
 * a line on tap and deletes it on long press. The current mode, the chosen THU name and the loaded
 * stop are fields that the click handlers read.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ThuId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UnPlannedPickUpActivity extends BaseActivity {
    /**
     * Starts as an empty list in init and is then replaced by the stored unplanned lines in
     * getData. The add and delete handlers both work on whatever list this field holds, and each
     * new adapter is given the same list.
     */
    private List<ShipUnitLine> shipUnitLineList;
    private RecyclerView shipunitRecyclerView;
    private EditText count;
    /**
     * THU holds the ThuId name chosen in the spinner and becomes the line's OrLineGid. activity
     * holds "Pick" or "Drop" and decides which count and flag a new line gets.
     */
    private String shipmentId, shipmentXId, THU, activity;
    private TextView pick, drop;
    InputMethodManager imm;
    /**
     * Read from the "stopNumber" extra, or -1 when that extra is absent, and passed as text in the
     * stop and line queries.
     */
    private int stopNumber;
    private LinearLayout pickUpDrop;
    private ShipmentStop shipmentStop;
    private Spinner itemType;
    /**
     * Holds names in the same order as the spinner positions, so a selected position indexes
     * straight into it.
     */
    private ArrayList<String> stringList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_planned_pick_up);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar),
                getResources().getString(R.string.unplanned_pick_drop));
        // init must run before getData, because getData sets an adapter on the recycler view and a
        // listener on the pick/drop selector that init looks up. The click handlers set in init
        // read shipmentStop and activity, which getData fills before any click can arrive.
        init();
        getData();
    }

    private void init() {
        itemType = (Spinner) findViewById(R.id.unplannedTripPackegetype);
        pickUpDrop = (LinearLayout) findViewById(R.id.unplannedTripActivitySelector);

        pickUpDrop.setFocusable(true);
        LinearLayout buttonAdd = (LinearLayout) findViewById(R.id.button_unplanned_pickup_add);
        count = (EditText) findViewById(R.id.unplanned_pickup_count_edit_text);

        LinearLayout buttonConfirm = (LinearLayout) findViewById(R.id.button_unplanned_pickup_confirm);
        View buttonCancle = findViewById(R.id.button_unplanned_pickup_cancle);
        // Cancel closes the screen without flagging the stop. Lines already added stay stored,
        // since each one is saved when it is added.
        buttonCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnPlannedPickUpActivity.this.finish();
            }
        });

        shipunitRecyclerView = (RecyclerView) findViewById(R.id.unplanned_pickup_activity_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        shipunitRecyclerView.setLayoutManager(mLayoutManager);

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * Start Inspection Activity
                 */
                shipmentStop.setUnplannedActivity(1);
                shipmentStop.save();
                Intent intent = new Intent(UnPlannedPickUpActivity.this
                        , InspectionActivity.class);
                intent.putExtra("SHIPMENT_ID", shipmentId);
                intent.putExtra("stopNumber", shipmentStop.getStopNum());
                Intent intent1 = getIntent();
                // Uses contains rather than equals, so a stop type holding both letters, such as
                // "PD", forwards both the drop and the pick event extras.
                if (shipmentStop.getStopType().contains("D")) {
                    intent.putExtra("dropEventCode", intent1.getStringExtra("dropEventCode"));
                    // When this screen got no time extra, the current time at confirm is sent
                    // instead.
                    intent.putExtra("dropEventTime", intent1.getLongExtra("dropEventTime", Calendar.getInstance().getTimeInMillis()));
                }
                if (shipmentStop.getStopType().contains("P")) {
                    intent.putExtra("pickEventCode", intent1.getStringExtra("pickEventCode"));
                    intent.putExtra("pickEventTime", intent1.getLongExtra("pickEventTime", Calendar.getInstance().getTimeInMillis()));
                }
                startActivity(intent);
            }
        });

        shipUnitLineList = new ArrayList<>();
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is parsed only after the empty check; non-digits and values beyond
                // the int range are rejected. Zero and negatives are rejected here.
                if (count.getText().length() != 0
                        && isPositiveCount(count.getText().toString())) {
                    // Each valid add writes a new row tagged "UN PLANNED" for this shipment and
                    // stop. getData queries on the same tag to reload the list.
                    ShipUnitLine shipUnitLine = new ShipUnitLine();
                    shipUnitLine.setShipmentId(shipmentId);
                    shipUnitLine.setStopNumber(stopNumber);
                    shipUnitLine.setType("UN PLANNED");
                    shipUnitLine.setPackagedItemCount(count.getText().toString());
                    shipUnitLine.setOrLineGid(THU);
                    // In Pick mode only the pickup flag and pickup count are set; otherwise only
                    // the drop flag and drop count are set.
                    if (activity.equalsIgnoreCase("Pick")) {
                        shipUnitLine.setPickupDone(true);
                        // The count has already parsed as a positive int, so the long parse and
                        // int cast give back the same value, e.g. "12" stores 12.
                        shipUnitLine.setActualPackagedItemCountAtPickUp((int) Long.parseLong(count.getText().toString()));
                    } else {
                        shipUnitLine.setDropDone(true);
                        shipUnitLine.setActualPackagedItemCountAtDrop((int) Long.parseLong(count.getText().toString()));
                    }
                    shipUnitLine.save();
                    shipUnitLineList.add(shipUnitLine);
                    count.setText("");
                } else {
                    count.setError(getResources().getString(R.string.error_invalid_input));
                }
                // The adapter is rebuilt on every press, valid or not, so the list always shows
                // the current contents of shipUnitLineList.
                ShipUnitLinesRecyclerAdapter shipUnitLinesRecyclerAdapter = new ShipUnitLinesRecyclerAdapter(shipUnitLineList);
                shipunitRecyclerView.setAdapter(shipUnitLinesRecyclerAdapter);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
        stringList = new ArrayList<>();
        itemType = getTHUAdapter(itemType);
    }

    private boolean isPositiveCount(String text) {
        try {
            return Integer.parseInt(text) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Fills stringList from every stored ThuId and makes the first name the default THU, so an add
     * without touching the spinner still has a type. The listener keeps THU in step with the
     * spinner. With no ThuId stored it only shows a toast and leaves the spinner empty, and
     * getData then shows the blocking dialog.
     */
    private Spinner getTHUAdapter(Spinner itemType) {
        if (ThuId.listAll(ThuId.class).size() > 0) {
            for (ThuId m : ThuId.listAll(ThuId.class)
                    ) {
                stringList.add(m.getName());
            }
            THU = stringList.get(0);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_item, R.id.spinner_item_TV, stringList);
            THU = stringList.get(0);
            itemType.setAdapter(arrayAdapter);
            itemType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i matches the index in stringList because the adapter was built
                    // from that same list.
                    THU = stringList.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    THU = stringList.get(0);
                }
            });
        } else {
            Toast.makeText(this, getResources().getString(R.string.msg_please_synch_master_data), Toast.LENGTH_SHORT).show();
        }
        return itemType;
    }

    /**
     * Loads the stop and its stored unplanned lines from the intent extras, and picks the starting
     * pick/drop mode from the stop type.
     */
    public void getData() {
        Intent intent = getIntent();
        Driver driver = Driver.listAll(Driver.class).get(0);
        stopNumber = intent.getIntExtra("stopNumber", -1);
        shipmentId = intent.getStringExtra("SHIPMENT_ID");
        intent.getStringExtra("locationId");
        shipmentXId = shipmentId;
        String domain = SessionManager.getInstance(this).getUserDomain();
        // String.replace removes every occurrence of the domain followed by a dot. With domain
        // "D1" and shipment id "D1.SH42", the result is "SH42".
        shipmentXId = shipmentXId.replace(domain + ".", "");
        // The stop number is turned into a string for the query argument, and the first matching
        // stop is used.
        shipmentStop = ShipmentStop.find(ShipmentStop.class,
                "shipment_id=? and stop_num=?", shipmentId, "" + stopNumber).get(0);
        // Lines saved earlier for this stop reappear here, and this list replaces the empty one
        // made in init.
        shipUnitLineList = ShipUnitLine.find(ShipUnitLine.class, "Shipment_id=? and stop_number=? and type=?", shipmentId, "" + stopNumber, "UN PLANNED");
        ShipUnitLinesRecyclerAdapter shipUnitLinesRecyclerAdapter = new ShipUnitLinesRecyclerAdapter(shipUnitLineList);
        shipunitRecyclerView.setAdapter(shipUnitLinesRecyclerAdapter);
        // Without ThuId master data no line type can be chosen, so a non-cancelable dialog is
        // shown whose only button closes the screen.
        if (ThuId.listAll(ThuId.class).size() <= 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(UnPlannedPickUpActivity.this);
            builder.setTitle(getResources().getString(R.string.title_warning));
            builder.setMessage(R.string.msg_thu_not_available);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            UnPlannedPickUpActivity.this.finish();
                        }
                    });
            builder.show();
        }
        pick = (TextView) findViewById(R.id.unplanned_pick_up_text);
        drop = (TextView) findViewById(R.id.unplanned_drop_text);
        // Only a stop type equal to "D", ignoring case, starts in Drop mode; any other value,
        // including "PD", starts in Pick. The orange side marks the current mode.
        if (shipmentStop.getStopType().equalsIgnoreCase("D")) {
            pick.setBackground(getResources().getDrawable(R.drawable.small_right_corner_grey));
            drop.setBackground(getResources().getDrawable(R.drawable.small_left_corner_orenge));
            activity = "Drop";
        } else {
            drop.setBackground(getResources().getDrawable(R.drawable.small_left_corner_grey));
            pick.setBackground(getResources().getDrawable(R.drawable.small_right_corner_orenge));
            activity = "Pick";
        }

        // Each tap flips the mode and swaps which side is orange.
        pickUpDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.equalsIgnoreCase("Pick")) {
                    pick.setBackground(getResources().getDrawable(R.drawable.small_right_corner_grey));
                    drop.setBackground(getResources().getDrawable(R.drawable.small_left_corner_orenge));
                    activity = "Drop";
                } else {
                    drop.setBackground(getResources().getDrawable(R.drawable.small_left_corner_grey));
                    pick.setBackground(getResources().getDrawable(R.drawable.small_right_corner_orenge));
                    activity = "Pick";
                }
                // Clearing the field keeps a count typed for one mode from being added under the
                // other.
                count.setText("");
            }
        });

    }

    /**
     * Shows one row per line with its type, count and pick/drop label. Tapping a row opens an edit
     * dialog, and a long press asks whether to delete it.
     */
    public class ShipUnitLinesRecyclerAdapter extends RecyclerView.Adapter<ShipUnitLinesRecyclerAdapter.ShipUnitLineHolder> {
        private List<ShipUnitLine> shipUnitLines;
        /**
         * Shared by all rows and set each time an edit dialog opens. If a line has neither flag
         * set, it keeps the previous dialog's value; its initial empty value leads to the Drop
         * branch on save.
         */
        String linesActivity = "";
        private Boolean itemClickeble = true;
        private LayoutInflater inflater;

        public ShipUnitLinesRecyclerAdapter(List<ShipUnitLine> shipUnitLines) {
            inflater = LayoutInflater.from(UnPlannedPickUpActivity.this);
            this.shipUnitLines = shipUnitLines;
        }

        @Override
        public ShipUnitLineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_shipunitlines_recycler, parent, false);
            return new ShipUnitLineHolder(view);
        }

        @Override
        public void onBindViewHolder(final ShipUnitLineHolder holder, int position) {
            // The line and holder are captured as final so the click handlers below act on the row
            // as bound.
            final ShipUnitLine shipUnitLine = shipUnitLines.get(position);
            holder.shipUnitIdTV.setText(shipUnitLine.getOrLineGid());
            holder.actualValue.setText(shipUnitLine.getPackagedItemCount());
            // Rows with the pickup flag are labelled pick. Every other row, including one with no
            // flag set, is labelled drop.
            if (shipUnitLine.getPickupDone()) {
                holder.srNo.setText(getResources().getString(R.string.pick));
            } else {
                holder.srNo.setText(getResources().getString(R.string.drop));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Dialog editShipunitlineBuilder = new Dialog(UnPlannedPickUpActivity.this);
                    View editShipainitlineView = inflater.inflate(R.layout.dialog_edit_ship_unit_lines, null);
                    editShipunitlineBuilder.setContentView(editShipainitlineView);
                    final TextView activitySelector = (TextView) editShipainitlineView.findViewById(R.id.edit_unplannedTripActivitySelector);
                    final TextView packageType = (TextView) editShipainitlineView.findViewById(R.id.edit_unplannedTripPackegetype);
                    packageType.setText(shipUnitLine.getOrLineGid());
                    // The mode appears only as the row's label, and the dialog sets no handler on
                    // it, so editing keeps the line's mode.
                    activitySelector.setText(holder.srNo.getText().toString());
                    final EditText count = (EditText) editShipainitlineView.findViewById(R.id.edit_unplanned_pickup_count_edit_text);
                    // Pickup takes precedence when both flags are set, and the field starts with
                    // the stored count for that mode.
                    if (shipUnitLine.getPickupDone()) {
                        count.setText(shipUnitLine.getActualPackagedItemCountAtPickUp() + "");
                        linesActivity = "Pick";
                    } else if (shipUnitLine.getDropDone()) {
                        count.setText(shipUnitLine.getActualPackagedItemCountAtDrop() + "");
                        linesActivity = "Drop";
                    }
                    TextView saveBtn = (TextView) editShipainitlineView.findViewById(R.id.edit_button_unplanned_pickup_save);
                    saveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // At most seven digits are accepted, so the largest count is
                            // 9,999,999. The length check runs before the parseInt check.
                            if (count.getText().toString().length() > 0
                                    && count.getText().toString().length() < 8
                                    && Integer.parseInt(count.getText().toString()) > 0) {
                                shipUnitLine.setPackagedItemCount(count.getText().toString());
                                if (linesActivity.equalsIgnoreCase("Pick")) {
                                    // In Pick mode both stored counts take the new value, e.g.
                                    // saving 7 sets the pickup and drop counts to 7. In Drop mode
                                    // only the drop count changes, and the pickup count keeps its
                                    // old value.
                                    shipUnitLine.setActualPackagedItemCountAtPickUp((int) Long.parseLong(count.getText().toString()));
                                    shipUnitLine.setActualPackagedItemCountAtDrop((int) Long.parseLong(count.getText().toString()));
                                    // Setting one flag and clearing the other leaves exactly one
                                    // flag set after save, and that flag decides the row label.
                                    shipUnitLine.setPickupDone(true);
                                    shipUnitLine.setDropDone(false);
                                } else {
                                    shipUnitLine.setActualPackagedItemCountAtDrop((int) Long.parseLong(count.getText().toString()));
                                    shipUnitLine.setDropDone(true);
                                    shipUnitLine.setPickupDone(false);
                                }
                                shipUnitLine.save();
                                editShipunitlineBuilder.dismiss();
                                // Rebinding this row makes it show the new count and label.
                                notifyItemChanged(holder.getAdapterPosition());
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            } else {
                                count.setError(getResources().getString(R.string.error_invalid_input));
                            }
                        }
                    });


                    editShipunitlineBuilder.show();
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnPlannedPickUpActivity.this);
                    builder.setMessage(getResources().getString(R.string.msg_are_you_sure_delete));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            // The adapter's list is the same object as shipUnitLineList, so
                            // removing here updates what the adapter shows before the row is
                            // deleted from storage.
                            shipUnitLineList.remove(shipUnitLine);
                            ShipUnitLinesRecyclerAdapter.this.notifyDataSetChanged();
                            ShipUnitLine.delete(shipUnitLine);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Returning true consumes the long press, so the tap handler does not run
                    // when the finger is lifted.
                    return true;
                }
            });
            // The enabled state is applied at bind time, so rows already on screen keep their old
            // state until they are bound again.
            if(itemClickeble){
                holder.itemView.setEnabled(true);
            }else{
                holder.itemView.setEnabled(false);
            }
        }

        @Override
        public int getItemCount() {
            return shipUnitLines.size();
        }

        /**
         * Enables or disables the rows bound after this call.
         */
        public void setItemClickeble(Boolean itemClickeble) {
            this.itemClickeble = itemClickeble;
        }

        /**
         * Caches the three text views of a row so binding does not look them up again.
         */
        class ShipUnitLineHolder extends RecyclerView.ViewHolder {
            TextView srNo, actualValue, shipUnitIdTV;

            ShipUnitLineHolder(View itemView) {
                super(itemView);
                actualValue = (TextView) itemView.findViewById(R.id.item_shipunit_recycler_actual);
                srNo = (TextView) itemView.findViewById(R.id.item_shipunit_recycler_sr_no);
                shipUnitIdTV = (TextView) itemView.findViewById(R.id.shipunit_recycler_shipunit_id);
            }
        }
    }
}
