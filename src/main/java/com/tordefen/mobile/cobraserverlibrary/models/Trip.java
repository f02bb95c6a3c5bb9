/*
 * Holds one vehicle trip: its id, dates, distance, speed, driven time, start and stop coordinates
 * and addresses, privacy flag and telemetrics. setTripData fills only part of it from a server
 * JSON item. The remaining values come through the setters, so a trip built from JSON alone has
 * null dates and addresses and zero distance.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * A trip of the vehicle: start and stop, distance and positions.
 */
public class Trip implements Serializable {

    private static final long serialVersionUID = 1L;

    private long tripId;
    private Date startDate;
    private Date stopDate;
    /**
     * setTripData never sets distance, startDate or stopDate, so they stay 0.0 and null until
     * their setters run.
     */
    private double distance;
    private double averageSpeed;
    private int runningTime;

    private double startLatitude;
    private double startLongitude;
    private double stopLatitude;
    private double stopLongitude;
    private String startAddress;
    private String stopAddress;

    private boolean drAuthenticated;
    private Telemetrics telemetrics;

    /**
     * Public and read directly; setTripData copies it from privacyMode, and it is false when that
     * key is missing.
     */
    public boolean privacymode;

    /**
     * Fills id, running time, average speed, privacy and start and stop positions from a trip item
     * of the server, with the same keys as the timeline detail: tripId, drivenTime, averageSpeed,
     * privacyMode and startPoint/endPoint {latitude, longitude}.
     *
     * @param jobj source json object.
     */
    public void setTripData(JSONObject jobj) {
        // optLong gives 0 when tripId is missing or not a number, so an id of 0 can't be told
        // apart from a missing one.
        tripId = jobj.optLong("tripId");
        // drivenTime is read as a double and cast, which truncates toward zero: 125.9 becomes 125.
        // A missing value gives 0.
        runningTime = (int) jobj.optDouble("drivenTime", 0);
        averageSpeed = jobj.optDouble("averageSpeed", 0);
        privacymode = jobj.optBoolean("privacyMode");
        // When startPoint is absent, the start coordinates keep their earlier values (0.0 on a
        // fresh trip). A point without latitude or longitude gives NaN for that value, because
        // optDouble without a default returns NaN.
        JSONObject startPoint = jobj.optJSONObject("startPoint");
        if (startPoint != null) {
            startLatitude = startPoint.optDouble("latitude");
            startLongitude = startPoint.optDouble("longitude");
        }
        // The same rule applies to endPoint and the stop coordinates.
        JSONObject endPoint = jobj.optJSONObject("endPoint");
        if (endPoint != null) {
            stopLatitude = endPoint.optDouble("latitude");
            stopLongitude = endPoint.optDouble("longitude");
        }
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setRunningTime(int runningTime) {
        this.runningTime = runningTime;
    }

    public double getStartLatitude() {
        return startLatitude;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public double getStopLatitude() {
        return stopLatitude;
    }

    public void setStopLatitude(double stopLatitude) {
        this.stopLatitude = stopLatitude;
    }

    public double getStopLongitude() {
        return stopLongitude;
    }

    public void setStopLongitude(double stopLongitude) {
        this.stopLongitude = stopLongitude;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getStopAddress() {
        return stopAddress;
    }

    public void setStopAddress(String stopAddress) {
        this.stopAddress = stopAddress;
    }

    public boolean isDrAuthenticated() {
        return drAuthenticated;
    }

    public Telemetrics getTelemetrics() {
        return telemetrics;
    }

    public void setTelemetrics(Telemetrics telemetrics) {
        this.telemetrics = telemetrics;
    }
}
