/*
 * Keeps application settings as a map from code to string value, filled from a server JSON reply
 * or set one at a time, and reads them back as strings, ints, doubles or dates. Dates are written
 * and read with one static formatter, so a value stored by setDateValue reads back through
 * getDateProperty to the second.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import android.util.Log;

import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppProperties implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = AppProperties.class.getSimpleName();

	/**
	 * Shared by every instance. It has no zone set, so it uses the device's default zone.
	 */
	public static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private HashMap<String, String> properties = new HashMap<String,String>();
	
	/**
	 * Entries are added to whatever the map already holds. A repeated code keeps the last value
	 * read, and optString turns a missing code or value into an empty string.
	 */
	public void fill(JSONObject sourceObj) throws CobraNetworkException {
		JSONArray properties = sourceObj.optJSONArray("ApplicationProperty");
		
		// A missing or empty array throws error -3000 before the map changes.
		if (properties == null || properties.length() <= 0) {
			throw new CobraNetworkException(-3000, "bad reply format", null);
		}
		
		for (int i = 0; i < properties.length(); i++) {
			JSONObject propObj = properties.optJSONObject(i);
			setValue(propObj.optString("code"), propObj.optString("value"));
		}
	}
	
	
	public void setValue(String code, String value) {
		properties.put(code, value);
	}
	
	public void setDateValue(String code, Date date) {
		properties.put(code, dateFormatter.format(date));
	}
	
	public String getProperty(String code) {
		return properties.get(code);
	}
	
	public String getProperty(String code, String defaultValue) {
		String v = properties.get(code);
		if (v == null) {
			v = defaultValue;
		}
		return v;
	}

	public int getIntProperty(String code, int defValue) {
		String v = properties.get(code);
		// A non-numeric value throws NumberFormatException rather than falling back to defValue.
		return v != null ? Integer.parseInt(v, 10) : defValue;
	}

	public Integer getIntProperty(String code) {
		String v = properties.get(code);
		return v == null ? null : Integer.valueOf(v, 10);
	}

	public Double getDoubleProperty(String code) {
		String v = properties.get(code);
		return v == null ? null : Double.valueOf(v);
	}
	
	/**
	 * Returns null both when the code is absent and when its value does not parse.
	 */
	public Date getDateProperty(String code) {
		Date date = null;
		String v = properties.get(code);
		if (v != null) {
			try {
				date = dateFormatter.parse(v);
			} catch (ParseException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			} 
		}
		return date;
	}
}
