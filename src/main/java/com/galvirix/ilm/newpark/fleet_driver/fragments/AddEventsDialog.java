/*
 * Bottom-sheet form for recording a shipment stop event. The driver picks a date and time, both
 * held in one Calendar that starts at now. When the event needs images and is not yet added, it
 * lists document slots, and tapping a slot launches the camera. Confirm branches on the event
 * code: gate-out asks whether to end the trip, expected-delay records a delay using the reason
 * given through onShowButton, and other codes signal and start SendDataService. The host must call
 * the setters before showing, and must pass camera results to setImagesIntent, which previews the
 * photo and on confirm queues it through saveAndSendToServer.
 */
package com.galvirix.ilm.newpark.fleet_driver.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.SessionManager;
import com.galvirix.ilm.newpark.fleet_driver.activities.CaptureImage;
import com.galvirix.ilm.newpark.fleet_driver.activities.EventSummaryActivity;
import com.galvirix.ilm.newpark.fleet_driver.adapters.ImageRecyclerAdapter;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.models.DocumentDefinitions;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.EventCodes;
import com.galvirix.ilm.newpark.models.ImageSaved;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.NonFleetDriverHomeActivity;
import com.galvirix.ilm.newpark.non_fleet_driver.fragments.ExpectedDelayFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEventsDialog extends BottomSheetDialogFragment implements ExpectedDelayFragment.OnShowButtons {

    /**
     * Request code used to start the camera; setImagesIntent compares against it to decide whether
     * to show the preview dialog.
     */
    public static final int REQUEST_CAMERA = 123;
    /**
     * Shown instead of the picker values when eventAdded is true; it goes to the same formatters
     * that elsewhere receive calendar milliseconds divided by 1000.
     */
    private Long eventDate;
    /**
     * When true the view is read-only: there is no image list, the pickers are disabled and the
     * button row is hidden.
     */
    private Boolean eventAdded = false;
    private EventCodes eventCodes;
    private ShipmentStop shipmentStop;
    private NegativeButton negativeButton;
    private PositiveButton positiveButton;
    private View fragmentsView;
    private TextView  timeTV;
    private TextView  dateTV;
    /**
     * Holds the picked date and time and starts at the moment the dialog is created; the
     * expected-delay branch reads it, and getCalendarInstance exposes it.
     */
    private Calendar calendar = Calendar.getInstance();
    private ImageRecyclerAdapter imageRecyclerAdapter;
    /**
     * Absolute path of the most recent camera target file; setImagesIntent decodes it for the
     * preview and saveAndSendToServer stores it on ImageSaved.
     */
    private String pictureImagePath;
    private String definitionCode;
    /**
     * Base64 JPEG of the last previewed photo, built in setImagesIntent before the preview
     * appears, so confirm always saves the image being shown.
     */
    private String imageByteArrayString;
    /**
     * Static, so the reason is shared by every instance of this dialog and persists between them
     * until an expected-delay event is recorded and clears it.
     */
    private static String mReason = "";
    private AlertDialog dialog;

    public void setEventDate(Long eventDate) {
        this.eventDate = eventDate;
    }

    public void setEventCodes(EventCodes model) {
        eventCodes = model;
    }

    public void setShipmentStop(ShipmentStop shipmentStop) {
        this.shipmentStop = shipmentStop;
    }

    /**
     * Confirm calls positiveButton without a null check, so it must be set before confirm is
     * tapped; negativeButton may be null.
     */
    public void setButtons(AddEventsDialog.PositiveButton positiveButton, AddEventsDialog.NegativeButton negativeButton) {
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }
    public void eventAdded(Boolean eventAdded) {
        this.eventAdded = eventAdded;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentsView = inflater.inflate(R.layout.fragment_add_event, container, false);
        // Requires an arguments Bundle carrying the key "Title".
        String title = getArguments().getString("Title");
        ((TextView) fragmentsView.findViewById(R.id.add_event_event_title)).setText(title);
        ((TextView) fragmentsView.findViewById(R.id.clock_icon)).setTypeface(Typeface.createFromAsset(getActivity().getResources().getAssets(),"fonts/fontawesome.ttf"));
        // eventCodes is dereferenced here, so setEventCodes must run before the view is created.
        if (!eventAdded && eventCodes.getImageRequired()) {
            RecyclerView rc = (RecyclerView) fragmentsView.findViewById(R.id.image_capture_list);
            rc.setVisibility(View.VISIBLE);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            rc.setLayoutManager(llm);
            imageRecyclerAdapter = new ImageRecyclerAdapter(getActivity(), getDocumentsDefinitionsList(), shipmentStop, eventCodes, new CaptureImage() {
                @Override
                public void captureAndSaveImage(String documentDefis) {

                    // The name is the Unix time in seconds, so two captures within the same second
                    // share one file name.
                    String fileName = (System.currentTimeMillis() / 1000) + ".jpg";
                    String captureImagePath = Environment.getExternalStorageDirectory().toString();
                    File captureImageLinkSourceDir = new File(captureImagePath, "Galvirix");
                    File captureImageLinkFile = new File(captureImageLinkSourceDir, fileName);
                    // Creates the Galvirix folder if it is absent; createNewFile then makes the
                    // empty file the camera writes into.
                    captureImageLinkSourceDir.mkdir();
                    pictureImagePath = captureImagePath + "/Galvirix/" + fileName;
                    try {
                        captureImageLinkFile.createNewFile();

                        Uri pictureUri;

                        // Below API 23 a plain file Uri is passed; from 23 on a content Uri comes
                        // from FileProvider under this authority, which must match a provider
                        // declared in the manifest.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                            pictureUri = Uri.fromFile(captureImageLinkFile);

                        } else {
                            pictureUri = FileProvider.getUriForFile(getActivity(), "com.galvirix.ilm.newpark.provider",
                                    captureImageLinkFile);
                        }

                        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);

                        // Size limit in bytes requested from the camera app.
                        cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 282912L);
                        // Started on the activity, so the result arrives in the activity's
                        // onActivityResult, which has to forward it to setImagesIntent.
                        AddEventsDialog.this.getActivity().startActivityForResult(cameraIntent, REQUEST_CAMERA);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Returns before definitionCode is assigned, so it keeps the value from
                        // any earlier capture.
                        Toast.makeText(getActivity(), R.string.capture_image_again, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // This is set only when the camera was started.
                    // saveAndSendToServer sends it as the document definition.
                    definitionCode = documentDefis;
                }

                @Override
                public void startActivityResult(Intent intent, int requestCode) {
                    // Ignores the requestCode argument and always uses 1000.
                    getActivity().startActivityForResult(intent, 1000);
                }
            });
            rc.setAdapter(imageRecyclerAdapter);

        }

        dateTV = (TextView) fragmentsView.findViewById(R.id.add_event_event_date);
        timeTV = (TextView) fragmentsView.findViewById(R.id.add_event_event_time);
        // CommonFunctions formatters receive seconds, hence the division by 1000.
        timeTV.setText(CommonFunctions.getTime(calendar.getTimeInMillis() / 1000L));
        dateTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000L));
        // Both listeners write into the shared calendar; month is zero-based, as DatePicker
        // delivers it.
        DatePickerDialog.OnDateSetListener dateChangedListener = (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            dateTV.setText(CommonFunctions.getDate(calendar.getTimeInMillis() / 1000L));
        };
        TimePickerDialog.OnTimeSetListener timePickerListener = (timePicker, hours, minutes) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            timeTV.setText(CommonFunctions.getTime(calendar.getTimeInMillis() / 1000L));
        };
        // The picker opens at the calendar's current values, so reopening shows the earlier
        // choice.
        dateTV.setOnClickListener(view -> new DatePickerDialog(getActivity(), dateChangedListener, calendar
                .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show());
        // The false argument selects 12-hour mode.
        timeTV.setOnClickListener(view ->new TimePickerDialog(getActivity(), timePickerListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show());

        //confirm
        LinearLayout confirmBt = (LinearLayout) fragmentsView.findViewById(R.id.button_confirm);

        confirmBt.setOnClickListener(v -> {
            // Gate-out: Yes opens EventSummaryActivity for this shipment, No shows guidance. Both
            // paths end by calling positiveOnClick.
            if(eventCodes.getEventCode()!=null && eventCodes.getEventCode().equalsIgnoreCase("MOB_E_GATE_OUT_DELIVERY")){

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setMessage("Are you ready to end the trip ?");
                builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), (dialog, which) -> {

                    Intent i = new Intent(getActivity(),EventSummaryActivity.class);
                    i.putExtra("SHIPMENT_ID",shipmentStop.getShipmentId());
                    getActivity().startActivity(i);
                    dialog.dismiss();
                    positiveButton.positiveOnClick();

                });
                builder.setNegativeButton(getActivity().getResources().getString(R.string.no), (dialog, which) -> {

                    android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder1.setMessage("Once you are ready to end the trip, click on Shipment Id at the top to navigate to screen with Finish Trip button");
                    builder1.setPositiveButton(getActivity().getResources().getString(R.string.ok), (dialog1, which1) -> {

                       dialog1.dismiss();
                       positiveButton.positiveOnClick();
                    });
                    android.support.v7.app.AlertDialog alertDialog = builder1.create();
                    alertDialog.show();

                });
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();


            }else if(eventCodes.getEventCode()!=null && !eventCodes.getEventCode().equalsIgnoreCase("MOB_E_EXPECTED_DELAY")){
                fragmentsView.findViewById(R.id.button_layout).setVisibility(View.INVISIBLE);
                getActivity().sendBroadcast(new Intent().setAction(SendDataService.action_network));
                Intent intent = new Intent(getActivity(), SendDataService.class);
                getActivity().startService(intent);
                positiveButton.positiveOnClick();
            } else if(eventCodes.getEventCode()!=null && eventCodes.getEventCode().equalsIgnoreCase("MOB_E_EXPECTED_DELAY") && mReason.length()==0){
                positiveButton.positiveOnClick();
            }
            else if(eventCodes.getEventCode()!=null && eventCodes.getEventCode().equalsIgnoreCase("MOB_E_EXPECTED_DELAY") && mReason.length()>0){

                ExpectedDelayFragment expectedDelayFragment = new ExpectedDelayFragment();
                expectedDelayFragment.addExpectedDelayEvent(shipmentStop.getStopNum(),shipmentStop.getShipmentId(),calendar,mReason);
                mReason = "";
                startActivity(new Intent(getActivity(),NonFleetDriverHomeActivity.class));
                getActivity().sendBroadcast(new Intent().setAction(SendDataService.action_network));
                Intent intent = new Intent(getActivity(), SendDataService.class);
                getActivity().startService(intent);
            }
        });
        //cancle
        LinearLayout cancleBt = (LinearLayout) fragmentsView.findViewById(R.id.button_cancle);
        // Dismisses first, then runs the negative callback when one is set.
        cancleBt.setOnClickListener(v -> {
            dismiss();
            if (negativeButton != null) {
                negativeButton.negativeOnClick();
            }
        });
        // Runs after the pickers are wired, overwriting the current-time labels with eventDate and
        // disabling both pickers.
        if (this.eventAdded) {
            timeTV.setText(CommonFunctions.getTime(eventDate));
            dateTV.setText(CommonFunctions.getDate(eventDate));
            timeTV.setEnabled(false);
            dateTV.setEnabled(false);
            fragmentsView.findViewById(R.id.button_layout).setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.msg_event_already_added),
                    Toast.LENGTH_SHORT).show();
        }
        return fragmentsView;
    }

    /**
     * Builds one entry per comma-separated code in typeImageRequired, using the stored definition
     * whose code matches ignoring case, else a placeholder with an empty second argument. Example:
     * "POD,BOL" with only BOL stored gives [placeholder POD, stored BOL]. Codes are not trimmed,
     * so " BOL" would not match. A null string, or an empty definitions table, yields an empty
     * list.
     */
    private List<DocumentDefinitions> getDocumentsDefinitionsList() {
        List<DocumentDefinitions> documentDefinitionsList = new ArrayList<>();
        boolean docDefinationMatchFound;

        String[] typeImageRequiredCSV = new String[0];

        String typeImageRequired = eventCodes.getTypeImageRequired();

        if (typeImageRequired != null) {
            typeImageRequiredCSV = typeImageRequired.split(",");
        }

        List<DocumentDefinitions> listDocumentDefinitions = DocumentDefinitions.listAll(DocumentDefinitions.class);

        if (listDocumentDefinitions.size() > 0) {
            for (int i = 0; i < typeImageRequiredCSV.length; i++) {
                docDefinationMatchFound = false;
                int k = 0;
                for (DocumentDefinitions docData : listDocumentDefinitions) {
                    if (docData.getCode().equalsIgnoreCase(typeImageRequiredCSV[i])) {
                        documentDefinitionsList.add(docData);
                        docDefinationMatchFound = true;
                        break;
                    }
                    k = i;
                }
                if (!docDefinationMatchFound) {
                    // k only reaches this line equal to i, because it is assigned on every
                    // non-matching pass and the list is non-empty here.
                    DocumentDefinitions docDef = new DocumentDefinitions(typeImageRequiredCSV[k], "");
                    documentDefinitionsList.add(docDef);
                }
            }
            // Clears only the list loaded for this call.
            listDocumentDefinitions.clear();
        }
        return documentDefinitionsList;
    }

    public interface PositiveButton {
        public void positiveOnClick();
    }
    public interface NegativeButton {
        public void negativeOnClick();
    }

    /**
     * Returns the live calendar, not a copy, so the caller's changes reach the dialog.
     */
    public Calendar getCalendarInstance(){
        return calendar;
    }

    /**
     * First pass reads only the bounds, then the scale doubles until the next halving would put
     * either side under 200. Example: for 3000x4000, 1500, 750 and 375 pass, but 187 fails, so
     * scale is 8 and the bitmap is about 375x500. If the bounds can't be read, outWidth is -1, so
     * scale stays 1. Returns null on IOException.
     */
    public Bitmap decodeFile(File f){
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (FileInputStream boundsIn = new FileInputStream(f)) {
                BitmapFactory.decodeStream(boundsIn,null,o);
            }

            //The new size we want to scale to
            final int REQUIRED_SIZE=200;

            //Find the correct scale value. It should be the power of 2.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale = 1;
            while(true){
                if(width_tmp/scale/2<REQUIRED_SIZE || height_tmp/scale/2<REQUIRED_SIZE)
                    break;
                scale*=2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            try (FileInputStream imageIn = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(imageIn, null, o2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the upload metadata as {"doc": {...}} and queues it with the Base64 image and the
     * uploadDoc URL through SessionManager.saveImageEvent. It then stores an ImageSaved row
     * stamped with the current time in seconds, not the picked calendar time.
     */
    private void saveAndSendToServer() {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.msg_please_wait));

        List<Driver> driver = Driver.listAll(Driver.class);
        // Uses the first stored Driver, so at least one must exist.
        Driver currentDriver = driver.get(0);
        JSONObject jsonObj = new JSONObject();

        JSONObject doc = new JSONObject();
        try {
            doc.put("domainName", currentDriver.getDomain());
            // The documentDefinition key is omitted when the code is empty.
            if(!definitionCode.equalsIgnoreCase("")) {
                doc.put("documentDefinition", definitionCode);
            }
            doc.put("documentOwner", "SHIPMENT");

            // Strips the "<userDomain>." prefix: with domain ABC, "ABC.123" becomes "123".
            doc.put("objectId", shipmentStop.getShipmentId().replace(SessionManager.getInstance(getActivity()).getUserDomain() + ".", ""));
            doc.put("docMimeType", "image/jpeg");

            doc.put("stopNumber", shipmentStop.getStopNum());
            jsonObj.put("doc", doc);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        pd.dismiss();
        String jsonImageString = jsonObj.toString().trim();
        String urlAdd = currentDriver.getMobileServerUrl() + "/otm/uploadDoc";

        SessionManager.saveImageEvent(jsonImageString,imageByteArrayString, urlAdd,eventCodes.getEventCode(),shipmentStop.getShipmentId());
        ImageSaved imageSaved = new ImageSaved();
        imageSaved.setShipmentId(shipmentStop.getShipmentId());
        imageSaved.setStopNum(shipmentStop.getStopNum().toString());
        imageSaved.setTimeOfEvent(String.valueOf(System.currentTimeMillis()/1000));
        imageSaved.setDocumentDefinitionCode(definitionCode);
        imageSaved.setDocumentDefinationName(eventCodes.getEventName());
        imageSaved.setEventCode(eventCodes.getEventCode());
        imageSaved.setImageString(imageByteArrayString);
        imageSaved.setFileName(pictureImagePath);
        imageSaved.save();

    }
    /**
     * Always refreshes the image list, which exists only when images were required and the event
     * was not yet added. For a camera result it shows a preview dialog: cancel only dismisses it,
     * and confirm queues the image and then dismisses.
     */
    public void setImagesIntent(Integer imageRequest) {
        imageRecyclerAdapter.notifyDataSetChanged();
        if (imageRequest == REQUEST_CAMERA) {

            AlertDialog.Builder imageCaptureBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View imageView = inflater.inflate(R.layout.image_capture_layout, null);
            ImageView capturedImage = (ImageView) imageView.findViewById(R.id.imageview);
            View mCancleBt = imageView.findViewById(R.id.button_cancle);
            mCancleBt.setOnClickListener(v -> {
                dialog.dismiss();
            });
            View mConfirmBt = imageView.findViewById(R.id.button_confirm);
            mConfirmBt.setOnClickListener(v -> {
                imageRecyclerAdapter.notifyDataSetChanged();
                saveAndSendToServer();
                imageRecyclerAdapter.notifyDataSetChanged();
                dialog.dismiss();
            });

            Bitmap bitmap = decodeFile(new File(pictureImagePath));

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 0–100 comes from the IMAGE_COMPRESSION_PERCENTAGE preference.
            bitmap.compress(Bitmap.CompressFormat.JPEG, AppPreferences.getInstance(getActivity()).getInt("IMAGE_COMPRESSION_PERCENTAGE"), byteArrayOutputStream);

            capturedImage.setImageBitmap(bitmap);
            capturedImage.setVisibility(View.VISIBLE);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            imageByteArrayString = Base64.encodeToString(byteArray, Base64.DEFAULT);

            imageCaptureBuilder.setView(imageView);
            dialog = imageCaptureBuilder.create();
            dialog.show();
        }
    }

    /**
     * Stores the reason in the static field that the confirm handler reads.
     */
    @Override
    public void onShowButton(String mReason) {
        AddEventsDialog.mReason = mReason;
    }

}
