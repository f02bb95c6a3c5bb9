/*
 * Holds one point recorded in a trip: its time, its position and its index within the trip, each
 * set through its own setter. Only latitude and longitude have getters.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.util.Date;

/**
 * A point recorded during a trip.
 */
public class TripEvent {

    private Date dateTime;
    /**
     * Position in degrees; both values stay 0.0 until they are set.
     */
    private double latitude;
    private double longitude;
    private int tripIndex;

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTripIndex(int tripIndex) {
        this.tripIndex = tripIndex;
    }
}
