package com.tordefen.mobile.cobraserverlibrary;

import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.TripFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server API contract. Every network call reports a failure as CobraNetworkException, whose
 * negative error codes describe the failure category.
 */
public interface RestProtocol {

    /**
     * Loads user contracts.
     *
     * @param activeOnly
     *            if true, returns only active contracts
     *
     * @param forceUpdate
     *            if true, re-download data from server
     * @return the list of contracts
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    List<Contract> loadUserContracts(boolean activeOnly, boolean forceUpdate) throws CobraNetworkException;

    /**
     * Gets the last read events.
     *
     * @param contract
     *            the contract
     * @return the last read events
     */
    NotificationListItem[] getReadEvents(Contract contract);

    /**
     * Gets the last unread events.
     *
     * @param contract
     *            the contract
     * @return the last unread events
     */
    NotificationListItem[] getUnreadEvents(Contract contract);

    /**
     * Load device events.
     *
     * @param contract
     *            the contract
     * @param rowsPerPage
     *            the rows per page
     * @return the events list
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    EventsList loadDeviceEvents(Contract contract, int rowsPerPage) throws CobraNetworkException;

    /**
     * Gets the trip fleet.
     *
     * @return List<TripFleet> the list of trip fleet
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    List<TripFleet> getDeviceTrips(String tripDay, Integer page) throws CobraNetworkException;

    /**
     * Gets the trips by month.
     *
     * @param tripDayFrom
     *            the trip day from
     * @param tripDayTo
     *            the trip day to
     * @return the trips by month
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    List<TripFleet> getTripsByMonth(Date tripDayFrom, Date tripDayTo) throws CobraNetworkException;

    /**
     * Gets the trip fleet details.
     *
     * @param uid
     *            the uid
     * @param day
     *            the day
     * @param segmentNum
     *            the segment num
     * @return the trip fleet details
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    List<TripEvent> getTripFleetDetails(String uid, Date day, int segmentNum) throws CobraNetworkException;

    /**
     * Disable notifications.
     *
     * @param deviceList
     *            the device list
     * @param type
     *            the type
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    void disableNotifications(List<String> deviceList, String type) throws CobraNetworkException;

    /**
     * Enable notifications.
     *
     * @param deviceList
     *            the device list
     * @param type
     *            the type
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    void enableNotifications(List<String> deviceList, String type) throws CobraNetworkException;

    /**
     * Register for notifications.
     *
     * @param deviceList
     *            the device list
     * @param type
     *            the type
     * @param typePush
     *            the type push = gcm/apns
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    void registerForNotifications(List<String> deviceList, String type, String typePush) throws CobraNetworkException;

    /**
     * Updates the read status of an event.
     *
     * @param codice
     *            the codice
     * @param read
     *            the read
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    void updateEventStatus(String codice, boolean read) throws CobraNetworkException;

    /**
     * Updates the read status of multiple events.
     *
     * @param codices
     *            the codices
     * @param isRead
     *            the is read
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    void updateEventsStatus(List<String> codices, boolean isRead) throws CobraNetworkException;

    /**
     * Gets the dissuasione.
     *
     * @param contract
     *            the contract
     * @param status
     *            the status
     * @return the dissuasione
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    CommandStatus setDissuasionSequence(Contract contract, boolean status) throws CobraNetworkException;

    /**
     * Gets the spento.
     *
     * @param contract
     *            the contract
     * @param status
     *            the status
     * @return the spento
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    CommandStatus setEngineLock(Contract contract, boolean status) throws CobraNetworkException;

    /**
     * Gets the allarme.
     *
     * @param contract
     *            the contract
     * @param status
     *            the status
     * @return the allarme
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    CommandStatus setSystemArmed(Contract contract, boolean status) throws CobraNetworkException;

    /**
     * Sets the privacy mode status.
     *
     * @param status
     *            the status
     * @return true, if successful
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    boolean setPrivacyMode(boolean status) throws CobraNetworkException;

    /**
     * The special-mode setters each take a Date, presumably the mode's time bound, and return a
     * command status that can be polled.
     */
    CommandStatus setProtectionMode(Contract contract, Date date) throws CobraNetworkException;

    CommandStatus setTransportMode(Contract contract, Date date) throws CobraNetworkException;

    CommandStatus setGarageMode(Contract contract, Date date) throws CobraNetworkException;

    /**
     * Takes no date, unlike the three mode setters above.
     */
    CommandStatus setSpecialModes(Contract contract) throws CobraNetworkException;

    /**
     * Checks the status of a server command.
     *
     * @param commandId
     *            the command id
     * @return the command status
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    CommandStatus checkCommandStatus(String commandId) throws CobraNetworkException;

    /**
     * Delete a server command.
     *
     * @param commandId
     *            the command id
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    void deleteServerCommand(String commandId) throws CobraNetworkException;

    /**
     * Change password.
     *
     * @param oldPwd
     *            the old pwd
     * @param newPwd
     *            the new pwd
     * @return true, if successful
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    boolean changePwd(String oldPwd, String newPwd) throws CobraNetworkException;

    /**
     * Call server API , try to get gps position.
     *
     * @param contract
     *            current contract
     * @param forceUpdate
     *            if TRUE, it override cache retrieving data.
     * @param tolerance
     *            timeout before. after timeout, invoke to retrieve packet server
     *            if packet ll_service isn't arrived.
     * @return the i gps position
     * @throws CobraNetworkException
     *             the cobra network exception
     */
    GPSPositionInfo getLastDeviceGPSPosition(Contract contract, boolean forceUpdate, long tolerance) throws CobraNetworkException;

