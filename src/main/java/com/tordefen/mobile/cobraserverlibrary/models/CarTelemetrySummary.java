/*
 * Carries battery voltage, fuel consumption, fuel level, fuel level percentage and odometer
 * mileage through plain getters and setters. With no serialVersionUID declared, Java computes the
 * serialization id from the class shape, so changing the fields breaks reading older serialized
 * copies.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * This class represents the status of the car device
 * 
 */
public class CarTelemetrySummary implements Serializable {
	private static final String TAG = CarTelemetrySummary.class.getSimpleName();

	/**
	 * Each reading is a boxed Float, so null means it was never set, and callers that unbox one
	 * must check for null first.
	 */
	private Float batteryVoltage;

	private Float fuelComsumption;

	private Float fuelLevel;
	
	private Float fuelLevelPercentage;
	
	private Float odometerMileage;

	public Float getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(Float batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public Float getFuelComsumption() {
		return fuelComsumption;
	}

	public void setFuelComsumption(Float fuelComsumption) {
		this.fuelComsumption = fuelComsumption;
	}

	public Float getFuelLevel() {
		return fuelLevel;
	}

	public void setFuelLevel(Float fuelLevel) {
		this.fuelLevel = fuelLevel;
	}
	
	public Float getOdometerMileage() {
		return odometerMileage;
	}
	
	public void setOdometerMileage(Float odometerMileage) {
		this.odometerMileage = odometerMileage;
	}
	
	public Float getFuelLevelPercentage() {
		return this.fuelLevelPercentage;
	}
	
	public void setFuelLevelPercentage(Float fuelLevelPercentage) {
		this.fuelLevelPercentage = fuelLevelPercentage;
	}

}
