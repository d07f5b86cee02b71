/*
 * Shows a non-cancelable alert over a transparent window saying the shipment in the SHIPMENT_ID
 * extra was withdrawn. The user's domain followed by a dot is removed from the id; for example,
 * domain ACME and id ACME.S77 show S77. OK starts MainActivity with CLEAR_TOP so routing starts
 * over.
 */
package com.galvirix.ilm.newpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class MyDialog extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(getResources().getDrawable(android.R.drawable.screen_background_light_transparent));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // replace is case-sensitive and removes every occurrence of the domain prefix, not only a
        // leading one.
        builder
                .setMessage(getResources().getString(R.string.shipment_id_) + getIntent().getStringExtra("SHIPMENT_ID").replace(SessionManager.getInstance(this).getUserDomain() + ".", "") + " is withdrawn from server")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(MyDialog.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }
}
