/*
 * Shows a Google map with one marker at the device's current location. onCreate asks the map
 * fragment for its map asynchronously. When onMapReady runs, it reads the current fix from
 * TLocationManager and copies it into the latitude and longitude fields through onLocationChanged.
 * It then adds a "Current Location" marker there and moves the camera onto it. onLocationChanged
 * only stores the coordinates, so a later call does not move the marker or the camera.
 */
package com.galvirix.ilm.newpark.mud_engineer.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galvirix.ilm.newpark.R;
import com.galvirix.ilm.newpark.utilities.TLocationManager;

public class MudEngLocationActivity extends AppCompatActivity
        implements OnMapReadyCallback, LocationListener {
    private GoogleMap mMap;
    double latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mud_eng_location);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // This activity is the callback, and onMapReady runs once the map can be used.
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The device's current fix, when there is one; without it both fields stay 0.0.
        Location location = TLocationManager.getInstance(this).getCurrentLocation();
        if (location != null) {
            onLocationChanged(location);
        }
        LatLng sydney = new LatLng(latitude, longitude);
        // Logs the sum of the two coordinates, not the pair. For example, 10.0 and -20.0 log
        // -10.0.
        Log.d("location", "" + (latitude + longitude));
        mMap.addMarker(new MarkerOptions().position(sydney).title("Current Location"));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }


}
