/*
 * A serializable record of a vehicle's plate number, model, colour, VIN and maker, held in public
 * fields that the full constructor sets and the empty one leaves null.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class CarAsset implements Serializable {
	private static final long serialVersionUID = 1L;

	public String plateNumber;

	public String model;

	public String color;

	public String vin;

	public String maker;

	public CarAsset() {
		super();
	}

	public CarAsset(String plateNumber, String model, String color, String vin,
			String maker) {
		super();
		this.plateNumber = plateNumber;
		this.model = model;
		this.color = color;
		this.vin = vin;
		this.maker = maker;
	}

}
