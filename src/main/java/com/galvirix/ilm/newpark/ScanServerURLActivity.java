/*
 * Lets the user enter two server addresses, pre-filled from the "INSP_PREF" preferences, and saves
 * them trimmed once both are non-empty, then finishes with result code 1010. onCreate installs the
 * crash handler, loads the layout, fills the fields, wires the submit button, and shows the
 * manual-entry panel while hiding the scan panel. The options menu shows a connectivity label
 * taken from SessionManager.isOnline and can share a log file from external storage.
 */
package com.galvirix.ilm.newpark;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;

import java.io.File;

public class ScanServerURLActivity extends AppCompatActivity {

    private EditText mobileAppServerAddress;
    private EditText otmServerAddress;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the rest of setup so that uncaught exceptions thrown from here on reach
        // TExceptionHandler; as the default handler it also covers any other thread that has no
        // handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        setContentView(R.layout.activity_first_run);
        // SessionManager.logout clears this same file, so after a logout both fields open empty.
        preferences = getSharedPreferences("INSP_PREF", Context.MODE_PRIVATE);
        mobileAppServerAddress = (EditText) findViewById(R.id.mobileAppServerAddress);
        otmServerAddress = (EditText) findViewById(R.id.otm_server_address);

        mobileAppServerAddress.setText(preferences.getString("MOBILE_APP_SERVER_URL", ""));
        otmServerAddress.setText(preferences.getString("OTM_SERVER_URL", ""));

        mobileAppServerAddress.setText(preferences.getString("MOBILE_APP_SERVER_URL", ""));
        otmServerAddress.setText(preferences.getString("OTM_SERVER_URL", ""));

        RelativeLayout submitRL = (RelativeLayout) findViewById(R.id.button_start_app);
        submitRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lengths are checked before trimming, so a field holding only spaces passes this
                // check and is then stored as an empty string.
                if (mobileAppServerAddress.getText().toString().length() == 0
                        || otmServerAddress.getText().toString().length() == 0) {
                    mobileAppServerAddress.setError(getResources().getString(R.string.error_field_required));
                    otmServerAddress.setError(getResources().getString(R.string.error_field_required));
                } else {
                    // Each apply updates the in-memory values at once and writes to disk in the
                    // background, so the new URLs can be read as soon as this screen finishes.
                    preferences.edit().putString("MOBILE_APP_SERVER_URL", mobileAppServerAddress.getText()
                            .toString().trim()).apply();
                    preferences.edit().putString("OTM_SERVER_URL", otmServerAddress.getText().toString()
                            .trim()).apply();
                    preferences.edit().apply();

                    Intent data = new Intent();
                    // The Intent carries no extras; the addresses reach other screens through the
                    // preferences, and only the result code tells the caller that they were saved.
                    setResult(1010, data);
                    ScanServerURLActivity.this.finish();
                }
            }
        });

        /* config for manual service */
        RelativeLayout manualRL = (RelativeLayout) findViewById(R.id.manualUrls_rl);
        LinearLayout scanRL = (LinearLayout) findViewById(R.id.scan_urls_rl);
        // With the scan panel gone, manual entry is the only way to set the addresses from this
        // screen.
        manualRL.setVisibility(View.VISIBLE);
        scanRL.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_login, menu);
        MenuItem item = menu.findItem(R.id.online);
        // The label is chosen when the menu is built, so it does not change if connectivity
        // changes while the menu stays as it is.
        if (SessionManager.isOnline(this)) {
            item.setTitle("Online");
        } else {
            item.setTitle("Offline");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share_log:
                // The log path sits under the external storage root and is attached as a file URI
                // whether or not the file exists.
                String logPathName = Environment.getExternalStorageDirectory() + "/Galvirix_ILM/ILM.txt";
                File file = new File(logPathName);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                i.putExtra(Intent.EXTRA_SUBJECT, "ILM Log file ");
                i.putExtra(Intent.EXTRA_TEXT, "Here attaching ILM Log file");
                startActivityForResult(Intent.createChooser(i, "Share"), 1000);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the default canceled result, which lets the caller
        // tell a back press apart from a successful save.
        ScanServerURLActivity.this.finish();
    }
}
