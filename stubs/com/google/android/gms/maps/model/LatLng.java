// Stand-in for Google Maps' position type (com.google.android.gms.maps.model.LatLng), which no registry serves.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
