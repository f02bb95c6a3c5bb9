package com.tordefen.mobile.cobraserverlibrary.models;

/**
 * A position given by latitude and longitude.
 */
public class LatLng {

    /**
     * Both fields are public and mutable, and neither value is range-checked.
     */
    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
