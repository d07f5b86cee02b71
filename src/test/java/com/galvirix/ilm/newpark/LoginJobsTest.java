/*
 * Robolectric tests of the login screen for each role, covering the role dialog and how it
 * reshapes the form. They sign in as a driver, a non-fleet driver by user name or by truck number,
 * a carrier and a mud engineer, checking what each stores in INSP_PREF, LoginPref and the model
 * tables. Other tests set the server addresses by QR scan or by hand, switch the language, share
 * the log file, check the toolbar status icons, and check the crash handler that writes to that
 * log. Private helpers read back views, field errors, icons and preferences. Most sign-in tests
 * refuse a wrong password before succeeding, so each login is shown both rejecting and accepting.
 */
package com.galvirix.ilm.newpark;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvirix.ilm.newpark.carrier.activities.CarrierActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.DriverHomeActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.ToolbarCaptureActivity;
import com.galvirix.ilm.newpark.fleet_driver.fragments.RoleFragment;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.MudEngineer;
import com.galvirix.ilm.newpark.models.PowerUnit;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.mud_engineer.activities.MudEngineerActivity;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.NonFleetDriverHomeActivity;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen and the jobs all roles share there: the role, the five logins, the server addresses, the language, sharing the log, the status icons and the crash log. */
public class LoginJobsTest extends AppTestBase {
    /** Waits until login closes and returns the home MainActivity then routes to. */
    private String home(LoginActivity login) {
        // routedHome yields an Intent, and only its component class name is compared with the
        // expected home activity.
        return routedHome(login).getComponent().getClassName();
    }

    /** Signs in with a wrong password (refused), then with the right one; returns the home MainActivity routes to. */
    private String signInAfterWrongPassword(LoginActivity login, String user, String password) {
        // A wrong password must bring up the invalid-details toast on this same screen before the
        // real attempt is made.
        signIn(login, user, "wrong");
        waitForToast(R.string.invalid_user_details);
        signIn(login, user, password);
        return home(login);
    }

