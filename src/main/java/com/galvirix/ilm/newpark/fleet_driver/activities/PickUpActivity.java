/*
 * Drives the pickup step for one stop of a shipment. It reads the shipment id and stop number from
 * the intent, then loads the shipment, stop, location, shipment units and the loading-end event
 * code from the local database. It shows planned and actual unit counts next to an editable event
 * date and time. One button zeroes the actual pickup counts and opens a per-unit or per-line
 * counting screen. Another copies planned counts into actuals and moves on to inspection. An image
 * strip lets the driver photograph required documents: each capture is downscaled, compressed,
 * Base64-encoded and previewed, and on confirmation it is queued for upload and stored as an
 * ImageSaved row. The shared calendar holds the chosen event time, which both navigation paths
 * pass on.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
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
import android.widget.TimePicker;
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
 * This is the PickUp screen where pickup details are filled
 *
 */
@TargetApi(Build.VERSION_CODES.N)
public class PickUpActivity extends BaseActivity {

    /**
     * DATE and TIME are the ids createDialog switches on to pick the date or time picker.
     */
    static final int DATE = 0;
    static final int TIME = 1;
    TextView eventTime;
    TextView eventDate;
    private TextView actualUnits;
    private TextView plannedUnits;
    private String shipmentId;
    private EventCodes eventCode;
    private String locId;
    private Shipment shipment;
    private TextView stopNumberTV;
    /**
     * Read from the intent with -1 as the default when the extra is absent.
     */
    private Integer stopNumber;
    AlertDialog dialog;

    /**
     * file and pictureImagePath are set by the capture callback and read in onActivityResult.
     * imageByteArrayString is filled there and then read by saveAndSendToServer, so the order is:
     * capture, result, confirm.
     */
    private File file;
    private String imageByteArrayString;
    private List<ShipmentUnit> shipmentUnitsArrayList;
    /**
     * Starts at the current time in setUpUI and is changed by the pickers. Its millisecond value
     * is sent on as pickEventTime.
     */
    private Calendar calendar;
    private ImageRecyclerAdapter imageRecyclerAdapter;
    private ShipmentStop shipmentStop;
    /**
     * Comma-separated document definition codes taken from the event code's required-image
     * setting.
     */
    private String documentDefinitionIds;
    private String pictureImagePath;

