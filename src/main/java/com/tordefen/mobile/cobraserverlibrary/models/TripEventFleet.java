/*
 * Adds a trackpoint's time, sequence value, run time, distances, record type, coordinates and
 * street, city and country to a trip event.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.util.Date;

/**
 * Modeling an event during a Trip for Fleet Manager.
 */
public class TripEventFleet extends TripEvent {

    public Date trackpointDate;
    public int prog;
    public int accumulatedRunTime;
    public double accumulatedDistance;
    public double deltaDistance;
    public String recordType;

    public double lat;
    public double lon;
    public String street;
    public String city;
    public String country;
}
