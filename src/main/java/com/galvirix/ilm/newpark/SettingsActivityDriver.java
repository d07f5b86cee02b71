/*
 * Builds a settings screen that shows the server URLs of the first stored Carrier, Driver or
 * MudEngineer, decides from those rows which controls appear, and saves each control's choice into
 * AppPreferences. A GPS-frequency bar, built from the stored LocationCaptureFrequencyModel rows,
 * saves the chosen unit and sends a start request to AppLocationService. An image-quality bar
 * saves a compression percentage. googleSelection and hereMapSelection copy the matching Maps
 * row's threshold and GPS flag into preferences and recolour both map labels. The language spinner
 * stores a code through SessionManager and applies it with changeLang. Logout is held back while
 * shipments are CURRENT or, for non-carriers, while ServerEvent rows remain.
 */
package com.galvirix.ilm.newpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvirix.ilm.newpark.fleet_driver.services.AppLocationService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.LocationCaptureFrequencyModel;
import com.galvirix.ilm.newpark.models.Maps;
import com.galvirix.ilm.newpark.models.MudEngineer;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.Shipment;

import java.util.List;
import java.util.Locale;

public class SettingsActivityDriver extends BaseActivity {

    /**
     * These views are fields because googleSelection, hereMapSelection and the frequency listener
     * use them after onCreate returns. onCreate assigns all of them before it first calls either
     * selection method, and both selection methods need that order.
     */
    private TextView googleMap, hereMap, gpsFrequency;
    private CustomSeekBar customSeekBar;
    private RelativeLayout gpsFreqLaoyout;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Installs TExceptionHandler as the process-wide default for uncaught exceptions. It
        // applies to every thread that has no handler of its own, not only to this screen.
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        setContentView(R.layout.help_layout);
        TextView mobileUri = findViewById(R.id.mobile_url);
        TextView otmUri = findViewById(R.id.otm_url);
        otmUri.requestFocus();


        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.settings));
        RelativeLayout imageSeek = findViewById(R.id.image_quality_layout);
        gpsFreqLaoyout = findViewById(R.id.gps_frequency_layout);
        gpsFrequency = findViewById(R.id.frequencyTV);
        googleMap = findViewById(R.id.google_tv);
        hereMap = findViewById(R.id.here_tv);
        LinearLayout linearLayout = findViewById(R.id.lin1);

        // Each stored frequency row becomes one step of the bar, and the step index is the list
        // index. Both the release listener and the restore loop further down depend on this list
        // keeping its order for as long as the screen is open.
        final List<LocationCaptureFrequencyModel> locationCaptureFrequencyModels = (List<LocationCaptureFrequencyModel>) LocationCaptureFrequencyModel.listAll(LocationCaptureFrequencyModel.class);
        customSeekBar = new CustomSeekBar(this, locationCaptureFrequencyModels, Color.DKGRAY);
        customSeekBar.addSeekBar(linearLayout);
        customSeekBar.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the thumb position picks the model: progress 2 picks the third
                // stored row and shows its unit followed by the seconds label.
                gpsFrequency.setText(locationCaptureFrequencyModels.get(seekBar.getProgress()).getFrequencyUnit() + " " + getResources().getString(R.string.secands));
                AppPreferences.getInstance(SettingsActivityDriver.this).store("GPS_FREQUENCY", locationCaptureFrequencyModels.get(seekBar.getProgress()).getFrequencyUnit());
                TLog.e("AppLocationService", "frequency changed to :" + locationCaptureFrequencyModels.get(seekBar.getProgress()).getFrequencyUnit());
                // This is Context.startService with an intent, not the private no-argument
                // startService below. It runs only after GPS_FREQUENCY has been stored, so the
                // service receives its start request after the new value is saved.
                startService(new Intent(SettingsActivityDriver.this, AppLocationService.class));
            }
        });

        /*
         ** Dynamic layout selection for carrier/fleet drivers
         **/
        List<Carrier> carrierList = Carrier.listAll(Carrier.class);
        List<Driver> driverList = Driver.listAll(Driver.class);
        List<MudEngineer> mudEngineerList = MudEngineer.listAll(MudEngineer.class);
        // Carrier rows take precedence: the first carrier's URLs are shown and the image-quality
        // and GPS-frequency rows are hidden. Otherwise the first Driver supplies the URLs, then
        // the first MudEngineer. With none stored, the URL views keep their layout text.
        if (carrierList.size() > 0) {
            imageSeek.setVisibility(View.GONE);
            gpsFreqLaoyout.setVisibility(View.GONE);
            Carrier carrier = carrierList.get(0);
            mobileUri.setText(carrier.getMobileServerUrl());
            otmUri.setText(carrier.getOtmUrl());

        } else if (driverList.size() > 0) {
            Driver driver = driverList.get(0);
            mobileUri.setText(driver.getMobileServerUrl());
            otmUri.setText(driver.getOtmUrl());
        } else if (mudEngineerList.size() > 0) {
            MudEngineer mudEngineer = mudEngineerList.get(0);
            mobileUri.setText(mudEngineer.getMobileServerUrl());
            otmUri.setText(mudEngineer.getOtmUrl());
        }

        // This check is separate from the chain above. If a carrier and a driver are both stored,
        // the rows hidden for the carrier are made visible again here.
        if (driverList.size() > 0 || mudEngineerList.size() > 0) {
            imageSeek.setVisibility(View.VISIBLE);
            gpsFreqLaoyout.setVisibility(View.VISIBLE);
            // The enabled state of the frequency layout follows the stored GPS-events flag. A
            // missing flag is treated like any value other than Y.
            if (AppPreferences.getInstance(this).getString("MAP_PREFERENCE_GPS_EVENTS") != null && AppPreferences.getInstance(this).getString("MAP_PREFERENCE_GPS_EVENTS").equalsIgnoreCase("Y")) {
                gpsFreqLaoyout.setEnabled(true);
                customSeekBar.mSeekBar.setEnabled(true);
            } else {
                gpsFreqLaoyout.setEnabled(false);
                customSeekBar.mSeekBar.setEnabled(true);
            }
            final TextView textView = findViewById(R.id.value_tv);
            SeekBar seekBar = findViewById(R.id.imageQualityValueSeekBar);
            // Tints both the track and the thumb of the image-quality bar with the same pale grey.
            seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.galvirix_pale_grey), PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(getResources().getColor(R.color.galvirix_pale_grey), PorterDuff.Mode.SRC_IN);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label always shows the current progress, but 0 is never stored, so
                    // moving the bar to 0 leaves the last non-zero percentage in preferences.
                    textView.setText(String.valueOf(progress));
                    if (progress == 0) {
                        textView.setText(String.valueOf(progress));
                    }

                    if (progress != 0) {
                        AppPreferences.getInstance(SettingsActivityDriver.this).store("IMAGE_COMPRESSION_PERCENTAGE", progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Setting the saved value on the bar can fire onProgressChanged above, which writes
            // the same value back unless it is 0.
            int progressValue = AppPreferences.getInstance(this).getInt("IMAGE_COMPRESSION_PERCENTAGE");
            seekBar.setProgress(progressValue);

            // Finds the step whose unit equals the stored string, ignoring case. If several steps
            // match, the last one wins; if none match, the bar stays where CustomSeekBar put it.
            String freq = AppPreferences.getInstance(this).getString("GPS_FREQUENCY");
            if (freq != null) {
                for (int i = 0; i < locationCaptureFrequencyModels.size(); i++) {
                    if (freq.equalsIgnoreCase(locationCaptureFrequencyModels.get(i).getFrequencyUnit()))
                        customSeekBar.mSeekBar.setProgress(i);
                }
            }
        }

        // Logout rules depend on USER_TYPE. A CARRIER with a CURRENT shipment gets a warning
        // dialog whose positive button logs out without a second confirmation; without such a
        // shipment, the carrier gets the normal confirmation. Other users are stopped by a toast
        // if a shipment is CURRENT or any ServerEvent row is still stored, and only otherwise
        // reach the confirmation.
        findViewById(R.id.button_logout).setOnClickListener(view -> {
            if (AppPreferences.getInstance(this).getString("USER_TYPE").equalsIgnoreCase("CARRIER")) {
                List<Shipment> shipmentList = Shipment.find(Shipment.class, "status=?", "CURRENT");
                if (shipmentList.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivityDriver.this);
                    builder.setMessage(getResources().getString(R.string.msg_current_shipment_exits));

                    builder.setTitle(getResources().getString(R.string.title_warning));
                    builder.setPositiveButton(getResources().getString(R.string.logout), (di, which) -> {
                        logout();
                    }).setNegativeButton(getResources().getString(R.string.cancel), null);
                    builder.show();

                } else {
                    logoutValidation();
                }
            } else {
                List<Shipment> shipmentList = Shipment.find(Shipment.class, "status=?", "CURRENT");
                if (shipmentList.size() > 0) {
                    Toast.makeText(SettingsActivityDriver.this, getResources().getString(R.string.msg_currently_on_shipment), Toast.LENGTH_SHORT).show();
                } else if (((List<ServerEvent>) ServerEvent.listAll(ServerEvent.class)).size() > 0) {
                    Toast.makeText(SettingsActivityDriver.this, getResources().getString(R.string.warning_data_pending), Toast.LENGTH_SHORT).show();
                } else {
                    logoutValidation();
                }
            }
        });

        Spinner lang = findViewById(R.id.lang_value);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.lang_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lang.setAdapter(adapter);

        // Maps the stored language code to a spinner position, so these positions must follow the
        // order of lang_array. A code that matches no case leaves the selection untouched.
        switch (SessionManager.getInstance(this).getSelectedLang()) {
            case "en":
                lang.setSelection(0);
                break;
            case "hi":
                lang.setSelection(1);
                break;
            case "ba":
                lang.setSelection(2);
                break;
            case "ar":
                lang.setSelection(3);
                break;
            case "dt":
                lang.setSelection(4);
                break;
            case "gm":
                lang.setSelection(5);
                break;
        }

        // One object serves as both touch and selection listener. onTouch returns false, so
        // touches are not consumed and the spinner still opens normally.
        SpinnerInteractionListener spinnerInteractionListener = new SpinnerInteractionListener();
        lang.setOnTouchListener(spinnerInteractionListener);
        lang.setOnItemSelectedListener(spinnerInteractionListener);

        // Shows the stored frequency even for carriers, whose frequency row is hidden.
        if (AppPreferences.getInstance(this).getString("GPS_FREQUENCY") != null)
            gpsFrequency.setText(AppPreferences.getInstance(this).getString("GPS_FREQUENCY") + " " + getResources().getString(R.string.secands));

        // A stored GOOGLE selects Google. Any other stored value selects HERE. With nothing
        // stored, GOOGLE is written as the default first and then selected.
        if (AppPreferences.getInstance(this).getString("MAP_PREFERENCE_MAP_SERVICE") != null && AppPreferences.getInstance(SettingsActivityDriver.this).getString("MAP_PREFERENCE_MAP_SERVICE").equalsIgnoreCase("GOOGLE")) {
            googleSelection();
        } else if (AppPreferences.getInstance(this).getString("MAP_PREFERENCE_MAP_SERVICE") != null) {
            hereMapSelection();
        } else {
            AppPreferences.getInstance(SettingsActivityDriver.this).store("MAP_PREFERENCE_MAP_SERVICE", "GOOGLE");
            googleSelection();
        }
        googleMap.setOnClickListener(view -> googleSelection());
        hereMap.setOnClickListener(view -> hereMapSelection());

    }

    /**
     * Asks for confirmation before logging out. Yes calls logout() and then dismisses the dialog;
     * No closes the dialog and does nothing else.
     */
    private void logoutValidation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivityDriver.this);
        builder.setMessage(getResources().getString(R.string.msg_logout_confirmation)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), null);
        builder.show();
    }

    /**
     * Copies the first GOOGLE Maps row's threshold, as an int, into GPS_EVENT_STORAGE_THRESHOLD,
     * and its GPS flag into MAP_PREFERENCE_GPS_EVENTS as Y or N. With no such row, those keys and
     * the Google label's background keep their old values, but the service key and both labels'
     * text colours still switch.
     */
    private void googleSelection() {
        List<Maps> mapsList = Maps.find(Maps.class, "map_name=?", "GOOGLE");
        if (mapsList.size() > 0) {
            Maps maps = mapsList.get(0);
            AppPreferences.getInstance(SettingsActivityDriver.this).store("GPS_EVENT_STORAGE_THRESHOLD", maps.getThreshHoldValue().intValue());
            if (maps.getGPSEnabled()) {
                AppPreferences.getInstance(SettingsActivityDriver.this).store("MAP_PREFERENCE_GPS_EVENTS", "Y");
                customSeekBar.mSeekBar.setEnabled(true);
                // The frequency layout gets its drawable background only when GPS events are
                // enabled. The N branch leaves the background unchanged.
                gpsFreqLaoyout.setBackground(getResources().getDrawable(R.drawable.layout_commen));
            } else {
                AppPreferences.getInstance(SettingsActivityDriver.this).store("MAP_PREFERENCE_GPS_EVENTS", "N");
                customSeekBar.mSeekBar.setEnabled(true);
            }

            googleMap.setBackgroundColor(getResources().getColor(R.color.galvirix_pale_grey));
        }
        AppPreferences.getInstance(SettingsActivityDriver.this).store("MAP_PREFERENCE_MAP_SERVICE", "GOOGLE");
        googleMap.setTextColor(getResources().getColor(R.color.whiteBackground));
        hereMap.setBackgroundColor(getResources().getColor(R.color.whiteBackground));
        hereMap.setTextColor(getResources().getColor(R.color.textColorBlack));
    }

    /**
     * With no HERE row in Maps, the threshold and GPS-events flag keep their previous values,
     * but HERE is still stored as the service and the text colours still switch.
     */
    private void hereMapSelection() {
        List<Maps> mapsList = Maps.find(Maps.class, "map_name=?", "HERE");
        AppPreferences.getInstance(SettingsActivityDriver.this).store("MAP_PREFERENCE_MAP_SERVICE", "HERE");
        if (mapsList.size() > 0) {
            Maps maps = mapsList.get(0);
            AppPreferences.getInstance(SettingsActivityDriver.this).store("GPS_EVENT_STORAGE_THRESHOLD", maps.getThreshHoldValue().intValue());
            if (maps.getGPSEnabled()) {
                AppPreferences.getInstance(SettingsActivityDriver.this).store("MAP_PREFERENCE_GPS_EVENTS", "Y");
                customSeekBar.mSeekBar.setEnabled(true);
                gpsFreqLaoyout.setBackground(getResources().getDrawable(R.drawable.layout_commen));
            } else {
                AppPreferences.getInstance(SettingsActivityDriver.this).store("MAP_PREFERENCE_GPS_EVENTS", "N");
                customSeekBar.mSeekBar.setEnabled(true);
            }
        }
        // Unlike googleSelection, this sets the HERE label's background whether or not a HERE row
        // was found.
        hereMap.setBackgroundColor(getResources().getColor(R.color.galvirix_pale_grey));
        hereMap.setTextColor(getResources().getColor(R.color.whiteBackground));
        googleMap.setBackgroundColor(getResources().getColor(R.color.whiteBackground));
        googleMap.setTextColor(getResources().getColor(R.color.textColorBlack));
    }

    /**
     * Builds a Locale from the code, passed unchanged, makes it the JVM default, and writes it
     * into the current Resources configuration. It then calls onConfigurationChanged directly with
     * that configuration.
     */
    public void changeLang(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
        onConfigurationChanged(conf);
    }

    @Override
    public void onBackPressed() {
        // Returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP. If MainActivity is already in the
        // task, the activities above it, this one included, are cleared; this method does not call
        // finish() itself.
        Intent intent = new Intent(SettingsActivityDriver.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returns true so the menu is shown with whatever the superclass added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home_screen item and the toolbar Up button behave the same: both go to MainActivity
        // with clear-top and finish this screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        switch (item.getItemId()) {
            case R.id.home_screen:
                startActivity(intent);
                finish();
                return true;

            case android.R.id.home:
                startActivity(intent);
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Acts only for DRIVER or NON_FLEET_DRIVER users who have a CURRENT shipment and while
     * LOCATION_SERVICE_START is set. It resets IS_IN to false. If GPS events are Y, it stops and
     * restarts AppLocationService; otherwise it sends the track details to the server and stops
     * the service.
     */
    private void startService() {
        if (AppPreferences.getInstance(this).getString("USER_TYPE").equalsIgnoreCase("DRIVER") || AppPreferences.getInstance(this).getString("USER_TYPE").equalsIgnoreCase("NON_FLEET_DRIVER")) {
            List<Shipment> shipmentList = Shipment.find(Shipment.class, "status=?", "CURRENT");
            if (shipmentList.size() > 0) {
                if (AppPreferences.LOCATION_SERVICE_START) {
                    AppPreferences.getInstance(this).store("IS_IN", false);
                    Intent intent = new Intent(SettingsActivityDriver.this, AppLocationService.class);
                    if (AppPreferences.getInstance(this).getString("MAP_PREFERENCE_GPS_EVENTS") != null && AppPreferences.getInstance(this).getString("MAP_PREFERENCE_GPS_EVENTS").equalsIgnoreCase("Y")) {
                        stopService(intent);     //To kill the service if already running.
                        startService(intent);
                    } else {
                        CommonFunctions.getInstance(this).sendTrackDetailsToServer();
                        stopService(intent);   //To kill the service if already running.
                    }
                }
            }
        }
    }

    /**
     * Maps the selected item's display text, ignoring case, to a language code, stores that code
     * through SessionManager and applies it with changeLang. Text that matches no branch changes
     * nothing. The codes used here must match the ones in the switch in onCreate, or the saved
     * language will not reselect its entry.
     */
    private class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {


        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            String selectedItem = adapterView.getItemAtPosition(i).toString();

            if (selectedItem.equalsIgnoreCase("Hindi")) {
                SessionManager.getInstance(SettingsActivityDriver.this).setSelectedLang("hi");
                changeLang("hi");
            } else if (selectedItem.equalsIgnoreCase("English")) {
                SessionManager.getInstance(SettingsActivityDriver.this).setSelectedLang("en");
                changeLang("en");
            } else if (selectedItem.equalsIgnoreCase("Arabic")) {
                SessionManager.getInstance(SettingsActivityDriver.this).setSelectedLang("ar");
                changeLang("ar");
            } else if (selectedItem.equalsIgnoreCase("Bahasa")) {
                SessionManager.getInstance(SettingsActivityDriver.this).setSelectedLang("ba");
                changeLang("ba");
            } else if (selectedItem.equalsIgnoreCase("Dutch")) {
                SessionManager.getInstance(SettingsActivityDriver.this).setSelectedLang("dt");
                changeLang("dt");
            } else if (selectedItem.equalsIgnoreCase("German")) {
                SessionManager.getInstance(SettingsActivityDriver.this).setSelectedLang("gm");
                changeLang("gm");
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
