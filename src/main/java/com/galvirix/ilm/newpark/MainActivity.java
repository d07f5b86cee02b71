/*
 * Prepares the app at launch, then routes the user to the home screen for their stored role or to
 * login. onCreate applies the saved language, installs crash reporting, requests missing
 * permissions, starts the notification, messaging and data-sending services, and calls startApp.
 * startApp reads the login flag and user type from AppPreferences, and a successful login result
 * re-enters it through onActivityResult. A receiver registered in onCreate and removed in
 * onDestroy refreshes the options menu on network changes. logout wipes stored data and restarts
 * this activity.
 */
package com.galvirix.ilm.newpark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.galvirix.ilm.newpark.carrier.activities.CarrierActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.DriverHomeActivity;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.PowerUnit;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.mud_engineer.activities.MudEngineerActivity;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.NonFleetDriverHomeActivity;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Permissions asked for at startup. Only the ones not yet granted are requested, together in
     * one call.
     */
    String[] permissions = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.PROCESS_OUTGOING_CALLS,
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.SYSTEM_ALERT_WINDOW
    };
    /**
     * Assigned in onCreate before startApp, and used by checkLogin, startApp and logout.
     */
    private AppPreferences preferences;
    private NetWorkConnectReceiver receiver;

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so that resources read later in this activity use the stored language.
        changeLang(SessionManager.getInstance(this).getSelectedLang());
        preferences = AppPreferences.getInstance(this);
        // Replaces the default handler for all threads in the process before Crashlytics is
        // started.
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        Fabric.with(this, new Crashlytics());
        checkPermissions();
        // Lets any work on the main thread, such as disk or network calls, pass without StrictMode
        // complaints.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // Only whether a token exists is logged, not the token itself.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        TLog.d("MainActivity", "firebase Tokan" + (firebaseToken != null ? " available" : " null"));
        startService(new Intent(this, NotificationService.class));
        startService(new Intent(this, MessagingService.class));
        // startApp may call finish, but onCreate still carries on, so the data service starts and
        // the receiver is registered on every launch.
        startApp();
        startService(new Intent(this, SendDataService.class));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, including the one whose tap opened the
        // app.
        notificationManager.cancelAll();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_BAR");
        // The receiver listens for a custom ACTION_BAR broadcast plus connectivity and Wi-Fi state
        // changes.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        receiver = new NetWorkConnectReceiver();
        registerReceiver(receiver, intentFilter);
    }
    /**
     * Builds a Locale from the language code and makes it the process default. It then updates the
     * resources configuration and calls onConfigurationChanged directly so the change is handled
     * at once.
     */
    public void changeLang(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        onConfigurationChanged(config);
    }
    /**
     * Collects the permissions not granted yet and requests them with code 10; nothing is
     * requested when all are granted. The request is asynchronous, so onCreate moves on to
     * startApp before the user answers.
     */
    private void checkPermissions() {
        List<String> permissionsList = new ArrayList<>();
        for (String currentPermission : permissions)
            if (ContextCompat.checkSelfPermission(this, currentPermission) != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(currentPermission);

        if (!permissionsList.isEmpty()) {
            String[] permissionsString = new String[permissionsList.size()];
            permissionsString = permissionsList.toArray(permissionsString);
            ActivityCompat.requestPermissions(this, permissionsString, 10);
        }
    }
    /**
     * True only when preferences exist, IS_LOGGED_IN is true and a USER_TYPE is stored.
     */
    private boolean checkLogin() {

        return preferences != null && preferences.getBoolean("IS_LOGGED_IN") && preferences.has("USER_TYPE");
    }
    /**
     * Opens the home screen for the stored USER_TYPE. When not logged in or the type is unknown,
     * it opens LoginActivity for result 1009. On notification launches, driver, carrier and
     * non-fleet driver screens get the NOTIFICATION ACTION extra, and SHIPMENT_ID is copied,
     * trimmed, only when that action is present. Example: DRIVER with action WD_SHIPMENT and id "
     * 42 " opens DriverHomeActivity with SHIPMENT_ID 42.
     */
    private void startApp() {
        if (checkLogin()) {
            Intent passedIntent = getIntent();
            switch (preferences.getString("USER_TYPE")) {
                case "DRIVER":
                    Intent driverHomeActivityIntent = new Intent(MainActivity.this, DriverHomeActivity.class);
                    driverHomeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (passedIntent.hasExtra("NOTIFICATION ACTION")) {
                        driverHomeActivityIntent.putExtra("NOTIFICATION ACTION", passedIntent.getStringExtra("NOTIFICATION ACTION"));
                        if (passedIntent.hasExtra("SHIPMENT_ID")) {
                            driverHomeActivityIntent.putExtra("SHIPMENT_ID", passedIntent.getStringExtra("SHIPMENT_ID").trim());
                        }
                    }
                    startActivity(driverHomeActivityIntent);
                    finish();
                    break;
                // Unlike the other roles, this branch sets no CLEAR_TOP flag and doesn't finish
                // MainActivity, so it stays beneath CarrierActivity.
                case "CARRIER":
                    Intent carrierActivityIntent = new Intent(MainActivity.this, CarrierActivity.class);
                    if (passedIntent.hasExtra("NOTIFICATION ACTION")) {
                        carrierActivityIntent.putExtra("NOTIFICATION ACTION", passedIntent.getStringExtra("NOTIFICATION ACTION"));
                        if (passedIntent.hasExtra("SHIPMENT_ID")) {
                            carrierActivityIntent.putExtra("SHIPMENT_ID", passedIntent.getStringExtra("SHIPMENT_ID").trim());
                        }

                    }
                    startActivity(carrierActivityIntent);
                    break;
                case "NON_FLEET_DRIVER":
                    Intent nfdriverHomeActivityIntent = new Intent(MainActivity.this, NonFleetDriverHomeActivity.class);
                    nfdriverHomeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (passedIntent.hasExtra("NOTIFICATION ACTION")) {
                        nfdriverHomeActivityIntent.putExtra("NOTIFICATION ACTION", passedIntent.getStringExtra("NOTIFICATION ACTION"));
                        if (passedIntent.hasExtra("SHIPMENT_ID")) {
                            nfdriverHomeActivityIntent.putExtra("SHIPMENT_ID", passedIntent.getStringExtra("SHIPMENT_ID").trim());
                        }
                    }
                    startActivity(nfdriverHomeActivityIntent);
                    finish();
                    break;
                // The mud engineer screen gets no notification extras.
                case "MUD_ENGINEER":
                    Intent mudActivityIntent = new Intent(MainActivity.this, MudEngineerActivity.class);
                    startActivity(mudActivityIntent);
                    finish();
                    break;
                default:
                    Intent loginActivityIntent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(loginActivityIntent, 1009);
            }
        } else {
            Intent loginActivityIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivityForResult(loginActivityIntent, 1009);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            startApp();
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver call made in onCreate.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //NetworkConnect Receive
    public class NetWorkConnectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes the options menu rebuild on every matching broadcast.
            invalidateOptionsMenu();
        }
    }
    //Logout for the current user
    public void logout() {
        // delete all stored entities
        Driver.deleteAll(Driver.class);
        // Along with the Driver table, these calls wipe the stored power units, server events,
        // image events and shipments, so none of this user's rows remain for the next login.
        PowerUnit.deleteAll(PowerUnit.class);
        ServerEvent.deleteAll(ServerEvent.class);
        ServerImageEvent.deleteAll(ServerImageEvent.class);
        Shipment.deleteAll(Shipment.class);
        //firebase token delete
        try {
            // Removes the messaging token for the project_id string resource with the FCM scope. A
            // failure is only printed, and logout continues.
            InstanceID.getInstance(this).deleteToken(getResources().getString(R.string.project_id), "FCM");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // set login as false, clear preferences and restart from the main screen
        preferences.store("IS_LOGGED_IN", false);
        // clearAll wipes every preference, so the fresh MainActivity finds no login flag and
        // routes to LoginActivity.
        preferences.clearAll();
        finish();
        // This activity is finished first, then a new instance is started with CLEAR_TOP so
        // startup runs from the beginning.
        Intent mainActivityIntent = new Intent(MainActivity.this, MainActivity.class);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
    }


}
