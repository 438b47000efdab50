// Stand-in for Google Maps (com.google.android.gms.maps), with GoogleMap: the map callback.
package com.google.android.gms.maps;

/** Told the map once its fragment has one. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
