package com.galvirix.ilm.newpark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galvirix.ilm.newpark.carrier.activities.CarrierActivity;
import com.galvirix.ilm.newpark.models.*;
import com.galvirix.ilm.newpark.mud_engineer.activities.MudEngShipmentDetailsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.*;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzScratchScreensTest extends AppTestBase {

    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/scratch_" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Shipment shipment(String id, String status, String routing) {
        Shipment s = new Shipment();
        s.setShipmentId(id);
        s.setStatus(status);
        s.setRoutingStatus(routing);
        s.save();
        return s;
    }

    @Test
    public void carrierHome() throws Exception {
        Carrier c = new Carrier();
        c.setUserName("SERVPROV.EXAMPLECORP-C1");
        c.setPassword("pw");
        c.setDomain("EXAMPLECORP");
        c.setMobileServerUrl(serverUrl);
        c.setOtmUrl(serverUrl);
        c.save();
        context.getSharedPreferences("INSP_PREF", 0).edit().putString("USER_TYPE", "CARRIER").putBoolean("IS_LOGGED_IN", true).putBoolean("APP_PREFERANCES_SYNC_DONE", true).putString("MAP_PREFERENCE_MAP_SERVICE", "GOOGLE").commit();
        shipment("EXAMPLECORP.N1", "ENROUTE_NOT STARTED", "");
        shipment("EXAMPLECORP.A1", "CURRENT", "EXAMPLECORP.ENROUTE_ENROUTE");
        shipment("EXAMPLECORP.A2", "CURRENT", "EXAMPLECORP.ENROUTE_NOT STARTED");
        shipment("EXAMPLECORP.P1", "COMPLETED", "COMPLETED");

        Intent i = new Intent(context, CarrierActivity.class);
        i.putExtra("Action", "ActiveTab");
        CarrierActivity a = Robolectric.buildActivity(CarrierActivity.class, i).setup().get();
                waitFor(() -> true);
        TabLayout tabs = a.findViewById(R.id.carrier_tabs);
        for (int t = 0; t < 3; t++) System.out.println("TAB " + tabs.getTabAt(t).getText());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.carrier_view_pager)).getCurrentItem());
        System.out.println("MAP PREF " + AppPreferences.getInstance(context).getString("MAP_PREFERENCE_MAP_SERVICE"));
        System.out.println("DECLINE " + DeclineReason.listAll(DeclineReason.class).size());
        shot(a, "carrier");
        RecyclerView list = a.findViewById(R.id.listView_current_shipments_carrier);
        list.measure(1080, 1000); list.layout(0, 0, 1080, 1000);
        while (nextStarted() != null) { }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent d = nextStarted();
        System.out.println("CLICK " + d.getComponent().getClassName() + " " + d.getStringExtra("SHIPMENT_ID") + " " + d.getStringExtra("cameFrom"));
        // drawer
        ((android.support.v4.widget.DrawerLayout) a.findViewById(R.id.carrier_drawer_layout)).openDrawer(android.view.Gravity.START);
        waitFor(() -> true);
        shot(a, "carrier_drawer");

        Intent w = new Intent(context, CarrierActivity.class);
        w.putExtra("NOTIFICATION ACTION", "WD_CARRIER_SH");
        w.putExtra("SHIPMENT_ID", "EXAMPLECORP.N1");
        Robolectric.buildActivity(CarrierActivity.class, w).setup();
        Intent md = nextStarted();
        System.out.println("WD " + md.getComponent().getClassName() + " left " + Shipment.find(Shipment.class, "shipment_id=?", "EXAMPLECORP.N1").size());
    }

    @Test
    public void mudShipment() throws Exception {
        MudEngineer m = new MudEngineer();
        m.save();
        OrderReleaseLine l = new OrderReleaseLine();
        l.setShipmentId("S100");
        l.setEstimatedArrival("2024-05-01 10:00");
        l.setStopNumber(2);
        l.setEnRouteStatus("NRCORP.ENROUTE_COMPLETED");
        l.save();
        DeliveryTicket t = new DeliveryTicket();
        t.setShipmentId("S100"); t.setDeliveryTicketId("DT1"); t.setItemDescription("Barite"); t.setItemCount("12"); t.setUom("SACK");
        t.save();
        Intent i = new Intent(context, MudEngShipmentDetailsActivity.class);
        i.putExtra("shipment_id", "S100");
        i.putExtra("enroute_status", "NRCORP.ENROUTE_COMPLETED");
        Activity a = Robolectric.buildActivity(MudEngShipmentDetailsActivity.class, i).setup().get();
        shot(a, "mud");
        a.findViewById(R.id.mud_shipment_pod_button).performClick();
        Intent p = nextStarted();
        System.out.println("POD " + p.getComponent().getClassName() + " " + p.getStringExtra("SHIPMENT_ID") + " " + p.getStringExtra("STOP_NUM"));
    }

    @Test
    public void maps() throws Exception {
        for (int n = 1; n <= 2; n++) {
            ShipmentStop s = new ShipmentStop();
            s.setShipmentId("X1"); s.setStopNum(n); s.setLocationGid("L" + n); s.setStopType(n == 1 ? "P" : "D");
            s.save();
            Location loc = new Location();
            loc.setLocationGid("L" + n); loc.setLocationName("Place " + n); loc.setCity("City"); loc.setCountryCode3Gid("USA");
            loc.setLatitude(30.0 + n); loc.setLongitude(-95.0 - n);
            loc.save();
        }
        for (Class<? extends Activity> cls : new Class[]{AllLocationsOnMapActivity.class, AllLocationsOnHereMapActivity.class}) {
            Intent i = new Intent(context, cls);
            i.putExtra("SHIPMENT_ID", "X1");
            AllLocationsOnMapActivity a = (AllLocationsOnMapActivity) Robolectric.buildActivity(cls, i).setup().get();
            SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.all_locations_map);
            Field fm = SupportMapFragment.class.getDeclaredField("map"); fm.setAccessible(true);
            GoogleMap map = (GoogleMap) fm.get(f);
            ViewPager vp = a.findViewById(R.id.all_locations_pager);
            vp.setCurrentItem(1);
            System.out.println(cls.getSimpleName() + " markers " + map.getMarkers().size() + " camera " + map.getCameraTarget().latitude);
            shot(a, cls.getSimpleName());
        }
        Intent i = new Intent(context, AllLocationsOnMapActivity.class);
        i.putExtra("SHIPMENT_ID", "X1");
        i.putExtra("STOP_NO", Integer.valueOf(2));
        i.putExtra("FROM", "STOP");
        AllLocationsOnMapActivity a = Robolectric.buildActivity(AllLocationsOnMapActivity.class, i).setup().get();
        SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.all_locations_map);
        Field fm = SupportMapFragment.class.getDeclaredField("map"); fm.setAccessible(true);
        GoogleMap map = (GoogleMap) fm.get(f);
        System.out.println("ONE STOP markers " + map.getMarkers().size() + " camera " + map.getCameraTarget().latitude);
    }
}
