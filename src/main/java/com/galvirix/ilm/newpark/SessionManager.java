/*
 * Gathers shared helpers: a lazily created singleton that wraps the "LoginPref" preferences for
 * language, domain and truck number, plus static checks for connectivity and runtime permissions.
 * saveEvent and saveImageEvent build ServerEvent and ServerImageEvent records stamped with the
 * current time and call save on them. logout deletes those records and the other model tables,
 * then wipes the "INSP_PREF" preferences. The remaining instance methods turn second counts and
 * date strings into display text using English-locale SimpleDateFormat patterns.
 */
package com.galvirix.ilm.newpark;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.PowerUnit;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;
import com.galvirix.ilm.newpark.models.Shipment;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SessionManager {

    private static final String PREF_NAME = "LoginPref";
    private static final String SELECTED_LANG = "en";
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 100;
    /**
     * Created once by getInstance; later calls that pass another Context get the same object back,
     * and the first Context is kept in mContext.
     */
    private static SessionManager instance;
    private static Context mContext;
    /**
     * Shared by every saveImageEvent call; SimpleDateFormat keeps internal state, so these calls
     * must not run on several threads at once.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
            Locale.ENGLISH);
    private SharedPreferences pref;

    private SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, 0); // 0 - for private
        // mode
    }

    public static SessionManager getInstance(Context context) {

        // There is no synchronization, so the check-then-create yields a single instance only when
        // it is called from one thread at a time.
        if (instance == null) {
            instance = new SessionManager(context);
            mContext = context;
        }
        return instance;
    }

    public static boolean isOnline(Context context) {
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only Wi-Fi and mobile networks count as online; a null active network, any other
            // network type or a null context returns false.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return true;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return true;
            }
            return false;
        }
        return false;
    }

    public static boolean checkLocationPermission(Activity context, String permission) {
        // Returns true only when the permission is already granted; otherwise it starts the system
        // request with code 100 and returns false, so the caller has to check again after the
        // permission result arrives.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                    permission)) {
                ActivityCompat.requestPermissions(context,
                        new String[]{permission},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(context,
                        new String[]{permission},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    public static void saveEvent(JSONObject body, String url, String idCode, Context context, String event) {
        // The context argument is not used; event and idCode are reordered to fit the
        // four-argument overload's order (service, event, idForRef).
        saveEvent(body, url, event, idCode);
    }

    /**
     * @param body     - Payload of the event
     * @param service  - which web service
     * @param event    - event name
     * @param idForRef - id for future reference
     */
    public static void saveEvent(JSONObject body, String service, String event, String idForRef) {
        ServerEvent serverEvent = new ServerEvent();
        Calendar c = Calendar.getInstance();
        serverEvent.setShipmentId(idForRef);
        serverEvent.setEventName(event);
        // Stored as epoch milliseconds, unlike saveImageEvent, which stores the time as formatted
        // text.
        serverEvent.setTimeOfEvent(c.getTimeInMillis());
        serverEvent.setStatus(true);
        // A null body throws NullPointerException here, before anything is saved.
        serverEvent.setBody(body.toString());
        serverEvent.setUrl(service);
        serverEvent.save();

        TLog.e("SessionManager", "serverEvent" + serverEvent);
    }

    public static void saveImageEvent(String body, String imagePath, String service, String event, String idForRef) {

        ServerImageEvent serverEvent = new ServerImageEvent();
        Calendar c = Calendar.getInstance();
        serverEvent.setEventName(event);
        serverEvent.setShipmentId(idForRef);
        // The time is stored as "yyyy/MM/dd HH:mm:ss" text in the device time zone, using the
        // shared dateFormat.
        serverEvent.setTimeOfEvent(dateFormat.format(c.getTime()));
        serverEvent.setStatus(true);
        serverEvent.setImage(imagePath);
        // The body is set to empty first so the record still saves with an empty body if encoding
        // fails; on success it holds unwrapped Base64, e.g. "hi" becomes "aGk=".
        serverEvent.setBody("");
        try {
            serverEvent.setBody(
                    Base64.encodeToString(body.getBytes("UTF-8"), Base64.NO_WRAP)
                            .trim());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        TLog.d("SessionManager", "iamge body of image" + serverEvent.getBody());
        serverEvent.setUrl(service);
        serverEvent.save();
    }

    public String getSelectedLang() {
        // Returns "en" until setSelectedLang has stored a value.
        return pref.getString(SELECTED_LANG, "en");
    }

    public void setSelectedLang(String lang) {
        pref.edit().putString(SELECTED_LANG, lang).apply();
    }

    /**
     * Returns the text "true" or "false", not a boolean; Driver records are checked first, and
     * Carrier records are read only when there are none.
     */
    public String isLoggedIn() {
        List<Driver> driverUser = Driver.listAll(Driver.class);
        if (driverUser.size() > 0)
            return "true";
        else {
            List<Carrier> carriers = Carrier.listAll(Carrier.class);
            if (carriers.size() > 0)
                return "true";
            else
                return "false";
        }
    }

    public String getUserDomain() {
        return pref.getString("DOMAIN", "");
    }

    void setUserDomain(String domain) {
        pref.edit().putString("DOMAIN", domain).apply();
    }

    public String getTruckNumber() {
        return pref.getString("TRUCK_NO", "");
    }

    void setTruckNumber(String truckNumber) {
        pref.edit().putString("TRUCK_NO", truckNumber).apply();
    }

    /**
     * Uses the same request flow as checkLocationPermission, but for the camera; the context must
     * be an Activity, or the cast throws ClassCastException whenever the permission is not yet
     * granted.
     */
    public boolean hasPermissionInManifest(Context context) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // getting the activity from the context
            Activity mActivity = (Activity) context;

            //And finally ask for the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            } else {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    public void logout() {
        // Once the Driver and Carrier tables are emptied, isLoggedIn returns "false".
        Driver.deleteAll(Driver.class);
        Carrier.deleteAll(Carrier.class);
        PowerUnit.deleteAll(PowerUnit.class);
        ServerEvent.deleteAll(ServerEvent.class);
        ServerImageEvent.deleteAll(ServerImageEvent.class);
        Shipment.deleteAll(Shipment.class);
        SharedPreferences preferences = mContext.getSharedPreferences("INSP_PREF", Context.MODE_PRIVATE);
        // The false flag is written and then the whole file is cleared, so afterwards IS_LOGGED_IN
        // and both server URLs are absent and reads fall back to their defaults.
        preferences.edit().putBoolean("IS_LOGGED_IN", false).apply();
        preferences.edit().clear().apply();
    }

    public Class getMap(Context context) {
        String maptype = AppPreferences.getInstance(context).getString("MAP_PREFERENCE_MAP_SERVICE");

        // A case-insensitive match on the stored preference picks the first activity; any other
        // stored value selects the second one.
        if (maptype.equalsIgnoreCase("GOOGLE"))
            return AllLocationsOnMapActivity.class;
        else
            return AllLocationsOnHereMapActivity.class;
    }

    public String getDate(Long milliSeconds) {
        // The argument is multiplied by 1000, so it is read as seconds since the epoch: 1700000000
        // becomes 1700000000000 ms, which is formatted in the device time zone; a null argument
        // throws on unboxing.
        java.util.Date time = new java.util.Date((milliSeconds) * 1000L);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        String date = simpleDateFormat.format(time);
        return date;
    }

    public String getTime(Long milliSeconds) {
        java.util.Date time = new java.util.Date((milliSeconds) * 1000L);
        // Scaled from seconds the same way as getDate; the result starts with a space, e.g. "
        // 02:30 PM".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" hh:mm a", Locale.ENGLISH);
        String date = simpleDateFormat.format(time);
        return date;
    }

    public String convertStringToTimeInMillis(String time) {
        String dateTemp = time;
        // The input is parsed with the 12-hour hh field; the method returns date text that ends in
        // a trailing space, not milliseconds, and an unparseable string gives "".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S", Locale.ENGLISH);
        try {
            Date date = (Date) formatter.parse(dateTemp);
            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMM yyyy ", Locale.ENGLISH);
            String finalDate = newFormat.format(date);
            return finalDate;
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String changeDateFormat(String time) {
        String dateTemp = time;
        // Takes a 24-hour input such as "yyyy-MM-dd HH:mm:ss.S", and the output also includes the
        // 12-hour time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
        try {
            Date date = (Date) formatter.parse(dateTemp);
            // An input time of 14:05 comes out as "02:05 PM" after the day, the month abbreviation
            // and the year.
            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);
            String finalDate = newFormat.format(date);
            return finalDate;
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }
}
