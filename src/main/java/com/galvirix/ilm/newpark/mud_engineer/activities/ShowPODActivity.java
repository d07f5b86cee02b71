/*
 * Shows the proof of delivery for one shipment stop: the captured time, the recipient name and a
 * signature image. onCreate shows a progress dialog that cannot be cancelled, then getPODDetails
 * posts the SHIPMENT_ID and STOP_NUM extras to the server's getPodDetails endpoint. On a
 * well-formed reply it fills the two text views and chains getPODSignature, which fetches the
 * signature as Base64 and decodes it into the image view. Both requests take the server URL and
 * the auth values from the first stored MudEngineer row. The dialog stays up across the two calls
 * until a failure branch or the signature callback dismisses it.
 */
package com.galvirix.ilm.newpark.mud_engineer.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.BaseActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.MudEngineer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPODActivity extends BaseActivity {
    /**
     * One dialog is shared by both requests, so only the last step of the chain should dismiss it.
     */
    ProgressDialog mProgressDialog;

    private MudEngineer mudEngineer;
    /**
     * Holds the most recent Base64 signature string received.
     */
    private String imageByteArrayString = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_show_pod);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setUpActionBar(toolbar, "POD Details");
        // Not cancellable, so the user cannot dismiss the dialog while the requests are in flight.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait..");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        getPODDetails();
    }

    /**
     * The captured time from the server goes into the pod text view.
     */
    private void setUpUI(String recipientName, String pod) {
        TextView recipientNameTV = findViewById(R.id.tv_recipient_name);
        TextView podTV = findViewById(R.id.tv_pod);

        recipientNameTV.setText(recipientName);
        podTV.setText(pod);
    }


    private void getPODDetails() {
        // Takes the first stored MudEngineer row as the source of the server URL and the
        // credentials.
        List<MudEngineer> mudEngs = MudEngineer.listAll(MudEngineer.class);
        if (mudEngs.size() > 0) {
            mudEngineer = mudEngs.get(0);
        }

        // org.json's put removes a key when the value is null, so a missing extra is simply left
        // out of the body.
        JSONObject json = new JSONObject();
        try {
            json.put("SHIPMENT_ID", getIntent().getStringExtra("SHIPMENT_ID"));
            json.put("STOP_NUM", getIntent().getStringExtra("STOP_NUM"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The request body travels as a header named "JSON", next to the two auth values.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("otm_auth", mudEngineer.getOtmAuthCode64());
        headers.put("otm_url", mudEngineer.getOtmUrl());
        headers.put("JSON", json.toString());

        TSNetworkHandler.getInstance(this)
                .getResponse(mudEngineer.getMobileServerUrl() + "/otm/getPodDetails", headers,
                        TSNetworkHandler.TYPE_POST, result -> {
                            // Status 100 moves on to parsing, and -100 shows the server-not-found
                            // message. No other status has a branch here.
                            if (result.status == 100) {
                                if (result.response != null && result.response.length() > 0) {
                                    Log.e("IMAge Repsonse", "response" + result.response);
                                    try {
                                        JSONObject ods = new JSONObject(result.response);

                                        // The reply must nest dbxml:xml2sql, then
                                        // dbxml:TRANSACTION_SET, then POD_DETAILS. A missing level
                                        // at any depth shows the same server error and stops.
                                        if (!ods.has("dbxml:xml2sql")) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        if (!ods.getJSONObject("dbxml:xml2sql").has("dbxml:TRANSACTION_SET")) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        JSONObject message = ods.getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET");
                                        if (!message.has("POD_DETAILS")) {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        JSONObject podDetails = message.getJSONObject("POD_DETAILS");
                                        // A missing field becomes an empty string, so the matching
                                        // view is left blank instead of failing.
                                        String pod = podDetails.has("CAPTURED_TIME") ? podDetails.getString("CAPTURED_TIME") : "";
                                        String recipientName = podDetails.has("RECEPIENT_NAME") ? podDetails.getString("RECEPIENT_NAME") : "";
                                        setUpUI(recipientName, pod);
                                        // The signature is requested only after the details have
                                        // parsed. The dialog is left showing for it.
                                        getPODSignature();
                                    } catch (JSONException e) {
                                        mProgressDialog.dismiss();
                                        Toast.makeText(this, "No Data", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // A status-100 reply with an empty body is reported as invalid
                                    // user details.
                                    mProgressDialog.dismiss();
                                    Toast.makeText(this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                }
                            } else if (result.status == -100) {
                                Toast.makeText(this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                                mProgressDialog.dismiss();
                            }
                        });
    }

    private void getPODSignature() {
        // Reads the MudEngineer row again instead of relying on the field set by getPODDetails.
        List<MudEngineer> mudEngs = MudEngineer.listAll(MudEngineer.class);
        if (mudEngs.size() > 0) {
            mudEngineer = mudEngs.get(0);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("SHIPMENT_ID", getIntent().getStringExtra("SHIPMENT_ID"));
            json.put("STOP_NUM", getIntent().getStringExtra("STOP_NUM"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        // Unlike the details request, the URL and auth values are trimmed here.
        headers.put("otm_auth", mudEngineer.getOtmAuthCode64().trim());
        headers.put("otm_url", mudEngineer.getOtmUrl().trim());
        headers.put("JSON", json.toString());

        TSNetworkHandler.getInstance(this)
                .getResponse(mudEngineer.getMobileServerUrl().trim() + "/otm/getPodSignature", headers,
                        TSNetworkHandler.TYPE_IMAGE, result -> {
                            if (result.status == 100) {
                                if (result.response != null && result.response.length() > 0) {
                                    try {
                                        imageByteArrayString = result.response;
                                        // Text that is not valid Base64 throws and is caught below
                                        // as "No Data". If the bytes decode but are not an image,
                                        // decodeByteArray returns null and the image view is
                                        // simply cleared.
                                        byte[] decodedString = Base64.decode(imageByteArrayString, Base64.DEFAULT);
                                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                        ImageView profilePic = findViewById(R.id.image_view);
                                        profilePic.setImageBitmap(decodedByte);
                                        mProgressDialog.dismiss();
                                    } catch (Exception e) {
                                        mProgressDialog.dismiss();
                                        Toast.makeText(this, "No Data", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // An empty reply only closes the dialog and leaves the image
                                    // blank, with no message.
                                    mProgressDialog.dismiss();
                                }
                            } else if (result.status == -100) {
                                Toast.makeText(this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                                mProgressDialog.dismiss();
                            }
                        });
    }
}
