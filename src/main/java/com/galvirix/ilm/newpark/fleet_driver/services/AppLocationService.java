/*
 * Runs in the background and repeatedly gets the device location, and for mud-engineer users it
 * also refreshes shipment ETAs. A main-thread Handler re-posts mTask every GPS_FREQUENCY seconds.
 * mTask calls getLocation, which fetches a fix off the main thread through LocationAsync and
 * passes it to saveLocation. For NON_FLEET_DRIVER users, saveLocation calls trackDetails, which
 * stores the fix, posts it to the server and records failed posts as ServerEvent rows. EtaTask
 * re-posts itself every ETA_FREQUENCY seconds and calls loadShipmentsEta, which writes server ETAs
 * into OrderReleaseLine rows. onDestroy removes both pending runnables.
 */
package com.galvirix.ilm.newpark.fleet_driver.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.galvirix.ilm.newpark.AppPreferences;
import com.galvirix.ilm.newpark.CommonFunctions;
import com.galvirix.ilm.newpark.DialogActivity;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.GPS;
import com.galvirix.ilm.newpark.models.MudEngineer;
import com.galvirix.ilm.newpark.models.OrderReleaseLine;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.Shipment;
import com.galvirix.ilm.newpark.utilities.TLocationManager;
import com.orm.query.Select;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Timer;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLocationService extends Service {

    /**
     * Created with the service on the main thread, so mTask, EtaTask and the network callbacks
     * they trigger all run on the main looper.
     */
    private final Handler mHandler = new Handler();
    private Context context;
    /**
     * The timer is static, so all instances share one Timer, and it is cancelled in both
     * onTaskRemoved and onDestroy. Per java.util.Timer rules, a cancelled Timer cannot schedule
     * tasks again.
     */
    private static Timer timer = new Timer();
    private SharedPreferences preferences;
    protected LocationManager locationManager;
    /**
     * Holds the last stored fix. It is replaced only when a new fix lies at least 10 m away from
     * it.
     */
    private Location prevLocation;
    private TLocationManager tLocationManager;
    /**
     * Holds the receiver from the most recent getLocation call. LocationAsync results are routed
     * through this field when they arrive.
     */
    private LocationReceiver receiver1=null;
    /**
     * Receiver passed on each timer tick; it hands every location this service obtains to
     * saveLocation.
     */
    LocationReceiver locationReceiver=location -> {
        saveLocation(location,this);
    };


    /**
     * Set only for MUD_ENGINEER users. loadShipmentsEta reads its URLs, auth code and domain.
     */
    private MudEngineer mudEngineer;

    public AppLocationService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind. The service is used only as a started service.
        return null;
    }

    /**
     * Runs a single location request on a worker thread and hands the result back on the main
     * thread to the given receiver.
     */
    private class LocationAsync extends AsyncTask<Void, Void, Location> {
        LocationReceiver receiver;
        LocationAsync(LocationReceiver receiver){
            this.receiver=receiver;
        }
        @Override
        protected Location doInBackground(Void... voids) {
            // getCurrentLocation runs off the main thread here, and its result may be null, which
            // saveLocation handles in its else branch.
            return tLocationManager.getCurrentLocation();
        }

        @Override
        protected void onPostExecute(Location location) {
            receiver.onLocationReceived(location);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TLog.d("AppLocationService", "Started");
        // Mode 0 is Context.MODE_PRIVATE. USER_TYPE decides both whether the ETA loop starts here
        // and whether fixes are posted in saveLocation.
        preferences = getSharedPreferences("INSP_PREF", 0);
        // Must be assigned before the ETA loop and the timer start, because mTask, EtaTask and
        // getLocation read this field when they run.
        context = this;
        if (preferences.getString("USER_TYPE", "").equalsIgnoreCase("MUD_ENGINEER")) {
            // Takes the first stored MudEngineer row. This has to happen before
            // shipmentEtaService, because that call loads ETAs at once using this field.
            mudEngineer = MudEngineer.listAll(MudEngineer.class).get(0);
            shipmentEtaService(context);
        }
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // The GPS loop's first tick comes after one full interval. No location is fetched at the
        // moment the service is created.
        startTimerService(context);
    }

    /**
     * Records a failed request as a ServerEvent row holding the JSON body, the target URL, the
     * current time in milliseconds and status true.
     */
    public static void saveEvent(JSONObject jsonObject, String mainUrl) {
        ServerEvent sEv = new ServerEvent();
        sEv.setTimeOfEvent(Calendar.getInstance().getTimeInMillis());
        sEv.setStatus(true);
        sEv.setBody(jsonObject.toString());
        sEv.setUrl(mainUrl);
        sEv.save();
    }


    public void saveLocation(Location location, Context context) {
        TLog.d("AppLocationService", "saveLocation");
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // Concatenating with "" uses Double.toString, so 12.5 becomes "12.5".
            String latitudeStr = "" + latitude;
            String longitudeStr = "" + longitude;
            // Stored in seconds, not milliseconds: a clock of 1,700,000,123,456 ms becomes
            // 1,700,000,123 s.
            Long currentTime = System.currentTimeMillis() / 1000;

            GPS gps = new GPS();
            gps.setLocationTime(currentTime);
            gps.setLatitude(latitudeStr);
            gps.setLongitude(longitudeStr);
            // A null prevLocation never counts as the same, so the first fix is always kept.
            if (!isLocationSame(prevLocation, location)) {
                this.prevLocation = location;
            }

            if (context != null) {
                this.preferences = context.getSharedPreferences("INSP_PREF", 0);
                if (this.preferences != null) {
                    // Only NON_FLEET_DRIVER users post their fixes, and this happens on every tick
                    // that returns a location.
                    if (this.preferences.getString("USER_TYPE", "").equalsIgnoreCase("NON_FLEET_DRIVER")) {
                        trackDetails(latitude, longitude);
                    }

                }
            }


            // once the stored gps list reaches the threshold, send the track details to the server
            if (context != null) {
                this.preferences = context.getSharedPreferences("INSP_PREF", 0);
                List<GPS> gpsList = GPS.listAll(GPS.class);
                int threshold = this.preferences.getInt("GPS_EVENT_STORAGE_THRESHOLD", 100);
                // GPS rows are added by trackDetails and removed only on a SUCCESS response, so
                // with the default threshold of 100 the batch send starts once 100 rows are
                // stored.
                if (gpsList.size() >= threshold) {
                    CommonFunctions.getInstance(this.context).sendTrackDetailsToServer();
                }
            }

        } else {
            Long currentTime = System.currentTimeMillis() / 1000;

            // With no fix, a record with latitude and longitude "0" is built, carrying the current
            // time in seconds.
            GPS gps = new GPS();
            gps.setLatitude("0");
            gps.setLongitude("0");
            gps.setLocationTime(currentTime);

        }
    }


    /**
     * Posts one fix for the first shipment whose status is CURRENT, attributed to the first stored
     * Driver. Nothing is sent when either is missing.
     */
    public void trackDetails(double latitude, double longitude) {

        TLog.d("AppLocationService", "trackDetails " + latitude + " longitutde " + longitude);


        Shipment shipment = null;
        if (Shipment.listAll(Shipment.class).size() > 0) {
            List<Shipment> shipmentList = Shipment.find(Shipment.class, "status=?", "CURRENT");
            if (null != shipmentList && shipmentList.size() > 0) {
                shipment = shipmentList.get(0);

            }
        }

        if (shipment != null) {


            List<Driver> driverList = Driver.listAll(Driver.class);
            if (driverList.size() > 0) {
                Driver driver = driverList.get(0);
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject obj = new JSONObject();
                try {


                    obj.put("shipment_id", shipment.getShipmentId());
                    obj.put("lat", latitude + "");
                    obj.put("lon", longitude + "");
                    // The time zone is sent as an ID string, for example "America/Chicago", so the
                    // server can read insert_time, which is in local time.
                    obj.put("timeZone", SimpleTimeZone.getDefault().getID());
                    obj.put("insert_user", driver.getUserName());
                    obj.put("insert_user_role", driver.getRole());
                    // insert_time has 14 digits, year through seconds, with no separators.
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    Date now = Calendar.getInstance().getTime();
                    String strDate = sdfDate.format(now);
                    obj.put("insert_time", strDate);
                    GPS gps = new GPS();
                    gps.setTrackJson(obj.toString());
                    // The fix is stored as a GPS row before the network call, so rows accumulate
                    // across failed posts until a success clears them.
                    gps.save();

                    jsonArray.put(obj);

                    JSONObject geoObject = new JSONObject();
                    // The body takes the form {"Track":{"GeoLoc":[{shipment_id, lat, lon,
                    // timeZone, insert_user, insert_user_role, insert_time}]}}, always with
                    // exactly one GeoLoc entry.
                    geoObject.put("GeoLoc", jsonArray);
                    jsonObject.put("Track", geoObject);

                } catch (
                        JSONException ex)

                {
                    ex.printStackTrace();
                }


                String mainUrl = driver.getMobileServerUrl() + "/otm/deviceTrack";

                String auth = "";
                String otmUrl = "";

                // The OTM URL and auth code go as form params next to JSON, and both fall back to
                // "" when there is no Driver row.
                if (Driver.listAll(Driver.class) != null && Driver.listAll(Driver.class).size() > 0) {
                    Driver driverU = Driver.listAll(Driver.class).get(0);
                    auth = driverU.getOtmAuthCode64();
                    otmUrl = driverU.getOtmUrl();
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("otm_url", otmUrl + "");
                params.put("otm_auth", auth);

                params.put("JSON", jsonObject.toString());
                TLog.e("params", "params" + params.get("JSON"));
                CommonFunctions.printData(params.get("JSON"));
                TSNetworkHandler.getInstance(this).getResponse(mainUrl, params, TSNetworkHandler.TYPE_POST, new TSNetworkHandler.ResponseHandler() {
                    @Override
                    public void handleResponse(TSNetworkHandler.TSResponse tsResponse) {
                        if (tsResponse.status == 100) {
                            try {
                                JSONObject jsonObjectResponse = new JSONObject(tsResponse.response);
                                String response = jsonObjectResponse.getJSONObject("Track").getString("TrackResponse");
                                // Success deletes every stored GPS row, including rows queued by
                                // earlier ticks, and not only this fix.
                                if (response.equalsIgnoreCase("SUCCESS")) {
                                    GPS.deleteAll(GPS.class);
                                } else {
                                    // Any other TrackResponse value, or a reply that does not
                                    // parse, saves the request body and URL as a ServerEvent.
                                    saveEvent(jsonObject, mainUrl);


                                }

                                TLog.e("GPS123", "params" + tsResponse.response);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                saveEvent(jsonObject, mainUrl);
                            }
                        } else if (tsResponse.status == -100) {
                            TLog.e("failure123", "params" + tsResponse.response);
                            saveEvent(jsonObject, mainUrl);

                        }
                    }
                });
            }
        }
    }


    /**
     * Uses the haversine distance on a 6371 km sphere. For example, two points 0.0001° of latitude
     * apart are about 0.0111 km apart, which is not below 0.01, so they count as different.
     */
    private boolean isLocationSame(Location prevLocation, Location current) {
        boolean locationSame = false;
        if (prevLocation != null) {
            double currentLatitude, currentLongitude;
            currentLatitude = current.getLatitude();
            currentLongitude = current.getLongitude();
            double R = 6371; // earth radius in km
            double dLat = Math.toRadians(prevLocation.getLatitude() - currentLatitude);
            double dLon = Math.toRadians(prevLocation.getLongitude() - currentLongitude);
            double a =
                    Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                            Math.cos(Math.toRadians(prevLocation.getLatitude())) * Math.cos(Math.toRadians(currentLatitude)) *
                                    Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double distance = R * c;

            // 0.01 km equals 10 m. Movement under 10 m counts as the same place.
            if (distance < 0.01) {
                locationSame = true;
            }
        }


        return locationSame;
    }

    public void getLocation(LocationReceiver receiver) {
        tLocationManager = TLocationManager.getInstance(context);
        // When location services are off, DialogActivity is started and no fix is requested on
        // this tick. The next tick checks again.
        if (!tLocationManager.isLocationOn()) {
            Intent intent = new Intent(this, DialogActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Service
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            this.receiver1=receiver;
            // The lambda reads receiver1 when the result arrives rather than when the task is
            // created, so the result goes to whichever receiver the latest call stored.
            LocationAsync locationASync = new LocationAsync(x -> {
               receiver1.onLocationReceived(x);
            });
            locationASync.execute();
        }

    }


    /**
     * Has a single abstract method, so callers pass lambdas, as locationReceiver does.
     */
    public interface LocationReceiver {
        void onLocationReceived(Location x);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        timer.cancel();
    }

    private void startTimerService(Context context) {
        // GPS_FREQUENCY is in seconds. A missing or unparseable value falls back to 15, and for
        // example "30" gives a delay of 30000 ms.
        String GPS_Frequency = AppPreferences.getInstance(context).getString("GPS_FREQUENCY");
        int frequency = 15;
        if (GPS_Frequency != null) {
            try {
                frequency = Integer.parseInt(GPS_Frequency);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHandler.postDelayed(mTask, frequency * 1000);
    }

    /**
     * Runnable which determine to pull tracking details
     */
    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            // The location request starts before the next tick is scheduled. Its result arrives
            // asynchronously through LocationAsync.
            getLocation(locationReceiver);
            String GPS_Frequency = AppPreferences.getInstance(context).getString("GPS_FREQUENCY");
            // An unset GPS_FREQUENCY stops rescheduling, which ends the location loop until the
            // service is created again.
            if (GPS_Frequency != null) {
                int frequency = 15;
                try {
                    frequency = Integer.parseInt(GPS_Frequency);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                mHandler.postDelayed(this, frequency * 1000);
            }
        }
    };


    private void shipmentEtaService(Context context) {
        // ETA_FREQUENCY is in seconds with a default of 900, which is 15 minutes. For example,
        // "600" gives a delay of 600000 ms.
        String etaFrequency = AppPreferences.getInstance(context).getString("ETA_FREQUENCY");
        int frequency = 900;
        if (etaFrequency != null) {
            try {
                frequency = Integer.parseInt(etaFrequency);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loads ETAs once right away, unlike the GPS loop, whose first run waits one interval.
        loadShipmentsEta();

        mHandler.postDelayed(EtaTask, frequency * 1000);
    }

    /**
     * Runnable which determine to shipments ETA
     */
    private final Runnable EtaTask = new Runnable() {
        @Override
        public void run() {
            // Same rule as mTask: an unset ETA_FREQUENCY ends the loop, and a value that does not
            // parse falls back to the default.
            String etaFrequency = AppPreferences.getInstance(context).getString("ETA_FREQUENCY");
            if (etaFrequency != null) {
                int frequency = 900;
                try {
                    frequency = Integer.parseInt(etaFrequency);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The next tick is scheduled before loading, so the interval is measured from the
                // start of each tick.
                mHandler.postDelayed(this, frequency * 1000);
                loadShipmentsEta();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removing both runnables stops further ticks from running against a destroyed service.
        timer.cancel();
        mHandler.removeCallbacks(mTask);
        mHandler.removeCallbacks(EtaTask);
        super.onDestroy();
    }

    public void loadShipmentsEta() {
        HashMap<String, String> params = new HashMap<>();
        params.put("otm_url", mudEngineer.getOtmUrl());
        params.put("otm_auth", mudEngineer.getOtmAuthCode64());
        try {
            // Grouping by Shipment_id yields one row per shipment, so each shipment id is sent
            // once.
            List<OrderReleaseLine> totalOrdersList = Select.from(OrderReleaseLine.class).groupBy("Shipment_id").list();
            Log.e("AppLocationService", "totalOrdersList" + totalOrdersList);
            JSONArray shipmentArray = new JSONArray();
            for (int i = 0; i < totalOrdersList.size(); i++) {
                OrderReleaseLine orderReleaseLine = totalOrdersList.get(i);
                // Shipment GIDs are qualified with the engineer's domain, so domain "ABC" and
                // shipment "123" give "ABC.123".
                String shipmentGid = mudEngineer.getDomain() + "." + orderReleaseLine.getShipmentId();
                shipmentArray = shipmentArray.put(shipmentGid);
            }
            JSONObject shipmentObject = new JSONObject();
            shipmentObject.put("LOCATION_ID", mudEngineer.getDomain() + "." + AppPreferences.getInstance(getApplicationContext()).getString("SELECTED_LOCATION_XID"));
            shipmentObject.put("SHIPMENTS", shipmentArray);
            params.put("JSON", String.valueOf(shipmentObject));

            TSNetworkHandler.getInstance(context).getResponse(mudEngineer.getMobileServerUrl() + "/otm/getShipmentsETA", params, TSNetworkHandler.TYPE_POST, response -> {
                if (response.status == 100) {
                    try {
                        if (response.response != null && response.response.length() > 0) {
                            JSONArray shipmentETAJsonArray = new JSONArray();
                            JSONObject responseETAObject = new JSONObject(response.response);
                            // SHIPMENTS_ETA may come back as an array or as a single object. A
                            // lone object is wrapped in an array so the loop below handles both
                            // forms.
                            if (((responseETAObject.getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET").get("SHIPMENTS_ETA")) instanceof JSONArray)) {
                                shipmentETAJsonArray = responseETAObject.getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET").getJSONArray("SHIPMENTS_ETA");
                            } else if (responseETAObject.getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET").get("SHIPMENTS_ETA") instanceof JSONObject) {
                                shipmentETAJsonArray.put(responseETAObject.getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET").getJSONObject("SHIPMENTS_ETA"));
                            }
                            for (int j = 0; j < shipmentETAJsonArray.length(); j++) {
                                JSONObject shipmentEtaObject = shipmentETAJsonArray.getJSONObject(j);
                                if ((shipmentEtaObject.has("SHIPMENT_GID")) && (shipmentEtaObject.getString("SHIPMENT_GID") != null)) {
                                    // Removes the "domain." text from the GID to get back the
                                    // local shipment id used when the request was built.
                                    List<OrderReleaseLine> orderReleaseLineWithShipmentID = OrderReleaseLine.find(OrderReleaseLine.class, "shipment_id=?", shipmentEtaObject.getString("SHIPMENT_GID").replace(mudEngineer.getDomain() + ".", ""));
                                    if (orderReleaseLineWithShipmentID.size() > 0) {
                                        // Only the first OrderReleaseLine of a shipment receives
                                        // the ETA, location GID and stop number.
                                        OrderReleaseLine orderReleaseLine = orderReleaseLineWithShipmentID.get(0);
                                        orderReleaseLine.setEstimatedArrival(CommonFunctions.getInstance(getApplicationContext()).checkJson("ESTIMATED_ARRIVAL", shipmentEtaObject));
                                        orderReleaseLine.setLocationGid(CommonFunctions.getInstance(getApplicationContext()).checkJson("LOCATION_GID", shipmentEtaObject));
                                        // Integer.valueOf throws on a non-numeric STOP_NUM. The
                                        // catch below then ends processing of any remaining
                                        // entries.
                                        orderReleaseLine.setStopNumber(Integer.valueOf(CommonFunctions.getInstance(getApplicationContext()).checkJson("STOP_NUM", shipmentEtaObject)));
                                        orderReleaseLine.save();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.status == -100) {
                    // Status -100 shows the internet_error toast. The stored ETAs stay as they are
                    // until a later tick.
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
