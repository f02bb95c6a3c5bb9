/*
 * Trip statistics (average, minimum and maximum CAN speed, engine temperature and RPM, plus fuel
 * and odometer totals) held behind plain getters and setters with no checks or conversions. Each
 * measured value is a boxed Float, so a value that was never set reads back as null rather than 0.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * Telemetrics information of a trip.
 */
public class Telemetrics implements Serializable {

    private static final String TAG = Telemetrics.class.getSimpleName();

    /**
     * Primitive ids read as 0 until set.
     */
    private long id;
    private long tripId;
    /**
     * Boxed so that a missing reading can be told apart from zero.
     */
    private Float averageCanSpeed;
    private Float averageEngineTemp;
    private Float averageRpm;
    /**
     * Kept as raw text; nothing here parses it into a date.
     */
    private String lastUpdate;
    private Float maximumCanSpeed;
    private Float maximumEngineTemp;
    private Float maximumRpm;
    private Float minimumCanSpeed;
    private Float minimumEngineTemp;
    private Float minimumRpm;
    private Float totalActualFuelConsumption;
    private Float totalFuelIntake;
    private Float totalOdoDistance;

    /**
     * Leaves every Float null and both ids 0.
     */
    public Telemetrics() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    /**
     * Returns null if never set; assigning the result to a primitive float then throws
     * NullPointerException on unboxing. The same holds for each Float getter below.
     */
    public Float getAverageCanSpeed() {
        return averageCanSpeed;
    }

    /**
     * Stores the given value as is, including null, with no range check; the other setters behave
     * the same way.
     */
    public void setAverageCanSpeed(Float averageCanSpeed) {
        this.averageCanSpeed = averageCanSpeed;
    }

    public Float getAverageEngineTemp() {
        return averageEngineTemp;
    }

    public void setAverageEngineTemp(Float averageEngineTemp) {
        this.averageEngineTemp = averageEngineTemp;
    }

    public Float getAverageRpm() {
        return averageRpm;
    }

    public void setAverageRpm(Float averageRpm) {
        this.averageRpm = averageRpm;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Float getMaximumCanSpeed() {
        return maximumCanSpeed;
    }

    public void setMaximumCanSpeed(Float maximumCanSpeed) {
        this.maximumCanSpeed = maximumCanSpeed;
    }

    public Float getMaximumEngineTemp() {
        return maximumEngineTemp;
    }

    public void setMaximumEngineTemp(Float maximumEngineTemp) {
        this.maximumEngineTemp = maximumEngineTemp;
    }

    public Float getMaximumRpm() {
        return maximumRpm;
    }

    public void setMaximumRpm(Float maximumRpm) {
        this.maximumRpm = maximumRpm;
    }

    public Float getMinimumCanSpeed() {
        return minimumCanSpeed;
    }

    public void setMinimumCanSpeed(Float minimumCanSpeed) {
        this.minimumCanSpeed = minimumCanSpeed;
    }

    public Float getMinimumEngineTemp() {
        return minimumEngineTemp;
    }

    public void setMinimumEngineTemp(Float minimumEngineTemp) {
        this.minimumEngineTemp = minimumEngineTemp;
    }

    public Float getMinimumRpm() {
        return minimumRpm;
    }

    public void setMinimumRpm(Float minimumRpm) {
        // Nothing here checks that a minimum stays below the matching maximum or average.
        this.minimumRpm = minimumRpm;
    }

    /**
     * Fuel and distance totals follow the same null-when-unset rule as the other readings.
     */
    public Float getTotalActualFuelConsumption() {
        return totalActualFuelConsumption;
    }

    public void setTotalActualFuelConsumption(Float totalActualFuelConsumption) {
        this.totalActualFuelConsumption = totalActualFuelConsumption;
    }

    public Float getTotalFuelIntake() {
        return totalFuelIntake;
    }

    public void setTotalFuelIntake(Float totalFuelIntake) {
        this.totalFuelIntake = totalFuelIntake;
    }

    public Float getTotalOdoDistance() {
        return totalOdoDistance;
    }

    public void setTotalOdoDistance(Float totalOdoDistance) {
        this.totalOdoDistance = totalOdoDistance;
    }
}
