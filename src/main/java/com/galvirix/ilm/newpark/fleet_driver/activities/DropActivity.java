/*
 * Records the drop (unloading) at one stop of a shipment and lets the driver attach photos for it.
 * The stop is read from the intent extras "SHIPMENT_ID" and "stopNumber". getData loads the
 * shipment, stop, location, ship units and the "MOB_E_UNLOADING_END" event code, then builds the
 * photo list from that event's required document codes. The date and time pickers edit one shared
 * Calendar, and its millisecond value is passed on as "dropEventTime" to the details, pickup or
 * inspection screen. A camera result is decoded, previewed and Base64-encoded into a field.
 * Confirming the preview queues an upload request and saves an ImageSaved row.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.adapters.ImageRecyclerAdapter;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.AddEventsTable;
import com.galvirix.ilm.newpark.models.DocumentDefinitions;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.ImageSaved;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.ShipUnitLine;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.models.ShipmentUnit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is filled in two steps: setUpUI binds the views and listeners first, then getData
 * loads the records that those listeners read when clicked.
 */
public class DropActivity extends BaseActivity {
    private String shipmentId;
    /**
     * Holds -1 when the "stopNumber" extra is missing. That value is also used in the stop query
     * and in the stored event checks.
     */
    private Integer stopNumber;
    private TextView shipmentIdTV;
    private TextView stopNumberTV;
    private RelativeLayout date;
    /**
     * Document code of the photo being taken. It is set only after the camera was launched and is
     * read later by saveAndSendToServer.
     */
    private String definitionCode;
    private RelativeLayout time;
    TextView eventTime;
    TextView eventDate;
    private TextView plannedUnits;
    private TextView actualUnits;
    /**
     * Base64 JPEG of the last camera result, filled in onActivityResult and consumed by
     * saveAndSendToServer when the preview is confirmed.
     */
    private String imageByteArrayString;
    private static final int REQUEST_CAMERA = 123;
    private ShipmentStop shipmentStop;
    private List<ShipmentUnit> shipmentUnitsArrayList;
    /**
     * Shared by both pickers and by every "dropEventTime" extra, so the chosen date and the chosen
     * time combine into one instant.
     */
    private Calendar calendar;
    /**
     * Stays null when no "MOB_E_UNLOADING_END" row is stored. Null disables photo saving and
     * leaves the event code extras out.
     */
    private EventCodes eventCode;
    private Shipment shipment;
    private Location location;
    /**
     * Preview dialog. Its buttons dismiss it through this field, so it must be assigned before
     * either button can be tapped.
     */
    AlertDialog dialog;
    /**
     * Absolute path of the file the camera writes to. onActivityResult decodes from this path.
     */
    private String pictureImagePath;
    private File file;

    static final int DATE = 0;
    static final int TIME = 1;
    /**
     * Request code for results the adapter starts through startActivityResult. Those results only
     * refresh the adapter.
     */
    private int SIGNATURE_REQUEST = 1000;
    private ImageRecyclerAdapter imageRecyclerAdapter;

