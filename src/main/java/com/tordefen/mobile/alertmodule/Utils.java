/*
 * Filters alert JSON arrays and maps alert kinds to display data. Emergency alerts are kept only
 * when the contract grants the matching privilege. Vehicle alerts are kept only when their
 * business area is in a fixed table, and their alert code is replaced by a message from string
 * resources. The same table and the three type constants also drive the label and icon lookups.
 */
package com.tordefen.mobile.alertmodule;

import android.content.Context;
import android.util.Log;

import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    //  alarm types
    private static final String ALERT_TYPE_ECALL = "PE_CALL";
    /**
     * Type constants are matched against the upper-cased alertType when filtering, but against the
     * raw argument in getLabelByType and getIconByType, where matching is case-sensitive.
     */
    private static final String ALERT_TYPE_CRASH = "CRASH";
    private static final String ALERT_TYPE_THIEF = "THEFT";

    //  alarm JSON distinction tags
    public static String JSON_TAG_BUSINESS_AREA = "businessArea";
    /**
     * Field names read from each vehicle alert object; the methods here use the business area and
     * the alert code.
     */
    public static String JSON_TAG_ALERT_STATUS = "alertStatus";
    public static String JSON_TAG_ALERT_CODE = "alertCode";
    public static String JSON_TAG_ALERT_DATE = "alertDate";

    //  key: vehicle alert business area, value: font icon code
    private static Map<String, String> validVehicleAlertBusinessAreas = new HashMap<>();
    static{
        // Business areas are matched exactly, including case, through containsKey and get. Two
        // areas share the icon code "1".
        validVehicleAlertBusinessAreas.put("Oil Status", "1");
        validVehicleAlertBusinessAreas.put("Tyre Pressure Status", "4");
        validVehicleAlertBusinessAreas.put("ABS Status", "7");
        validVehicleAlertBusinessAreas.put("Brake Oil Status", "!");
        validVehicleAlertBusinessAreas.put("Oil Pressure Status", "1");
        validVehicleAlertBusinessAreas.put("Airbag Status", "X");
        validVehicleAlertBusinessAreas.put("Engine Status", "6");
        validVehicleAlertBusinessAreas.put("Engine Water Temperature Status", "0");
    }

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns true only when the contract, its privilege list and a non-empty privilege collection
     * all exist and hasPrivilege reports the privilege. Any exception is logged and counts as not
     * enabled.
     */
    private static boolean isEmergencyAlarmsEnabled(Contract currentContract , CobraServerLibrary.APP_PRIVILEGE privilege) {
        boolean returnValue = false;
        try {
            if (currentContract != null && currentContract.privilegeList != null && currentContract.privilegeList.privileges != null && !currentContract.privilegeList.privileges.isEmpty() && currentContract.hasPrivilege(privilege)) {
                returnValue = true;
            }
        }
        catch (Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return  returnValue;
    }

    /**
     * Returns a new array and never null; null or empty input gives an empty array. The try wraps
     * the whole loop, so one failing element, such as a non-object entry, ends the loop and
     * returns what was collected so far.
     */
    public static JSONArray filterCustomerAlertInfo(Contract contract, JSONArray input) {
        JSONArray returnValue = new JSONArray();
        if(input != null){
            try {
                if(input.length() > 0){
                    for(int i = 0; i < input.length(); i++){
                        JSONObject singleAlarm = input.getJSONObject(i);
                        // Alarms with a missing or JSON-null alertType are dropped.
                        if(singleAlarm.isNull("alertType")){
                            continue;
                        }
                        // Upper-casing lets "theft" match THEFT. Types other than the three
                        // constants leave the flag false and are dropped.
                        String alertType = singleAlarm.getString("alertType").toUpperCase();
                        boolean isEnablòed = false;
                        switch (alertType){
                            case ALERT_TYPE_ECALL :
                                isEnablòed = isEmergencyAlarmsEnabled(contract, CobraServerLibrary.APP_PRIVILEGE.ECALL_REPORT);
                                break;
                            case ALERT_TYPE_CRASH :
                                isEnablòed = isEmergencyAlarmsEnabled(contract, CobraServerLibrary.APP_PRIVILEGE.CRASH_REPORT);
                                break;
                            case ALERT_TYPE_THIEF :
                                isEnablòed = isEmergencyAlarmsEnabled(contract, CobraServerLibrary.APP_PRIVILEGE.THEFT_REPORT);
                                break;
                        }
                        if(isEnablòed){
                            returnValue.put(singleAlarm);
                        }
                    }
                }
            }
            catch (Exception e){
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return returnValue;
    }

    /**
     * Resolves a string resource whose name is the alert code. A null context or any lookup
     * failure is reported as CobraNetworkException code -2000, and lookup failures keep the cause.
     */
    private static String getVehicleMessageFromCode(Context context, String code)
            throws CobraNetworkException {
        if(context == null){
            throw new CobraNetworkException(
                    -2000,
                    "AlertCode unknown", null);
        }
        if (context == null){
            throw new CobraNetworkException(
                    -10000,
                    "Provided context is null", null);
        }
        try {
            return com.tordefen.mobile.cobraserverlibrary.Utils.getStringResourceByName(context, code);
        }
        catch (Exception e){
            throw new CobraNetworkException(
                    -2000,
                    "Exception on alertCode matching '" + code + "'", e);
        }
    }

    /**
     * A null or empty source is returned unchanged, so the result can be null. Otherwise matching
     * objects are changed in place and collected into a new array. Any failing element, such as a
     * non-object entry, a missing alertCode or an unresolved code, logs and throws, and the
     * partial result is discarded.
     */
    public static JSONArray getFilteredVehicleAlarms(Context context, JSONArray sourceArray)
            throws CobraNetworkException {
        JSONArray returnValue = sourceArray;
        if(sourceArray != null && sourceArray.length() > 0) {
            returnValue = new JSONArray();
            for (int indexObject = 0; indexObject < sourceArray.length(); indexObject++) {
                try {
                    JSONObject singleObject = (JSONObject) sourceArray.get(indexObject);
                    if (singleObject.optString(Utils.JSON_TAG_BUSINESS_AREA) != null) {
                        if (Utils.validVehicleAlertBusinessAreas.containsKey(singleObject.optString(Utils.JSON_TAG_BUSINESS_AREA))) {
                            String description =
                                    Utils.getVehicleMessageFromCode(context, singleObject.getString(Utils.JSON_TAG_ALERT_CODE));
                            // After this step alertCode holds the resolved message instead of the
                            // code, and the source array sees the change too because it holds the
                            // same objects.
                            singleObject.remove(Utils.JSON_TAG_ALERT_CODE);
                            singleObject.put(Utils.JSON_TAG_ALERT_CODE, description);
                            returnValue.put(singleObject);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getLocalizedMessage(), e);
                    throw new CobraNetworkException(-2000,
                            "invalid data", e);
                }
            }
        }
        return returnValue;
    }

    /**
     * Returns the font icon code for a vehicle alert business area.
     * @param alarmCode  vehicle alert business area
     * @return font icon code, or null if the business area is unknown
     */
    public static String getFontIconByAlarmCode(String alarmCode) {
        // Returns null for a business area not in the table, including null.
        String returnValue = null;
        try {
            returnValue = validVehicleAlertBusinessAreas.get(alarmCode);
        }
        catch (Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return  returnValue;
    }

    /**
     *
     * @param type ALERT_TYPE_* (THEFT, CRASH or PE_CALL)
     * @return string resource from provided context; based on the type
     */
    public static String getLabelByType(Context context, String type) {
        // Returns "" for a null context or an unmatched type. A null type makes the switch throw,
        // which is logged, and "" is returned.
        String returnValue = "";
        if(context != null){
            try {
                switch (type) {
                    case ALERT_TYPE_THIEF:
                        returnValue = context.getString(R.string.alerts_emergency_theft);
                        break;
                    case ALERT_TYPE_CRASH:
                        returnValue = context.getString(R.string.alerts_emergency_crash);
                        break;
                    case ALERT_TYPE_ECALL:
                        returnValue = context.getString(R.string.alerts_emergency_ecall);
                        break;
                }
            }
            catch (Exception e){
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return returnValue;
    }

    /**
     *
     * @param type alarm type
     * @return font icon code
     */
    public static String getIconByType(String type) {
        // Unmatched types give "". A null type throws inside the switch, is logged, and also gives
        // "".
        String returnValue = "";
        try {
            switch (type) {
                case ALERT_TYPE_THIEF:
                    returnValue = "l";
                    break;
                case ALERT_TYPE_CRASH:
                    returnValue = "j";
                    break;
                case ALERT_TYPE_ECALL:
                    returnValue = "k";
                    break;
            }
        }
        catch (Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return  returnValue;
    }
}
