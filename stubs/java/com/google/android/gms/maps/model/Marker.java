// A stand-in of Google Maps' Marker for building and running under Robolectric: the handle
// GoogleMap.addMarker returns; the app never reads it.
package com.google.android.gms.maps.model;

public final class Marker {
}
