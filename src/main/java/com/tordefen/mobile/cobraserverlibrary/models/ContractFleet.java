package com.tordefen.mobile.cobraserverlibrary.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractFleet extends Contract {

    /**
     * Alerts enabled by the user.
     */
    public transient JSONArray alertsList;

    /**
     * Device status as reported by the system. Can be "" if the portal returns
     * "null"
     */
    public String boxStatus;

    public String ccn;

    public String driverId;
    public String vehicleId;
    public String privacyModestate;
    public boolean privacyMode;

    /**
     * Device serial number. Can be "" if the portal returns "null"
     */
    public String boxSerial;

    /**
     * Fills the Contract data with the portal user information.
     *
     * @param jobj source json object.
     */
    public void setByPortalUser(JSONObject jobj) {
        // Missing keys become "", never null, because optString defaults to empty.
        this.customerFirstName = jobj.optString("name");
        this.customerLastName = jobj.optString("surname");
        this.ccn = jobj.optString("ccn");
    }

    /**
     * Fills the asset data with the vehicle information.
     *
     * @param jobj source json object.
     */
    public void setByVehicle(JSONObject jobj) {
        asset.color = jobj.optString("color");
        asset.vin = jobj.optString("chassiscode");
    }

    /**
     * Fills the asset data with the vehicle owner information.
     *
     * @param jobj source json object.
     */
    public void setByVehicleOwner(JSONObject jobj) {
        driverId = jobj.optString("driverId");
        vehicleId = jobj.optString("vehicleId");
        // A fresh asset is created here, so setByVehicle must run after this method or its values
        // are lost, and it fails on a null asset if run first.
        asset = new CarAsset();
        asset.plateNumber = jobj.optString("platenumber");
        // Stray "Â" characters are stripped from the model name before it is stored.
        asset.model = jobj.optString("model").replace("Â", "");
        asset.maker = jobj.optString("maker");

        // The portal can send the literal text "null"; it is mapped to "" so callers can test for
        // an empty status instead of that string.
        boxStatus = ("null".equals(jobj.optString("box_status")))? "" : jobj.optString("box_status");

        // Same rule as the status: a literal "null" serial becomes "". A missing key also yields
        // "", since optString defaults to empty.
        boxSerial = ("null".equals(jobj.optString("boxSerial")))? "" : jobj.optString("boxSerial");
    }

    /**
     * Sets the privacy mode state.
     *
     * @param jobj source json object.
     */
    public void setByPrivacyStatus(JSONObject jobj) {

        privacyModestate = jobj.optString("privacyModeState");
        // Any state that does not contain "OFF" counts as privacy on, including a missing key,
        // which optString turns into "".
        if (privacyModestate.contains("OFF")) {
            privacyMode = false;
        } else {
            privacyMode = true;
        }
    }

    /**
     * Sets the alerts list.
     *
     * @param jobj source json array.
     */
    public void setByAlerts(JSONArray jobj) {
        // The array is stored as given, not copied.
        this.alertsList = jobj;
    }

}