    private String documentDefinitionIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a process-wide handler before any view or database work, so crashes in the code
        // below also reach it.
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        setUpUI();
        getData();
    }

    private void setUpUI() {
        calendar = Calendar.getInstance();
        // Reuses the pickup layout. The toolbar title and the actuals icon below are what make it
        // show as a drop screen.
        setContentView(R.layout.activity_pickup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getResources().getString(R.string.drop));
        date = findViewById(R.id.select_date_layout);
        time = findViewById(R.id.select_time_layout);
        shipmentIdTV = findViewById(R.id.landing_page_shipment_id);
        stopNumberTV = findViewById(R.id.stop_no_tv);
        plannedUnits = findViewById(R.id.planned_ship_unit_tv);
        actualUnits = findViewById(R.id.actuals_ship_unit_tv);
        eventTime = findViewById(R.id.pick_set_time);
        eventDate = findViewById(R.id.pick_set_date);
        // The labels take epoch seconds, so the calendar's milliseconds are divided by 1000.
        eventDate.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000l));
        eventTime.setText(CommonFunctions.getTime(calendar.getTimeInMillis() / 1000l));

        date.setOnClickListener(view -> createDialog(DATE).show());
        ImageView actualsImg = (ImageView) findViewById(R.id.actrual_truck_icon);
        Drawable xdrawable = getResources().getDrawable(R.drawable.icon_actual_droptrip);
        actualsImg.setImageDrawable(xdrawable);
        time.setOnClickListener(view -> createDialog(TIME).show());
        // Does nothing until getData has loaded the shipment. The scan level decides whether
        // counting happens per ship unit line or per ship unit.
        findViewById(R.id.actural_details).setOnClickListener(view -> {
            if (shipment != null) {
                Intent intent;
                if (shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {
                    intent = new Intent(DropActivity.this, ShipUnitLinesActivity.class);
                    for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
                        List<ShipUnitLine> shipUnitLines = ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=? ", shipmentUnit.getShipUnitGid());
                        for (ShipUnitLine shipUnitLine : shipUnitLines) {
                            // Drop counts are reset to zero and saved before the counting screen
                            // opens, so counting there starts from nothing.
                            shipUnitLine.setActualPackagedItemCountAtDrop(0);
                            shipUnitLine.save();
                        }
                    }
                } else {
                    intent = new Intent(DropActivity.this, ShipmentUnitsActivity.class);
                    for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
                        // Same reset at ship unit level. Each unit's drop count is stored as 0
                        // before ShipmentUnitsActivity starts.
                        shipmentUnit.setActualCountAtDrop(0);
                        shipmentUnit.save();
                    }
                }
                TLog.e("DropActivity", "Scan Level" + shipment.getScanLevel());
                if (eventCode != null && eventCode.getEventCode() != null)
                    intent.putExtra("eventCode", eventCode.getEventCode());
                intent.putExtra("activity", "Drop");
                intent.putExtra("stopNumber", stopNumber);
                if (eventCode != null)
                    intent.putExtra("dropEventCode", eventCode.getEventCode());
                // Passes the picked instant in milliseconds, not the seconds used for the labels.
                intent.putExtra("dropEventTime", calendar.getTimeInMillis());
                intent.putExtra("SHIPMENT_ID", shipmentId);
                TLog.e("DropUpActivity", "EventCode Null Issue time  : " + calendar.getTimeInMillis());
                startActivity(intent);
            }
        });

        findViewById(R.id.button_pickup_cancle).setOnClickListener(view -> DropActivity.this.finish());

        // Confirming without counting takes the pickup counts as dropped. For example, a unit
        // picked up with 5 and lines picked up with 2 and 3 are stored with drop counts 5, 2 and
        // 3.
        findViewById(R.id.button_pickup_confirm).setOnClickListener(view -> {

            for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
                shipmentUnit.setActualCountAtDrop(shipmentUnit.getActualCountAtPickUp());
                List<ShipUnitLine> shipUnitLines = ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=? ", shipmentUnit.getShipUnitGid());
                for (ShipUnitLine shipUnitLine : shipUnitLines) {
                    shipUnitLine.setActualPackagedItemCountAtDrop(shipUnitLine.getActualPackagedItemCountAtPickUp());
                    shipUnitLine.save();
                }
                shipmentUnit.save();
            }

            // A stop type containing "P" also has a pickup, so the pickup screen opens next and
            // this screen stays on the back stack. Otherwise inspection follows and this screen
            // finishes.
            if (shipmentStop.getStopType().contains("P")) {
                Intent intent = new Intent(DropActivity.this, PickUpActivity.class);
                // The pickup branch takes its ids from the loaded location and the incoming
                // stopNumber, while the inspection branch reads them from the stop record.
                intent.putExtra("locationId", location.getLocationGid());
                intent.putExtra("SHIPMENT_ID", shipmentId);
                intent.putExtra("stopNumber", stopNumber);
                if (eventCode != null)
                    intent.putExtra("dropEventCode", eventCode.getEventCode());
                intent.putExtra("dropEventTime", calendar.getTimeInMillis());
                TLog.e("DropUpActivity", "EventCode Null Issue : " + eventCode);
                TLog.e("DropUpActivity", "EventCode Null Issue : " + calendar.getTimeInMillis());
                startActivity(intent);
            } else {
                Intent intent = new Intent(DropActivity.this, InspectionActivity.class);
                intent.putExtra("locationId", shipmentStop.getLocationGid());
                intent.putExtra("SHIPMENT_ID", shipmentId);
                intent.putExtra("stopNumber", shipmentStop.getStopNum());
                if (eventCode != null)
                    intent.putExtra("dropEventCode", eventCode.getEventCode());
                intent.putExtra("dropEventTime", calendar.getTimeInMillis());
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Requires the shipment, the stop and its location to exist. Each lookup takes element 0, so
     * an empty result throws here.
     */
    private void getData() {
        Intent intent = getIntent();
        stopNumber = intent.getIntExtra("stopNumber", -1);
        shipmentId = intent.getStringExtra("SHIPMENT_ID");
        // Removes the user's domain prefix for display. With domain "ABC", "ABC.1234" is shown as
        // "1234". The full id is still used for every query.
        String sahipmentId = shipmentId.replace(SessionManager.getInstance(this).getUserDomain() + ".", "");

        shipmentIdTV.setText(sahipmentId);
        shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);
        // Stop numbers are compared as strings in the query, so the Integer is concatenated with
        // "".
        shipmentStop = ShipmentStop.find(ShipmentStop.class, " shipment_id=? and stop_num=?", shipmentId, stopNumber + "").get(0);
        location = Location.find(Location.class, "  location_gid=? ", shipmentStop.getLocationGid()).get(0);
        ((TextView) (findViewById(R.id.location_name))).setText(location.getLocationName());
        stopNumberTV.setText(String.valueOf(shipmentStop.getDisplayStopNum()));
        // The event code lookup runs twice: once to test the size and once to fetch the row.
        if (EventCodes.find(EventCodes.class, "event_code=?", "MOB_E_UNLOADING_END").size() > 0)
            eventCode = EventCodes.find(EventCodes.class, "event_code=?", "MOB_E_UNLOADING_END").get(0);

        // Only the units delivered to this stop's location are loaded. updateValues repeats this
        // query before summing.
        shipmentUnitsArrayList = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_to = ?", shipmentId, shipmentStop.getLocationGid());
        List<AddEventsTable> addedEvents = AddEventsTable.listAll(AddEventsTable.class);
        // The adapter receives the document list built from eventCode, so eventCode must already
        // be set at this point.
        imageRecyclerAdapter = new ImageRecyclerAdapter(this, getDocumentsDefinationsList(), shipmentStop, eventCode, new CaptureImage() {
            @Override
            public void captureAndSaveImage(String definitionCode) {
                // Names the file by epoch seconds, so two captures within the same second get the
                // same name.
                String fileName = System.currentTimeMillis() / 1000 + ".jpg";
                String path = Environment.getExternalStorageDirectory().toString();
                File directory = new File(path, "Galvirix");
                file = new File(directory, fileName);
                directory.mkdir();
                pictureImagePath = path + "/Galvirix/" + fileName;
                try {
                    file.createNewFile();
                    Uri outputFileUri;
                    // From Android M onward the camera gets a content URI from the app's
                    // FileProvider authority. Older versions get a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        outputFileUri = FileProvider.getUriForFile(DropActivity.this, "com.galvirix.ilm.newpark.provider", file);
                    } else {
                        outputFileUri = Uri.fromFile(file);
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(DropActivity.this, getResources().getString(R.string.capture_image_again), Toast.LENGTH_SHORT).show();
                    return;
                }
                DropActivity.this.definitionCode = definitionCode;
            }

            @Override
            public void startActivityResult(Intent intent, int code) {
                startActivityForResult(intent, SIGNATURE_REQUEST);
            }
        });

        ((RecyclerView) findViewById(R.id.image_capture_list)).setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ((RecyclerView) findViewById(R.id.image_capture_list)).setAdapter(imageRecyclerAdapter);
        // If this event was already recorded for the same shipment and stop, the pickers are
        // locked and show the stored time. That stored value is parsed as epoch seconds.
        if (addedEvents != null && addedEvents.size() > 0) {
            for (AddEventsTable events : addedEvents) {
                if ((eventCode != null && events.getEventCode() != null && events.getEventCode().equalsIgnoreCase(eventCode.getEventCode())) && events.getStopNo().equals(stopNumber) && events.getShipmentId().equalsIgnoreCase(shipmentId)) {
                    Toast.makeText(this, getResources().getString(R.string.msg_event_already_added), Toast.LENGTH_SHORT).show();
                    date.setEnabled(false);
                    time.setEnabled(false);
                    eventDate.setText(CommonFunctions.getDate(Long.parseLong(events.getDate())));
                    eventTime.setText(CommonFunctions.getTime(Long.parseLong(events.getDate())));
                }
            }
        }
        // Runs last, because it needs the shipment and the stop loaded above.
        updateValues();
    }

    /**
     * Turns the event's comma-separated required codes into definitions, matched
     * case-insensitively and in the event's order. For "POD,SIG" with only POD stored, the result
     * is [stored POD, new SIG entry with an empty second value].
     */
    private List<DocumentDefinitions> getDocumentsDefinationsList() {
        List<DocumentDefinitions> listCopy = new ArrayList();
        boolean itemFound;
        String[] imageIds = new String[0];
        // When eventCode is null, the field keeps any earlier value and no codes are read from the
        // event.
        if (eventCode != null) {
            documentDefinitionIds = eventCode.getTypeImageRequired();
        }
        if (documentDefinitionIds != null)
            imageIds = documentDefinitionIds.split(",");
        List<DocumentDefinitions> documentDefinitionsList = DocumentDefinitions.listAll(DocumentDefinitions.class);
        // With no stored definitions at all, the result is empty even when the event lists codes.
        if (documentDefinitionsList.size() > 0) {
            // Each code adds exactly one entry, so repeated codes produce repeated entries.
            for (int j = 0; j < imageIds.length; j++) {
                itemFound = false;
                int i;
                for (i = 0; i < documentDefinitionsList.size(); i++) {
                    DocumentDefinitions documentDefinitions = documentDefinitionsList.get(i);
                    if (documentDefinitions.getCode().equalsIgnoreCase(imageIds[j])) {
                        listCopy.add(documentDefinitions);
                        itemFound = true;
                        break;
                    }
                }
                // Codes without a stored definition get a placeholder entry
                if (!itemFound) {
                    DocumentDefinitions d = new DocumentDefinitions(imageIds[j], "");
                    listCopy.add(d);
                }
            }
            // Clears only the local query result, after its matches have been copied into
            // listCopy.
            documentDefinitionsList.clear();
        }
        return listCopy;
    }

    /**
     * Decodes in two passes. The first reads only the bounds, and the second decodes with a
     * power-of-two sample size that keeps both sides at least about 200 pixels. An I/O error
     * returns null.
     */
    public Bitmap decodeFile(File f) {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (FileInputStream boundsStream = new FileInputStream(f)) {
                BitmapFactory.decodeStream(boundsStream, null, o);
            }

            //The new size we want to scale to
            final int REQUIRED_SIZE = 200;

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // Trace for 1600x1200: at scale 1, 800x600 passes, so scale becomes 2. At scale 2,
                // 400x300 passes, so scale becomes 4. At scale 4, the height gives 150, which is
                // under 200, so the loop stops. Decoding with 4 gives about 400x300.
                if (width_tmp / 2 / scale < REQUIRED_SIZE || height_tmp / 2 / scale < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try (FileInputStream decodeStream = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(decodeStream, null, o2);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the adapter on every result, including signature results, which need no
        // further handling here.
        imageRecyclerAdapter.notifyDataSetChanged();
        // A result code of 0 (RESULT_CANCELED) means the user backed out, so a retry message is
        // shown.
        if (resultCode == 0) {
            Toast.makeText(this, R.string.capture_image_again, Toast.LENGTH_SHORT).show();
        } else if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View dialogLayout = inflater.inflate(R.layout.image_capture_layout, null);
                    ImageView imageView = dialogLayout.findViewById(R.id.imageview);
                    dialogLayout.findViewById(R.id.button_cancle).setOnClickListener(view -> {
                        dialog.dismiss();

                    });
                    dialogLayout.findViewById(R.id.button_confirm).setOnClickListener(view -> {
                        imageRecyclerAdapter.notifyDataSetChanged();
                        saveAndSendToServer();
                        dialog.dismiss();
                    });
                    builder.setView(dialogLayout);
                    // A null bitmap from decodeFile makes compress throw. The catch below turns
                    // that into the retry message.
                    Bitmap bitmap = decodeFile(new File(pictureImagePath));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG quality comes from the stored "IMAGE_COMPRESSION_PERCENTAGE"
                    // preference. That same compressed data is what gets uploaded.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, AppPreferences.getInstance(this).getInt("IMAGE_COMPRESSION_PERCENTAGE"), stream);
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    byte[] byteArray = stream.toByteArray();
                    // The encoded image is kept until the user confirms, and only the confirm
                    // button passes it on to saveAndSendToServer.
                    imageByteArrayString = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Toast.makeText(this, getResources().getString(R.string.capture_image_again), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds {"doc":{domainName, documentDefinition, documentOwner "SHIPMENT", objectId,
     * docMimeType, stopNumber}}. documentDefinition is added only when the code is non-empty. The
     * first stored Driver supplies the domain and the server URL.
     */
    private void saveAndSendToServer() {
        Driver driver = Driver.listAll(Driver.class).get(0);
        JSONObject jsonObject = new JSONObject();
        JSONObject shipmentsJSONObject = new JSONObject();
        try {
            shipmentsJSONObject.put("domainName", driver.getDomain());
            if (definitionCode != null && !definitionCode.equalsIgnoreCase("")) {
                shipmentsJSONObject.put("documentDefinition", definitionCode);
            }
            shipmentsJSONObject.put("documentOwner", "SHIPMENT");
            String sahipmentId = shipmentId.replace(SessionManager.getInstance(this).getUserDomain() + ".", "");

            // The upload uses the shipment id without its domain prefix, while the local record
            // below keeps the full id.
            shipmentsJSONObject.put("objectId", sahipmentId);
            shipmentsJSONObject.put("docMimeType", "image/jpeg");
            shipmentsJSONObject.put("stopNumber", stopNumber);
            jsonObject.put("doc", shipmentsJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException leaves the request partly filled, and it is still queued.
        String jsonRequest = jsonObject.toString().trim();
        String url = driver.getMobileServerUrl() + "/otm/uploadDoc";
        // Without an event code nothing is queued or saved, so the confirmed image is dropped.
        if (eventCode != null) {
            // The request, image and endpoint are handed to SessionManager.saveImageEvent together
            // with the event code and shipment id.
            SessionManager.saveImageEvent(jsonRequest, imageByteArrayString, url, eventCode.getEventCode(), shipment.getShipmentId());
            // The local copy keeps the image, its file path and the capture time in epoch seconds,
            // tied to shipment, stop and event.
            ImageSaved imageSaved = new ImageSaved();
            imageSaved.setShipmentId(shipmentId);
            imageSaved.setStopNum(stopNumber.toString());
            imageSaved.setTimeOfEvent(String.valueOf(System.currentTimeMillis() / 1000));
            imageSaved.setDocumentDefinitionCode(definitionCode);
            if (eventCode != null) {
                imageSaved.setDocumentDefinationName(eventCode.getEventName());
                imageSaved.setEventCode(eventCode.getEventCode());
            }
            imageSaved.setImageString(imageByteArrayString);
            imageSaved.setFileName(pictureImagePath);
            imageSaved.save();
        }

    }

    //Update values
    private void updateValues() {
        // Planned counts come from the shipment data and actual counts from the pickup counts, per
        // unit or per line depending on scan level. Two units with planned "3" and "2" and pickups
        // of 3 and 1 show 5 and 4.
        shipmentUnitsArrayList = ShipmentUnit.find(ShipmentUnit.class, "shipment_id = ? and ship_to = ?", shipmentId, shipmentStop.getLocationGid());
        int plannedUnitsCount = 0, actualUnitsCount = 0;

        for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
            if (!shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {
                // The planned counts are stored as strings, so a non-numeric value throws
                // NumberFormatException here.
                plannedUnitsCount = plannedUnitsCount + Integer.parseInt(shipmentUnit.getShipUnitCount());
                actualUnitsCount = actualUnitsCount + shipmentUnit.getActualCountAtPickUp();
            } else {
                List<ShipUnitLine> shipUnitLines = ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=?", shipmentUnit.getShipUnitGid());
                for (ShipUnitLine shipUnitLine : shipUnitLines) {
                    plannedUnitsCount = plannedUnitsCount + Integer.parseInt(shipUnitLine.getPackagedItemCount());
                    actualUnitsCount = actualUnitsCount + shipUnitLine.getActualPackagedItemCountAtPickUp();
                }
            }
        }

        plannedUnits.setText(String.valueOf(plannedUnitsCount));
        actualUnits.setText(String.valueOf(actualUnitsCount));

    }

    /**
     * Returns null for any value other than DATE or TIME. Both pickers open at the calendar's
     * current value.
     */
    protected Dialog createDialog(int value) {
        switch (value) {
            case DATE:
                return new DatePickerDialog(DropActivity.this, myDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            case TIME:
                // The final false selects a 12-hour clock in the picker.
                return new TimePickerDialog(this, fromTimePickerListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        }
        return null;
    }

    private TimePickerDialog.OnTimeSetListener fromTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
            // Only the hour and minute change, so a date picked earlier is kept.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            eventTime.setText(CommonFunctions.getTime(calendar.getTimeInMillis() / 1000l));
        }

    };
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker arg0, int year, int month, int day_of_month) {
            // The month is zero-based, as both DatePicker and Calendar use it, so it is stored
            // without adjustment.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day_of_month);
            TLog.d("DropActivity", "pickl update updated : " + CommonFunctions.getDate(calendar.getTimeInMillis()));
            // Divides by 1000 because the label takes seconds. The debug line above passes
            // milliseconds.
            eventDate.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000l));
        }
    };


}
