/*
 * Runs the sign-in screen: a role picker decides which form fields are shown, attemptLogin
 * validates them, and each role then calls its own server endpoint with a Base64 user:password
 * value in the otm_auth header and the OTM server address in otm_url. Server addresses live in the
 * INSP_PREF shared preferences; defaults are seeded once on first launch and can be replaced by
 * scanning a QR code, whose content is parsed in onActivityResult. A successful response is parsed
 * into a Driver, Carrier or MudEngineer model, saved, and mirrored into preference keys such as
 * IS_LOGGED_IN, USER_TYPE, DOMAIN and AUTH_CODE, after which the activity finishes with RESULT_OK
 * following a short delay. Driver and carrier logins also register the device's Firebase token
 * through sendDeviceId. The sign-in button and the form view are disabled while an attempt starts
 * and re-enabled on the failure and completion paths, and progress is the one dialog shown during
 * the network calls.
 */
package com.galvirix.ilm.newpark;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.galvirix.ilm.newpark.fleet_driver.activities.ToolbarCaptureActivity;
import com.galvirix.ilm.newpark.fleet_driver.fragments.RoleFragment;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TExceptionHandler;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;
import com.galvirix.ilm.newpark.fleet_driver.utilities.TSNetworkHandler;
import com.galvirix.ilm.newpark.models.Carrier;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.MudEngineer;
import com.galvirix.ilm.newpark.models.PowerUnit;
import com.galvirix.ilm.newpark.mud_engineer.models.Country;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via user name/password or truck number, depending on the selected role.
 */
public class LoginActivity extends AppCompatActivity {

    // UI references.
    TextInputEditText mUserName;
    /**
     * Its input type is switched by onCheckedChanged; attemptLogin reads it twice, trimmed for the
     * empty check and untrimmed for the otm_auth header.
     */
    private TextInputEditText mPasswordView;
    /**
     * Its enabled state is toggled together with mEmailSignInButton: both are disabled at the
     * start of attemptLogin and re-enabled on the validation, offline, error and success paths.
     */
    LinearLayout loginView;
    /**
     * The single non-cancelable dialog shared by all login handlers and by sendDeviceId; each
     * response branch is responsible for dismissing it.
     */
    ProgressDialog progress;
    /**
     * Filled field by field in attemptCarrierLogin and saved only once a contact GID is known; the
     * same instance is reused if another attempt runs in this activity.
     */
    Carrier carrier = new Carrier();
    /**
     * Shared by the fleet and non-fleet driver handlers, which both fill and save this one
     * instance.
     */
    private Driver driver = new Driver();
    private Country country = new Country();
    /**
     * Handle to the INSP_PREF file holding the server URLs and the login state; assigned in
     * onCreate before setUpUI reads from it.
     */
    SharedPreferences preferences;
    private RelativeLayout mEmailSignInButton;
    /**
     * With buttonUserName, forms the toggle for non-fleet drivers; the highlighted side uses
     * button_white_dark with white text, the other button_white with grey text.
     */
    private TextView buttonTruckNumber;
    private TextView buttonUserName;
    /**
     * Its visibility, not the role alone, selects the truck-number path in attemptLogin and
     * attemptNonFleetDriverLogin.
     */
    private LinearLayout layoutTruckNumber;
    private LinearLayout layoutUserName;
    /**
     * Inputs for the non-fleet truck-number login; domainET also supplies the domain prefix of the
     * shared account name that attemptLogin builds in that mode.
     */
    private TextInputEditText truckNumberET, domainET;
    /**
     * Base URL to which the /otm/... endpoint paths are appended; while it is null attemptLogin
     * starts a QR scan instead of sending a request.
     */
    String mobileServerUrls;
    /**
     * Sent in the otm_url header and stored on the saved user model; a null value also routes
     * attemptLogin to the QR scan.
     */
    String otmUrls;
    /**
     * Shown only when NON_FLEET_DRIVER is selected and hidden again for the other three named
     * roles.
     */
    private LinearLayout layoutNonFleetTruckNumber;
    /**
     * Created once in setUpUI and re-shown from the role label and from the select_role menu item.
     */
    private RoleFragment selectRoleFragment;
    /**
     * Drives both the field validation and the endpoint chosen in attemptLogin; it is compared
     * case-insensitively against CARRIER, DRIVER, NON_FLEET_DRIVER and MUD_ENGINEER, and is
     * replaced by whatever string the role callback receives.
     */
    private String userSelectedRole = "DRIVER"; // default user role.
    private ImageView roleIv;
    private ImageView ivShowPassword;

