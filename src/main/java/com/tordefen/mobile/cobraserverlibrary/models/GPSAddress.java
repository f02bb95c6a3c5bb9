/*
 * Plain serializable holder for the parts of a postal address, filled field by field from a JSON
 * object by fill.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

public class GPSAddress implements Serializable  {

	private static final long serialVersionUID = 1L;

	public String zip;
	public String city;
	public String country;
	public String street;
	public String number;
	public String county;
	public String state;
	
	public GPSAddress() {
	}
	
	/**
	 * Fills the address from a json object.
	 *
	 * @param addrObj source json object.
	 */
	public void fill(JSONObject addrObj) {
		// optString returns an empty string for a missing key, so absent parts become "" and never
		// null after fill.
		zip = addrObj.optString("zip");
		city = addrObj.optString("city");
		street = addrObj.optString("street");
		country = addrObj.optString("country");
		number = addrObj.optString("number");
		county = addrObj.optString("county");
		state = addrObj.optString("state");
	}

}
