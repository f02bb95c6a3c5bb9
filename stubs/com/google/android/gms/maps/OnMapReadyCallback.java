// Stand-in for Google Maps (com.google.android.gms.maps.OnMapReadyCallback), which no registry serves: called once a map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
