package com.galvirix.ilm.newpark;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.galvirix.ilm.newpark.fleet_driver.activities.ToolbarCaptureActivity;
import com.galvirix.ilm.newpark.fleet_driver.fragments.DeclineReasonDialogFragment;
import com.galvirix.ilm.newpark.fleet_driver.utilities.SignatureView;
import com.galvirix.ilm.newpark.models.DeclineReason;
import com.galvirix.ilm.newpark.models.Driver;
import com.galvirix.ilm.newpark.models.LocationCaptureFrequencyModel;
import com.galvirix.ilm.newpark.models.ServerEvent;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.RemarksActivity;
import com.galvirix.ilm.newpark.utilities.TLocationManager;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ZzScratchHelperCommonTest extends AppTestBase {

    @Test
    public void baseMenuStatusShareAndLogout() throws Exception {
        RemarksActivity a = Robolectric.buildActivity(RemarksActivity.class).setup().get();
        assertNotNull(a.typeface);
        assertEquals("Remarks", a.getSupportActionBar().getTitle().toString());
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.home_screen).isVisible());
        assertEquals(4, menu.size());
        assertNull(menu.findItem(R.id.trans_status).getIcon().getColorFilter());
        ServerEvent e = new ServerEvent();
        e.save();
        menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.trans_status).getIcon().getColorFilter());

        File dir = new File(Environment.getExternalStorageDirectory(), "Galvirix_ILM");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "ILM.txt"))) { w.write("log"); }
        a.onOptionsItemSelected(menu.findItem(R.id.share_log));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("SHARE URI " + share.getParcelableExtra(Intent.EXTRA_STREAM));

        a.onOptionsItemSelected(menu.findItem(R.id.home_screen));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Driver d = new Driver();
        d.setMobileServerUrl(serverUrl);
        d.setOtmUrl(serverUrl);
        d.save();
        AppPreferences.getInstance(a).store("USER_TYPE", "DRIVER");
        AppPreferences.getInstance(a).store("IS_LOGGED_IN", true);
        RemarksActivity b = Robolectric.buildActivity(RemarksActivity.class).setup().get();
        b.logout();
        assertEquals(0, Driver.count(Driver.class));
        assertNull(AppPreferences.getInstance(b).getString("USER_TYPE"));
        assertFalse(AppPreferences.getInstance(b).getBoolean("IS_LOGGED_IN"));
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(b.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prefsSeekBarSignatureLocation() {
        assertNull(AppPreferences.getInstance(context).getString("NOPE"));
        context.getSharedPreferences("INSP_PREF", 0).edit().putString("USER_TYPE", "CARRIER").commit();
        assertEquals("CARRIER", AppPreferences.getInstance(context).getString("USER_TYPE"));
        assertTrue(AppPreferences.getInstance(context).has("USER_TYPE"));

        RemarksActivity a = Robolectric.buildActivity(RemarksActivity.class).setup().get();
        List<LocationCaptureFrequencyModel> list = Arrays.asList(new LocationCaptureFrequencyModel(), new LocationCaptureFrequencyModel(), new LocationCaptureFrequencyModel());
        for (int i = 0; i < 3; i++) list.get(i).setFrequencyUnit("" + (i + 1) * 10);
        CustomSeekBar bar = new CustomSeekBar(a, list, Color.DKGRAY);
        LinearLayout ll = new LinearLayout(a);
        bar.addSeekBar(ll);
        assertEquals(2, bar.mSeekBar.getMax());

        SignatureView sv = new SignatureView(a);
        LinearLayout holder = new LinearLayout(a);
        holder.addView(sv);
        holder.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        holder.layout(0, 0, 400, 300);
        assertFalse(sv.getTouched());
        long t = SystemClock.uptimeMillis();
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 90, 0));
        assertTrue(sv.getTouched());
        assertNotNull(sv.getSignature());
        System.out.println("SIG " + sv.getSignature().getWidth() + "x" + sv.getSignature().getHeight());
        sv.clearSignature();
        assertFalse(sv.getTouched());

        assertTrue(TLocationManager.getInstance(a).isLocationOn());
        assertNull(TLocationManager.getInstance(a).getCurrentLocation());
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(29.7);
        loc.setLongitude(-95.3);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        Location got = TLocationManager.getInstance(a).getCurrentLocation();
        assertNotNull(got);
        assertEquals(29.7, got.getLatitude(), 1e-9);
    }

    @Test
    public void dialogActivityAndDecline() {
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class).setup().get();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
        assertTrue(d.isFinishing());

        for (int i = 0; i < 2; i++) {
            DeclineReason r = new DeclineReason();
            r.setDeclineCode("C" + i);
            r.setDeclineDescription("Reason " + i);
            r.save();
        }
        RemarksActivity a = Robolectric.buildActivity(RemarksActivity.class).setup().get();
        DeclineReasonDialogFragment f = new DeclineReasonDialogFragment();
        AtomicBoolean called = new AtomicBoolean();
        f.setPositiveButton(() -> called.set(true));
        f.setNegativeButton(null);
        f.show(a.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        View root = f.getView();
        root.findViewById(R.id.button_confirm).performClick();
        assertTrue(called.get());
        assertNull(f.getDeclineCode());
        android.support.v7.widget.RecyclerView rv = root.findViewById(R.id.decline_reason_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 400, 600);
        assertEquals(2, rv.getChildCount());
        rv.getChildAt(1).performClick();
        root.findViewById(R.id.button_confirm).performClick();
        assertEquals("C1", f.getDeclineCode().getDeclineCode());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toolbarCapture() {
        Intent i = new Intent(context, ToolbarCaptureActivity.class);
        ToolbarCaptureActivity c = Robolectric.buildActivity(ToolbarCaptureActivity.class, i).setup().get();
        assertEquals("Scan code", c.getSupportActionBar().getTitle().toString());
        Robolectric.buildActivity(ToolbarCaptureActivity.class, i).setup().pause().stop().destroy();
    }
}