    private void waitForToast(int message) {
        // Resolves the string resource and waits until the most recent toast shows that text.
        waitFor(() -> context.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Returns null when the field has no error set, so callers can assert that an error is
        // absent as well as check its text.
        return error == null ? null : error.toString();
    }

    /** The INSP_PREF keys LoginActivity writes for every role. */
    private void assertStored(String userType, String domain, String user, String password) {
        SharedPreferences insp = context.getSharedPreferences("INSP_PREF", 0);
        assertTrue(insp.getBoolean("IS_LOGGED_IN", false));
        assertEquals(userType, insp.getString("USER_TYPE", null));
        assertEquals(domain, insp.getString("DOMAIN", null));
        // AUTH_CODE must be the user and password joined by a colon, UTF-8 encoded and Base64
        // without line breaks, the form HTTP Basic credentials take; for the driver the encoded
        // input is NRCORP.DRIVER1:driver1.
        assertEquals(Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                insp.getString("AUTH_CODE", null));
    }

    private String loginPref(String key) {
        // LoginPref is a separate preferences file from INSP_PREF; null means the key was never
        // written.
        return context.getSharedPreferences("LoginPref", 0).getString(key, null);
    }

    private void assertDeviceAdded(String contactGid) {
        // Waits for exactly one addDevice request, then checks its Device object for the contact,
        // the fixed device id and the qualifier.
        waitFor(() -> server.received("addDevice").size() == 1);
        JsonObject device = server.received("addDevice").get(0).getAsJsonObject().getAsJsonObject("Device");
        assertEquals(contactGid, device.get("ContactGid").getAsString());
        assertEquals("a1b2c3d4e5f60789", device.get("DeviceId").getAsString());
        assertEquals("NRCORP.FCM", device.get("Qualifier").getAsString());
    }

    private static int iconOf(Activity activity) {
        // Reads the resource id the drawable was created from, so the role icon can be compared
        // with an R.drawable constant.
        return shadowOf(((ImageView) activity.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void roleDialogChangesFormPrefillsAndIcon() {
        // MainActivity without a login starts LoginActivity, which shows the role dialog at once;
        // the dialog cannot be cancelled, so a role must be chosen.
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
        RoleFragment roles = (RoleFragment) login.getSupportFragmentManager().findFragmentByTag("Select Role");
        assertTrue(roles.getDialog().isShowing());
        assertFalse(roles.isCancelable());
        pickRole(login, "CARRIER");
        assertEquals("CARRIER", text(login, R.id.selected_user_role));
        // Picking CARRIER prefills the user field with a prefix and hides the truck-number row.
        assertEquals("SERVPROV.EXAMPLECORP-", text(login, R.id.email));
        assertEquals(R.drawable.icon_carrier, iconOf(login));
        assertEquals(View.GONE, visibility(login, R.id.layoutTruckNumberDomain));

        // The role can be reopened by tapping the role label or, further down, from the menu;
        // idling lets the dialog show before a role is picked.
        login.findViewById(R.id.selected_user_role).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickRole(login, "NON_FLEET_DRIVER");
        assertEquals("EXAMPLECORP.", text(login, R.id.email));
        assertEquals("EXAMPLECORP", text(login, R.id.edit_text_domain_login));
        assertEquals(R.drawable.icon_driver, iconOf(login));
        // Tapping the truck-number switch swaps the user name and password block for the truck and
        // domain block.
        login.findViewById(R.id.button_truck_number_login).performClick();
        assertEquals(View.VISIBLE, visibility(login, R.id.LLTruckNumberDomain));
        assertEquals(View.GONE, visibility(login, R.id.LLUserNamePassWord));

        shadowOf(login).clickMenuItem(R.id.select_role);
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to MUD_ENGINEER resets the form to user name and password and hides both truck
        // layouts.
        pickRole(login, "MUD_ENGINEER");
        assertEquals(R.drawable.mud_engineer, iconOf(login));
        assertEquals(View.VISIBLE, visibility(login, R.id.LLUserNamePassWord));
        assertEquals(View.GONE, visibility(login, R.id.LLTruckNumberDomain));
        assertEquals(View.GONE, visibility(login, R.id.layoutTruckNumberDomain));
    }

    @Test
    public void driverLoginStoresDriverAndRegistersDevice() {
        LoginActivity login = loginScreen("DRIVER");
        // An empty password gets the required-field error on the password field.
        signIn(login, "NRCORP.DRIVER1", "");
        assertEquals(context.getString(R.string.error_field_required), error(login, R.id.password));
        assertEquals(DriverHomeActivity.class.getName(), signInAfterWrongPassword(login, "NRCORP.DRIVER1", "driver1"));
        // After login the Driver row, its power unit, the stored credentials, the domain in
        // LoginPref and a device registration are all checked.
        assertEquals("NRCORP.DRIVER1", Driver.first(Driver.class).getContactGid());
        assertEquals("TRK-101", PowerUnit.first(PowerUnit.class).getUnitID());
        assertStored("DRIVER", "NRCORP", "NRCORP.DRIVER1", "driver1");
        assertEquals("NRCORP", loginPref("DOMAIN"));
        assertDeviceAdded("NRCORP.DRIVER1");
    }

    @Test
    public void nonFleetDriverLogsInWithUserName() {
        LoginActivity login = loginScreen("NON_FLEET_DRIVER");
        assertEquals(NonFleetDriverHomeActivity.class.getName(), signInAfterWrongPassword(login, "NRCORP.NFDRIVER1", "nfdriver1"));
        Driver driver = Driver.first(Driver.class);
        assertEquals("NON_FLEET_DRIVER", driver.getRole());
        // A user-name login records loggedInWithTruck as false and, unlike the truck login below,
        // fetches a profile picture.
        assertFalse(driver.getLoggedInWithTruck());
        assertStored("NON_FLEET_DRIVER", "NRCORP", "NRCORP.NFDRIVER1", "nfdriver1");
        assertEquals("NRCORP", loginPref("DOMAIN"));
        assertDeviceAdded("NRCORP.NFDRIVER1");
        waitFor(() -> server.received("getProfilePic").size() == 1);
    }

    @Test
    public void nonFleetDriverLogsInWithTruckNumber() {
        LoginActivity login = loginScreen("NON_FLEET_DRIVER");
        login.findViewById(R.id.button_truck_number_login).performClick();
        // Signing in with an empty truck number puts the required error on that field.
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(context.getString(R.string.error_field_required), error(login, R.id.editText_truck_no_login));
        ((EditText) login.findViewById(R.id.editText_truck_no_login)).setText("TRK-201");
        login.findViewById(R.id.email_sign_in_button).performClick(); // the prefilled domain has no truck user
        waitForToast(R.string.invalid_user_details);
        ((EditText) login.findViewById(R.id.edit_text_domain_login)).setText("NRCORP");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(NonFleetDriverHomeActivity.class.getName(), home(login));
        Driver driver = Driver.first(Driver.class);
        assertTrue(driver.getLoggedInWithTruck());
        assertEquals("NRCORP.ILM_NC_USER", driver.getUserName());
        assertEquals("TRK-201", loginPref("TRUCK_NO"));
        assertStored("NON_FLEET_DRIVER", "NRCORP", "NRCORP.ILM_NC_USER", "CHANGE_ME");
        assertDeviceAdded("NRCORP.ILM_NC_USER");
        // A truck login requests no profile picture.
        assertEquals(0, server.received("getProfilePic").size());
    }

    @Test
    public void carrierLoginStoresCarrierAndItsDomain() {
        LoginActivity login = loginScreen("CARRIER");
        // An empty user name gets the required error on the email field.
        signIn(login, "", "carrier1");
        assertEquals(context.getString(R.string.error_field_required), error(login, R.id.email));
        assertEquals(CarrierActivity.class.getName(), signInAfterWrongPassword(login, "NRCORP.CARRIER1", "carrier1"));
        assertEquals("NRCORP", Carrier.first(Carrier.class).getDomain());
        assertStored("CARRIER", "NRCORP", "NRCORP.CARRIER1", "carrier1");
        assertEquals("NRCORP", loginPref("DOMAIN"));
        assertDeviceAdded("NRCORP.CARRIER1");
    }

    @Test
    public void mudEngineerLoginRegistersNoDevice() {
        LoginActivity login = loginScreen("MUD_ENGINEER");
        assertEquals(MudEngineerActivity.class.getName(), signInAfterWrongPassword(login, "NRCORP.MUDENG1", "mudeng1"));
        assertEquals("maya.ortiz@example.com", MudEngineer.first(MudEngineer.class).getEmailAddress());
        assertStored("MUD_ENGINEER", "NRCORP", "NRCORP.MUDENG1", "mudeng1");
        // A mud engineer login writes no DOMAIN to LoginPref and registers no device.
        assertNull(loginPref("DOMAIN"));
        assertEquals(0, server.received("addDevice").size());
    }

    @Test
    public void serverAddressesByQrCode() {
        // Camera and storage permissions are granted up front for the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both server addresses are removed so the login has none stored; commit writes the change
        // synchronously before the screen opens.
        context.getSharedPreferences("INSP_PREF", 0).edit().remove("MOBILE_APP_SERVER_URL").remove("OTM_SERVER_URL").commit();
        LoginActivity login = loginScreen("DRIVER");
        shadowOf(login).clickMenuItem(R.id.scan_qr_code);
        // The menu item starts the scanner for a result, using the request code the integrator
        // library uses.
        IntentForResult scanned = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scanned.requestCode);
        Intent scan = scanned.intent;
        assertEquals(ToolbarCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A scan result that is not the expected server JSON only shows the wrong-QR toast.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PU-101"));
        assertEquals(context.getString(R.string.msg_wrong_qr_code), ShadowToast.getTextOfLatestToast());

        signIn(login, "NRCORP.DRIVER1", "driver1"); // no server stored: the scanner opens
        scan = nextStarted();
        assertEquals(ToolbarCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // A valid code is JSON with a servers object holding mobility_server and otm_server; once
        // it is returned the pending login goes on, and both addresses are stored, the OTM one on
        // the Driver row.
        String code = "{\"servers\":{\"mobility_server\":\"" + serverUrl + "\",\"otm_server\":\"" + serverUrl + "/otm\"}}";
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals(DriverHomeActivity.class.getName(), home(login));
        assertEquals(serverUrl, context.getSharedPreferences("INSP_PREF", 0).getString("MOBILE_APP_SERVER_URL", null));
        assertEquals(serverUrl + "/otm", Driver.first(Driver.class).getOtmUrl());
    }

    @Test
    public void serverAddressesByHand() {
        // Same starting state as the QR test, but here the addresses are typed into
        // ScanServerURLActivity.
        context.getSharedPreferences("INSP_PREF", 0).edit().remove("MOBILE_APP_SERVER_URL").remove("OTM_SERVER_URL").commit();
        LoginActivity login = loginScreen("DRIVER");
        ((EditText) login.findViewById(R.id.email)).setText("NRCORP.DRIVER1");
        ((EditText) login.findViewById(R.id.password)).setText("driver1");
        shadowOf(login).clickMenuItem(R.id.enter_manulay_qr_code);
        Intent manual = nextStarted();
        ScanServerURLActivity urls = Robolectric.buildActivity(ScanServerURLActivity.class, manual).setup().get();
        ((EditText) urls.findViewById(R.id.mobileAppServerAddress)).setText(serverUrl);
        // Start with only the mobile address is refused: the OTM field gets the required error and
        // the screen stays open.
        urls.findViewById(R.id.button_start_app).performClick();
        assertEquals(context.getString(R.string.error_field_required), error(urls, R.id.otm_server_address));
        assertFalse(urls.isFinishing());
        ((EditText) urls.findViewById(R.id.otm_server_address)).setText(serverUrl + "/otm");
        urls.findViewById(R.id.button_start_app).performClick();
        assertTrue(urls.isFinishing());
        // The result ScanServerURLActivity set is passed to the login screen with receiveResult,
        // which then completes the pending login.
        shadowOf(login).receiveResult(manual, shadowOf(urls).getResultCode(), shadowOf(urls).getResultIntent());
        assertEquals(DriverHomeActivity.class.getName(), home(login));
        assertEquals(serverUrl + "/otm", Driver.first(Driver.class).getOtmUrl());
    }

    @Test
    public void languageFromLoginMenuRestartsInIt() {
        LoginActivity login = loginScreen("DRIVER");
        shadowOf(login).clickMenuItem(R.id.select_lang);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the second entry of the language list, then confirms it.
        dialog.getListView().performItemClick(null, 1, 1); // Hindi
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen language code is stored in LoginPref under the key en, and the app restarts
        // from MainActivity.
        assertEquals("hi", loginPref("en"));
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
        // The rebuilt login screen shows its sign-in button text in Hindi, so the language was
        // applied on restart.
        assertTrue(shows(again.findViewById(R.id.email_sign_in_button), "साइन इन करें"));
    }

    @Test
    public void shareLogFromLoginMenu() {
        LoginActivity login = loginScreen("DRIVER");
        shadowOf(login).clickMenuItem(R.id.share_log);
        // Sharing wraps an ACTION_SEND in a chooser, and the stream Uri points at the log file
        // under external storage.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Galvirix_ILM/ILM.txt").getPath(),
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void statusIconsFollowNetworkAndPendingUploads() {
        DriverHomeActivity home = Robolectric.buildActivity(DriverHomeActivity.class, login("DRIVER", "NRCORP.DRIVER1", "driver1")).setup().get();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // Online with nothing queued, the toolbar shows the online icon and no tint on the
        // transfer icon.
        assertEquals(R.drawable.icon_online, shadowOf(menu.findItem(R.id.online).getIcon()).getCreatedFromResId());
        assertNull(menu.findItem(R.id.trans_status).getIcon().getColorFilter());

        // Going offline and saving one ServerEvent, then broadcasting ACTION_BAR, makes the
        // toolbar redraw with the offline icon and a colour filter on the transfer icon that marks
        // pending uploads.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new ServerEvent().save();
        context.sendBroadcast(new Intent("ACTION_BAR"));
        shadowOf(Looper.getMainLooper()).idle();
        menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        assertEquals(R.drawable.icon_offline, shadowOf(menu.findItem(R.id.online).getIcon()).getCreatedFromResId());
        assertNotNull(menu.findItem(R.id.trans_status).getIcon().getColorFilter());
    }

    @Test
    public void uncaughtExceptionIsRecordedInLogFileAndPassedOn() throws Exception {
        // A one-element array lets the lambda record the exception it receives.
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e); // the runtime's handler, which ends the process
        try {
            loginScreen("DRIVER"); // a fresh install, before the first login
            File log = new File(Environment.getExternalStorageDirectory(), "Galvirix_ILM/ILM.txt");
            IllegalStateException crash = new IllegalStateException("crash for the log");
            // The handler in place after the screen opens is called directly; it must write the
            // exception to the log file and also pass it to the handler set before.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("IllegalStateException: crash for the log"));
            assertEquals(crash, passedOn[0]);
        } finally {
            // Clearing the default handler keeps the app's handler from outliving this test.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