    /**
     * setUpUI must run before getData, because getData writes into views that setUpUI looks up
     * (stop number, unit counts, date and time).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        setUpUI();
        getData();
    }


    private void setUpUI() {
        calendar = Calendar.getInstance();
        setContentView(R.layout.activity_pickup);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setUpActionBar(toolbar, getResources().getString(R.string.pick_up));
        RelativeLayout selectDateLayout = findViewById(R.id.select_date_layout);
        RelativeLayout selectTimeLayout = findViewById(R.id.select_time_layout);
        stopNumberTV =  findViewById(R.id.stop_no_tv);
        plannedUnits = findViewById(R.id.planned_ship_unit_tv);
        actualUnits =  findViewById(R.id.actuals_ship_unit_tv);
        eventTime =  findViewById(R.id.pick_set_time);
        eventDate = findViewById(R.id.pick_set_date);
        // CommonFunctions.getDate and getTime receive seconds here, hence the division by 1000.
        eventDate.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000));
        eventTime.setText(CommonFunctions.getTime(calendar.getTimeInMillis() / 1000));

        selectDateLayout.setOnClickListener(view -> createDialog(DATE).show());
        selectTimeLayout.setOnClickListener(view -> createDialog(TIME).show());

        // Does nothing until the shipment is loaded. The shipment's scan level decides whether
        // counting happens per ship unit line or per shipment unit.
        findViewById(R.id.actural_details).setOnClickListener(view -> {
            if (shipment != null) {
                Intent intent;
                // In line mode, each line of each unit picked up here has its actual pickup count
                // reset to 0 before the line screen opens, so counting starts from zero.
                if (shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {
                    intent = new Intent(PickUpActivity.this,
                            ShipUnitLinesActivity.class);
                    for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
                        //find ship unit lines for a shipment unit
                        List<ShipUnitLine> shipUnitsLineList =
                                ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=? ",
                                        shipmentUnit.getShipUnitGid());
                        for (ShipUnitLine shipUnitLine : shipUnitsLineList) {
                            shipUnitLine.setActualPackagedItemCountAtPickUp(0);
                            shipUnitLine.save();
                        }
                    }
                } else {
                    intent = new Intent(PickUpActivity.this,
                            ShipmentUnitsActivity.class);
                    // In unit mode, the unit-level actual pickup counts are reset to 0 instead.
                    for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
                        shipmentUnit.setActualCountAtPickUp(0);
                        shipmentUnit.save();
                    }
                }
                intent.putExtra("activity", "Pick");
                intent.putExtra("stopNumber", stopNumber);
                intent.putExtra("SHIPMENT_ID", shipmentId);

                // pickEventCode is only sent when the loading-end event code exists locally.
                if (eventCode != null) {
                    intent.putExtra("pickEventCode", eventCode.getEventCode());
                }
                // Sent in milliseconds, unlike the seconds shown on screen.
                intent.putExtra("pickEventTime", (calendar.getTimeInMillis()));

                // For stops whose type contains "D", the drop event values from this activity's
                // own intent are passed through. The drop time falls back to now when the extra is
                // absent.
                if (shipmentStop.getStopType().contains("D")) {
                    intent.putExtra("dropEventCode", getIntent().getStringExtra("dropEventCode"));
                    intent.putExtra("dropEventTime",
                            getIntent().getLongExtra("dropEventTime", Calendar.getInstance().getTimeInMillis()));
                }
                startActivity(intent);
            }

        });

        //cancel button for Pickup
        findViewById(R.id.button_pickup_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        //confirm button for Pickup
        findViewById(R.id.button_pickup_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sets actuals equal to planned for every unit and for each of its lines, whatever
                // the scan level. A count that is not numeric text throws NumberFormatException.
                for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
                    shipmentUnit.setActualCountAtPickUp(Integer.valueOf(shipmentUnit.getShipUnitCount()));
                    shipmentUnit.save();
                    //find ship unit lines for a shipment unit
                    List<ShipUnitLine> shipUnitsLineList =
                            ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=? ",
                                    shipmentUnit.getShipUnitGid());
                    for (ShipUnitLine shipUnitLine : shipUnitsLineList) {
                        shipUnitLine.setActualPackagedItemCountAtPickUp(Integer.parseInt(shipUnitLine.getPackagedItemCount()));
                        shipUnitLine.save();
                    }
                }
                Intent intent = new Intent(PickUpActivity.this, InspectionActivity.class);
                intent.putExtra("SHIPMENT_ID", shipmentId);
                // Uses the loaded stop's own number and location gid rather than the raw intent
                // values.
                intent.putExtra("stopNumber", shipmentStop.getStopNum());
                intent.putExtra("locationId", shipmentStop.getLocationGid());
                if (eventCode != null) {
                    intent.putExtra("pickEventCode", eventCode.getEventCode());
                }
                intent.putExtra("pickEventTime", (calendar.getTimeInMillis()));
                startActivity(intent);
                // Finishing removes the pickup screen from the back stack once inspection starts.
                finish();
            }
        });
    }

    private void getData() {

        Intent intent = getIntent();
        stopNumber = intent.getIntExtra("stopNumber", -1);
        shipmentId = intent.getStringExtra("SHIPMENT_ID");
        locId = intent.getStringExtra("locationId");
        String userDomain = SessionManager.getInstance(PickUpActivity.this).getUserDomain();
        shipmentId.replace(userDomain + ".", "");

        // Each lookup takes get(0), so a missing shipment, stop or location row throws
        // IndexOutOfBoundsException.
        shipment = (Shipment) Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);
        shipmentStop = ShipmentStop.find(ShipmentStop.class, " shipment_id=? and stop_num=?",
                shipmentId, "" + stopNumber).get(0);
        Location location = (Location) Location.find(Location.class, "  location_gid=? ", shipmentStop.getLocationGid()).get(0);
        //location name TextView
        TextView locationName = findViewById(R.id.location_name);
        locationName.setText(location.getLocationName());
        //stop number TextView
        stopNumberTV.setText("" + shipmentStop.getDisplayStopNum());
        // eventCode stays null when this code is not stored; later steps check for null before
        // using it.
        String eventCodeString = "MOB_E_LOADING_END";
        if (EventCodes.find(EventCodes.class, "event_code=?", eventCodeString).size() > 0) {
            eventCode = (EventCodes) EventCodes.find(EventCodes.class, "event_code=?", eventCodeString).get(0);
        }
        //Get all the shipment units present at location
        shipmentUnitsArrayList = ShipmentUnit.find(ShipmentUnit.class,
                "shipment_id = ? and ship_from = ?", shipmentId, shipmentStop.getLocationGid());

        List<AddEventsTable> saveEventList = AddEventsTable.listAll(AddEventsTable.class);

        // The adapter receives the document definitions required by the event code, plus a
        // callback that lets it start the camera or other activities through this screen.
        imageRecyclerAdapter = new ImageRecyclerAdapter(this, getDocumentsDefinitionsList(), shipmentStop, eventCode, new CaptureImage() {

            @Override
            public void captureAndSaveImage(String documentDefinitionCode) {
                // The file name is the current epoch second plus ".jpg", placed in a "Galvirix"
                // folder on external storage.
                String imgName = (Calendar.getInstance().getTimeInMillis() / 1000) + ".jpg";
                String strDirectoryName = Environment.getExternalStorageDirectory().toString();
                File newdir = new File(strDirectoryName, "Galvirix");
                file = new File(newdir, imgName);
                // The folder is created before createNewFile, which throws IOException if the
                // folder is missing.
                newdir.mkdir();
                pictureImagePath = strDirectoryName + "/Galvirix/" + imgName;
                try {
                    file.createNewFile();
                    Uri outputFileUri;
                    // From Android M on, a FileProvider content URI under the given authority is
                    // handed to the camera app; older versions get a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        outputFileUri = FileProvider.getUriForFile(PickUpActivity.this,
                                "com.galvirix.ilm.newpark.provider", file);
                    } else {
                        outputFileUri = Uri.fromFile(file);
                    }
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    // The value is passed as MediaStore.EXTRA_SIZE_LIMIT.
                    cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 282912L);
                    // The photo comes back through onActivityResult under REQUEST_CAMERA.
                    startActivityForResult(cameraIntent, REQUEST_CAMERA);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(PickUpActivity.this, R.string.capture_image_again, Toast.LENGTH_SHORT).show();
                }
                // Stored even if file creation failed, so a later confirm tags the upload with
                // this document code.
                PickUpActivity.this.definitionCode = documentDefinitionCode;
            }

            @Override
            public void startActivityResult(Intent intent, int requestCode) {
                // Activities the adapter starts return here as well. onActivityResult refreshes
                // the adapter for any request code.
                startActivityForResult(intent, requestCode);
            }
        });

        RecyclerView imageRecyclerView = findViewById(R.id.image_capture_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecyclerView.setLayoutManager(layoutManager);
        imageRecyclerView.setAdapter(imageRecyclerAdapter);

        // If a saved event matches this event code, stop number and shipment, its stored time (in
        // seconds) replaces the shown date and time. A non-numeric stored value throws
        // NumberFormatException.
        if (saveEventList != null && saveEventList.size() > 0) {
            for (AddEventsTable eve : saveEventList) {

                if (eve.getEventCode() != null && eventCode != null) {
                    if (eve.getEventCode().equals(eventCode.getEventCode())) {
                        if (eve.getStopNo().equals(stopNumber)) {
                            if (eve.getShipmentId().equals(shipmentId)) {
                                eventDate.setText(CommonFunctions.getDate(Long.parseLong(eve.getDate())));
                                eventTime.setText(CommonFunctions.getTime(Long.parseLong(eve.getDate())));
                            }
                        }
                    }
                }
            }
        }

        //calculate planned and actual shipment units
        updateValues();
    }

    /**
     * Maps the event code's comma-separated ids to stored definitions. For example, "POD,BOL"
     * becomes ["POD","BOL"], and each key picks the first definition whose non-empty code matches
     * it ignoring case, so the result follows the key order.
     */
    private List<DocumentDefinitions> getDocumentsDefinitionsList() {
        List<DocumentDefinitions> documentDefinitionsList = new ArrayList<>();
        // With no ids, key stays 100 null entries, and equalsIgnoreCase(null) is false, so the
        // returned list is empty.
        String[] key = new String[100];
        if (eventCode != null) {
            if (eventCode.getTypeImageRequired()!=null) {
                // The field is only overwritten when the event code supplies a value.
                documentDefinitionIds = eventCode.getTypeImageRequired();
            }
        }
        if (documentDefinitionIds != null) {
            key = documentDefinitionIds.split(",");
        }
        List<DocumentDefinitions> savedDocumentDefinitionsList =
                DocumentDefinitions.listAll(DocumentDefinitions.class);
        if (savedDocumentDefinitionsList != null && savedDocumentDefinitionsList.size() > 0) {
            for (int i = 0; i < key.length; i++) {
                for (DocumentDefinitions eachDocObject : savedDocumentDefinitionsList) {
                    if (eachDocObject.getCode() != null && eachDocObject.getCode().length() > 0 && eachDocObject.getCode().equalsIgnoreCase(key[i])) {
                        documentDefinitionsList.add(eachDocObject);
                        // break keeps only the first matching definition per key. A key repeated
                        // in the id list adds that definition twice.
                        break;
                    }
                }
            }
            savedDocumentDefinitionsList.clear();
            TLog.e("DocumentDefinitions list : ", savedDocumentDefinitionsList.toString());
        }
        return documentDefinitionsList;
    }

