package com.tordefen.mobile.cobraserverlibrary.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Last known position of the vehicle for Fleet Manager.
 */
public class GPSPositionInfoFleet extends GPSPositionInfo {

    private static final long serialVersionUID = 1L;
    private static final String TAG = GPSPositionInfoFleet.class.getSimpleName();

    public GPSPositionInfoFleet() {
    }

    /**
     * Fills the position from a lastPosition item: latitude, longitude, gpsDate (UTC, as
     * "yyyy-MM-dd'T'HH:mm:ss.S'Z'" like the other fleet dates) and an optional address object.
     *
     * @param jobj source json object.
     */
    public void setByLastPosition(JSONObject jobj) {
        // optDouble gives NaN, not zero, when the key is missing or not a number.
        latitude = jobj.optDouble("latitude");
        longitude = jobj.optDouble("longitude");

        // A bad or missing date is logged and skipped, leaving gpsDate at the creation time.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        // UTC is set because the trailing 'Z' is matched as a literal and carries no zone.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            gpsDate = formatter.parse(jobj.optString("gpsDate"));
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        // Without an address the screens look it up by reverse geocoding.
        JSONObject addrObj = jobj.optJSONObject("address");
        if (addrObj != null) {
            // A new GPSAddress replaces any earlier one. Without an address object, the earlier
            // one is kept.
            address = new GPSAddress();
            address.fill(addrObj);
        }
    }
}
