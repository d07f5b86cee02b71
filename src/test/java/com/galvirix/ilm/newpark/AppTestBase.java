package com.galvirix.ilm.newpark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galvirix.ilm.newpark.fleet_driver.fragments.RoleFragment;

import org.junit.Before;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent loginIntent = nextStarted();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        pickRole(login, role);
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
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
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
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
}