    //update planned and actual shipment unit values
    private void updateValues() {

        // Re-reads the units from the database so the counts reflect saved changes. For example,
        // units with counts "3" and "5" and pickup actuals 3 and 0 show planned 8 and actual 3.
        shipmentUnitsArrayList = ShipmentUnit.find(ShipmentUnit.class,
                "shipment_id = ? and ship_from = ?", shipmentId, shipmentStop.getLocationGid());
        Integer totalUnits = 0;
        Integer actuals = 0;
        for (ShipmentUnit shipmentUnit : shipmentUnitsArrayList) {
            // In line mode the totals come from each unit's lines; otherwise from the units
            // themselves.
            if (!shipment.getScanLevel().equalsIgnoreCase("SHIP_UNIT_LINE")) {
                totalUnits = totalUnits + Integer.parseInt(shipmentUnit.getShipUnitCount());
                actuals = actuals + shipmentUnit.getActualCountAtPickUp();
            } else {
                List<ShipUnitLine> shipUnitLineList =
                        ShipUnitLine.find(ShipUnitLine.class, "ship_unit_id=?", shipmentUnit.getShipUnitGid());
                for (ShipUnitLine shipUnitLine : shipUnitLineList) {
                    //find total shipment units
                    totalUnits = totalUnits + Integer.parseInt(shipUnitLine.getPackagedItemCount());
                    actuals = actuals + shipUnitLine.getActualPackagedItemCountAtPickUp();
                }
            }
        }
        plannedUnits.setText("" + totalUnits);
        actualUnits.setText("" + actuals);
    }