    /**
     * The configuration calls return the full updated list, so callers can replace their local
     * copy.
     */
    public List<Configuration> loadConfigurations(String contractId) throws CobraNetworkException;

    public List<Configuration> updateConfiguration(String contractId, Configuration configuration) throws CobraNetworkException;

    public List<Configuration> deleteConfiguration(String contractId, int configurationKey) throws CobraNetworkException;

    public CommandStatus setGeofence(Contract contract, GeoFence geoFence) throws CobraNetworkException;

    /**
     * tolerance is an int here, distinct from the long tolerance of the GPS call.
     */
    public CommandStatus setSpeedLimit(Contract contract, double speedValue, int tolerance) throws CobraNetworkException;

    public Integer getSMSCredit(String contractId) throws CobraNetworkException;

    public JSONObject getMonthlyPolicyScores(String contractId, String policyType) throws CobraNetworkException;

    public ServerCommand getFirstCommand(String contractId) throws CobraNetworkException;

    public JSONObject forgotPassword(String username, String cf, String packageCode) throws CobraNetworkException;

    public JSONObject forgotUser(String cf) throws CobraNetworkException;

    public JSONObject getMonthlyMileage(String contractId, String year) throws CobraNetworkException;

    public JSONObject getJourneyDistribution(String contractId, String hours, String daysOfWeek, String year) throws CobraNetworkException;

    public JSONObject getRoadType(String contractId, String hours, String daysOfWeek, String year) throws CobraNetworkException;

    public JSONObject getRoadTypeDayPart(String contractId, String hours, String daysOfWeek, String year) throws CobraNetworkException;

    public JSONObject getDailyMileage(String contractId, String hours, String daysOfWeek, String year) throws CobraNetworkException;

    /**
     * May throw NewTermsOfUseAvailable. Its temporary token and username are then used with
     * setTermsAccepted.
     */
    public User loginUser(String username, String password, boolean refreshSession) throws CobraNetworkException;

    /**
     * Completes login after terms acceptance and returns the resulting User.
     */
    public User setTermsAccepted(String username, String termsOfUseVersion, String deviceId) throws CobraNetworkException;

    /**
     * Fills in the given User and Contract objects in place. It returns nothing.
     */
    public void loadContractDetails(User u, Contract c) throws CobraNetworkException;

    public List<TripEvent> getTripDetails(String id, int tripId) throws CobraNetworkException;


    public JSONArray getTripsKpi(Date tripDay, String uid) throws CobraNetworkException;

    /**
     * page may be null. The date range bounds the returned trips.
     */
    public JSONArray getTripsKpiByDate(Date tripDayFrom, Date tripDayTo, Integer page) throws CobraNetworkException;
	

    public JSONArray getFLEETVehicleAlertInfos() throws CobraNetworkException;

    public JSONObject getSMICustomerInfos(String customerId) throws CobraNetworkException;

    public JSONObject getFLEETCustomerInfos(String customerId) throws CobraNetworkException;

    public JSONArray getFLEETCustomerBoxStatusInfos(String customerId) throws CobraNetworkException;

    public JSONObject getFLEETCustomerCommunityInfos(String customerId) throws CobraNetworkException;

    public JSONObject getFLEETCustomerPrivacyStatus() throws CobraNetworkException;

    public JSONArray getFLEETCustomerAlertsInfos(String customerId) throws CobraNetworkException;

    public List<String> getFLEETPermissionsEnabledModule(String customerId, String deviceId) throws CobraNetworkException;

    public JSONArray getFLEETLastTerms(String customerId) throws CobraNetworkException;

    public JSONObject getFLEETAggregateTripDailyByDriver(Date day) throws CobraNetworkException;

    public JSONObject getFLEETTotalFuelConsumptionByVehicle(String deviceId) throws CobraNetworkException;

    public JSONArray getFLEETTripsDetail(Date day, String deviceId) throws CobraNetworkException;

    /**
     * fields selects which maintenance attributes are returned.
     */
    public JSONArray getFLEETCustomerMaintenanceInfos(String customerId, String fields, Date lastMaintenanceCheckDate, Date day) throws CobraNetworkException;

    /**
     * page and rowsPerPage paginate the missions between dateFrom and dateTo.
     */
    public JSONObject getFLEETCustomerMissions(int page, int rowsPerPage, String customerId, Date dateFrom, Date dateTo) throws CobraNetworkException;


    public JSONObject getFLEETLastTelemetry(String deviceId) throws CobraNetworkException;

    public JSONObject forgotPasswordSMI(String packageCode) throws CobraNetworkException;

    public JSONObject setFLEETDriverAuthenticationDeviceId(String customerId, String newDeviceId, String oldDeviceId) throws CobraNetworkException;

    /**
     * Generic request escape hatch. The return type depends on the response, so callers must check
     * whether they got a JSONObject or a JSONArray.
     */
    public Object getFLEETServerRequest(String httpMethod, String relativePath, JSONObject parameters, boolean closeConnection, String deviceId) throws CobraNetworkException;

    /**
     * Reports the received authentication tokens for the given device.
     */
    public JSONArray setFLEETDriverAuthenticationTokensReceived(String customerId, List<SimpleComplexObject> token, String deviceId) throws CobraNetworkException;
}
