// A stand-in of Google Maps' OnMapReadyCallback for building and running under Robolectric.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
