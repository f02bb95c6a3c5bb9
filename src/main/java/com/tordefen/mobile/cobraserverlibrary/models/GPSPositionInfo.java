/*
 * Builds a GPS fix (position, speed, heading, time and an optional address) from a JSON object
 * that holds a "property" array of key/value entries. It can also be built directly from
 * coordinates and a date. fill walks the array once and copies each recognised key into its field;
 * a nested address entry is handed to GPSAddress.fill.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import android.util.Log;

import com.tordefen.mobile.cobraserverlibrary.Utils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPSPositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = GPSPositionInfo.class.getSimpleName();

    public double latitude;
    public double longitude;
    public double speed;
    public double direction;

    /**
     * Defaults to construction time, so gpsDate stays non-null when no date property is found or
     * the date fails to parse.
     */
    public Date gpsDate = new Date();
    public GPSAddress address;

    public GPSPositionInfo() {
    }

    public GPSPositionInfo(double lat, double lng, Date date) {
        this.latitude = lat;
        this.longitude = lng;
        this.gpsDate = date;
    }

    /**
     * @param latestStatus source object.
     */
    public GPSPositionInfo(JSONObject latestStatus) {
        fill(latestStatus);
    }

    /**
     * @param sourceObject source object.
     */
    public void fill(JSONObject sourceObject) {

        // Gets properties or address objects
        JSONArray properties = sourceObject.optJSONArray("property");
        // fill expects the source to contain a "property" array.
        int len = properties.length();
        for (int i = 0; i < len; i++) {
            JSONObject propObj = properties.optJSONObject(i);
            // An entry with a "key" is read as a value even if it also has an "address"; entries
            // with neither are skipped.
            if (propObj.has("key")) {
                String k = propObj.optString("key");
                // A missing value defaults to "0" and parses to 0.0. A non-numeric value makes
                // Double.parseDouble throw NumberFormatException out of fill.
                String v = propObj.optString("value", "0");
                String d = propObj.optString("updateDate");
                // Keys match case-insensitively, so "gpslatitude" also sets latitude; unknown keys
                // are ignored.
                if ("GPSLatitude".equalsIgnoreCase(k)) {
                    latitude = Double.parseDouble(v);
                } else if ("GPSLongitude".equalsIgnoreCase(k)) {
                    longitude = Double.parseDouble(v);
                } else if ("GPSSpeed".equalsIgnoreCase(k)) {
                    speed = Double.parseDouble(v);
                } else if ("GPSDirection".equalsIgnoreCase(k)) {
                    direction = Double.parseDouble(v);
                } else if ("D_GPS_DATE".equalsIgnoreCase(k)) {
                    try {
                        // On a parse failure the error is logged and gpsDate keeps its previous
                        // value.
                        gpsDate = Utils.dateFormatter.parse(d);
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
            } else if (propObj.has("address")) {
                JSONObject addrObj = propObj.optJSONObject("address");
                // Each address entry replaces the previous address, so the last one in the array
                // wins.
                address = new GPSAddress();
                address.fill(addrObj);
            }
        }
    }

}
