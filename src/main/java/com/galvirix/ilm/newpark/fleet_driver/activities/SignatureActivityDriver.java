/*
 * Captures a signature drawn on the screen for one document type of a shipment stop, then hands it
 * off for upload and keeps a local copy. onCreate reads the document code, shipment, event and
 * stop from the intent, looks up the driver, shipment, stop and location, and fills the header
 * before placing a SignatureView in the container. Submitting turns the drawing into a Base64 JPEG
 * and, after the driver confirms, sendSignatureToDb builds the upload metadata, passes it to
 * SessionManager.saveImageEvent and stores an ImageSaved row. The screen then returns RESULT_OK
 * with the document code.
 */
package com.galvirix.ilm.newpark.fleet_driver.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.utilities.SignatureView;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.ImageSaved;
import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.PowerUnit;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.models.ShipmentStop;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureActivityDriver extends BaseActivity {

    /**
     * Base64 text of the compressed JPEG, built on submit and read by the confirm handler.
     */
    String imageByteArrayString;
    String definitionCode;
    private String shipmentId;
    private String eventCode;
    private String eventName;
    private Integer stopNumber;
    private Location location;
    private String locationId;
    private Driver driver;
    private SignatureView signatureView;
    private boolean delivery = false;
    private Shipment shipment;
    private ShipmentStop shipmentStop;
    private String shipmentXId;
    private byte[] byteArray;
    private String catagary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        Intent intent = getIntent();
        // Starts with the confirmation title; a documentDefinitionName extra replaces it.
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.confirmation));
        if (intent != null) {
            definitionCode = intent.getExtras().getString("documentDefinitionCode");
            String partName = intent.getExtras().getString("documentDefinitionName");
            if (partName != null)
                setUpActionBar((Toolbar) findViewById(R.id.toolbar), partName);

            locationId = intent.getExtras().getString("locationId");

            shipmentId = intent.getExtras().getString("shipmentId");

            eventName = intent.getExtras().getString("eventName");

            eventCode = intent.getExtras().getString("eventCode");

            // getInt yields 0 when the extra is absent; the value later becomes the stop number
            // string for the stop query and the saved row.
            stopNumber = intent.getExtras().getInt("stopNumber");
            TLog.d("SignatureActivityDriver", "eventCode" + eventCode + "eventName" + eventName);

        }
        final RelativeLayout signatureContainer = (RelativeLayout) findViewById(R.id.signature_area);
        signatureContainer.setFocusable(true);
        final LinearLayout submitSign = (LinearLayout) findViewById(R.id.button_submit_sign);
        final EditText driverName = (EditText) findViewById(R.id.driver_name_1);
        // Document codes containing "DRIVER" ask for the driver's name; all others ask for the
        // customer.
        if (definitionCode.contains("DRIVER")) {
            driverName.setHint(R.string.driver_name);
        } else {
            driverName.setHint(R.string.customer);
        }

        final TextView shipmentID = (TextView) findViewById(R.id.inspection_shipment_id);
        final TextView driver_name = (TextView) findViewById(R.id.shipment_driver_name);
        final TextView locationname = (TextView) findViewById(R.id.shipment_location);
        final TextView powerUnit = (TextView) findViewById(R.id.shipment_power_unit);
        final LinearLayout clearSign = (LinearLayout) findViewById(R.id.button_clear_sign);

        // The first stored Driver row supplies the name shown in the header and the role below.
        if (Driver.listAll(Driver.class).size() > 0) {
            driver = Driver.listAll(Driver.class).get(0);
        }
        // Shows the first stored power unit's id, or hides the field when none is stored.
        if (PowerUnit.listAll(PowerUnit.class).size() > 0) {
            powerUnit.setText(PowerUnit.listAll(PowerUnit.class).get(0).getUnitID());
        } else {
            powerUnit.setVisibility(View.GONE);
        }


        shipmentXId = shipmentId;
        // Removes the user domain prefix; this shorter id is shown in the header and sent as the
        // upload's objectId.
        shipmentXId = shipmentXId.replace(SessionManager.getInstance(this).getUserDomain() + ".", "");

        shipment = Shipment.find(Shipment.class, "shipment_id=?", shipmentId).get(0);

        // First stop matching the shipment and stop number; its location id picks the Location
        // whose name is shown.
        shipmentStop = ShipmentStop.find(ShipmentStop.class, "shipment_id=? and stop_num=?", shipmentId, "" + stopNumber).get(0);
        location = Location.find(Location.class, "  location_gid=? ", shipmentStop.getLocationGid()).get(0);

        driver_name.setText(driver.getFullName());
        shipmentID.setText(shipmentXId);
        locationname.setText(location.getLocationName());
        signatureView = new SignatureView(this);
        signatureContainer.addView(signatureView);
        signatureView.setDrawingCacheEnabled(true);

        // Any role other than these two leaves catagary null.
        if (driver.getRole().equalsIgnoreCase("DRIVER")) {
            catagary = "DRIVER_RATING";
        } else if (driver.getRole().equalsIgnoreCase("NON_FLEET_DRIVER")) {
            catagary = "NF_DRIVER_RATING";
        }
        // Measuring with UNSPECIFIED and laying out at the measured size gives the view its bounds
        // at once instead of after the container's next layout pass.
        int specWidth = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
        signatureView.measure(specWidth, specHeight);
        signatureView.layout(0, 0, signatureView.getMeasuredWidth(), signatureView.getMeasuredHeight());

        clearSign.setOnClickListener(view -> {
            signatureView.clearSignature();
        });
        submitSign.setOnClickListener(view -> {
            Bitmap bitmap = signatureView.getSignature();
            // Both a bitmap and at least one touch are needed; otherwise a toast asks for a
            // signature.
            if ((bitmap != null) && (signatureView.getTouched())) {
                if (delivery && driverName.getText().toString().length() < 1)
                    driverName.setError(getResources().getString(R.string.error_field_required));
                else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG quality 20 of 100 keeps the encoded string small at the cost of detail.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                    byteArray = baos.toByteArray();
                    imageByteArrayString = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignatureActivityDriver.this);
                    // The second setNegativeButton call replaces the first, so the dialog offers
                    // yes and no.
                    alertDialogBuilder.setMessage(getString(R.string.msg_are_you_sure)).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The signature is stored before the result is set; the caller learns
                            // which document was captured from the "imageCaptured" extra.
                            sendSignatureToDb(imageByteArrayString);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("imageCaptured", definitionCode);
                            setResult(RESULT_OK, resultIntent);
                            finish();

                        }
                    }).setNegativeButton(R.string.no, null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            } else
                Toast.makeText(SignatureActivityDriver.this, R.string.msg_sign_check, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Builds the document metadata (domain, definition code, owner SHIPMENT, short shipment id,
     * JPEG MIME type) under a "doc" key and hands it with the image to saveImageEvent.
     */
    final void sendSignatureToDb(String imageString) {
        Driver driver = (Driver) Driver.listAll(Driver.class).get(0);
        JSONObject jsonParam = new JSONObject();
        JSONObject doc = new JSONObject();
        try {
            doc.put("domainName", driver.getDomain());
            doc.put("documentDefinition", definitionCode);
            doc.put("documentOwner", "SHIPMENT");
            doc.put("objectId", shipmentXId);
            doc.put("docMimeType", "image/jpeg");
            jsonParam.put("doc", doc);

        } catch (JSONException e) {
            e.printStackTrace();

        }

        // The upload path is appended to the driver's mobile server URL; the event is keyed by the
        // full shipment id, while objectId carries the short one.
        SessionManager.saveImageEvent(jsonParam.toString().trim(), imageString, driver.getMobileServerUrl() + "/otm/uploadDoc", eventCode, shipment.getShipmentId());
        ImageSaved imageSaved = new ImageSaved();
        imageSaved.setShipmentId(shipmentId);
        imageSaved.setStopNum(stopNumber.toString());
        // Event time in whole seconds since the epoch.
        imageSaved.setTimeOfEvent(String.valueOf(System.currentTimeMillis() / 1000));
        imageSaved.setDocumentDefinitionCode(definitionCode);
        imageSaved.setImageString(imageString);
        imageSaved.setEventCode(eventCode);
        imageSaved.save();
        TLog.d("ImageCaptureActivity", "AllImages" + ImageSaved.listAll(ImageSaved.class));

    }

    /**
     * Makes the home screen menu item visible here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Disable or Enable menu buttons here (if you wish)*/
        (menu.findItem(R.id.home_screen)).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }
}
