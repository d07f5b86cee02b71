/*
 * Shows the stops of one shipment as map markers with a swipeable card per stop, and centres the
 * map on whichever card is on screen. The locations list is read once in onCreate and then shared
 * by the pager cards, the markers and moveLocation, so card index i and locations index i are
 * always the same stop. The map arrives later through onMapReady. Page changes before that are
 * ignored, and onMapReady centres the first card itself. Subclasses change only the card type,
 * through createCard.
 */
package com.galvirix.ilm.newpark;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.galvirix.ilm.newpark.models.Location;
import com.galvirix.ilm.newpark.models.ShipmentStop;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The stops of the shipment named by "SHIPMENT_ID" on a map, one marker and one card each. With
 * "FROM"="STOP" only the stop numbered "STOP_NO" is shown.
 */
public class AllLocationsOnMapActivity extends BaseActivity implements OnMapReadyCallback {

    private ViewPager viewPager;
    private List<Location> locations;
    /**
     * Null until onMapReady runs; moveLocation relies on this to skip page changes that happen
     * before the map exists.
     */
    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_locations_map);
        setUpActionBar((Toolbar) findViewById(R.id.toolbar), getResources().getString(R.string.map_stops_title));

        locations = stopLocations(getIntent());
        // With no locations the screen still opens, with an empty pager; moveLocation's size check
        // then keeps it from indexing the empty list.
        if (locations.size() == 0) {
            Toast.makeText(this, R.string.map_no_stop_locations, Toast.LENGTH_SHORT).show();
        }
        List<Fragment> cards = new ArrayList<>();
        for (int i = 0; i < locations.size(); i++) {
            // number is 1-based and lastNumber is the count, so three stops give cards (1,3),
            // (2,3) and (3,3); the base card ignores both and the HERE subclass passes them on.
            cards.add(createCard(locations.get(i), i + 1, locations.size()));
        }
        viewPager = (ViewPager) findViewById(R.id.all_locations_pager);
        viewPager.setAdapter(new CardsAdapter(getSupportFragmentManager(), cards));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                moveLocation();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.all_locations_map);
        // Requested only after locations is filled, because onMapReady iterates it to place the
        // markers.
        mapFragment.getMapAsync(this);
    }

    protected Fragment createCard(Location location, int number, int lastNumber) {
        LocationFragment locationFragment = new LocationFragment();
        locationFragment.setLocation(location);
        return locationFragment;
    }

    /**
     * Stops come in ascending stop_num order, and only the first Location matching each
     * location_gid is used. Stops without a Location row are dropped, so list positions follow the
     * stops that were found: stops 1, 2 and 3 with stop 2 missing give two cards, numbered 1 and
     * 2.
     */
    private List<Location> stopLocations(Intent intent) {
        List<Location> stopLocations = new ArrayList<>();
        boolean oneStop = "STOP".equals(intent.getStringExtra("FROM"));
        // Defaults to 0 when STOP_NO is absent; it is only compared when FROM is "STOP".
        int stopNo = intent.getIntExtra("STOP_NO", 0);
        List<ShipmentStop> stops = ShipmentStop.findWithQuery(ShipmentStop.class,
                "Select * from Shipment_stop where shipment_id=? ORDER BY stop_num ASC", intent.getStringExtra("SHIPMENT_ID"));
        for (ShipmentStop stop : stops) {
            if (oneStop && stop.getStopNum() != stopNo) {
                continue;
            }
            List<Location> found = Location.find(Location.class, "location_gid=?", stop.getLocationGid());
            if (found.size() > 0) {
                stopLocations.add(found.get(0));
            }
        }
        return stopLocations;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        for (Location location : locations) {
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .title(location.getLocationName()));
        }
        moveLocation();
    }

    /**
     * Moves the camera to the stop of the card on screen.
     */
    public void moveLocation() {
        if (googleMap != null && locations.size() > 0) {
            // The pager's current item indexes the cards, which were built from locations in the
            // same order.
            Location location = locations.get(viewPager.getCurrentItem());
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    /**
     * Serves the prebuilt card list. When the pager asks getItem again after dropping a page, it
     * gets the same fragment instance back.
     */
    class CardsAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> cards;

        CardsAdapter(FragmentManager fm, List<Fragment> cards) {
            super(fm);
            this.cards = cards;
        }

        @Override
        public Fragment getItem(int position) {
            return cards.get(position);
        }

        @Override
        public int getCount() {
            return cards.size();
        }
    }
}
