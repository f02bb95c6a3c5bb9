/*
 * Acts as the single shared entry point between app code and a fleet and telemetry server.
 * configure picks a demo or default REST protocol adapter, sets server URLs from an optional map
 * and builds one Gson with a custom Date deserializer; after that, most public methods simply
 * forward to that adapter. Shared state lives on the singleton: the context, the connectivity
 * manager, the current User, the Gson instance and the network-mode setting, and the adapter
 * classes are given this instance. configure must run first, because the adapter, context and
 * connectivity manager stay null until then. Beyond forwarding, it caches the user and trip lists
 * in files under the app cache directory, turns contract configurations into geofences, polls
 * command status, and parses trip, telemetry and aggregate JSON into model objects.
 */
package com.tordefen.mobile.cobraserverlibrary;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.mobile.cobraserverlibrary.events.AllowedNetworkModeChangedEvent;
import com.tordefen.mobile.cobraserverlibrary.helpers.JsonDateDeserializer;
import com.tordefen.mobile.cobraserverlibrary.models.AggregateTripValues;
import com.tordefen.mobile.cobraserverlibrary.models.CarTelemetrySummary;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.Telemetrics;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.TripFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CobraServerLibrary {
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance returns
     * this same object every time; configure then fills in its state.
     */
    private static CobraServerLibrary ourInstance = new CobraServerLibrary();
    private static final String TAG = CobraServerLibrary.class.getSimpleName();

    public static CobraServerLibrary getInstance() {
        return ourInstance;
    }

    /**
     * configure also sets this value from the map entry under TERMS_URL_KEY; the setter below
     * changes it without touching the other URLs.
     */
    public String getFLEET_TERMS() {
        return FLEET_TERMS;
    }

    public void setFLEET_TERMS(String FLEET_TERMS) {
        this.FLEET_TERMS = FLEET_TERMS;
    }

    /**
     * Map entries override the URL and terms fields only when they are present and non-null;
     * absent keys keep the earlier values, so repeated calls build on one another. The Gson
     * instance is built only on the first call and kept afterwards, while the adapter is replaced
     * on every call to follow the new demoMode flag.
     */
    public void configure(Context ctx, boolean demoMode, ALLOWED_NETWORK_MODE allowedNetworkMode, HashMap<String, String> serverConfig) {
        this.demoMode = demoMode;
        this.allowedNetworkMode = allowedNetworkMode;
        this.ctx = ctx;
        // networkAvailable uses this connectivity manager; until this line runs, networkAvailable
        // returns false.
        cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (serverConfig != null) {
            String svr = serverConfig.get(SERVER_SVR_URL_KEY);
            if (svr != null) {
                SVR_URL = svr;
            }

            String si = serverConfig.get(SERVER_SI_URL_KEY);
            if (si != null) {
                SI_URL = si;
            }

            String fleet = serverConfig.get(SERVER_FLEET_URL_KEY);
            if (fleet != null) {
                FLEET_URL = fleet;
            }
            String fleetturl = serverConfig.get(TERMS_URL_KEY);
            if (fleetturl != null) {
                FLEET_TERMS = fleetturl;
            }

            String fleetapi = serverConfig.get(SERVER_FLEET_APIGEE_API_KEY);
            if (fleetapi != null) {
                FLEET_APIGEE_API_KEY = fleetapi;
            }


        }

        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            // Every fromJson call made through gson() sends Date fields through
            // JsonDateDeserializer, including the trip and telemetry parsing further down.
            builder.registerTypeAdapter(Date.class, new JsonDateDeserializer());
            gson = builder.create();
        }

        // The adapter is given this instance. Every forwarding method below calls it, so calling
        // any of them before configure throws NullPointerException.
        if (demoMode)
            restProtocol = new FleetDemoRestProtocolAdapter(this);
        else
            restProtocol = new FleetDefaultRestProtocolAdapter(this);
        configured = true;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public boolean isConfigured() {
        return configured;
    }

    public ALLOWED_NETWORK_MODE getAllowedNetworkMode() {
        return allowedNetworkMode;
    }

    /**
     * Posts an AllowedNetworkModeChangedEvent on the default EventBus on every call, even when the
     * mode has not changed.
     */
    public void setAllowedNetworkMode(ALLOWED_NETWORK_MODE allowedNetworkMode) {
        this.allowedNetworkMode = allowedNetworkMode;
        EventBus.getDefault().post(new AllowedNetworkModeChangedEvent(this, allowedNetworkMode));
    }

    /**
     * Returns false when configure has not run (cm is null) or when there is no active network.
     * Only NETWORK_MODE_WIFI_ONLY narrows the result, so that a connected mobile network counts as
     * unavailable. The other modes accept any network that is connected or connecting.
     */
    public boolean networkAvailable() {
        boolean connected = false;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (connected) {
                if (allowedNetworkMode == ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
                    connected = false;
            }
        }
        return connected;
    }

    /**
     * Stores the returned user on the singleton even when it is null, replacing any earlier user.
     * The user is written to the cache file only when it is non-null, demo mode is off and
     * contract data was requested, so a login without contracts never overwrites the cached copy.
     */
    public User loginUser(String username, String password, boolean loadContractsData) throws CobraNetworkException {
        user = restProtocol.loginUser(username, password, loadContractsData);
        if (user != null && !isDemoMode() && loadContractsData)
            saveUserToCache();
        return user;
    }

    /**
     * Serializes the current user to user_data.dat in the app cache directory. Any exception is
     * swallowed and shows up only as a false result. It needs ctx from configure.
     */
    public boolean saveUserToCache() {
        String userCachePath = ctx.getCacheDir().getAbsolutePath() + File.separator + "user_data.dat";
        boolean saved = false;
        try {
            Utils.serializeObjectToFile(userCachePath, user);
            saved = true;
        } catch (Exception _e) {
        }

        return saved;
    }

    /**
     * Replaces the in-memory user only when the file exists and deserializes to a non-null object.
     * If the file is missing or any read error occurs, it returns null and leaves the current user
     * unchanged.
     */
    public User getCachedUser() {
        String userCachePath = ctx.getCacheDir().getAbsolutePath() + File.separator + "user_data.dat";
        try {
            File f = new File(userCachePath);
            if (f.exists()) {
                User cachedUser = (User) Utils.deserializeObjectFromFile(userCachePath);
                if (cachedUser != null) {
                    user = cachedUser;
                    return user;
                }
            }
        } catch (Exception _e) {
        }
        return null;
    }

    public User getUser() {
        return user;
    }

    /**
     * From here through getFLEETLastTerms, methods forward straight to the adapter picked in
     * configure, so their results and their CobraNetworkException come from that adapter.
     */
    public boolean changePwd(String oldPwd, String newPwd) throws CobraNetworkException {
        return restProtocol.changePwd(oldPwd, newPwd);
    }

    public void RegisterForNotifications(List<String> contracts, String token, String lang) throws CobraNetworkException {
        restProtocol.registerForNotifications(contracts, token, lang);
    }

    public void enableNotifications(List<String> contracts, String token) throws CobraNetworkException {
        restProtocol.enableNotifications(contracts, token);
    }

    public void disableNotifications(List<String> contracts, String token) throws CobraNetworkException {
        restProtocol.disableNotifications(contracts, token);
    }

    public JSONObject forgotPassword(String userid, String answer1, String answer2) throws CobraNetworkException {
        return restProtocol.forgotPassword(userid, answer1, answer2);
    }

    public JSONObject forgotPasswordSMI(String userid) throws CobraNetworkException {
        return restProtocol.forgotPasswordSMI(userid);
    }

    public JSONObject forgotUser(String email) throws CobraNetworkException {
        return restProtocol.forgotUser(email);
    }

    public EventsList loadDeviceEvents(Contract contract, int maxResults) throws CobraNetworkException {
        return restProtocol.loadDeviceEvents(contract, maxResults);
    }

    public List<Configuration> loadConfigurations(String deviceId) throws CobraNetworkException {
        return restProtocol.loadConfigurations(deviceId);
    }

    public List<Configuration> updateConfiguration(String deviceId, Configuration config) throws CobraNetworkException {
        return restProtocol.updateConfiguration(deviceId, config);
    }

    public List<Configuration> deleteConfiguration(String deviceId, int configId) throws CobraNetworkException {
        return restProtocol.deleteConfiguration(deviceId, configId);
    }

    public List<Contract> loadUserContracts(boolean loadEvents, boolean updateUserObject) throws CobraNetworkException {
        return restProtocol.loadUserContracts(loadEvents, updateUserObject);
    }

    public void loadContractDetails(User user, Contract contract) throws CobraNetworkException {
        restProtocol.loadContractDetails(user, contract);
    }

    public void updateEventsStatus(List<String> eventsId, boolean delete) throws CobraNetworkException {
        restProtocol.updateEventsStatus(eventsId, delete);
    }

    public void updateEventStatus(String eventId, boolean delete) throws CobraNetworkException {
        restProtocol.updateEventStatus(eventId, delete);
    }

    public CommandStatus setEngineLock(Contract contract, boolean activate) throws CobraNetworkException {
        return restProtocol.setEngineLock(contract, activate);
    }

    public CommandStatus setSpecialModes(Contract contract) throws CobraNetworkException {
        return restProtocol.setSpecialModes(contract);
    }

    public CommandStatus setGarageMode(Contract contract, Date expiryDate) throws CobraNetworkException {
        return restProtocol.setGarageMode(contract, expiryDate);
    }

    public CommandStatus setTransportMode(Contract contract, Date expiryDate) throws CobraNetworkException {
        return restProtocol.setTransportMode(contract, expiryDate);
    }

    public CommandStatus setProtectionMode(Contract contract, Date expiryDate) throws CobraNetworkException {
        return restProtocol.setProtectionMode(contract, expiryDate);
    }

    public boolean setPrivacyMode(boolean isChecked) throws CobraNetworkException {
        return restProtocol.setPrivacyMode(isChecked);
    }

    public CommandStatus checkCommandStatus(String commandId) throws CobraNetworkException {
        return restProtocol.checkCommandStatus(commandId);
    }

    public GPSPositionInfo getLastDeviceGPSPosition(Contract contract, boolean forceUpdate, long timeout) throws CobraNetworkException {
        return restProtocol.getLastDeviceGPSPosition(contract, forceUpdate, timeout);
    }

    public NotificationListItem[] getUnreadEvents(Contract contract) {
        return restProtocol.getUnreadEvents(contract);
    }

    public NotificationListItem[] getReadEvents(Contract contract) {
        return restProtocol.getReadEvents(contract);
    }

    public CommandStatus setSystemArmed(Contract contract, boolean activate) throws CobraNetworkException {
        return restProtocol.setSystemArmed(contract, activate);
    }

    public CommandStatus setDissuasionSequence(Contract contract, boolean activate) throws CobraNetworkException {
        return restProtocol.setDissuasionSequence(contract, activate);
    }

    public CommandStatus setSpeedLimit(Contract contract, double speed, int configID) throws CobraNetworkException {
        return restProtocol.setSpeedLimit(contract, speed, configID);
    }

    public CommandStatus setGeofence(Contract contract, GeoFence geofence) throws CobraNetworkException {
        return restProtocol.setGeofence(contract, geofence);
    }

    public Integer getSMSCredit(String deviceId) throws CobraNetworkException {
        return restProtocol.getSMSCredit(deviceId);
    }

    public List<TripFleet> getDeviceTrips(String deviceId, Integer lastTripId) throws CobraNetworkException {
        return restProtocol.getDeviceTrips(deviceId, lastTripId);
    }

    /**
     * Each device gets its own file, trips_<deviceId>.dat, so saving one device's trips never
     * touches another device's file. Failures are swallowed and reported as false.
     */
    public boolean saveTripsToCache(String deviceId, List<Trip> trips) {

        String cachedTripFiles = ctx.getCacheDir().getAbsolutePath() + File.separator + "trips_" + deviceId + ".dat";
        boolean saved = false;
        try {
            Utils.serializeObjectToFile(cachedTripFiles, trips);
            saved = true;
        } catch (Exception e) {
        }
        return saved;
    }

    /**
     * Returns null both when the device has no file and when reading the file throws, so callers
     * cannot tell these two cases apart.
     */
    public List<TripFleet> getDeviceCachedTrips(String deviceId) {
        String cachedTripFiles = ctx.getCacheDir().getAbsolutePath() + File.separator + "trips_" + deviceId + ".dat";
        File f = new File(cachedTripFiles);
        if (f.exists()) {
            try {
                return (List<TripFleet>) Utils.deserializeObjectFromFile(cachedTripFiles);
            } catch (Exception e) {
            }
        }

        return null;
    }

    public List<TripEvent> getTripDetails(String deviceId, int tripId) throws CobraNetworkException {
        return restProtocol.getTripDetails(deviceId, tripId);
    }

    public List<TripEvent> getTripFleetDetails(String deviceId, Date date, int tripId) throws CobraNetworkException {
        return restProtocol.getTripFleetDetails(deviceId, date, tripId);
    }

    public JSONArray getTripsKpi(Context context, Date date, String vin) throws CobraNetworkException {
        return restProtocol.getTripsKpi(date, vin);
    }

    public JSONArray getTripsKpiByDate(Date startDate, Date endDate, Integer driverid) throws CobraNetworkException {
        return restProtocol.getTripsKpiByDate(startDate, endDate, driverid);
    }

    public List<TripFleet> getTripsByMonth(Date date, Date date1) throws CobraNetworkException {
        return restProtocol.getTripsByMonth(date, date1);
    }

    public ServerCommand getFirstCommand(String deviceId) throws CobraNetworkException {
        return restProtocol.getFirstCommand(deviceId);
    }

    public void deleteServerCommand(String commandId) throws CobraNetworkException {
        restProtocol.deleteServerCommand(commandId);
    }

    public JSONObject getSMICustomerInfos(String vin) throws CobraNetworkException {
        return restProtocol.getSMICustomerInfos(vin);
    }

    public JSONObject getFLEETCustomerInfos(String vin) throws CobraNetworkException {
        return restProtocol.getFLEETCustomerInfos(vin);
    }

    public JSONObject getFLEETCustomerCommunityInfos(String driverid) throws CobraNetworkException {
        return restProtocol.getFLEETCustomerCommunityInfos(driverid);
    }

    public JSONArray getFLEETCustomerAlertsInfos(String driverid) throws CobraNetworkException {
        return restProtocol.getFLEETCustomerAlertsInfos(driverid);
    }

    public JSONArray getFLEETCustomerBoxStatusInfos(String vin) throws CobraNetworkException {
        return restProtocol.getFLEETCustomerBoxStatusInfos(vin);
    }

    public JSONArray getFLEETCustomerMaintenanceInfos(String vin, String status, Date date_from, Date date_to) throws CobraNetworkException {
        return restProtocol.getFLEETCustomerMaintenanceInfos(vin, status, date_from, date_to);
    }

    public JSONArray getFLEETVehicleAlertsInfos() throws CobraNetworkException {
        return restProtocol.getFLEETVehicleAlertInfos();
    }

    public JSONObject getFLEETCustomerPrivacyStatus() throws CobraNetworkException {
        return restProtocol.getFLEETCustomerPrivacyStatus();
    }

    public JSONObject getFLEETCustomerMissions(int page, int page_size, String status, Date date_from, Date date_to) throws CobraNetworkException {
        return restProtocol.getFLEETCustomerMissions(page, page_size, status, date_from, date_to);
    }

    public Object getFLEETServerRequest(String driverid, String command, JSONObject infos, boolean promotion, String content_type) throws CobraNetworkException {

        return restProtocol.getFLEETServerRequest(driverid, command, infos, promotion, content_type);
    }

    public JSONObject getMonthlyPolicyScores(String customerId, String lang) throws CobraNetworkException {

        return restProtocol.getMonthlyPolicyScores(customerId, lang);

    }

    public JSONObject getMonthlyMileage(String customerId, String lang) throws CobraNetworkException {

        return restProtocol.getMonthlyMileage(customerId, lang);
    }

    public JSONObject getDailyMileage(String customerId, String lang, String startdate, String enddate) throws CobraNetworkException {

        return restProtocol.getDailyMileage(customerId, lang, startdate, enddate);

    }

    public JSONObject getRoadTypeDayPart(String customerId, String lang, String startdate, String enddate) throws CobraNetworkException {
        return restProtocol.getRoadTypeDayPart(customerId, lang, startdate, enddate);

    }

    public JSONObject getRoadType(String customerId, String lang, String startdate, String enddate) throws CobraNetworkException {
        return restProtocol.getRoadType(customerId, lang, startdate, enddate);

    }

    public JSONObject getJourneyDistribution(String customerId, String lang, String startdate, String enddate) throws CobraNetworkException {

        return restProtocol.getJourneyDistribution(customerId, lang, startdate, enddate);

    }

    public JSONArray getFLEETLastTerms(String lang) throws CobraNetworkException {
        return restProtocol.getFLEETLastTerms(lang);
    }

    /**
     * cs must not be null, because its highStatus is read before any request is made. The loop
     * checks the deadline before it sleeps, so total time can pass the timeout by one 3-second
     * sleep plus one request. With a timeout of 10000 ms, checks run at about 0, 3, 6 and 9 s, and
     * the last one still polls at about 12 s. A timeout of 0 returns cs at once, as does any
     * highStatus other than the exact string PENDING, including null.
     */
    public CommandStatus waitForCommandCompleted(CommandStatus cs, long timeout) throws CobraNetworkException {
        long startTime = SystemClock.elapsedRealtime();

        while ("PENDING".equals(cs.highStatus) && ((SystemClock.elapsedRealtime() - startTime) < timeout)) {
            SystemClock.sleep(3000);
            cs = restProtocol.checkCommandStatus(cs.commandId);
        }

        return cs;
    }

    public Gson gson() {
        return gson;
    }

    /**
     * Returns null for a null contract and an empty list when the contract has no configurations.
     * Only configurations with a C_ZONE1_LAT_1 property become geofences. Such a configuration
     * must also carry the other three corner properties and C_ZONE1_TYPE, because those are
     * dereferenced without a null check.
     */
    public ArrayList<GeoFence> getGeofences(Contract contract) {
        if (contract == null)
            return null;

        List<Configuration> configurations = contract.configurations;
        ArrayList<GeoFence> geofences = new ArrayList<GeoFence>();
        if (configurations == null || configurations.isEmpty())
            return geofences;

        for (Configuration conf : configurations) {
            Property p = conf.propertyList.getProperty("C_ZONE1_LAT_1");
            if (p != null) {
                GeoFence geo = new GeoFence();
                geo.nwLatitude = p.getDoubleValue();
                geo.nwLongitude = conf.propertyList.getProperty("C_ZONE1_LON_1").getDoubleValue();
                geo.seLatitude = conf.propertyList.getProperty("C_ZONE1_LAT_2").getDoubleValue();
                geo.seLongitude = conf.propertyList.getProperty("C_ZONE1_LON_2").getDoubleValue();
                geo.name = conf.label;
                geo.id = conf.id;
                // A geofence counts as selected if its configuration is either activated or
                // selected, and getActiveGeofence relies on this flag.
                geo.selected = conf.isActivated || conf.isSelected;
                // Uses the creation date when the configuration was never updated.
                geo.updateDate = conf.updateDate == null ? conf.creationDate : conf.updateDate;
                geo.alertType = conf.propertyList.getProperty("C_ZONE1_TYPE").value;

                // The center is the plain midpoint of the two corners: latitudes 48.0 and 47.0
                // give a centerLat of 47.5, and longitude works the same way.
                geo.centerLat = (geo.nwLatitude + geo.seLatitude) / 2.0;
                geo.centerLng = (geo.nwLongitude + geo.seLongitude) / 2.0;
                geo.mapZoomLevel = 0;

                // radius is half the east-west width measured along the north edge
                float[] results = new float[1];
                // results[0] is the distance in meters, so a box 1000 m wide gives a radius of
                // 500.0. The north-south extent does not affect the radius.
                Location.distanceBetween(geo.nwLatitude, geo.nwLongitude, geo.nwLatitude, geo.seLongitude, results);
                geo.radius = (results[0] / 2.0);
                geofences.add(geo);
            }
        }

        return geofences;
    }

    /**
     * Returns the first selected geofence in configuration order. It returns null when the
     * contract is null, has no geofences, or has none selected.
     */
    public GeoFence getActiveGeofence(Contract c) {
        ArrayList<GeoFence> geoFences = getGeofences(c);
        if (geoFences == null || geoFences.isEmpty())
            return null;

        for (GeoFence f : geoFences) {
            if (f.selected)
                return f;
        }

        return null;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    /**
     * Like loginUser, it replaces the in-memory user with the result even when that result is
     * null. Unlike loginUser, it caches any non-null user outside demo mode with no contracts flag
     * required.
     */
    public User setTermsOfUser(String tempToken, String console, String pathArgs) throws CobraNetworkException {

        user = restProtocol.setTermsAccepted(tempToken, console, pathArgs);
        if (user != null && !isDemoMode())
            saveUserToCache();
        return user;
    }

    /**
     * Returns null for a null object, an empty "value", a missing "value" or text that
     * Float.parseFloat rejects. The last two cases are logged: "12.5" becomes 12.5f, while "abc"
     * becomes null after a logged NumberFormatException.
     */
    private Float parseTelemetricsValue(JSONObject object) {
        Float returnVelue = null;
        if (object != null) {
            try {
                String tempValue = object.getString("value");
                if (!TextUtils.isEmpty(tempValue)) {
                    returnVelue = Float.parseFloat(tempValue);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

        }
        return returnVelue;
    }

    /**
     * Sets at most one field per call, chosen by the measure's code. Unknown codes are ignored,
     * and a missing code is logged and leaves the object unchanged. It returns the same object it
     * was given, so the caller's reassignment keeps the same reference.
     */
    private Telemetrics addMeasures(Telemetrics telemetrics, JSONObject singleMeasure) {
        try {
            String code = singleMeasure.getString("code");
            if (!TextUtils.isEmpty(code) && telemetrics != null) {
                switch (code) {
                    case "minimumEngineTemp":
                        telemetrics.setMinimumEngineTemp(parseTelemetricsValue(singleMeasure));
                        break;
                    case "totalOdoDistance":
                        telemetrics.setTotalOdoDistance(parseTelemetricsValue(singleMeasure));
                        break;
                    case "averageRpm":
                        telemetrics.setAverageRpm(parseTelemetricsValue(singleMeasure));
                        break;
                    case "totalFuelIntake":
                        telemetrics.setTotalFuelIntake(parseTelemetricsValue(singleMeasure));
                        break;
                    case "totalActualFuelConsumption":
                        telemetrics.setTotalActualFuelConsumption(parseTelemetricsValue(singleMeasure));
                        break;
                    case "maximumRpm":
                        telemetrics.setMaximumRpm(parseTelemetricsValue(singleMeasure));
                        break;
                    case "minimumRpm":
                        telemetrics.setMinimumRpm(parseTelemetricsValue(singleMeasure));
                        break;
                    case "maximumEngineTemp":
                        telemetrics.setMaximumEngineTemp(parseTelemetricsValue(singleMeasure));
                        break;
                    case "minimumCanSpeed":
                        telemetrics.setMinimumCanSpeed(parseTelemetricsValue(singleMeasure));
                        break;
                    case "maximumCanSpeed":
                        telemetrics.setMaximumCanSpeed(parseTelemetricsValue(singleMeasure));
                        break;
                    case "averageEngineTemp":
                        telemetrics.setAverageEngineTemp(parseTelemetricsValue(singleMeasure));
                        break;
                    case "averageCanSpeed":
                        telemetrics.setAverageCanSpeed(parseTelemetricsValue(singleMeasure));
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return telemetrics;
    }

    /**
     * tripId and id are read as strings and parsed to long. A JSONException before the object is
     * created gives null. One raised afterwards, such as from a missing telemetries array, gives
     * an object with only the ids and any measures already added. A non-numeric id throws
     * NumberFormatException out of this method.
     */
    public Telemetrics getFLEETTelemetrics(JSONObject singleTrip) {
        Telemetrics returnValue = null;
        try {

            String singleTripId = singleTrip.getString("tripId");
            returnValue = new Telemetrics();
            returnValue.setTripId(Long.parseLong(singleTripId));
            returnValue.setId(Long.parseLong(singleTrip.getString("id")));
            JSONArray arrayOfValues = singleTrip.getJSONArray("telemetries");
            if (arrayOfValues != null) {
                for (int ii = 0; ii < arrayOfValues.length(); ii++) {
                    JSONObject singleMeasure = arrayOfValues.getJSONObject(ii);
                    returnValue = addMeasures(returnValue, singleMeasure);
                }

            }
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return returnValue;
    }

    /**
     * Fetches the trips for the given date and VIN from the adapter and converts them with
     * jsonToTripList. A null array from the adapter gives an empty list.
     */
    public ArrayList<TripFleet> getFLEETTripsDetail(Context context, Date date, String vin) throws CobraNetworkException {
        ArrayList<TripFleet> returnValue = new ArrayList<>();
        JSONArray tempValue = restProtocol.getFLEETTripsDetail(date, vin);
        return jsonToTripList(context, tempValue);
    }

    /**
     * Each trip is parsed inside its own try, so a bad element is logged and skipped while the
     * rest still load. This includes a NumberFormatException raised by getFLEETTelemetrics. A null
     * or empty array yields an empty list.
     */
    private ArrayList<TripFleet> jsonToTripList(Context context, JSONArray jsonArray) {
        ArrayList<TripFleet> returnValue = new ArrayList<>();

        // Timestamps are read as UTC and must match this pattern, with a single fractional-second
        // field and a literal Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (jsonArray != null)
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject singleTrip = jsonArray.getJSONObject(i);
                        // Gson first fills the fields whose names match the JSON. The setters
                        // below then overwrite the dates, distances, coordinates, ids and
                        // telemetry explicitly.
                        TripFleet newT = getInstance().gson().fromJson(singleTrip.toString(), TripFleet.class);
                        // optJSONObject returns null for a missing startPoint or endPoint, so such
                        // a trip throws here and is skipped. A trip whose trackPointDate does not
                        // match the pattern is skipped the same way.
                        newT.setStartDate(formatter.parse(singleTrip.optJSONObject("startPoint").optString("trackPointDate")));
                        newT.setStopDate(formatter.parse(singleTrip.optJSONObject("endPoint").optString("trackPointDate")));
                        // optDouble returns NaN for a missing field, so a trip without
                        // drivenDistance or averageSpeed keeps NaN in that field.
                        double drivenDistance = singleTrip.optDouble("drivenDistance");
                        double drivenTime = singleTrip.optDouble("drivenTime");
                        double avgSpeed = singleTrip.optDouble("averageSpeed");
                        newT.setDistance(drivenDistance);
                        newT.setAverageSpeed(avgSpeed);
                        newT.setStartLatitude(singleTrip.optJSONObject("startPoint").optDouble("latitude"));
                        newT.setStopLatitude(singleTrip.optJSONObject("endPoint").optDouble("latitude"));
                        newT.setStartLongitude(singleTrip.optJSONObject("startPoint").optDouble("longitude"));
                        newT.setStopLongitude(singleTrip.optJSONObject("endPoint").optDouble("longitude"));
                        // Geocoder.getFromLocation runs synchronously, twice for each trip. Each
                        // lookup has its own try, so a failed lookup or an empty result (get(0) on
                        // an empty list throws) just leaves that address unset, and the trip is
                        // still added.
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        try {
                            List<Address> startAddresses = geocoder.getFromLocation(newT.getStartLatitude(), newT.getStartLongitude(), 1);
                            newT.setStartAddress(startAddresses.get(0).getAddressLine(0));
                        } catch (Exception xc1) {
                            Log.e(TAG, "Error fetching start address", xc1);
                        }
                        try {
                            List<Address> stopAddresses = geocoder.getFromLocation(newT.getStopLatitude(), newT.getStopLongitude(), 1);
                            newT.setStopAddress(stopAddresses.get(0).getAddressLine(0));
                        } catch (Exception xc1) {
                            Log.e(TAG, "Error fetching stop address", xc1);
                        }
                        // optLong gives 0 when tripId is missing, overwriting whatever Gson
                        // mapped.
                        newT.setTripId(singleTrip.optLong("tripId"));
                        // The cast truncates toward zero: 125.9 becomes 125, and a missing
                        // drivenTime (NaN) becomes 0.
                        newT.setRunningTime((int) drivenTime);
                        // optBoolean gives false when privacyMode is absent.
                        newT.privacymode = singleTrip.optBoolean("privacyMode");
                        newT.setTelemetrics(getFLEETTelemetrics(singleTrip));
                        returnValue.add(newT);

                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
            }
        return returnValue;
    }

    /**
     * Returns null only when the last-telemetry request or its parsing throws, because the catch
     * then runs before any summary exists. Otherwise it returns a summary, which is empty when the
     * server sent nothing. Fuel consumption comes from a second request and is set only when that
     * request yields a value.
     */
    public CarTelemetrySummary getFLEETCarTelemetrySummary(String driverId) throws CobraNetworkException {
        CarTelemetrySummary carTelemetrySummary = null;
        try {
            JSONObject restValue = restProtocol.getFLEETLastTelemetry(driverId);
            if (restValue != null) {
                carTelemetrySummary = getInstance().gson().fromJson(restValue.toString(), CarTelemetrySummary.class);
            }
            if (carTelemetrySummary == null) {
                carTelemetrySummary = new CarTelemetrySummary();
            }
            Double fuelConsumption = getFLEETTotalFuelConsumptionByVehicle(driverId);
            if (fuelConsumption!=null) {
                carTelemetrySummary.setFuelComsumption(fuelConsumption.floatValue());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }


        return carTelemetrySummary;
    }

    /**
     * Any error from the request or from parsing is logged and gives null. A response without
     * totalActualFuelConsumption also gives null.
     */
    public Double getFLEETTotalFuelConsumptionByVehicle(String driverId) throws CobraNetworkException {
        Double totalFuelConsumption = null;
        try {
            JSONObject restValue = restProtocol.getFLEETTotalFuelConsumptionByVehicle(driverId);
            if(restValue != null && restValue.has("totalActualFuelConsumption")) {
                totalFuelConsumption = restValue.getDouble("totalActualFuelConsumption");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return totalFuelConsumption;
    }
    /**
     * Only the first entry of pageItems is used. Each accumulated field that is JSON null becomes
     * a null Double rather than 0. The result stays null when the response is null, pageItems is
     * missing or the list is empty, and errors are logged at debug level only.
     */
    public AggregateTripValues getFLEETAggregateTripDailyByDriver(Date refDate) throws CobraNetworkException {
        AggregateTripValues returnValue = null;
        try {
            JSONObject tempValue = restProtocol.getFLEETAggregateTripDailyByDriver(refDate);
            Log.d(TAG, "tempVale: " + tempValue);
            if (tempValue != null) {
                if (tempValue.has("pageItems")) {
                    JSONArray jsonList = tempValue.getJSONArray("pageItems");

                    if (jsonList != null && jsonList.length() > 0) {
                        JSONObject tempValue1 = (JSONObject) jsonList.get(0);
                        Double aggregateFuel = (!tempValue1.isNull("accumulatedFuelConsumption")) ? tempValue1.getDouble("accumulatedFuelConsumption") : null;
                        Double aggregateOdoDistance = (!tempValue1.isNull("accumulatedOdoDistance") ? tempValue1.getDouble("accumulatedOdoDistance") : null);
                        Double aggregateDistance = (!tempValue1.isNull("accumulatedDistance")) ? tempValue1.getDouble("accumulatedDistance") : null;
                        returnValue = new AggregateTripValues(aggregateDistance, aggregateFuel, aggregateOdoDistance);

                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }
        return returnValue;
    }

    /**
     * Returns true whenever the adapter call does not throw CobraNetworkException; the call's
     * result is not examined.
     */
    public boolean notifyDriverRecognitionTicketSynchronized(String deviceId, List<SimpleComplexObject> coplexObjects) {
        boolean returnValue = false;
        try {
            restProtocol.setFLEETDriverAuthenticationTokensReceived(deviceId, coplexObjects, null);
            returnValue = true;
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return returnValue;
    }

    /**
     * Unlike the ticket method above, this logs a CobraNetworkException and then rethrows it.
     * Otherwise the result is true exactly when the adapter returns a non-null response.
     */
    public boolean notifyDriverRecognitionDeviceId(String username, String deviceId) throws Exception {
        boolean returnValue = false;
        JSONObject tempValue;
        try {
            tempValue = restProtocol.setFLEETDriverAuthenticationDeviceId(username, deviceId, null);
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            throw e;
        }
        if (tempValue != null) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Each constant's text equals its own name, so toString gives the same string as name().
     */
    public enum APP_PRIVILEGE{
        CRASH_REPORT("CRASH_REPORT"),
        GENERAL_COST_CONTROL("GENERAL_COST_CONTROL"),
        CARTOGRAPHY("CARTOGRAPHY"),
        POIZOI("POIZOI"),
        MISSIONS("MISSIONS"),
        THEFT_REPORT("THEFT_REPORT"),
        FRINGE_BENEFIT_DATA("FRINGE_BENEFIT_DATA"),
        TELEMETRY("TELEMETRY"),
        ROUTES("ROUTES"),
        KPI_REPORT("KPI_REPORT"),
        ECALL_REPORT("ECALL_REPORT"),
        SERVICING_MANAGEMENT("SERVICING_MANAGEMENT"),
        IDENTITY_RECOGNITION("IDENTITY_RECOGNITION"),
        ADVANCED_TELEMETRY("ADVANCED_TELEMETRY"),
        WIDGET_FUEL_CONSUMPTION("WIDGET_FUEL_CONSUMPTION"),
        TRANSMISSION_RATE("TRANSMISSION_RATE"),
        VEHICLE_REPORT("VEHICLE_REPORT"),
        FUEL_CONSUMPTION_REPORT("FUEL_CONSUMPTION_REPORT"),
        WIDGET_MILEAGE("WIDGET_MILEAGE"),
        RTT("RTT"),
        FAKE_ALERT_DEVICE("FAKE_ALERT_DEVICE"),
        FAKE_KPI("FAKE_KPI"),
        FAKE_SETTINGS("FAKE_SETTINGS"),
        FAKE_PRIVACY("FAKE_PRIVACY");
        private final String text;

        private APP_PRIVILEGE(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }


    /**
     * Selects which networks networkAvailable accepts. Changing it through setAllowedNetworkMode
     * notifies EventBus subscribers.
     */
    public enum ALLOWED_NETWORK_MODE {
        NETWORK_MODE_ANY,
        NETWORK_MODE_WIFI_ONLY,
        NETWORK_MODE_OFFLINE
    }

    public enum DEVICETYPE {
        DEVICE_TYPE_UNKNOWN,
        DEVICE_TYPE_SCD,
        DEVICE_TYPE_OBD
    }

    public enum CONTRACT_TYPE {
        CONTRACT_TYPE_UNKNOWN,
        CONTRACT_TYPE_AM,
        CONTRACT_TYPE_INSURANCE
    }

    public long realUtcTimeDelta = 0;
    /**
     * Kept private so that ourInstance is the only instance.
     */
    private CobraServerLibrary() {
    }
    public static final String DR_API_KEY = "DR_API_KEY";
    public static final String SERVER_SVR_URL_KEY = "SVR";
    public static final String SERVER_SI_URL_KEY = "SI";
    public static final String SERVER_FLEET_URL_KEY = "FLEET";
    public static final String SERVER_FLEET_APIGEE_API_KEY = "";
    public static final String TERMS_URL_KEY = "URLS";
    public static boolean DEVEL_MODE = false;
    public Context ctx;
    /**
     * The shared current user: loginUser, setTermsOfUser and getCachedUser replace it, and
     * saveUserToCache writes it out.
     */
    User user;
    /**
     * Built once by the first configure call and handed out through gson().
     */
    Gson gson;
    private String senderID;
    private boolean configured = false;
    private boolean demoMode = false;
    /**
     * Allows any network until configure or setAllowedNetworkMode changes it.
     */
    ALLOWED_NETWORK_MODE allowedNetworkMode = ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY;
    String SVR_URL = "https://webservices.vendor.example/rest-services/";
    String FLEET_URL = "";
    String FLEET_API_KEY="apigee";
    String FLEET_TERMS = "";
    String FLEET_APIGEE_API_KEY = "";
    String SI_URL = "";
    ConnectivityManager cm;
    /**
     * Null until configure runs, which chooses between the demo and default adapters according to
     * demoMode.
     */
    private RestProtocol restProtocol = null;

}
