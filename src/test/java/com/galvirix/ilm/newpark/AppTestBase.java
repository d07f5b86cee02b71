package com.galvirix.ilm.newpark;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvirix.ilm.newpark.fleet_driver.fragments.RoleFragment;
import com.galvirix.ilm.newpark.fleet_driver.services.SendDataService;
import com.galvirix.ilm.newpark.fleet_driver.utilities.SignatureView;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.models.ServerImageEvent;
import com.galvirix.ilm.newpark.models.Shipment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobilityserver.MobilityServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Points the app at the mobility server replacement and drives it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MobilityServer server;
    protected String serverUrl;
    protected Context context;
    private MainActivity main;
    private Intent loginIntent;

    /** Each test gets a server fresh from its seed (or the one -Dserver.url names). */
    @Before
    public void pointAppAtServer() throws IOException {
        serverUrl = System.getProperty("server.url");
        if (serverUrl == null || serverUrl.isEmpty()) {
            server = MobilityServer.start(0);
            serverUrl = server.url();
        }
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("INSP_PREF", 0).edit()
                .putString("MOBILE_APP_SERVER_URL", serverUrl)
                .putString("OTM_SERVER_URL", serverUrl)
                .putBoolean("PREF_SAVED", true)
                .commit();
        // The device id a phone has and Robolectric leaves empty.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (background tasks finish on their own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Picks the role in the login screen's role dialog, as a user taps it. */
    protected static void pickRole(LoginActivity login, String role) {
        RoleFragment roles = (RoleFragment) login.getSupportFragmentManager().findFragmentByTag("Select Role");
        ListView list = ((AlertDialog) roles.getDialog()).getListView();
        int index = Arrays.asList("DRIVER", "NON_FLEET_DRIVER", "CARRIER", "MUD_ENGINEER").indexOf(role);
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in from a fresh start as a user does (login screen, role dialog, form, sign-in) and returns
     * the intent of the home screen that MainActivity then routes to.
     */
    protected Intent login(String role, String user, String password) {
        LoginActivity login = loginScreen(role);
        signIn(login, user, password);
        return routedHome(login);
    }

    /** A fresh start up to the login screen, with the role picked in its dialog. */
    protected LoginActivity loginScreen(String role) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        loginIntent = nextStarted();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        pickRole(login, role);
        return login;
    }

    /** Types the user name and password and taps sign-in. */
    protected static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** Waits until login closes with RESULT_OK and returns the intent of the home MainActivity then routes to. */
    protected Intent routedHome(LoginActivity login) {
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        return nextStarted();
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf((android.app.Application) context).getNextStartedActivity();
    }

    /** Saves what the activity shows as a PNG under target/. */
    protected static File screenshot(Activity activity, String name) throws IOException {
        View root = laidOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs have windows of their own: dim the screen and draw each showing one centred on top.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                decor.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
                decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((1080 - decor.getWidth()) / 2f, (1920 - decor.getHeight()) / 2f);
                decor.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** SessionManager keeps the first Context it is given; each test has a new application, so it starts unset. */
    @Before
    public void forgetSessionManager() {
        org.robolectric.util.ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
    }

    /** FileProvider caches its roots (the external storage dir) statically; each test has a new one. */
    @Before
    public void forgetFileProviderRoots() {
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /** Retrofit hands its answers to the main thread only where java.vm.name is Dalvik, as on a phone; it picks its platform once. */
    @Before
    public void retrofitAsOnPhone() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
    }

    // ---- steps, device parts and views the test classes share

    /** Opens the home the intent names and waits until its first master data sync has reported all parts. */
    protected static <T extends Activity> T syncedHome(Class<T> type, Intent homeIntent) {
        T home = Robolectric.buildActivity(type, homeIntent).setup().get();
        String done = home.getString(R.string.masterdata_sync_complete_msg);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        return home;
    }

    /** A push opens MainActivity with the notification extras; it routes to the home of that class with them. */
    protected <T extends Activity> T fromPush(Class<T> home, String action, String shipmentId) {
        Intent push = new Intent(context, MainActivity.class).putExtra("NOTIFICATION ACTION", action);
        if (shipmentId != null) {
            push.putExtra("SHIPMENT_ID", shipmentId);
        }
        Robolectric.buildActivity(MainActivity.class, push).setup();
        return next(home);
    }

    /** Taps the home's sync button, waits for the listed shipments and taps OK on the "New shipments" message. */
    protected static void syncShipments(Activity home) {
        home.findViewById(R.id.button_sync_shipments).performClick();
        waitFor(() -> ((ListView) home.findViewById(R.id.listView_shipments)).getCount() > 0);
        tapOk();
    }

    /** The next started activity of that class (others started before it are skipped). */
    protected Intent nextStarted(Class<? extends Activity> type) {
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Builds the next started activity of that class (others started before it are skipped). */
    protected <T extends Activity> T next(Class<T> type) {
        return Robolectric.buildActivity(type, nextStarted(type)).setup().get();
    }

    protected void clearStartedActivities() {
        while (nextStarted() != null) {
        }
    }

    /** Creates the service the app asked to start, as the system would. */
    protected void started(Class<? extends Service> service) {
        Application app = (Application) context;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                Robolectric.buildService(service, i).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** Lets the queue service the app started send what is queued. */
    protected void sendQueued() {
        started(SendDataService.class);
        context.sendBroadcast(new Intent(SendDataService.action_network));
        waitFor(() -> ServerEvent.count(ServerEvent.class) == 0 && ServerImageEvent.count(ServerImageEvent.class) == 0);
    }

    /** Another user's request to the server, as their phone sends it; returns the answer. */
    protected String postAs(String userPassword, String endpoint, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/otm/" + endpoint).openConnection();
        connection.setRequestProperty("otm_auth", Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8)));
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected JsonObject shipmentAtServer(String gid) {
        return server.state().getAsJsonObject("shipments").getAsJsonObject(gid);
    }

    protected static Shipment shipment(String gid) {
        return Shipment.find(Shipment.class, "shipment_id=?", gid).get(0);
    }

    /** A location fix as the GPS gives it. */
    protected static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The camera: writes a JPEG to the EXTRA_OUTPUT the app asked for and hands RESULT_OK back. */
    protected static void takePhoto(Activity activity) throws IOException {
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(190, 120, 40));
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a stroke on the activity's signature pad. */
    protected static void sign(Activity activity) {
        ViewGroup area = laidOut(activity).findViewById(R.id.signature_area);
        View pad = null;
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof SignatureView) {
                pad = area.getChildAt(i);
            }
        }
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 260, 40, 0));
    }

    /** Taps OK on the latest AlertDialog (the sync's "New shipments" message). */
    protected static void tapOk() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        tapPositive();
    }

    /** Taps the positive button of the latest alert, framework or support. */
    protected static void tapPositive() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog fragment shown last. */
    protected static DialogFragment dialogFragment(FragmentActivity activity) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment) {
                return (DialogFragment) fragments.get(i);
            }
        }
        throw new AssertionError("no dialog shown");
    }

    /** Whether the activity shows a progress dialog. */
    protected static boolean progressShowing(Activity activity) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()
                && ((ContextWrapper) d.getContext()).getBaseContext() == activity);
    }

    /** The activity's window laid out as a 1080x1920 screen. */
    protected static View laidOut(Activity activity) {
        return laidOut(activity.getWindow().getDecorView());
    }

    /** The view laid out as a 1080x1920 screen. */
    protected static <V extends View> V laidOut(V root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return root;
    }

    /** The view laid out 1080 wide and as high as its content (at most 1920). */
    protected static <V extends View> V laidOutToContent(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list row that shows the text. */
    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    /** Whether the view or one inside it shows the text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
