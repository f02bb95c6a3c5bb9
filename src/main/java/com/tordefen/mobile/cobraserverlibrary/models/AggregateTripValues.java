/*
 * Holds three running trip totals, distance, odometer distance and fuel consumption, as boxed
 * Doubles that stay null until given a value.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

public class AggregateTripValues {
	
	private Double accumulatedDistance = null;
	private Double accumulatedOdoDistance = null;
	private Double accumulatedFuelConsumption = null;
	
	public AggregateTripValues() {
		
	}

	/**
	 * Arguments come in the order distance, fuel consumption, odometer distance. This differs from
	 * the field and getter order, so callers must not swap the last two.
	 */
	public AggregateTripValues(Double accumulatedDistance, Double accumulatedFuelConsumption, Double accumulatedOdoDistance) {
		super();
		this.accumulatedDistance = accumulatedDistance;
		this.accumulatedFuelConsumption = accumulatedFuelConsumption;
		this.accumulatedOdoDistance = accumulatedOdoDistance;
	}
	
	public Double getAccumulatedOdoDistance() {
		return accumulatedOdoDistance;
	}

	public void setAccumulatedOdoDistance(Double accumulatedOdoDistance) {
		this.accumulatedOdoDistance = accumulatedOdoDistance;
	}

	
	public Double getAccumulatedDistance() {
		return accumulatedDistance;
	}

	public void setAccumulatedDistance(Double accumulatedDistance) {
		this.accumulatedDistance = accumulatedDistance;
	}

	public Double getAccumulatedFuelConsumption() {
		return accumulatedFuelConsumption;
	}

	public void setAccumulatedFuelConsumption(Double accumulatedFuelConsumption) {
		this.accumulatedFuelConsumption = accumulatedFuelConsumption;
	}

}