    //date or time picker
    protected Dialog createDialog(int id) {
        // Ids other than DATE and TIME return null.
        switch (id) {
            case DATE:
                DatePickerDialog dialog = new DatePickerDialog(this,
                        myDateListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                return dialog;
            case TIME:
                TimePickerDialog dialog2 = new TimePickerDialog(
                        this,
                        fromTimePickerListener, calendar.get(Calendar.HOUR_OF_DAY), calendar
                        .get(Calendar.MINUTE), false);
                return dialog2;
        }
        return null;
    }


    /**
     * Changes only the hour and minute, so any date already picked is kept.
     */
    private TimePickerDialog.OnTimeSetListener fromTimePickerListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            eventTime.setText(CommonFunctions.getTime(calendar.getTimeInMillis() / 1000));
        }

    };


    /**
     * DatePicker's month is 0-based, the same as Calendar.MONTH, so it is stored unchanged.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month,
                              int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            eventDate.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000));
        }
    };

    /**
     * Capture Image Request code
     */
    private static final int REQUEST_CAMERA = 123;

    /**
     * Reads the image bounds first, then decodes with the largest power-of-two sample size that
     * keeps both sides at 200 or more. For 1600x1200: scale 2 checks 800x600 and scale 4 checks
     * 400x300, both passing; at scale 4 the next halving would give 200x150, so the loop stops at
     * 4 and decodes about 400x300.
     */
    public Bitmap decodeFile(File f) {
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            try (FileInputStream stream1 = new FileInputStream(f)) {
                BitmapFactory.decodeStream(stream1, null, o);
            }

            // The new size we want to scale to
            final int REQUIRED_SIZE = 200;

            // Find the correct scale value. It should be the power of 2.
            int widthTemp = o.outWidth, heightTemp = o.outHeight;
            int scale = 1;
            while (true) {
                // The loop stops as soon as halving again would take either side below 200.
                if (widthTemp / scale / 2 < REQUIRED_SIZE
                        || heightTemp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is opened because the first one was consumed by the bounds pass.
            try (FileInputStream stream2 = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(stream2, null, o2);
            }
        } catch (IOException e) {
            // On IOException this returns null, and the caller then shows the retry message.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty until a capture runs. An empty value means the upload JSON carries no
     * documentDefinition key.
     */
    private String definitionCode = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter is refreshed for every result, including results from activities the adapter
        // started.
        imageRecyclerAdapter.notifyDataSetChanged();
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) {
            imageRecyclerAdapter.notifyDataSetChanged();
            TLog.e("enter in Result ok", "--->");
            switch (requestCode) {

                case REQUEST_CAMERA:
                    // Opens a preview dialog. Cancel discards the photo; confirm stores and queues
                    // it.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    View view = layoutInflater.inflate(R.layout.image_capture_layout, null);
                    final ImageView checkoutImageV = view.findViewById(R.id.imageview);
                    view.findViewById(R.id.button_cancle).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // saveAndSendToServer reads the imageByteArrayString filled in further
                            // below in this branch.
                            saveAndSendToServer();
                            imageRecyclerAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.setView(view);
                    // The dialog field is assigned before either button can be pressed, because
                    // both listeners dismiss it through that field.
                    dialog = alertDialogBuilder.create();
                    dialog.show();

                    Bitmap bitmap = null;

                    // The path comes from the latest capture and is null if no capture started in
                    // this instance.
                    if (pictureImagePath != null) {
                        bitmap = decodeFile(new File(pictureImagePath));
                    }
                    // If decoding fails, the preview closes and break skips encoding, so
                    // imageByteArrayString keeps its previous value.
                    if (bitmap == null) {
                        dialog.dismiss();
                        Toast.makeText(this, R.string.capture_image_again, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG quality comes from the IMAGE_COMPRESSION_PERCENTAGE preference, which
                    // Bitmap.compress reads as 0–100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, AppPreferences.getInstance(this).getInt("IMAGE_COMPRESSION_PERCENTAGE"), stream);
                    checkoutImageV.setImageBitmap(bitmap);
                    checkoutImageV.setVisibility(View.VISIBLE);
                    byte[] byteImage_photo = stream.toByteArray();
                    // Base64.DEFAULT inserts line breaks into the encoded text.
                    imageByteArrayString = Base64.encodeToString(byteImage_photo, Base64.DEFAULT);

                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.capture_image_again, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the upload metadata JSON, hands it to SessionManager.saveImageEvent with the Base64
     * image, URL, event code and shipment id, then stores an ImageSaved row. The row is keyed by
     * shipment id, definition code and stop number, which is how the image viewer finds it.
     */
    private void saveAndSendToServer() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.msg_please_wait));
        List<Driver> driver = Driver.listAll(Driver.class);
        // Uses the first stored driver row for domain and server URL; with no driver row this
        // throws.
        Driver driverObj = driver.get(0);

        JSONObject saveJson = new JSONObject();
        JSONObject doc = new JSONObject();

        try {
            doc.put("domainName", driverObj.getDomain());
            if (definitionCode != null && !definitionCode.equalsIgnoreCase("")) {
                doc.put("documentDefinition", definitionCode);
            }
            doc.put("documentOwner", "SHIPMENT");

            //remove domain from shipment id
            String userDomain = SessionManager.getInstance(PickUpActivity.this).getUserDomain();

            // The object id drops a leading "domain." prefix taken from the session.
            doc.put("objectId", shipmentId.replace(userDomain + ".", ""));
            doc.put("docMimeType", "image/jpeg");
            doc.put("stopNumber", stopNumber);
            saveJson.put("doc", doc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.dismiss();
        String jsonData = saveJson.toString().trim();
        // Uploads go to the driver's mobile server URL plus "/otm/uploadDoc".
        String url_send = driverObj.getMobileServerUrl() + "/otm/uploadDoc";

        // Nothing is queued or saved unless a loading-end event code with a non-null code is
        // present.
        if (eventCode != null)
            if (eventCode.getEventCode() != null) {
                SessionManager.saveImageEvent(jsonData, imageByteArrayString,
                        url_send, eventCode.getEventCode(),
                        shipment.getShipmentId());
                TLog.d("ImageIssue", "Event Code" + stopNumber + imageByteArrayString);
                ImageSaved imageSaved = new ImageSaved();
                imageSaved.setShipmentId(shipmentId);
                // The stop is stored as text, matching the viewer's text comparison on stop
                // number.
                imageSaved.setStopNum(stopNumber.toString());
                // The event time is stored in epoch seconds.
                imageSaved.setTimeOfEvent(String.valueOf(System.currentTimeMillis() / 1000));
                imageSaved.setDocumentDefinitionCode(definitionCode);
                imageSaved.setDocumentDefinationName(eventCode.getEventName());
                imageSaved.setEventCode(eventCode.getEventCode());


                imageSaved.setImageString(imageByteArrayString);

                // The local photo path is kept alongside the Base64 copy.
                imageSaved.setFileName(pictureImagePath);
                imageSaved.save();

            }
    }

}