    /**
     * Sets up crash handling, seeds the server URLs, builds the progress dialog and the form, then
     * writes two app-wide preferences on every creation: the map service and a sync-done flag that
     * is reset to false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else, so a crash during the setup below is also routed to
        // TExceptionHandler; it applies to any thread of the process that has no handler of its
        // own.
        Thread.setDefaultUncaughtExceptionHandler(new TExceptionHandler(this));
        // Mode 0 is Context.MODE_PRIVATE; the login handlers reopen the same INSP_PREF file by
        // name.
        preferences = getSharedPreferences("INSP_PREF", 0);
        // The PREF_SAVED flag makes the defaults a one-time seed, so URLs later stored from a
        // scanned QR code survive a restart instead of being overwritten here.
        if (!preferences.getBoolean("PREF_SAVED", false)) { // save the default server URLs into shared preferences once
            saveUrls();
        }
        // Created before setUpUI because the role callback and all the login handlers use it.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.msg_authenticating));
        progress.setCancelable(false);
        progress.setCancelable(false);
        // setUpUI reads the URL preferences, so it has to run after preferences is assigned and
        // seeded above.
        setUpUI();
        AppPreferences.getInstance(this).store("MAP_PREFERENCE_MAP_SERVICE", "GOOGLE");
        // Reset to false each time the login screen is created.
        AppPreferences.getInstance(getApplicationContext()).store("APP_PREFERANCES_SYNC_DONE", false);

    }

    /**
     * getting all permission needed while login
     */
    private void checkPermissions() {
        // Collects only the permissions not granted yet, so requestPermissions is skipped entirely
        // when the list ends up empty; if, say, camera and storage are already granted, only the
        // remaining entries are requested in one prompt.
        List<String> permissions = new ArrayList<>();
        String[] requiredPermissions = {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.LOCATION_HARDWARE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                android.Manifest.permission.READ_SMS,
                android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.SYSTEM_ALERT_WINDOW
        };
        for (String required : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, required) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(required);
            }
        }
        if (!permissions.isEmpty()) {
            // The array is sized to the list so toArray fills it directly; the user's answers come
            // back under request code 10.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 10);
        }
    }

    /**
     * setup UI
     */
    private void setUpUI() {
        // The layout is inflated before any findViewById call; checkPermissions follows, so the
        // permission prompt is raised each time setUpUI runs.
        setContentView(R.layout.activity_login_new);
        checkPermissions();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Login ");
        // The toolbar becomes the action bar, which is what onCreateOptionsMenu inflates
        // menu_login into; getSupportActionBar returns it only after this call.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Set up the login form.
        loginView = (LinearLayout) findViewById(R.id.login_screen_view);
        // Cached here; attemptLogin reloads both values right before deciding between a request
        // and a QR scan.
        mobileServerUrls = preferences.getString("MOBILE_APP_SERVER_URL", null);
        otmUrls = preferences.getString("OTM_SERVER_URL", null);
        layoutNonFleetTruckNumber = (LinearLayout) findViewById(R.id.layoutTruckNumberDomain);
        ivShowPassword = (ImageView) findViewById(R.id.iv_signup_show_password);
        // The eye icon flips the password field between its masked and unmasked input types.
        ivShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckedChanged();
            }
        });
        layoutTruckNumber = (LinearLayout) findViewById(R.id.LLTruckNumberDomain);
        layoutUserName = (LinearLayout) findViewById(R.id.LLUserNamePassWord);
        truckNumberET = (TextInputEditText) findViewById(R.id.editText_truck_no_login);
        domainET = (TextInputEditText) findViewById(R.id.edit_text_domain_login);
        mUserName = (TextInputEditText) findViewById(R.id.email);
        mPasswordView = (TextInputEditText) findViewById(R.id.password);
        mEmailSignInButton = (RelativeLayout) findViewById(R.id.email_sign_in_button);
        buttonTruckNumber = (TextView) findViewById(R.id.button_truck_number_login);
        buttonUserName = (TextView) findViewById(R.id.button_user_name_login);
        roleIv = (ImageView) findViewById(R.id.imageView2);
        final TextView userRole = (TextView) findViewById(R.id.selected_user_role);

        // The role dialog opens as soon as the form is built and cannot be cancelled by Back or an
        // outside tap.
        selectRoleFragment = new RoleFragment();
        selectRoleFragment.setCancelable(false);
        selectRoleFragment.show(getSupportFragmentManager(), "Select Role");
        // The callback stores the role, updates the label and reshapes the form: CARRIER and
        // MUD_ENGINEER prefill a domain prefix in the user name, NON_FLEET_DRIVER also shows the
        // truck/user toggle with the user-name side selected, and DRIVER clears both fields. Any
        // other string only updates userSelectedRole and the label.
        selectRoleFragment.SetupFragment(new SelectedRole() {
            @Override
            public String selectRole(String role) {
                userSelectedRole = role;
                userRole.setText(role);
                if (userSelectedRole.equalsIgnoreCase("CARRIER")) {
                    layoutUserName.setVisibility(View.VISIBLE);
                    layoutNonFleetTruckNumber.setVisibility(View.GONE);
                    layoutTruckNumber.setVisibility(View.GONE);
                    // Prefills the account prefix and moves the cursor to its end, so typing
                    // continues after the prefix; the password is cleared on every role change.
                    mUserName.setText("SERVPROV.EXAMPLECORP-");
                    mUserName.setSelection(mUserName.getText().toString().length());
                    mPasswordView.setText("");
                    roleIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_carrier));

                } else if (userSelectedRole.equalsIgnoreCase("NON_FLEET_DRIVER")) {
                    layoutUserName.setVisibility(View.VISIBLE);
                    layoutTruckNumber.setVisibility(View.GONE);
                    // Only this role shows the truck-number/user-name toggle; the user-name side
                    // starts highlighted to match the visible layoutUserName.
                    layoutNonFleetTruckNumber.setVisibility(View.VISIBLE);
                    buttonTruckNumber.setBackground(getResources().getDrawable(R.drawable.button_white));
                    buttonUserName.setBackground(getResources().getDrawable(R.drawable.button_white_dark));
                    buttonUserName.setTextColor(getResources().getColor(R.color.whiteBackground));
                    buttonTruckNumber.setTextColor(getResources().getColor(R.color.galvirix_grey));
                    mUserName.setText("EXAMPLECORP.");
                    mUserName.setSelection(mUserName.getText().toString().length());
                    mPasswordView.setText("");
                    // domainET is prefilled as well, but attemptLogin reads it only while the
                    // truck-number layout is visible.
                    domainET.setText("EXAMPLECORP");
                    domainET.setSelection(domainET.getText().toString().length());
                    roleIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_driver));

                } else if (userSelectedRole.equalsIgnoreCase("DRIVER")) {
                    // Clears both fields and hides the non-fleet toggle; the role icon keeps
                    // whatever image it last showed.
                    layoutUserName.setVisibility(View.VISIBLE);
                    layoutTruckNumber.setVisibility(View.GONE);
                    mUserName.setText("");
                    mPasswordView.setText("");
                    layoutNonFleetTruckNumber.setVisibility(View.GONE);

                }else if (userSelectedRole.equalsIgnoreCase("MUD_ENGINEER")) {
                    layoutUserName.setVisibility(View.VISIBLE);
                    layoutTruckNumber.setVisibility(View.GONE);
                    layoutNonFleetTruckNumber.setVisibility(View.GONE);
                    // Same prefix handling as NON_FLEET_DRIVER, but the toggle stays hidden, so
                    // this role always signs in with user name and password.
                    mUserName.setText("EXAMPLECORP.");
                    mUserName.setSelection(mUserName.getText().toString().length());
                    mPasswordView.setText("");
                    domainET.setText("EXAMPLECORP");
                    domainET.setSelection(domainET.getText().toString().length());
                    roleIv.setImageDrawable(getResources().getDrawable(R.drawable.mud_engineer));

                }
                // The role is returned unchanged to the caller of selectRole.
                return role;
            }
        });

        // Tapping the role label reopens the same dialog instance, so the role can be changed at
        // any time before signing in.
        userRole.setOnClickListener(view1 -> {
            selectRoleFragment.show(getSupportFragmentManager(), "Select Role");
        });
        layoutUserName.setVisibility(View.VISIBLE);
        mEmailSignInButton.setEnabled(true);
        loginView.setEnabled(true);
        // The empty-role branch is reached only if the role callback delivered an empty string,
        // because the field starts as DRIVER.
        mEmailSignInButton.setOnClickListener(view -> {
            if (!userSelectedRole.equalsIgnoreCase("")) {
                attemptLogin();
            } else {
                mEmailSignInButton.setEnabled(true);
                loginView.setEnabled(true);
                Toast.makeText(LoginActivity.this, "Please Select Role ", Toast.LENGTH_LONG).show();
            }
        });
        // Switches the non-fleet form to truck-number mode; attemptLogin and
        // attemptNonFleetDriverLogin test layoutTruckNumber's visibility to choose that path.
        buttonTruckNumber.setOnClickListener(view -> {
            buttonTruckNumber.setBackground(getResources().getDrawable(R.drawable.button_white_dark));
            buttonUserName.setBackground(getResources().getDrawable(R.drawable.button_white));
            buttonUserName.setTextColor(getResources().getColor(R.color.galvirix_grey));
            buttonTruckNumber.setTextColor(getResources().getColor(R.color.whiteBackground));
            layoutTruckNumber.setVisibility(View.VISIBLE);
            layoutUserName.setVisibility(View.GONE);
        });
        // Switches back to user-name mode, restoring the highlight set when NON_FLEET_DRIVER was
        // chosen.
        buttonUserName.setOnClickListener(view -> {
            buttonTruckNumber.setBackground(getResources().getDrawable(R.drawable.button_white));
            buttonUserName.setBackground(getResources().getDrawable(R.drawable.button_white_dark));
            buttonUserName.setTextColor(getResources().getColor(R.color.whiteBackground));
            buttonTruckNumber.setTextColor(getResources().getColor(R.color.galvirix_grey));
            layoutTruckNumber.setVisibility(View.GONE);
            layoutUserName.setVisibility(View.VISIBLE);

        });

    }

    private void onCheckedChanged() {
        // 129 is TYPE_CLASS_TEXT (1) | TYPE_TEXT_VARIATION_PASSWORD (128), the masked type set in
        // the else branch; a tap from that state sets the bare value 128 and marks the icon
        // selected, and the next tap restores 129 and clears the selection.
        if (mPasswordView.getInputType() == 129) {
            mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ivShowPassword.setSelected(true);
        } else {
            mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ivShowPassword.setSelected(false);
        }
        // Puts the cursor after the last character once the input type has been changed.
        mPasswordView.setSelection(mPasswordView.getText().toString().length());
    }

    /**
     * Validates the login form for the selected role. If there are missing fields,
     * the errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Disabled before reading the fields so a second tap cannot start another attempt while
        // this one is checked; the role branches below re-enable them once validation is done.
        mEmailSignInButton.setEnabled(false);
        loginView.setEnabled(false);

        // Store values at the time of the login attempt.
        String emailStr = mUserName.getText().toString().trim();
        String passwordStr = mPasswordView.getText().toString().trim();
        // Stays true only when the fields required by the chosen role are non-empty; a false value
        // ends the attempt after the field errors are shown.
        boolean flag = true;
        String truckNumber = truckNumberET.getText().toString().trim();
        String domain = domainET.getText().toString().trim();
        // Carrier, driver and mud engineer share one rule: user name and password must both be
        // non-empty, and each missing one gets its own required-field error; an empty password
        // with a filled name marks only the password.
        if (userSelectedRole.equalsIgnoreCase("CARRIER")) {
            if (!(emailStr.equalsIgnoreCase("") || passwordStr.equalsIgnoreCase(""))) {
                flag = true;
            } else {
                if (emailStr.equalsIgnoreCase("")) {
                    mUserName.setError(getString(R.string.error_field_required));
                }
                if (passwordStr.equalsIgnoreCase("")) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                }
                flag = false;
            }
            mEmailSignInButton.setEnabled(true);
            loginView.setEnabled(true);
        } else if (userSelectedRole.equalsIgnoreCase("DRIVER")) {

            if (!(emailStr.equalsIgnoreCase("") || passwordStr.equalsIgnoreCase(""))) {
                flag = true;
            } else {
                if (emailStr.equalsIgnoreCase("")) {
                    mUserName.setError(getString(R.string.error_field_required));
                }
                if (passwordStr.equalsIgnoreCase("")) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                }
                flag = false;
            }
            loginView.setEnabled(true);
            mEmailSignInButton.setEnabled(true);
        } else if (userSelectedRole.equalsIgnoreCase("NON_FLEET_DRIVER")) {
            // Non-fleet drivers are checked against whichever layout is visible: truck number plus
            // domain, or user name plus password. If neither layout is visible, nothing is checked
            // and the flag stays true.
            if (layoutTruckNumber.getVisibility() == View.VISIBLE) {
                if (!(truckNumber.equalsIgnoreCase("") || domain.equalsIgnoreCase(""))) {
                    flag = true;
                } else {
                    if (truckNumber.equalsIgnoreCase("")) {
                        truckNumberET.setError(getString(R.string.error_field_required));
                    }
                    if (domain.equalsIgnoreCase("")) {
                        domainET.setError(getString(R.string.error_field_required));
                    }
                    flag = false;
                }
                mEmailSignInButton.setEnabled(true);
                loginView.setEnabled(true);
            } else if (layoutUserName.getVisibility() == View.VISIBLE) {
                if (!(emailStr.equalsIgnoreCase("") || passwordStr.equalsIgnoreCase(""))) {
                    flag = true;
                } else {
                    if (emailStr.equalsIgnoreCase("")) {
                        mUserName.setError(getString(R.string.error_field_required));
                    }
                    if (passwordStr.equalsIgnoreCase("")) {
                        mPasswordView.setError(getString(R.string.error_field_required));
                    }
                    flag = false;
                }
                mEmailSignInButton.setEnabled(true);
                loginView.setEnabled(true);
            }

        }else if (userSelectedRole.equalsIgnoreCase("MUD_ENGINEER")) {

            if (!(emailStr.equalsIgnoreCase("") || passwordStr.equalsIgnoreCase(""))) {
                flag = true;
            } else {
                if (emailStr.equalsIgnoreCase("")) {
                    mUserName.setError(getString(R.string.error_field_required));
                }
                if (passwordStr.equalsIgnoreCase("")) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                }
                flag = false;
            }
            loginView.setEnabled(true);
            mEmailSignInButton.setEnabled(true);
        }
        // Guards against an empty role; the else branch re-enables the form and asks the user to
        // pick one.
        if (userSelectedRole != null && userSelectedRole.length() > 0) {
            if (flag) {
                // Reloaded from preferences because a QR scan may have stored new URLs since
                // setUpUI cached them.
                otmUrls = preferences.getString("OTM_SERVER_URL", null);
                mobileServerUrls = preferences.getString("MOBILE_APP_SERVER_URL", null);

                // With either URL missing no request is sent: the form is re-enabled and a QR scan
                // starts, and onActivityResult stores the scanned URLs and retries the login when
                // both fields already hold text.
                if (otmUrls == null || mobileServerUrls == null) {
                    // No server configured yet: scan the server QR code first.
                    mEmailSignInButton.setEnabled(true);
                    loginView.setEnabled(true);
                    // From Android M on, the scan starts only if CAMERA passes
                    // SessionManager.checkLocationPermission, and the storage pair additionally
                    // triggers hasPermissionInManifest; below M the checks are skipped because
                    // permissions are granted at install time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (SessionManager.checkLocationPermission(this, android.Manifest.permission.CAMERA)) {
                            if (SessionManager.checkLocationPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                    SessionManager.checkLocationPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                SessionManager.getInstance(this).hasPermissionInManifest(LoginActivity.this);
                            }
                            // setCaptureActivity replaces the zxing default scanner screen with
                            // ToolbarCaptureActivity; the scan result is delivered to
                            // onActivityResult.
                            new IntentIntegrator(this)
                                    .setCaptureActivity(ToolbarCaptureActivity.class)
                                    .initiateScan();
                        }
                    } else {
                        SessionManager.getInstance(this).hasPermissionInManifest(LoginActivity.this);
                        new IntentIntegrator(this)
                                .setCaptureActivity(ToolbarCaptureActivity.class)
                                .initiateScan();
                    }
                } else {
                    // The dialog is shown before any request so it covers the whole network round
                    // trip; the role handlers dismiss it.
                    if (progress != null) {
                        progress.show();
                    }
                    HashMap<String, String> headers = new HashMap<>();
                    // otmUrls is non-null here because of the check above, so the header carries
                    // the stored OTM address.
                    headers.put("otm_url", "" + otmUrls);
                    String userNameText = mUserName.getText().toString();
                    String passwordText = mPasswordView.getText().toString();
                    // otm_auth is the Base64 of user:password in UTF-8 without line breaks; for
                    // user ab and password cd, the text ab:cd encodes to YWI6Y2Q=.
                    String temp = userNameText + ":" + passwordText;
                    try {
                        headers.put("otm_auth", Base64.encodeToString(temp.getBytes("UTF-8"), Base64.NO_WRAP));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 support is required of every Java platform, so this catch is not
                        // expected to run.
                        e.printStackTrace();
                    }
                    // Connectivity is checked before dispatch; when offline the dialog is
                    // dismissed and the form re-enabled without sending anything.
                    if (SessionManager.isOnline(this)) {
                        try {

                            // Each role has its own handler and endpoint; all receive the same
                            // headers map, which the handlers reuse for follow-up calls such as
                            // the profile picture request.
                            if (userSelectedRole.equalsIgnoreCase("DRIVER")) {
                                this.attemptDriverLogin(headers, emailStr, passwordStr);
                            } else if (userSelectedRole.equalsIgnoreCase("CARRIER")) {
                                this.attemptCarrierLogin(headers, emailStr, passwordStr);
                            } else if (userSelectedRole.equalsIgnoreCase("NON_FLEET_DRIVER")) {
                                // In truck-number mode the typed credentials are replaced by a
                                // shared account: the user is the domain field plus a fixed
                                // suffix, so domain DOM gives DOM.ILM_NC_USER, with a fixed
                                // password, and otm_auth is re-encoded to overwrite the value
                                // built from the fields.
                                if (layoutTruckNumber.getVisibility() == View.VISIBLE) {
                                    // Truck number login uses the shared non-fleet user of the domain.
                                    emailStr = domainET.getText() + ".ILM_NC_USER";
                                    passwordStr = "CHANGE_ME";
                                    temp = emailStr + ":" + passwordStr;
                                    try {
                                        headers.put("otm_auth", Base64.encodeToString(temp.getBytes("UTF-8"), Base64.NO_WRAP));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                this.attemptNonFleetDriverLogin(headers, emailStr, passwordStr);
                            } else if (userSelectedRole.equalsIgnoreCase("MUD_ENGINEER")) {
                                this.attemptMudEngineerLogin(headers, emailStr, passwordStr);

                            }
                        } catch (Exception e) {
                            // Any exception thrown while dispatching is reported as a connectivity
                            // problem, with the same reset of dialog and form as the offline case.
                            progress.dismiss();
                            mEmailSignInButton.setEnabled(true);
                            loginView.setEnabled(true);
                            Toast.makeText(this, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    } else {
                        progress.dismiss();
                        mEmailSignInButton.setEnabled(true);
                        loginView.setEnabled(true);
                        Toast.makeText(this, R.string.msg_please_check_internet_connection, Toast.LENGTH_SHORT).show();

                    }
                }
            }
        } else {
            // Reached only for an empty role string; no request is attempted.
            loginView.setEnabled(true);
            mEmailSignInButton.setEnabled(true);
            Toast.makeText(this, "Select One Role", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Authenticates a non-fleet driver at /otm/authenticate, fills the shared driver model from
     * USER_DETAILS, registers the push token, saves the driver and the login preferences, then
     * finishes. A contact GID is required: without one nothing is saved and a toast explains why.
     */
    private void attemptNonFleetDriverLogin(final HashMap<String, String> headers, final String emailStr, final String passwordStr) {
        final TSNetworkHandler responseHandler = TSNetworkHandler.getInstance(this);
        // A GET with the credentials only in headers; the handler treats status 100 as success and
        // -100 as server not found.
        responseHandler.getResponse(mobileServerUrls + "/otm/authenticate", headers, TSNetworkHandler.TYPE_GET, response -> {
                    if (response != null) {
                        if (response.status == 100) {
                            if (!response.response.equals("")) {
                                try {
                                    // The body is the JSON form of a dbxml document: USER is
                                    // expected under dbxml:xml2sql and then dbxml:TRANSACTION_SET,
                                    // and its absence is reported as invalid user details.
                                    if (new JSONObject(response.response).getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").has("USER")) {
                                        JSONObject jsonObject = new JSONObject(response.response).getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET")
                                                .getJSONObject("USER");
                                        String domain = domainET.getText().toString().trim();
                                        driver.setPassword(passwordStr);
                                        driver.setUserName(emailStr);
                                        driver.setOtmUrl(otmUrls);
                                        // The domain comes from the domain field in truck-number
                                        // mode and from the text before the first dot of the user
                                        // name otherwise, so DOM.USER1 gives DOM; a name without a
                                        // dot makes substring throw, which the catch below reports
                                        // as invalid user details.
                                        if (layoutTruckNumber.getVisibility() == View.VISIBLE) {
                                            driver.setLoggedInWithTruck(true);
                                            // The truck number is kept in SessionManager only for
                                            // truck-number logins.
                                            SessionManager.getInstance(this).setTruckNumber(truckNumberET.getText().toString().trim());
                                            domain = domainET.getText().toString().trim();
                                        } else if (layoutUserName.getVisibility() == View.VISIBLE) {
                                            driver.setLoggedInWithTruck(false);
                                            domain = emailStr.substring(0, emailStr.indexOf("."));
                                        }
                                        driver.setMobileServerUrl(mobileServerUrls);
                                        driver.setDomain(domain);
                                        // SessionManager receives the domain before the driver is
                                        // saved, in both modes.
                                        SessionManager.getInstance(this).setUserDomain(driver.getDomain());
                                        if (jsonObject.has("USER_DETAILS") || jsonObject.has("USER")) {
                                            JSONObject jsonObject1 = new JSONObject(jsonObject.getJSONObject("USER_DETAILS").toString());
                                            driver.setFirstName(checkJson("FIRST_NAME", jsonObject1));
                                            driver.setLastName(checkJson("LAST_NAME", jsonObject1));
                                            driver.setDriverGID(checkJson("DRIVER_GID", jsonObject1));
                                            driver.setContactGid(checkJson("CONTACT_GID", jsonObject1));
                                            driver.setContact(checkJson("PHONE1", jsonObject1));
                                            driver.setEmail(checkJson("EMAIL_ADDRESS", jsonObject1));
                                        }
                                        TLog.e("TAG", driver.toString());
                                        driver.setRole("NON_FLEET_DRIVER");
                                        driver.setLoginUser(true);
                                        // Stores the current Firebase token on the model;
                                        // sendDeviceId sends the same token to the server.
                                        driver.setDeviceAuthToken(FirebaseInstanceId.getInstance().getToken());
                                        // Saving and marking the session as logged in happen only
                                        // when a contact GID was found; checkJson yields an empty
                                        // string for a missing key, which this check rejects.
                                        if (driver.getContactGid() != null && !driver.getContactGid().equalsIgnoreCase("")) {
                                            // The plain user:password pair is passed; sendDeviceId
                                            // encodes it itself.
                                            sendDeviceId(driver.getContactGid(), mobileServerUrls, emailStr + ":" + passwordStr);
                                            driver.save();
                                            preferences = getSharedPreferences("INSP_PREF", 0);
                                            // Each key is written through its own editor and apply
                                            // call, so the writes are queued in the background and
                                            // this handler does not wait for them to reach disk.
                                            preferences.edit().putBoolean("IS_LOGGED_IN", true).apply();
                                            preferences.edit().putString("DOMAIN", domain).apply();
                                            preferences.edit().putString("USER_TYPE", "NON_FLEET_DRIVER").apply();
                                            preferences.edit().putString("AUTH_CODE", driver.getOtmAuthCode64()).apply();
                                            preferences.edit().apply();
                                            // The profile picture is requested only for user-name
                                            // logins, reusing the authentication headers; the
                                            // empty callback ignores the outcome.
                                            if (layoutTruckNumber.getVisibility() != View.VISIBLE) {
                                                CommonFunctions.getInstance(LoginActivity.this).getProfilePic(mobileServerUrls + "/otm/getProfilePic"
                                                        , headers, new CommonFunctions.CheckMasterData() {
                                                            @Override
                                                            public void checkStatus(String status) {
                                                            }
                                                        });
                                            }

                                            // The result intent carries no extras, so RESULT_OK
                                            // alone signals success to the launching activity;
                                            // finish runs after a 200 ms delay posted to the
                                            // current thread's looper.
                                            new Handler().postDelayed(() -> {
                                                progress.dismiss();
                                                Intent intent = new Intent();
                                                setResult(Activity.RESULT_OK, intent);
                                                loginView.setEnabled(true);
                                                finish();
                                            }, 200);
                                        } else {
                                            progress.dismiss();
                                            Toast.makeText(this, R.string.msg_no_contact_gid_available, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } catch (Exception e) {
                                    // Parsing or substring failures end here as invalid user
                                    // details; nothing is saved because the exception stops the
                                    // handler before driver.save.
                                    Toast.makeText(this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                    progress.dismiss();
                                    e.printStackTrace();
                                }
                            }
                        } else if (response.status == -100) {
                            // Status -100 restores the typed user name and reports the server as
                            // unreachable; any other non-100 status only re-enables the form
                            // below.
                            Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                            mUserName.setText(emailStr);
                            progress.dismiss();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                        mUserName.setText(emailStr);
                        progress.dismiss();
                    }
                    // Runs after every branch except the two early returns, including the success
                    // path, so the form is usable again while the 200 ms finish delay runs.
                    mEmailSignInButton.setEnabled(true);
                    loginView.setEnabled(true);
                }
        );
    }

    /**
     * Registers this device for push messages under the user's contact GID by posting a Device
     * JSON to /otm/addDevice. It shows the progress dialog itself; with an empty contact GID it
     * sends nothing, dismisses the dialog and warns that no notifications will arrive.
     */
    final void sendDeviceId(final String contactGid, final String serverUrl, final String auth) {
        JSONObject device;
        JSONObject deviceJson = new JSONObject();
        String otmAuth = auth;
        try {
            // Same UTF-8 Base64 encoding of user:password as the otm_auth header built in
            // attemptLogin.
            otmAuth = Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        progress.show();
        if (!contactGid.equalsIgnoreCase("")) {
            try {
                device = new JSONObject();
                device.put("ContactGid", contactGid);
                // DeviceId is included only when the ANDROID_ID read by getDeviceID is non-empty.
                if (getDeviceID().length() != 0) {
                    device.put("DeviceId", getDeviceID());
                }
                // Qualifier is the contact GID's text before the first dot plus .FCM, so DOM.C100
                // gives DOM.FCM; QualValue is the Firebase token prefixed with and:.
                device.put("Qualifier", contactGid.substring(0, contactGid.indexOf(".")) + ".FCM");
                device.put("QualValue", "and:" + FirebaseInstanceId.getInstance().getToken());
                TLog.e("FirebaseInstanceId", "Token ID : " + FirebaseInstanceId.getInstance().getToken());
                deviceJson.put("Device", device);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HashMap<String, String> headers = new HashMap<>();
            headers.put("otm_url", "" + otmUrls);
            headers.put("otm_auth", otmAuth);
            // The Device JSON is handed to TSNetworkHandler under the key JSON in the same map as
            // the URL and auth values.
            headers.put("JSON", deviceJson.toString());
            final TSNetworkHandler responseHandler = TSNetworkHandler.getInstance(this);
            responseHandler.getResponse(serverUrl + "/otm/addDevice", headers, TSNetworkHandler.TYPE_POST,
                    new TSNetworkHandler.ResponseHandler() {
                        @Override
                        public void handleResponse(TSNetworkHandler.TSResponse response) {
                            if (response != null) {
                                if (response.status == 100) {
                                    String responseBody = response.response;
                                }
                            }
                        }
                    });
        } else {
            progress.dismiss();
            Toast.makeText(this, "No Contact Id is available so you will not get any notifications ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Carrier sign-in takes two requests with the same headers: /otm/authenticate must return a
     * USER, then /otm/getCarrierDetails must return a CARRIER, and the fields of both fill the
     * carrier model. A carrier is saved and marked logged in only with a non-empty contact GID.
     */
    private void attemptCarrierLogin(final HashMap<String, String> headers, final String emailStr, final String passwordStr) {
        final TSNetworkHandler responseHandler = TSNetworkHandler.getInstance(this);
        responseHandler.getResponse(mobileServerUrls + "/otm/authenticate", headers, TSNetworkHandler.TYPE_GET,
                response -> {
                    if (response != null) {
                        if (response.status == 100) {
                            if (!response.response.equals("")) {
                                try {
                                    // The first response uses dbxml:-prefixed keys, while the
                                    // carrier details response below uses plain xml2sql and
                                    // TRANSACTION_SET.
                                    JSONObject jsonObject = new JSONObject(response.response).getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET");
                                    if (jsonObject.has("USER")) {
                                        // Captured for the nested callback, which runs after the
                                        // second request and reads USER_DETAILS from it.
                                        JSONObject jsonObjectUser = jsonObject.getJSONObject("USER");
                                        TSNetworkHandler.getInstance(LoginActivity.this)
                                                .getResponse(mobileServerUrls + "/otm/getCarrierDetails", headers, TSNetworkHandler.TYPE_GET,
                                                        new TSNetworkHandler.ResponseHandler() {
                                                            @Override
                                                            public void handleResponse(TSNetworkHandler.TSResponse response) {
                                                                if (response != null) {
                                                                    if (response.status == 100) {
                                                                        if (!response.response.equals("")) {
                                                                            try {
                                                                                JSONObject response1 = new JSONObject(response.response);
                                                                                if (response1.getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET").has("CARRIER")) {
                                                                                    JSONObject carrierObject = new JSONObject(response.response).getJSONObject("xml2sql").getJSONObject("TRANSACTION_SET")
                                                                                            .getJSONObject("CARRIER");
                                                                                    carrier.setMobileServerUrl(mobileServerUrls);
                                                                                    carrier.setOtmUrl(otmUrls);
                                                                                    carrier.setUserName(emailStr);
                                                                                    carrier.setPassword(passwordStr);
                                                                                    // Reset to empty first, so the contact-GID check
                                                                                    // further down fails unless one of the sources below
                                                                                    // supplies a value.
                                                                                    carrier.setContactGid("");
                                                                                    // Contact GID priority: USER_DETAILS.CONTACT_GID,
                                                                                    // which also brings phone, email and first name,
                                                                                    // otherwise CARRIER.CONTACT_GID; email and phone
                                                                                    // from USER_DETAILS are then applied again whenever
                                                                                    // present.
                                                                                    if (jsonObjectUser.has("USER_DETAILS")) {
                                                                                        // checkJson returns a nested object as its JSON
                                                                                        // text, so it is parsed back into a JSONObject here.
                                                                                        JSONObject jsonObject = new JSONObject(checkJson("USER_DETAILS", jsonObjectUser));
                                                                                        if (jsonObject.has("CONTACT_GID")) {
                                                                                            JSONObject jsonObject1 = new JSONObject(checkJson("USER_DETAILS", jsonObjectUser));
                                                                                            carrier.setContactGid(checkJson("CONTACT_GID", jsonObject1));
                                                                                            carrier.setContact(checkJson("PHONE1", jsonObject1));
                                                                                            carrier.setEmail(checkJson("EMAIL_ADDRESS", jsonObject1));
                                                                                            carrier.setFirstName(checkJson("FIRST_NAME", jsonObject1));
                                                                                        } else if (carrierObject.has("CONTACT_GID")) {
                                                                                            carrier.setContactGid(checkJson("CONTACT_GID", carrierObject));
                                                                                        }
                                                                                        if (jsonObject.has("EMAIL_ADDRESS")) {
                                                                                            carrier.setEmail(checkJson("EMAIL_ADDRESS", jsonObject));
                                                                                        }

                                                                                        if (jsonObject.has("PHONE1")) {
                                                                                            carrier.setContact(checkJson("PHONE1", jsonObject));
                                                                                        }
                                                                                    }

                                                                                    carrier.setCarrierId(checkJson("CARRIER_ID", carrierObject));
                                                                                    carrier.setCarrierName(checkJson("CARRIER_NAME", carrierObject));
                                                                                    carrier.setCity(checkJson("CITY", carrierObject));
                                                                                    carrier.setCountryCode(checkJson("COUNTRY_CODE", carrierObject));
                                                                                    // Unlike the other roles, the domain comes from the
                                                                                    // carrier record rather than from the user name, and
                                                                                    // it is what SessionManager and the DOMAIN
                                                                                    // preference receive.
                                                                                    carrier.setDomain(checkJson("DOMAIN", carrierObject));
                                                                                    carrier.setDefaultUserRoleGid(checkJson("DEFAULT_USER_ROLE_GID", carrierObject));
                                                                                    SessionManager.getInstance(LoginActivity.this).setUserDomain(carrier.getDomain());
                                                                                    if (carrier.getContactGid() != null && !carrier.getContactGid().equalsIgnoreCase("")) {
                                                                                        // The device is registered before the carrier is
                                                                                        // saved, using the plain user:password pair.
                                                                                        sendDeviceId(carrier.getContactGid(), mobileServerUrls, emailStr + ":" + passwordStr);

                                                                                        /*
                                                                                        Requests the carrier's profile picture from the server
                                                                                         */
                                                                                        CommonFunctions.getInstance(LoginActivity.this).getProfilePic(mobileServerUrls + "/otm/getProfilePic",
                                                                                                headers,
                                                                                                new CommonFunctions.CheckMasterData() {
                                                                                                    @Override
                                                                                                    public void checkStatus(String status) {
                                                                                                    }
                                                                                                });
                                                                                        carrier.save();
                                                                                        preferences.edit().putBoolean("IS_LOGGED_IN", true).apply();
                                                                                        preferences.edit().putString("USER_TYPE", "CARRIER").apply();
                                                                                        preferences.edit().putString("DOMAIN", carrier.getDomain()).apply();
                                                                                        preferences.edit().putString("AUTH_CODE", carrier.getOtmAuthCode64()).apply();
                                                                                        preferences.edit().apply();
                                                                                        // The activity finishes with an empty RESULT_OK
                                                                                        // intent after a 2000 ms delay.
                                                                                        new Handler().postDelayed(() -> {
                                                                                            progress.dismiss();
                                                                                            Intent intent = new Intent();
                                                                                            setResult(Activity.RESULT_OK, intent);
                                                                                            loginView.setEnabled(true);
                                                                                            finish();
                                                                                        }, 2000);
                                                                                    } else {
                                                                                        progress.dismiss();
                                                                                        Toast.makeText(LoginActivity.this, R.string.msg_no_contact_gid_available, Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                } else {
                                                                                    progress.dismiss();
                                                                                    Toast.makeText(LoginActivity.this, getString(R.string.invalid_user_details), Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                                Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                                                                progress.dismiss();
                                                                            }
                                                                        } else {
                                                                            progress.dismiss();
                                                                            Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } else if (response.status == -100) {
                                                                        // On -100 from the second request the handler's own
                                                                        // message is shown instead of the fixed
                                                                        // server-not-found text.
                                                                        Toast.makeText(LoginActivity.this, response.message, Toast.LENGTH_SHORT).show();
                                                                        mUserName.setText(emailStr);
                                                                        progress.dismiss();
                                                                    }
                                                                } else {
                                                                    progress.dismiss();
                                                                    Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });


                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    progress.dismiss();
                                    Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            } else {
                                // An empty authenticate body is reported as server not found here,
                                // whereas the driver handler reports it as invalid user details.
                                Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                                mUserName.setText(emailStr);
                                progress.dismiss();
                            }
                        } else if (response.status == -100) {
                            Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                            mUserName.setText(emailStr);
                            progress.dismiss();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                        mUserName.setText(emailStr);
                        progress.dismiss();
                    }
                });
        // These run as soon as getResponse returns, independent of the callbacks, so the form can
        // be enabled again while the carrier requests are still pending.
        mEmailSignInButton.setEnabled(true);
        loginView.setEnabled(true);
    }

    /**
     * Fleet drivers use /otm/login, whose body holds a top-level DRIVER object with names, IDs,
     * contact data, ROLE and POWER_UNIT. The driver model and its power units are saved, the
     * device is registered, the login preferences and profile picture follow, and the activity
     * finishes after 2000 ms.
     */
    private void attemptDriverLogin(final HashMap<String, String> headers, final String emailStr, final String passwordStr) {
        final TSNetworkHandler responseHandler = TSNetworkHandler.getInstance(this);
        responseHandler.getResponse(mobileServerUrls + "/otm/login", headers, TSNetworkHandler.TYPE_GET,
                new TSNetworkHandler.ResponseHandler() {
                    @Override
                    public void handleResponse(TSNetworkHandler.TSResponse response) {
                        if (response != null) {
                            if (response.status == 100) {
                                if (!response.response.equals("")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.response).getJSONObject("DRIVER");
                                        // User name and password on the model come from the
                                        // untrimmed fields, while the domain below is cut from the
                                        // trimmed emailStr.
                                        driver.setPassword(mPasswordView.getText().toString());
                                        driver.setUserName(mUserName.getText().toString());
                                        driver.setOtmUrl(otmUrls);
                                        // Text before the first dot: DOM.USER1 gives DOM; a name
                                        // without a dot makes substring throw and lands in the
                                        // catch as invalid user details.
                                        String domain = emailStr.substring(0, emailStr.indexOf("."));
                                        driver.setDomain(domain);
                                        // Has to run before the ROLE line, which reads the domain
                                        // back from SessionManager to strip it.
                                        SessionManager.getInstance(LoginActivity.this).setUserDomain(domain);
                                        driver.setMobileServerUrl(mobileServerUrls);
                                        driver.setFirstName(checkJson("FIRST_NAME", jsonObject));
                                        driver.setLastName(checkJson("LAST_NAME", jsonObject));
                                        driver.setDriverGID(checkJson("DRIVER_GID", jsonObject));
                                        driver.setContactGid(checkJson("CONTACT_GID", jsonObject));
                                        driver.setContact(checkJson("PHONE1", jsonObject));
                                        driver.setEmail(checkJson("EMAIL_ADDRESS", jsonObject));
                                        // ROLE arrives domain-qualified; with domain DOM, the
                                        // value DOM.FLEET_DRIVER becomes FLEET_DRIVER. getString
                                        // throws if ROLE is missing, which aborts the login
                                        // through the catch.
                                        driver.setRole(jsonObject.getString("ROLE").replace(SessionManager.getInstance(LoginActivity.this).getUserDomain() + ".", ""));
                                        driver.setLoginUser(true);
                                        driver.setDeviceAuthToken(FirebaseInstanceId.getInstance().getToken());
                                        TLog.e("TAG", driver.toString());
                                        // POWER_UNIT may be one object or an array of objects;
                                        // each unit is saved as its own PowerUnit, and a missing
                                        // or differently typed value saves none. This instance is
                                        // used only in the single-object case.
                                        PowerUnit powerUnit = new PowerUnit();
                                        if (jsonObject.has("POWER_UNIT") && jsonObject.get("POWER_UNIT") instanceof JSONObject) {
                                            JSONObject power_unit = jsonObject.getJSONObject("POWER_UNIT");
                                            powerUnit.setUnitNumber(checkJson("POWER_UNIT_NUM", power_unit));
                                            powerUnit.setDescription(checkJson("DESCRIPTION", power_unit));
                                            powerUnit.setUnitID(checkJson("POWER_UNIT_XID", power_unit));
                                            powerUnit.save();
                                        } else if (jsonObject.has("POWER_UNIT") && jsonObject.get("POWER_UNIT") instanceof JSONArray) {
                                            JSONArray power_unit = jsonObject.getJSONArray("POWER_UNIT");
                                            for (int i = 0; i < power_unit.length(); i++) {
                                                JSONObject obj = power_unit.getJSONObject(i);
                                                PowerUnit powerUnit1 = new PowerUnit();
                                                powerUnit1.setUnitNumber(checkJson("POWER_UNIT_NUM", obj));
                                                powerUnit1.setDescription(checkJson("DESCRIPTION", obj));
                                                powerUnit1.setUnitID(checkJson("POWER_UNIT_XID", obj));
                                                powerUnit1.save();
                                            }
                                        }
                                        // Called without a contact-GID check; sendDeviceId itself
                                        // skips the request and warns when the GID is empty.
                                        sendDeviceId(driver.getContactGid(), mobileServerUrls, emailStr + ":" + passwordStr);
                                        driver.save();
                                        preferences = getSharedPreferences("INSP_PREF", 0);
                                        preferences.edit().putBoolean("IS_LOGGED_IN", true).apply();
                                        // USER_TYPE is removed and then set to DRIVER through
                                        // separate editors.
                                        preferences.edit().remove("USER_TYPE").apply();
                                        preferences.edit().putString("DOMAIN", domain).apply();
                                        preferences.edit().putString("USER_TYPE", "DRIVER").apply();
                                        preferences.edit().putString("AUTH_CODE", driver.getOtmAuthCode64()).apply();
                                        preferences.edit().apply();
                                        CommonFunctions.getInstance(LoginActivity.this).getProfilePic(mobileServerUrls + "/otm/getProfilePic",
                                                headers,
                                                new CommonFunctions.CheckMasterData() {
                                                    @Override
                                                    public void checkStatus(String status) {
                                                    }
                                                });
                                        new Handler().postDelayed(() -> {
                                            progress.dismiss();
                                            Intent intent = new Intent();
                                            setResult(Activity.RESULT_OK, intent);
                                            loginView.setEnabled(true);
                                            finish();
                                        }, 2000);
                                    } catch (Exception e) {
                                        // Any parse failure, including a body without DRIVER, is
                                        // reported as invalid user details.
                                        Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                        progress.dismiss();
                                        e.printStackTrace();
                                    }
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                }
                            } else if (response.status == -100) {
                                Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                                mUserName.setText(emailStr);
                                progress.dismiss();
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                            mUserName.setText(emailStr);
                            progress.dismiss();
                        }
                        // Runs after every branch, so the form is enabled again during the 2000 ms
                        // finish delay as well as after a failure.
                        mEmailSignInButton.setEnabled(true);
                        loginView.setEnabled(true);
                    }
                });
    }

    /**
     * Mud engineers authenticate at /otm/authenticateMudEngineer; the USER_DETAILS of the returned
     * USER fill a new MudEngineer, which is saved together with the login preferences. Unlike the
     * other roles there is no device registration and no profile picture request.
     */
    private void attemptMudEngineerLogin(HashMap<String, String> headers, String emailStr, String passwordStr) {
        final TSNetworkHandler responseHandler = TSNetworkHandler.getInstance(this);
        responseHandler.getResponse(mobileServerUrls + "/otm/authenticateMudEngineer", headers, TSNetworkHandler.TYPE_GET,
                response -> {
                    if (response != null) {
                        if (response.status == 100) {
                            // Logs the raw body at debug level before it is parsed.
                            Log.d("response", response.response);
                            if (response.response != null && response.response.length() > 0) {
                                try {
                                    if (new JSONObject(response.response).getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").has("USER")) {
                                        JSONObject jsonObject = new JSONObject(response.response).getJSONObject("dbxml:xml2sql").getJSONObject("dbxml:TRANSACTION_SET").getJSONObject("USER");
                                        if (jsonObject.has("USER_DETAILS") || jsonObject.has("USER")) {
                                            /*
                                             Saving Mud Engineer Details
                                             */
                                            MudEngineer mudEngineer = new MudEngineer();
                                            mudEngineer.setMobileServerUrl(mobileServerUrls);
                                            mudEngineer.setOtmUrl(otmUrls);
                                            mudEngineer.setUserName(emailStr);
                                            mudEngineer.setPassword(passwordStr);
                                            // Same domain rule as the driver handlers: the text
                                            // before the first dot of the trimmed user name.
                                            String domain = emailStr.substring(0, emailStr.indexOf("."));
                                            mudEngineer.setDomain(domain);
                                            // A USER without USER_DETAILS makes getJSONObject
                                            // throw here; the catch below only logs and dismisses
                                            // the dialog, without a toast.
                                            JSONObject jsonObject1 = new JSONObject(jsonObject.getJSONObject("USER_DETAILS").toString());

                                            mudEngineer.setFirstName(checkJson("FIRST_NAME", jsonObject1));
                                            mudEngineer.setLastName(checkJson("LAST_NAME", jsonObject1));
                                            mudEngineer.setEmailAddress(checkJson("EMAIL_ADDRESS", jsonObject1));
                                            mudEngineer.setContactGid(checkJson("CONTACT_GID", jsonObject1));
                                            mudEngineer.setJobTitle(checkJson("JOB_TITLE", jsonObject1));
                                            mudEngineer.setPhone1(checkJson("PHONE1", jsonObject1));
                                            mudEngineer.setPhone2(checkJson("PHONE2", jsonObject1));
                                            mudEngineer.save();
                                            preferences.edit().putBoolean("IS_LOGGED_IN", true).apply();
                                            preferences.edit().putString("AUTH_CODE", mudEngineer.getOtmAuthCode64()).apply();
                                            preferences.edit().putString("USER_TYPE", "MUD_ENGINEER").apply();
                                            preferences.edit().putString("DOMAIN", domain).apply();
                                            preferences.edit().apply();
                                            new Handler().postDelayed(() -> {
                                                progress.dismiss();
                                                Intent intent = new Intent();
                                                setResult(Activity.RESULT_OK, intent);
                                                loginView.setEnabled(true);
                                                finish();
                                            }, 2000);
                                        } else {
                                            progress.dismiss();
                                            Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                        }
                                    }else {
                                        // A response without USER is reported as invalid user
                                        // details; the return skips the re-enabling lines at the
                                        // end.
                                        progress.dismiss();
                                        Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    progress.dismiss();
                                }
                            } else {
                                progress.dismiss();
                                Toast.makeText(LoginActivity.this, R.string.invalid_user_details, Toast.LENGTH_SHORT).show();
                            }
                        } else if (response.status == -100) {
                            Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                            mUserName.setText(emailStr);
                            progress.dismiss();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.error_server_not_found, Toast.LENGTH_SHORT).show();
                        mUserName.setText(emailStr);
                        progress.dismiss();
                    }
                    // Runs after every branch except the early return, including success, while
                    // the 2000 ms finish delay is pending.
                    mEmailSignInButton.setEnabled(true);
                    loginView.setEnabled(true);
                });
    }

    /**
     * Reads a key as text whatever its JSON type: strings are trimmed, Double and Integer values
     * go through String.valueOf, arrays and objects become their JSON text, and any other type or
     * a missing key gives an empty string. For example " ab " gives ab, 3 gives 3, 2.5 gives 2.5
     * and true gives an empty string.
     */
    final String checkJson(String key, JSONObject jsonObject) {
        if (jsonObject.has(key)) {
            try {
                if (jsonObject.has(key) && jsonObject.get(key) instanceof String) {
                    return jsonObject.getString(key).trim();
                } else if (jsonObject.has(key) && jsonObject.get(key) instanceof Double) {
                    return String.valueOf(jsonObject.getDouble(key));
                } else if (jsonObject.has(key) && jsonObject.get(key) instanceof Integer) {
                    return String.valueOf(jsonObject.getInt(key));
                } else if (jsonObject.has(key) && jsonObject.get(key) instanceof JSONArray) {
                    return jsonObject.getJSONArray(key).toString();
                } else if (jsonObject.has(key) && jsonObject.get(key) instanceof JSONObject) {
                    return jsonObject.getJSONObject(key).toString();
                } else
                    return "";

            } catch (JSONException e) {
                // A JSONException is logged and also ends in the empty string below.
                e.printStackTrace();
            }
        }
        return "";
    }


    /**
     * Applies language as the default Locale and as the resources' configuration, then notifies
     * this activity. A display name such as English is also stored in SessionManager as a short
     * code and the method re-enters with that code, which matches no name, so recursion stops
     * after one more pass: English applies Locale("english"), stores en, then applies
     * Locale("en").
     */
    public void changeLang(String language) {
        Locale mNewLocale = new Locale(language); // for example - "hi"
        Locale.setDefault(mNewLocale);
        Resources res = getResources(); // resource object.
        Configuration conf = res.getConfiguration(); // configuration object for resources
        conf.locale = mNewLocale;    // update the configuration locale with new one
        res.updateConfiguration(conf, res.getDisplayMetrics()); // let system know the configuration is changed.
        // onConfigurationChanged is invoked directly so this activity receives the new
        // configuration without being recreated.
        onConfigurationChanged(conf); // let system know the configuration is changed.
        if (language.equalsIgnoreCase("Hindi")) {
            SessionManager.getInstance(LoginActivity.this).setSelectedLang("hi");
            changeLang("hi");
        } else if (language.equalsIgnoreCase("English")) {
            SessionManager.getInstance(LoginActivity.this).setSelectedLang("en");
            changeLang("en");
        } else if (language.equalsIgnoreCase("Arabic")) {
            SessionManager.getInstance(LoginActivity.this).setSelectedLang("ar");
            changeLang("ar");
        } else if (language.equalsIgnoreCase("Bahasa")) {
            SessionManager.getInstance(LoginActivity.this).setSelectedLang("ba");
            changeLang("ba");
        } else if (language.equalsIgnoreCase("Dutch")) {
            SessionManager.getInstance(LoginActivity.this).setSelectedLang("dt");
            changeLang("dt");
        } else if (language.equalsIgnoreCase("German")) {
            SessionManager.getInstance(LoginActivity.this).setSelectedLang("gm");
            try {
                changeLang("gm");
            } catch (Throwable throwable) {
                throw throwable;
            }
        }
    }

    /**
     * Shows the names from R.array.lang_array as a single-choice list with the first entry
     * checked; each tap applies that language at once through changeLang, so the checked first
     * entry is applied only if tapped. The positive button then opens MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void selectLang() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] lang_array = getResources().getStringArray(R.array.lang_array);

        builder.setSingleChoiceItems(lang_array, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeLang(lang_array[which]);
                    }
                }).setPositiveButton(getResources().getString(R.string.select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        builder.show();
    }


    /**
     * Handles the login menu: scanning or typing the server URLs, picking a language or role, and
     * sharing the log file; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.scan_qr_code:
                // Same camera and storage checks as the scan started from attemptLogin; the
                // scanned JSON is handled in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (SessionManager.checkLocationPermission(this, android.Manifest.permission.CAMERA)) {
                        if (SessionManager.checkLocationPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                SessionManager.checkLocationPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            SessionManager.getInstance(this).hasPermissionInManifest(LoginActivity.this);
                        }
                        new IntentIntegrator(this)
                                .setCaptureActivity(ToolbarCaptureActivity.class)
                                .initiateScan();
                    }
                } else {
                    SessionManager.getInstance(this).hasPermissionInManifest(LoginActivity.this);
                    new IntentIntegrator(this)
                            .setCaptureActivity(ToolbarCaptureActivity.class)
                            .initiateScan();
                }

                return true;

            case R.id.enter_manulay_qr_code:
                // Manual entry opens ScanServerURLActivity with request code 1008;
                // onActivityResult treats a result code of 1010 from any request as a cue to run
                // attemptLogin again.
                startActivityForResult(new Intent(LoginActivity.this, ScanServerURLActivity.class), 1008);
                return true;

            case R.id.select_lang:
                selectLang();
                return true;

            case R.id.select_role:
                // Reopens the same non-cancelable role dialog that setUpUI created.
                selectRoleFragment.show(getSupportFragmentManager(), "Select Role");
                return true;
            case R.id.share_log:
                // The shared file is ILM.txt in a fixed folder at the root of external storage,
                // attached by file URI as a plain-text stream.
                String filename = Environment.getExternalStorageDirectory() + "/Galvirix_ILM/"
                        + "ILM.txt";
                File file = new File(filename);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                share.putExtra(Intent.EXTRA_SUBJECT, "ILM Log file ");
                share.putExtra(Intent.EXTRA_TEXT, "Here attaching ILM Log file");
                // Launch sharing dialog for the log file
                startActivityForResult(Intent.createChooser(share, "Share"), 1000);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // The online or offline icon is chosen once, from connectivity at the moment the menu is
        // created; onPrepareOptionsMenu does not update it.
        MenuItem item = menu.findItem(R.id.online);
        if (SessionManager.isOnline(this)) {
            item.setIcon(getResources().getDrawable(R.drawable.icon_online));
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.icon_offline));
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Launches the home screen instead of calling super, so Back leaves this activity
        // unfinished in its task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Re-enabled for any returning request before the result is examined.
        mEmailSignInButton.setEnabled(true);
        loginView.setEnabled(true);
        // Result code 1010 retries the login with the current fields and stored URLs, whatever the
        // request code.
        if (resultCode == 1010) {
            attemptLogin();
        } else {
            // parseActivityResult returns null unless the request code is the zxing scanner's; for
            // a scan, null contents mean it was cancelled or nothing was read.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intentData);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(getApplicationContext(), "Failed to read the Code", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The QR text must be JSON with a servers object holding mobility_server
                        // and otm_server, as in
                        // {"servers":{"mobility_server":"A","otm_server":"B"}}; non-JSON text or a
                        // missing servers object keeps the old URLs, while a missing otm_server
                        // leaves only the already stored mobility_server updated.
                        JSONObject obj = new JSONObject(result.getContents()).getJSONObject("servers");
                        preferences.edit().putString("MOBILE_APP_SERVER_URL", obj.getString("mobility_server")).apply();
                        preferences.edit().putString("OTM_SERVER_URL", obj.getString("otm_server")).apply();
                        preferences.edit().apply();
                        mobileServerUrls = obj.getString("mobility_server");
                        otmUrls = obj.getString("otm_server");
                        // The login is retried automatically only when both fields already hold
                        // text; otherwise the user signs in manually against the new URLs.
                        if (mUserName.getText().length() > 0 && mPasswordView.getText().length() > 0)
                            this.attemptLogin();
                    } catch (JSONException e) {
                        Toast.makeText(this, R.string.msg_wrong_qr_code, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            } else {
                // Every result that is not from the scanner arrives here, gets the wrong-QR
                // message and is passed to the superclass.
                Toast.makeText(this, R.string.msg_wrong_qr_code, Toast.LENGTH_SHORT).show();
                super.onActivityResult(requestCode, resultCode, intentData);
            }
        }
    }


    /**
     * Returns Settings.Secure.ANDROID_ID, which sendDeviceId sends as DeviceId when it is
     * non-empty.
     */
    public String getDeviceID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Callback contract between RoleFragment and this activity: setUpUI passes an implementation
     * whose selectRole applies the chosen role to the form and returns it unchanged.
     */
    public interface SelectedRole {
        String selectRole(String role);
    }

    /**
     * Seeds the default server URLs and sets PREF_SAVED, each through a separate apply; onCreate
     * calls it only while PREF_SAVED is false, so a scanned address is never replaced by these
     * defaults.
     */
    private void saveUrls() {
        preferences.edit().putString("MOBILE_APP_SERVER_URL", "https://mobility.example/app").apply();
        preferences.edit().putString("OTM_SERVER_URL", "https://otm.example").apply();
        preferences.edit().putBoolean("PREF_SAVED", true).apply();
    }
}
