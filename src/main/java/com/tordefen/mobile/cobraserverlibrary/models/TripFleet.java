/*
 * Aggregated trip data for one vehicle and period: date parts, fleet and vehicle ids and aliases,
 * trip counts, run time, distance and speed split into privacy and non-privacy figures, and the
 * individual trips.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Modeling a trip for Fleet Manager
 */
public class TripFleet extends Trip {

    public int weekOfYear;
    public int year;
    public int month;
    public int day;
    public String id;
    public String plate;
    public String fleetAlias;
    public int fleetId;
    public Date aggregationDate;
    public String driverId;
    public String vehicleId;
    /**
     * Kept as the raw JSON array; no parsing into typed objects is done here.
     */
    public JSONArray timeLineListArray;

    public int vehicleGroupId;
    public int subFleetId;
    public String subFleetAlias;
    public String vehicleGroupAlias;
    public String ccn;

    /**
     * Counts, run times and distances each come as a total plus privacy and non-privacy figures;
     * nothing here checks that the parts add up to the total.
     */
    public int tripCount;
    public int tripCountNoPrivacy;
    public int tripCountPrivacy;

    public int accumulatedRunTime;
    public int accumulatedRunTimeNoPrivacy;
    public int accumulatedRunTimePrivacy;

    public double accumulatedDistance;
    public double accumulatedDistanceNoPrivacy;
    public double accumulatedDistancePrivacy;

    public double accumulatedOdoDistance;

    public double accumulatedFuelConsumption;

    public double averageSpeedNoPrivacy;
    public double averageSpeedPrivacy;

    /**
     * Starts as an empty list, so callers can add to it without a null check.
     */
    public List<Trip> tripList = new ArrayList<>();

}
