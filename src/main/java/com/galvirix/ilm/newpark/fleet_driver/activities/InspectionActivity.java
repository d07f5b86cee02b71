/*
 * Runs the stop-confirmation screen. It shows a stop's planned, actual and unplanned counts,
 * collects an optional per-item rating form, and takes a drawn signature with the customer's name.
 * When the driver confirms, it queues several JSON payloads through SessionManager: rating events,
 * an overall-comment event, pick and/or drop debriefs with a status event for each, and the
 * signature upload. It also writes matching local records. onCreate loads the stop, shipment,
 * location and driver once into fields that every later method reads. showDialog and its
 * InspectionAdapter fill inspectionRatingList and canSend, which the confirm handler reads
 * afterwards.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.utilities.SignatureView;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.AddEventsTable;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.ImageSaved;
import com.galvirix.ilm.newpark.models.InspectionRating;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.PowerUnit;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;
import com.galvirix.ilm.newpark.utilities.TLocationManager;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InspectionActivity extends BaseActivity {


    /**
     * Customer name typed beside the signature. Confirmation is refused while it is blank after
     * trimming, and its trimmed text goes into the signature document payload.
     */
    private EditText nameOfCustomer;
    private TextView plannedPick;
    private TextView plannedDrop;
    private TextView actualPick;
    private TextView actualDrop;
    private TextView unplannedPick;
    private TextView unplannedDrop;
    /**
     * Full shipment id as stored locally, taken from the SHIPMENT_ID intent extra. It is used in
     * database queries and local records, while shipmentXId is what goes into payloads.
     */
    private String shipmentId;
    private ShipmentStop shipmentStop;
    private Shipment shipment;

    private Driver driver;
    /**
     * shipmentId with every occurrence of "<driver domain>." removed. For example, with domain
     * "ABC", "ABC.SH1" becomes "SH1". It is sent as the shipment identifier in event, debrief and
     * document JSON.
     */
    private String shipmentXId;
    private SignatureView signatureView;

    private Location location;
    /**
     * Base64 JPEG of the signature, filled only by a successful createSignatureImage call. The
     * confirm handler always runs that call first, so this field is set before sendSignatureToDb
     * reads it.
     */
    private String imageByteArrayString;
    /**
     * Gate for sending rating events. It starts true, so confirming without ever opening the
     * rating dialog still calls addEventToServer, which then loops over an empty list and sends
     * nothing. The dialog's clear button sets it false, and submit recomputes it.
     */
    private boolean canSend = true;


    /**
     * Every lookup below takes get(0) of its query result. This assumes at least one stored
     * Driver, a Shipment with the given id, a stop with the given number and its Location. Any
     * empty result makes get(0) throw IndexOutOfBoundsException and the screen fails to open.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getResources().getString(R.string.confirmation));

        nameOfCustomer = (EditText) findViewById(R.id.name_of_customer);

        plannedPick = (TextView) findViewById(R.id.planned_pick);
        plannedDrop = (TextView) findViewById(R.id.planned_drop);
        actualPick = (TextView) findViewById(R.id.actuals_pick);
        actualDrop = (TextView) findViewById(R.id.actuals_drop);
        unplannedPick = (TextView) findViewById(R.id.unplanned_pick);
        unplannedDrop = (TextView) findViewById(R.id.unplanned_drop);


        LinearLayout feedbackLineaar = (LinearLayout) findViewById(R.id.feedbackLinear);
        TextView open_inspection = (TextView) findViewById(R.id.inspection_shipment_id);
        TextView driverName = (TextView) findViewById(R.id.shipment_driver_name);
        TextView shipment_location = (TextView) findViewById(R.id.shipment_location);
        TextView shipment_vehicle_id = (TextView) findViewById(R.id.shipment_power_unit);
        LinearLayout button_clear_sign = (LinearLayout) findViewById(R.id.button_clear_sign);
        RelativeLayout signature = (RelativeLayout) findViewById(R.id.signature_area);
        String vehicle_no = "";
        // Shows the unit id of the first stored power unit. With no power units, the label is
        // hidden rather than left blank.
        if (PowerUnit.listAll(PowerUnit.class).size() > 0) {
            vehicle_no = PowerUnit.listAll(PowerUnit.class).get(0).getUnitID();
            shipment_vehicle_id.setText(vehicle_no);
        } else {
            shipment_vehicle_id.setVisibility(View.GONE);
        }

        driver = Driver.listAll(Driver.class).get(0);

        shipmentId = getIntent().getStringExtra("SHIPMENT_ID");
        // A missing stopNumber extra defaults to 0, and it is matched as the text "0" against
        // stop_num.
        Integer stopNumber = getIntent().getIntExtra("stopNumber", 0);
        shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);
        shipmentStop = ShipmentStop.find(ShipmentStop.class, "shipment_id=? and stop_num=?", shipmentId, "" + String.valueOf(stopNumber)).get(0);
        location = Location.find(Location.class, " location_gid=? ", shipmentStop.getLocationGid()).get(0);
        TextView stop_number  = (TextView) findViewById(R.id.inspection_stop_number);
        stop_number.setText("" + shipmentStop.getDisplayStopNum());
        shipment_location.setText(location.getLocationName());
        shipmentXId = shipmentId;
        shipmentXId = shipmentXId.replace(driver.getDomain() + ".", "");

        driverName.setText(driver.getFullName());
        open_inspection.setText(shipmentXId);
        shipment_location.setText(location.getLocationName());

        // Fills the six count labels. It needs the fields above set first, because it reads
        // shipmentId directly.
        getShipUnitDetails(shipment, shipmentStop);

        signatureView = new SignatureView(this);
        signature.addView(signatureView);

        // Measuring with UNSPECIFIED and laying out at the measured size gives the signature view
        // a size straight away, before the parent's layout pass, and the drawing cache needs that
        // size.
        signatureView.setDrawingCacheEnabled(true);
        signatureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        signatureView.layout(0, 0, signatureView.getMeasuredWidth(), signatureView.getMeasuredHeight());

        button_clear_sign.setOnClickListener(v -> signatureView.clearSignature());
        // Tapping the feedback row opens the rating dialog. It reads catagary, which is set at the
        // end of this method, so it is ready before any tap can happen.
        feedbackLineaar.setOnClickListener(v -> showDialog());

        // Captured once so the click handler below can read the pick and drop event codes and
        // times passed in by the caller.
        final Intent in = getIntent();
        findViewById(R.id.button_shipment_confirm).setOnClickListener(view -> {
            // Order matters: the signature is checked and encoded first, so a missing signature
            // shows its own toast and stops the flow before the name or the yes/no dialog is
            // checked.
            if (createSignatureImage()) {
                if (nameOfCustomer.getText().toString().trim().length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(InspectionActivity.this);
                    builder.setMessage(R.string.msg_are_you_sure)
                            .setPositiveButton(R.string.yes, (dialog, i) -> {
                                // The stop is marked visited and saved before any payload is
                                // queued. If a later step throws, the stop still stays visited.
                                shipmentStop.setIsVisited("true");
                                shipmentStop.save();
                                // Sends whatever rating list the dialog last produced. canSend is
                                // true only after a successful submit, or when the dialog was
                                // never opened.
                                if (canSend) {
                                    addEventToServer(inspectionRatingList);
                                }
                                // overAllComment is stored only by a successful dialog submit, so
                                // an empty string means no comment event. Each role needs a stored
                                // event code of the matching category; with none, nothing is sent
                                // for the comment.
                                if (overAllComment.length() > 0) {
                                    //event codes are harcoded
                                    if (driver.getRole().equalsIgnoreCase("DRIVER") && EventCodes.find(EventCodes.class, "category = ?", "DRIVER_OVERALL_COMMENTS").size() > 0) {
                                        addOverAllCommentsToServer(overAllComment.trim(), EventCodes.find(EventCodes.class, "category = ?", "DRIVER_OVERALL_COMMENTS").get(0).getEventCode());
                                    } else if (driver.getRole().equalsIgnoreCase("NON_FLEET_DRIVER") && EventCodes.find(EventCodes.class, "category = ?", "NF_DRIVER_OVERALL_COMMENTS").size() > 0) {
                                        addOverAllCommentsToServer(overAllComment.trim(), EventCodes.find(EventCodes.class, "category = ?", "NF_DRIVER_OVERALL_COMMENTS").get(0).getEventCode());
                                    }
                                }


                                // The stop type is tested by substring. For example, "PD" contains
                                // both letters and gets a pick debrief, a drop debrief and a
                                // signature tied to the drop code. "P" alone gets a pick debrief,
                                // then a signature under the pick code. "D" alone gets the
                                // signature first, then the drop debrief. A missing time extra
                                // falls back to the current time.
                                if (shipmentStop.getStopType().contains("P") && shipmentStop.getStopType().contains("D")) {
                                    addDebriefPick(in.getStringExtra("pickEventCode"), in.getLongExtra("pickEventTime", Calendar.getInstance().getTimeInMillis()));
                                    addDebriefDrop(in.getStringExtra("dropEventCode"), in.getLongExtra("dropEventTime", Calendar.getInstance().getTimeInMillis()));
                                    sendSignatureToDb(imageByteArrayString, in.getStringExtra("dropEventCode"));
                                } else if (shipmentStop.getStopType().contains("P")) {
                                    addDebriefPick(in.getStringExtra("pickEventCode"), in.getLongExtra("pickEventTime", Calendar.getInstance().getTimeInMillis()));
                                    sendSignatureToDb(imageByteArrayString, in.getStringExtra("pickEventCode"));
                                } else if (shipmentStop.getStopType().contains("D")) {
                                    sendSignatureToDb(imageByteArrayString, in.getStringExtra("dropEventCode"));
                                    addDebriefDrop(in.getStringExtra("dropEventCode"), in.getLongExtra("dropEventTime", Calendar.getInstance().getTimeInMillis()));
                                }
                                // The trimmed overall comment is saved on the stop locally, even
                                // when no comment event was sent. finish then closes the screen
                                // after everything is queued.
                                shipmentStop.setOverAllComment(overAllComment.trim());
                                shipmentStop.save();
                                finish();
                            })
                            .setNegativeButton(R.string.no, null);
                    builder.create().show();
                } else {
                    nameOfCustomer.requestFocus();
                    nameOfCustomer.setError(getResources().getString(R.string.msg_please_enter_name));
                }
            }
        });

        // NON_FLEET_DRIVER is tested first because it also contains "DRIVER". For example, role
        // "NON_FLEET_DRIVER" gives "NF_DRIVER_RATING", "DRIVER" gives "DRIVER_RATING", and any
        // other role is used as the category unchanged. The test is case-sensitive.
        if (driver.getRole().contains("NON_FLEET_DRIVER")) {
            catagary = "NF_DRIVER_RATING";
        } else if (driver.getRole().contains("DRIVER")) {
            catagary = "DRIVER_RATING";
        } else {
            catagary = driver.getRole();
        }


    }

    /**
     * creating signature object
     */
    private boolean createSignatureImage() {
        // Encodes only when the view holds a bitmap and has been touched, so an untouched pad
        // counts as unsigned. The JPEG is compressed at quality 20 and then Base64-encoded with
        // DEFAULT flags, which wrap the output in lines.
        Bitmap signatureBitmap = signatureView.getSignature();
        if (signatureBitmap != null && signatureView.getTouched()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 20, output);
            imageByteArrayString = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
            return true;
        } else {
            Toast.makeText(this,
                    R.string.msg_sign_check, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * send signature to db for saving events
     */
    private void sendSignatureToDb(String image, String eventCode) {
        // Builds the document metadata and hands it, together with the image string, the uploadDoc
        // URL, the event code and the full shipment id, to SessionManager.saveImageEvent. It then
        // keeps a local ImageSaved record with the same image and event code. A JSONException is
        // only printed, and the saving goes ahead with whatever fields were already put.
        String url = null;
        Driver driver = Driver.listAll(Driver.class).get(0);

        JSONObject jsonObject = new JSONObject();
        JSONObject docJson = new JSONObject();
        try {
            docJson.put("domainName", driver.getDomain());
            docJson.put("documentDefinition", "CUSTOMER_SIGN");
            docJson.put("documentOwner", "SHIPMENT");
            docJson.put("objectId", shipmentXId);
            docJson.put("stopNumber", shipmentStop.getStopNum());
            docJson.put("customerName", nameOfCustomer.getText().toString().trim());
            docJson.put("docMimeType", "image/jpeg");
            // capturedTime is the moment of confirmation, not the pick or drop event time passed
            // in the intent.
            docJson.put("capturedTime", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
            jsonObject.put("doc", docJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        url = driver.getMobileServerUrl() + "/otm/uploadDoc";
        SessionManager.saveImageEvent(jsonObject.toString().trim(), image, url, eventCode, shipment.getShipmentId());
        ImageSaved imageSaved = new ImageSaved();
        imageSaved.setShipmentId(shipmentId);
        imageSaved.setStopNum(shipmentStop.getStopNum().toString());
        // Stored in whole seconds. For example, 90500 ms becomes "90".
        imageSaved.setTimeOfEvent(String.valueOf(System.currentTimeMillis() / 1000));
        imageSaved.setDocumentDefinitionCode("CUSTOMER_SIGN");
        imageSaved.setImageString(image);
        imageSaved.setEventCode(eventCode);

        imageSaved.save();

        TLog.d("InspectionActivity", "AllImages" + ImageSaved.listAll(ImageSaved.class));
    }


    /**
     * Adapter currently shown in the rating dialog. Submit reads its rating list and item count.
     */
    private InspectionAdapter adapter;
    /**
     * Ratings taken from the adapter at the last submit. The confirm handler passes this list to
     * addEventToServer.
     */
    private List<InspectionRating> inspectionRatingList = new ArrayList<>();
    /**
     * Event-code category for the rating rows, chosen from the driver role at the end of onCreate.
     */
    private String catagary = "";
    /**
     * Raw overall-comment text kept from the last successful submit. It is trimmed only where it
     * is used.
     */
    private String overAllComment = "";

    /**
     * Builds a fresh dialog and adapter on every open, so ratings entered in an earlier dialog are
     * not shown again. The rows come from the event codes of category catagary, in sequence order.
     */
    private void showDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.activity_inspection, null);
        final EditText overAllCommentsEt = (EditText) view.findViewById(R.id.all_comments);
        LinearLayout submit = (LinearLayout) view.findViewById(R.id.submit_safety_inspection);
        final RecyclerView listOfFeedBack = (RecyclerView) view.findViewById(R.id.lv_inspection);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listOfFeedBack.setLayoutManager(layoutManager);
        adapter = new InspectionAdapter(this, fetchDataFromDB(catagary), shipmentStop);
        listOfFeedBack.setAdapter(adapter);
        view.findViewById(R.id.button_clear_inspection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing replaces the adapter with a new one that has no ratings, empties the
                // comment box and sets canSend false. Confirming without a fresh submit therefore
                // sends no rating events.
                inspectionRatingList.clear();
                inspectionRatingList = new ArrayList<>();
                adapter = new InspectionAdapter(InspectionActivity.this, fetchDataFromDB(catagary), shipmentStop);
                listOfFeedBack.setAdapter(adapter);
                canSend = false;
                overAllCommentsEt.setText("");
            }
        });
        submit.setOnClickListener(view1 -> {
            TLog.e("INSPECTION", "Inspection Submit : " + canSend);
            // Takes the adapter's own list rather than a copy, so later edits in the still-open
            // dialog change the entries held here.
            inspectionRatingList = adapter.getEventGrpList();
            // Stops at the first zero rating, so canSend ends true only when every row is
            // non-zero. For example, ratings 3, 0, 4 give false at the second row. Rows that were
            // never bound have no entry, so fewer entries than rows also give false.
            for (InspectionRating rating : inspectionRatingList) {
                if (rating.getInspectionRating() == 0) {
                    canSend = false;
                    break;
                } else {
                    canSend = true;
                    TLog.e("INSPECTION", "Inspection Rating" + rating.getInspectionRating());
                }
            }
            // With zero rows (no event codes for the category), the loop leaves canSend unchanged
            // and 0 < 0 is false, so submit succeeds only if canSend was already true.
            if (inspectionRatingList.size() < adapter.getItemCount()) {
                canSend = false;
            }
            if (canSend) {
                // The comment is stored only on a valid submit. Closing the dialog any other way
                // keeps the previous value.
                overAllComment = overAllCommentsEt.getText().toString();
                Toast.makeText(this, R.string.msg_feedback_added, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } else {
                Toast.makeText(this, R.string.error_rating_is_mandatory_for_all_feilds, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Loads the rating rows for one category, sorted by sequence with case-insensitive collation.
     * An unknown category gives an empty list and the dialog shows no rows.
     */
    private List<EventCodes> fetchDataFromDB(String category) {
        String query = "Select * from event_codes where category=? ORDER BY sequence COLLATE NOCASE ASC";
        List<EventCodes> eventCodes = EventCodes.findWithQuery(EventCodes.class, query, category);
        return eventCodes;
    }


    /*
        ====================================================================
            Adapter for event Group
        ====================================================================
     */
    private class InspectionAdapter extends RecyclerView.Adapter<InspectionAdapter.InspectionHolder> {
        /**
         * Event codes shown as rows; row position n uses the code at index n.
         */
        private List<EventCodes> mEvnetsList;
        private Context mContext;
        /**
         * One InspectionRating per bound row, kept at the row's position. The initial capacity
         * does not create entries; the list starts empty.
         */
        private List<InspectionRating> inspectionRatings;
        ShipmentStop shipmentStop;


        InspectionAdapter(Context context, List<EventCodes> userList, ShipmentStop shipmentStop) {
            mEvnetsList = userList;
            this.shipmentStop = shipmentStop;
            mContext = context;
            inspectionRatings = new ArrayList<>(mEvnetsList.size());

        }


        List<InspectionRating> getEventGrpList() {
            return inspectionRatings;
        }

        /**
         * Replaces the list that the row listeners write into; later rating or comment changes go
         * to the new list.
         */
        public void setEventGrpList(List<InspectionRating> inspectionRatings) {
            this.inspectionRatings = inspectionRatings;
        }


        /*
            ====================================================================
                Holder of recyclerview
            ====================================================================
         */
        class InspectionHolder extends RecyclerView.ViewHolder {
            TextView ratingDesc;
            RatingBar ratingBar;
            EditText commentEt;

            InspectionHolder(View itemView) {
                super(itemView);
                ratingDesc = (TextView) itemView.findViewById(R.id.event_desc);
                ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
                commentEt = (EditText) itemView.findViewById(R.id.comment);
            }
        }

        @Override
        public InspectionActivity.InspectionAdapter.InspectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the custom layout
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_listview_ratings, parent, false);

            // Return a new holder instance
            InspectionActivity.InspectionAdapter.InspectionHolder viewHolder = new InspectionActivity.InspectionAdapter.InspectionHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(InspectionActivity.InspectionAdapter.InspectionHolder holder, int position) {

            // Tints the third layer of the star drawable with the app's yellow, using SRC_ATOP so
            // the tint keeps the stars' shape.
            LayerDrawable stars = (LayerDrawable) holder.ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(ContextCompat.getColor(mContext, R.color.galvirix_yellow), PorterDuff.Mode.SRC_ATOP);
            final EventCodes eventCodes = mEvnetsList.get(holder.getAdapterPosition());
            // A fresh entry is built on every bind, but only added the first time. The rating
            // stays 0 until the user moves the stars, and that 0 makes submit fail.
            InspectionRating inspectionRating = new InspectionRating();
            inspectionRating.setInspectionDesc(eventCodes.getEventName());
            inspectionRating.setInspectionCode(eventCodes.getEventCode());
            inspectionRating.setStopNum(shipmentStop.getStopNum());
            inspectionRating.setShipmentId(shipmentId);
            // The sequence string must parse as an int; a non-numeric value throws
            // NumberFormatException while binding.
            inspectionRating.setSequence(Integer.parseInt(eventCodes.getSequence()));
            // List.add(index, ...) needs index <= the current size. Rows bound in position order
            // 0, 1, 2... fill the list one entry per row. A rebound row keeps its existing entry.
            if (holder.getAdapterPosition() >= inspectionRatings.size()) {
                inspectionRatings.add(holder.getAdapterPosition(), inspectionRating);
            }
            holder.ratingDesc.setText(eventCodes.getEventName());
            holder.ratingBar.setIsIndicator(false);

            holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                    // Writes into the entry at the holder's current position. The entry exists
                    // because the bind above added it before this listener could fire.
                    inspectionRatings.get(holder.getAdapterPosition()).setInspectionRating(v);
                }
            });

            holder.commentEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // A comment typed before the row is rated is refused with a toast and not
                    // stored. The current star value is written again along with each stored
                    // comment.
                    if (holder.ratingBar.getRating() == 0.0) {
                        Toast.makeText(InspectionActivity.this, R.string.error_rating_is_mandatory_for_all_feilds, Toast.LENGTH_SHORT).show();
                    } else {
                        String comment = charSequence.toString().trim();
                        inspectionRatings.get(holder.getAdapterPosition()).setInspectionComment(comment);
                        inspectionRatings.get(holder.getAdapterPosition()).setInspectionRating(holder.ratingBar.getRating());
                    }


                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


        }

        @Override
        public int getItemCount() {
            // Row count is the number of event codes. Submit compares this with the rating list
            // size to catch rows that were never bound.
            return mEvnetsList.size();
        }
    }

    private Boolean addEventToServer(List<InspectionRating> eventList) {
        // Coordinates are rounded to five decimals with US symbols, so the decimal point is always
        // "." and parseDouble can read it back. For example, 12.3456789 formats as "12.34568".
        // With no current fix, both stay null and the lat-long field is left out.
        android.location.Location currentLoc = TLocationManager.getInstance(this).getCurrentLocation();
        Double longitude = null;
        Double latitude = null;
        if (null != currentLoc) {
            longitude = currentLoc.getLongitude();
            latitude = currentLoc.getLatitude();
            DecimalFormat precision = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
            longitude = Double.parseDouble(precision.format(longitude));
            latitude = Double.parseDouble(precision.format(latitude));
        }

        String url = driver.getMobileServerUrl() + "/otm/addEvent";
        TLog.d("InspectionActivity", "addEventToServer");
        // Each rating is saved locally and then queued as its own event under its inspection code.
        // An empty list queues nothing. It always returns true, even when a payload failed with
        // JSONException.
        for (InspectionRating rating : eventList) {

            rating.save();
            JSONObject addEventJson = new JSONObject();
            try {
                JSONObject event = new JSONObject();
                addEventJson.put("shipmentGid", shipmentXId);
                addEventJson.put("domainName", driver.getDomain());
                addEventJson.put("eventDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
                addEventJson.put("stopNumber", shipmentStop.getStopNum());
                addEventJson.put("timeZone", location.getTimeZoneGid());
                // The attribute list carries the comment, the rating, the shipment's own XId, the
                // location name and the stop number. In org.json, putting a null value removes the
                // key, so a rating with no comment has no AttributeValue in Attribute1.
                addEventJson.put("eventCode", rating.getInspectionCode());

                JSONArray attributeList = new JSONArray();

                JSONObject attr1 = new JSONObject();
                attr1.put("AttributeType", "String");
                attr1.put("AttributeName", "Attribute1");
                attr1.put("AttributeValue", rating.getInspectionComment());
                attributeList.put(attr1);

                JSONObject attr12 = new JSONObject();
                attr12.put("AttributeType", "Number");
                attr12.put("AttributeName", "AttributeNumber1");
                attr12.put("AttributeValue", rating.getInspectionRating());
                attributeList.put(attr12);

                JSONObject attr2 = new JSONObject();
                attr2.put("AttributeType", "String");
                attr2.put("AttributeName", "Attribute2");
                attr2.put("AttributeValue", shipment.getShipmentXId());
                attributeList.put(attr2);

                JSONObject attr3 = new JSONObject();
                attr3.put("AttributeType", "String");
                attr3.put("AttributeName", "Attribute3");
                attr3.put("AttributeValue", location.getLocationName());
                attributeList.put(attr3);

                JSONObject attr22 = new JSONObject();
                attr22.put("AttributeType", "Number");
                attr22.put("AttributeName", "AttributeNumber2");
                attr22.put("AttributeValue", shipmentStop.getStopNum());
                attributeList.put(attr22);
                addEventJson.put("Attribute", attributeList);

                // eventEntrySysDate and eventDate are both the current time, because ratings have
                // no separate event time.
                addEventJson.put("eventEntrySysDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
                if (latitude != null && longitude != null) {
                    addEventJson.put("eventEntryLatLong", latitude + "," + longitude);
                }
                event.put("Event", addEventJson);
                // Events are queued with the full shipmentId, while the payload itself carries
                // shipmentXId.
                SessionManager.saveEvent(event, url, rating.getInspectionCode(), shipmentId);
                TLog.d("AddEventActivity", "eventJson" + addEventJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return true;
    }

    /**
     * Builds one event for the overall comment, in the same shape as the rating events but with no
     * top-level stopNumber and no rating attribute. It always returns true.
     */
    private Boolean addOverAllCommentsToServer(String eventComment, String eventCode) {
        android.location.Location currentLoc = TLocationManager.getInstance(this).getCurrentLocation();
        Double longitude = null;
        Double latitude = null;
        if (null != currentLoc) {
            longitude = currentLoc.getLongitude();
            latitude = currentLoc.getLatitude();
            DecimalFormat precision = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
            longitude = Double.parseDouble(precision.format(longitude));
            latitude = Double.parseDouble(precision.format(latitude));
        }
        JSONObject finalJson = new JSONObject();
        JSONObject addEventJson = new JSONObject();
        try {
            addEventJson.put("shipmentGid", shipmentXId);
            addEventJson.put("domainName", driver.getDomain());
            addEventJson.put("eventDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
            addEventJson.put("timeZone", location.getTimeZoneGid());
            addEventJson.put("eventCode", eventCode);

            JSONArray attributeList = new JSONArray();
            JSONObject attr1 = new JSONObject();
            attr1.put("AttributeType", "String");
            attr1.put("AttributeName", "Attribute1");
            attr1.put("AttributeValue", eventComment);
            attributeList.put(attr1);

            JSONObject attr2 = new JSONObject();
            attr2.put("AttributeType", "String");
            attr2.put("AttributeName", "Attribute2");
            attr2.put("AttributeValue", shipment.getShipmentXId());
            attributeList.put(attr2);

            JSONObject attr3 = new JSONObject();
            attr3.put("AttributeType", "String");
            attr3.put("AttributeName", "Attribute3");
            attr3.put("AttributeValue", location.getLocationName());
            attributeList.put(attr3);

            JSONObject attr22 = new JSONObject();
            attr22.put("AttributeType", "Number");
            attr22.put("AttributeName", "AttributeNumber2");
            attr22.put("AttributeValue", shipmentStop.getStopNum());
            attributeList.put(attr22);
            addEventJson.put("Attribute", attributeList);

            addEventJson.put("eventEntrySysDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
            if (latitude != null && longitude != null) {
                addEventJson.put("eventEntryLatLong", latitude + "," + longitude);
            }

            finalJson.put("Event", addEventJson);
            TLog.d("AddEventActivity", "eventJson" + addEventJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = driver.getMobileServerUrl() + "/otm/addEvent";
        // Queued under the shipment's own stored id, which may differ from the shipmentId field if
        // the lookup was not exact.
        SessionManager.saveEvent(finalJson, url, eventCode, shipment.getShipmentId());

        return true;
    }


    /**
     * Debriefs drop activity for units whose ship_to is this stop's location. It makes one line
     * per ship unit line and queues the whole array as a single addDebrief payload, then queues
     * the drop event. A JSONException skips both the queueing and the event. With no matching
     * units, the array is empty but is still queued.
     */
    private void addDebriefDrop(String eventCode, long eventTime) {

        List<ShipmentUnit> shipmentList = ShipmentUnit.find(ShipmentUnit.class,
                "shipment_id = ? and ship_to = ?", shipmentId, shipmentStop.getLocationGid());
        String url = null;
        JSONObject transactionJson = new JSONObject();
        JSONObject lineJson = new JSONObject();
        Driver driver = Driver.listAll(Driver.class).get(0);
        JSONArray lineArray = new JSONArray();

        try {

                for (ShipmentUnit shipmentUnit : shipmentList) {
                        List<ShipUnitLine> shipUnitLineList = ShipUnitLine.find(ShipUnitLine.class, " ship_unit_id=?", shipmentUnit.getShipUnitGid());
                        TLog.d("DropActivity", "ShipunitList : " + shipUnitLineList.toString());
                            for (ShipUnitLine shipUnitLine : shipUnitLineList) {
                                JSONObject json = new JSONObject();
                                json.put("domainName", driver.getDomain());
                                json.put("shipmentId", shipmentXId);
                                json.put("stopNum", "" + shipmentStop.getStopNum());
                                json.put("activity", "D");
                                json.put("shipUnitGid", shipmentUnit.getShipUnitGid());
                                json.put("shipUnitLineNo", shipUnitLine.getsShipUnitLineNo());
                                json.put("releaseLineGid", shipUnitLine.getOrLineGid());
                                json.put("packagingUnitCount", shipUnitLine.getPackagingUnitCount());
                                json.put("transportHandlingUnitGid", shipmentUnit.getTransportHandlingUnitGid());

                                // Line-level comparison applies only when the unit's planned count
                                // equals its drop count and the scan level is SHIP_UNIT_LINE. For
                                // example, planned unit count "5" with 5 at drop, and line count
                                // "10" with 8 at drop, gives UNDER. Otherwise the unit counts
                                // decide: "5" against 6 gives OVER.
                                if (Integer.parseInt(shipmentUnit.getShipUnitCount()) == shipmentUnit.getActualCountAtDrop()
                                        && shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {
                                    if (Integer.parseInt(shipUnitLine.getPackagedItemCount()) == shipUnitLine.getActualPackagedItemCountAtDrop()) {
                                        json.put("matchType", "MATCH");
                                        shipUnitLine.setMatchType("MATCH");
                                        shipUnitLine.save();

                                    } else if (Integer.parseInt(shipUnitLine.getPackagedItemCount()) > shipUnitLine.getActualPackagedItemCountAtDrop()) {
                                        shipUnitLine.setMatchType("UNDER");
                                        json.put("matchType", "UNDER");
                                        shipUnitLine.save();


                                    } else {
                                        json.put("shipUnitCount", shipUnitLine.getActualThuAtDrop());
                                        json.put("matchType", "OVER");
                                        shipUnitLine.setMatchType("OVER");
                                        shipUnitLine.save();
                                    }
                                } else {
                                    // In this unit-level branch, only MATCH is saved on the line;
                                    // UNDER and OVER go into the JSON but leave the line's stored
                                    // match type as it was.
                                    if (Integer.parseInt(shipmentUnit.getShipUnitCount()) > shipmentUnit.getActualCountAtDrop()) {
                                        json.put("matchType", "UNDER");

                                    } else if (Integer.parseInt(shipmentUnit.getShipUnitCount()) < shipmentUnit.getActualCountAtDrop()) {
                                        json.put("matchType", "OVER");


                                    } else {
                                        json.put("matchType", "MATCH");
                                        shipUnitLine.setMatchType("MATCH");
                                        shipUnitLine.save();

                                    }
                                }
                                // Actual counts are always sent after the match is decided.
                                // shipUnitCount is the unit's drop count.
                                json.put("packagedItemCount", shipUnitLine.getActualPackagedItemCountAtDrop());
                                json.put("shipUnitCount", shipmentUnit.getActualCountAtDrop());

                                lineArray.put(json);
                            }

                }
            lineJson.put("line", lineArray);
            transactionJson.put("debrief", lineJson);
            url = driver.getMobileServerUrl() + "/otm/addDebrief";
            SessionManager.saveEvent(transactionJson, url, eventCode, shipment.getShipmentId());
            addEventToDb(eventCode, eventTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Debriefs pick activity for units whose ship_from is this stop's location. It has the same
     * structure and match rules as addDebriefDrop but uses the pickup counts and the "P" activity.
     * It queues one payload and then the pick event, and a JSONException skips both.
     */
    private void addDebriefPick(String eventCode, long eventTime) {

        List<ShipmentUnit> shipmentList = ShipmentUnit.find(ShipmentUnit.class,
                "shipment_id = ? and ship_from= ?", shipmentId, shipmentStop.getLocationGid());
        String url = null;
        JSONObject transactionJson = new JSONObject();
        JSONObject lineJson = new JSONObject();
        Driver driver = Driver.listAll(Driver.class).get(0);
        JSONArray lineArray = new JSONArray();

        try {

                for (ShipmentUnit shipmentUnit : shipmentList) {
                    List<ShipUnitLine> shipUnitLineList = ShipUnitLine.find(ShipUnitLine.class, " ship_unit_id=?", shipmentUnit.getShipUnitGid());
                    for (ShipUnitLine shipUnitLine : shipUnitLineList) {

                        JSONObject json = new JSONObject();
                        json.put("domainName", driver.getDomain());
                        json.put("shipmentId", shipmentXId);
                        json.put("stopNum", ""+shipmentStop.getStopNum());
                        json.put("activity", "P");
                        json.put("shipUnitGid", shipmentUnit.getShipUnitGid());
                        json.put("shipUnitLineNo", shipUnitLine.getsShipUnitLineNo());
                        json.put("releaseLineGid", shipUnitLine.getOrLineGid());
                        json.put("packagingUnitCount", shipUnitLine.getPackagingUnitCount());
                        json.put("transportHandlingUnitGid", shipmentUnit.getTransportHandlingUnitGid());


                    // For example, unit count "2" with 2 picked up at SHIP_UNIT_LINE level, and
                    // line count "4" with 4 picked up, gives MATCH. A unit count of "2" with 1
                    // picked up gives UNDER without comparing the lines.
                    if (Integer.parseInt(shipmentUnit.getShipUnitCount()) == shipmentUnit.getActualCountAtPickUp()
                            && shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {

                        if (Integer.parseInt(shipUnitLine.getPackagedItemCount()) == shipUnitLine.getActualPackagedItemCountAtPickUp()) {
                            json.put("matchType", "MATCH");
                            shipUnitLine.setMatchType("MATCH");
                            shipUnitLine.save();

                        } else if (Integer.parseInt(shipUnitLine.getPackagedItemCount()) > shipUnitLine.getActualPackagedItemCountAtPickUp()) {
                            shipUnitLine.setMatchType("UNDER");
                            json.put("matchType", "UNDER");
                            shipUnitLine.save();


                        } else {
                            json.put("shipUnitCount", shipUnitLine.getActualThuAtPickUp());
                            json.put("matchType", "OVER");
                            shipUnitLine.setMatchType("OVER");
                            shipUnitLine.save();
                        }
                    } else {
                        if (Integer.parseInt(shipmentUnit.getShipUnitCount()) > shipmentUnit.getActualCountAtPickUp()) {
                            json.put("matchType", "UNDER");

                        } else if (Integer.parseInt(shipmentUnit.getShipUnitCount()) < shipmentUnit.getActualCountAtPickUp()) {
                            json.put("matchType", "OVER");


                        } else {
                            json.put("matchType", "MATCH");
                            shipUnitLine.setMatchType("MATCH");
                            shipUnitLine.save();

                        }
                    }
                    json.put("packagedItemCount", shipUnitLine.getActualPackagedItemCountAtPickUp());
                    json.put("shipUnitCount", shipmentUnit.getActualCountAtPickUp());
                    lineArray.put(json);
                    }
                }

            lineJson.put("line", lineArray);
            transactionJson.put("debrief", lineJson);
            url = driver.getMobileServerUrl() + "/otm/addDebrief";
            SessionManager.saveEvent(transactionJson, url, eventCode, shipment.getShipmentId());

            addEventToDb(eventCode, eventTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds debrief lines for this stop's unplanned ship unit lines. Lines with pickup done are
     * marked "P", else lines with drop done are "D", and a line with neither has no activity key.
     * Its handling unit id is "<domain>.<order line gid>".
     */
    private void addDebriefUnplanned() {
        List<ShipUnitLine> shipmentList;
        shipmentList = ShipUnitLine.find(ShipUnitLine.class,
                "Shipment_id=? and stop_number=? and type=?", shipmentId, "" + String.valueOf(shipmentStop.getStopNum()), "UN PLANNED");
        String url = null;
        if (shipmentList.size() > 0) {
            JSONObject transactionJson = new JSONObject();
            JSONObject lineJson = new JSONObject();
            JSONArray lineArray = new JSONArray();

            try {
                for (ShipUnitLine shipUnitLine : shipmentList) {
                    JSONObject json = new JSONObject();
                    json.put("domainName", driver.getDomain());

                    json.put("shipmentId", shipmentXId);
                    json.put("stopNum", shipmentStop.getStopNum());
                    if (shipUnitLine.getPickupDone()) {
                        json.put("activity", "P");
                    } else if (shipUnitLine.getDropDone()) {
                        json.put("activity", "D");
                    }
                    json.put("transportHandlingUnitGid", driver.getDomain() + "." + shipUnitLine.getOrLineGid());
                    json.put("shipUnitCount", shipUnitLine.getPackagedItemCount());
                    lineArray.put(json);

                }
                lineJson.put("line", lineArray);
                transactionJson.put("debrief", lineJson);
                url = driver.getMobileServerUrl() + "/otm/addDebrief";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a plain status event for a pick or drop. Its eventDate comes from eventTime and its
     * entry date is now, with the same five-decimal lat-long rounding as the rating events. It
     * then records the event locally through dataSending.
     */
    private void addEventToDb(String eventCode, long eventTime) {
        //Get Current Location of the user, add to db
        android.location.Location currentLoc = TLocationManager.getInstance(this).getCurrentLocation();
        Double longitude = null;
        Double latitude = null;
        if (null != currentLoc) {
            longitude = currentLoc.getLongitude();
            latitude = currentLoc.getLatitude();
            DecimalFormat precision = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
            longitude = Double.parseDouble(precision.format(longitude));
            latitude = Double.parseDouble(precision.format(latitude));
        }

        Driver driver = Driver.listAll(Driver.class).get(0);

        Calendar eventCal = Calendar.getInstance();
        eventCal.setTimeInMillis(eventTime);

        JSONObject transactionJson = new JSONObject();
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("eventCode", eventCode);
            // Domain comes from the session's user domain here, while the other payloads use the
            // driver record's domain.
            eventJson.put("domainName", SessionManager.getInstance(this).getUserDomain());
            eventJson.put("shipmentGid", shipmentXId);
            eventJson.put("timeZone", location.getTimeZoneGid());
            eventJson.put("stopNumber", "" + shipmentStop.getStopNum());
            eventJson.put("eventDate", CommonFunctions.getOTMFormatDate(eventCal));
            eventJson.put("eventEntrySysDate", CommonFunctions.getOTMFormatDate(Calendar.getInstance()));
            if (latitude != null && longitude != null) {
                eventJson.put("eventEntryLatLong", latitude + "," + longitude);
            }


            transactionJson.put("Event", eventJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = driver.getMobileServerUrl() + "/otm/addEvent";
        SessionManager.saveEvent(transactionJson, url, eventCode, shipment.getShipmentId());

        dataSending(eventCode, eventTime);

    }

    /**
     * Updates or inserts the local record keyed on shipment id, event code and stop number: an
     * existing match is reused, otherwise a new row is made. The count check skips the query when
     * the table is empty. The event name is set to "LOADING FINISHED" whatever the code, and the
     * date is stored in seconds, so 90500 ms becomes "90".
     */
    public void dataSending(String eventCode, long evetnTime) {

        List<AddEventsTable> addEventsTableList = null;

        if (AddEventsTable.listAll(AddEventsTable.class).size() > 0) {
            String sql = "Select * from add_events_table"
                    + " where SHIPMENT_ID = ?"
                    + " and event_code = ?"
                    + " and stop_no = ?";
            addEventsTableList = AddEventsTable.findWithQuery(AddEventsTable.class, sql,
                    String.valueOf(shipmentId), String.valueOf(eventCode), String.valueOf(shipmentStop.getStopNum()));

        }
        AddEventsTable addEventsTable;
        if (addEventsTableList != null && addEventsTableList.size() > 0) {
            addEventsTable = addEventsTableList.get(0);
        } else {
            addEventsTable = new AddEventsTable();
        }

        addEventsTable.setEventCode(eventCode);
        addEventsTable.setShipmentId(shipmentId);
        addEventsTable.setStopNo(shipmentStop.getStopNum());
        addEventsTable.setDate(String.valueOf(evetnTime / 1000));
        addEventsTable.setStatus(true);
        addEventsTable.setEventName("LOADING FINISHED");
        addEventsTable.save();
        TLog.e("InspectionActivity", "AddedEvent : " + addEventsTable.toString());


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Sums planned against actual counts for the stop into the six labels. At SHIP_UNIT level it
     * adds unit counts; at SHIP_UNIT_LINE level it adds the packaged item counts of each unit's
     * lines. Any other scan level leaves the planned and actual totals at 0. For example, units
     * planned "3" and "4" with 3 and 2 picked up show 7 and 5.
     */
    public void getShipUnitDetails(Shipment shipment, ShipmentStop shipmentStop) {


        List<ShipmentUnit> pickUpShipmentUnitList = ShipmentUnit.find(ShipmentUnit.class,
                "shipment_id = ? and ship_from = ?", shipmentId, shipmentStop.getLocationGid());

        List<ShipmentUnit> dropShipmentUnitList = ShipmentUnit.find(ShipmentUnit.class,
                "shipment_id = ? and ship_to = ?", shipmentId, shipmentStop.getLocationGid());

        Integer plannedPickUpUnit = 0;
        Integer actualPickUpUnit = 0;
        Integer unplannedPickUpUnit = 0;
        Integer plannedDropUnit = 0;
        Integer actualDropUnit = 0;
        Integer unplannedDropUnit = 0;

        if (shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT")) {
            for (ShipmentUnit shipmentUnit : pickUpShipmentUnitList) {
                TLog.e("InspectionActivity ", "ShipmentUnit : " + shipmentUnit.toString());
                // Planned counts are stored as strings and parsed here; a non-numeric value throws
                // NumberFormatException and stops the screen from opening.
                plannedPickUpUnit = plannedPickUpUnit + Integer.parseInt(shipmentUnit.getShipUnitCount());
                actualPickUpUnit = actualPickUpUnit + shipmentUnit.getActualCountAtPickUp();

            }

            for (ShipmentUnit shipmentUnit : dropShipmentUnitList) {

                plannedDropUnit = plannedDropUnit + Integer.parseInt(shipmentUnit.getShipUnitCount());
                actualDropUnit = actualDropUnit + shipmentUnit.getActualCountAtDrop();

            }
        } else if (shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {
            for (ShipmentUnit shipmentUnit : pickUpShipmentUnitList) {

                List<ShipUnitLine> shipUnitLineList = ShipUnitLine.find(ShipUnitLine.class,
                        "ship_unit_id=? ", shipmentUnit.getShipUnitGid());
                for (ShipUnitLine shipUnitLine : shipUnitLineList) {
                    plannedPickUpUnit = plannedPickUpUnit + Integer.parseInt(shipUnitLine.getPackagedItemCount());
                    actualPickUpUnit = actualPickUpUnit + shipUnitLine.getActualPackagedItemCountAtPickUp();
                }

            }

            for (ShipmentUnit shipmentUnit : dropShipmentUnitList) {
                List<ShipUnitLine> shipUnitLineList = ShipUnitLine.find(ShipUnitLine.class,
                        "ship_unit_id=? ", shipmentUnit.getShipUnitGid());
                for (ShipUnitLine shipUnitLine : shipUnitLineList) {
                    plannedDropUnit = plannedDropUnit + Integer.parseInt(shipUnitLine.getPackagedItemCount());
                    actualDropUnit = actualDropUnit + shipUnitLine.getActualPackagedItemCountAtDrop();
                }
            }
        }


        // Unplanned lines for this stop are split by pickup state: lines with pickup done add
        // their pickup count, and every other line adds its drop count, even when its drop is not
        // done.
        List<ShipUnitLine> unplannedShipment = ShipUnitLine.find(ShipUnitLine.class, "Shipment_id=? and stop_number=? and type=?", shipment.getShipmentId(), "" + String.valueOf(shipmentStop.getStopNum()), "UN PLANNED");
        for (ShipUnitLine shipUnitLine : unplannedShipment) {
            if (shipUnitLine.getPickupDone()) {
                unplannedPickUpUnit = unplannedPickUpUnit + shipUnitLine.getActualPackagedItemCountAtPickUp();
            } else {
                unplannedDropUnit = unplannedDropUnit + shipUnitLine.getActualPackagedItemCountAtDrop();
            }
        }


        plannedPick.setText("" + plannedPickUpUnit);
        actualPick.setText("" + actualPickUpUnit);
        plannedDrop.setText("" + plannedDropUnit);
        actualDrop.setText("" + actualDropUnit);
        unplannedPick.setText("" + unplannedPickUpUnit);
        unplannedDrop.setText("" + unplannedDropUnit);
    }


}
