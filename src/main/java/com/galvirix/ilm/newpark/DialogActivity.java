/*
 * Asks the user to turn location on, using a dialog over a transparent window. Both buttons end
 * the activity, and the positive one opens the system location settings first.
 */
package com.galvirix.ilm.newpark;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Transparent prompt shown when location is off. The positive button opens the location settings;
 * either button closes this screen.
 */
public class DialogActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(getResources().getDrawable(android.R.drawable.screen_background_light_transparent));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.title_location_off)
                .setMessage(R.string.msg_turn_on_location)
                .setPositiveButton(R.string.location_settings, (dialog, which) -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    // Finishing here means that coming back from settings does not land on the
                    // empty transparent screen.
                    finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish());
        // Back and outside taps cannot dismiss the dialog, because that would leave the
        // transparent activity open with nothing on it.
        builder.setCancelable(false);
        builder.create().show();
    }
}
