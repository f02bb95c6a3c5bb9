/*
 * Serves the fleet REST protocol from JSON files bundled in the app's assets and from files in the
 * app's private storage, so the app can run against fixed data with no server. loginUser has to
 * run first: it builds the UserFleet kept in currentUser, fills its contract list and privileges,
 * and fleetloadContracts, loadUserContracts and the permission loader then read or change that
 * same object. Device data, trips, events and reports come from assets, chosen either by a fixed
 * name or by the device id of the contract whose index is saved in shared preferences. Saved
 * configurations are read and written as one serialized list per device in the app's files
 * directory. Command methods change nothing on a device: they wait a moment, or return at once,
 * with a fixed success status, null or a constant.
 */
package com.tordefen.mobile.cobraserverlibrary;

import android.text.TextUtils;
import android.util.Log;

import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfoFleet;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.PrivilegeList;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.TripEventFleet;
import com.tordefen.mobile.cobraserverlibrary.models.TripFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetDemoRestProtocolAdapter implements RestProtocol
{
	private static final String		TAG				= FleetDemoRestProtocolAdapter.class.getSimpleName();
	/**
	 * Supplies the Android context (assets, files directory, shared preferences) and the Gson
	 * instance that the loaders below use.
	 */
	private CobraServerLibrary		serverLib;
    /**
     * Null until loginUser assigns it. fleetloadContracts and loadUserContracts dereference it
     * without a check, so calling them before a login throws a NullPointerException.
     */
    private UserFleet currentUser;

    /**
     * Only stores the library; nothing is read until a method is called.
     */
    public FleetDemoRestProtocolAdapter(CobraServerLibrary cobraServerLib)
	{
		serverLib = cobraServerLib;
	}

    /**
     * Copies profile and contact fields from the portal user asset into currentUser. It then
     * builds a single ContractFleet and replaces the user's contract list with a one-element list.
     * Errors are not caught here; they propagate to loginUser, which logs them.
     */
    private void fleetloadContracts() throws CobraNetworkException, JSONException, IOException {

        InputStream inputStream = serverLib.ctx.getAssets().open("_users_portalUser_demo.json");
        String fakeUserJson = Utils.readTextFile(inputStream);
        JSONObject portalUserReply = new JSONObject(fakeUserJson);

        // optString returns an empty string for a missing key, so absent fields become "" rather
        // than null. loginUser relies on this when it tests fleetId and subFleetId with
        // TextUtils.isEmpty.
        currentUser.profile = portalUserReply.optString("profile");
        currentUser.email   = portalUserReply.optString("email");
        currentUser.phone   = portalUserReply.optString("phoneNumber");
        currentUser.fleetId = portalUserReply.optString("fleetId");
        currentUser.subFleetId = portalUserReply.optString("subFleetId");

        ArrayList<Contract> contracts = new ArrayList<>();
        ContractFleet contractfleet = new ContractFleet();

        // The contract is filled in passes, in this order: first from the portal user reply, then
        // from the vehicles-by-owner reply, then, only when "ccn" is present, from the vehicle
        // reply and the contract details.
        contractfleet.setByPortalUser(portalUserReply);

        fakeUserJson = Utils.readTextFile(serverLib.ctx.getAssets().open("_vehicles_byOwner.json"));
        JSONObject vehiclesByOwnerReply = new JSONObject(fakeUserJson);
        contractfleet.setByVehicleOwner(vehiclesByOwnerReply);

        // Without a "ccn" key the contract gets no vehicle data, no privacy status, no GPS
        // position and no alerts.
        if (portalUserReply.has("ccn"))
        {
            fakeUserJson = Utils.readTextFile(serverLib.ctx.getAssets().open("_vehicles_vehicle_ccn_0000005646.json"));
            JSONObject vehiclesReply = new JSONObject(fakeUserJson);
            contractfleet.setByVehicle(vehiclesReply);
            fleetloadContractDetails(currentUser,contractfleet);
        }

        contracts.add(contractfleet);
        currentUser.setContracts(contracts);

    }
    /**
     * Casts the contract to ContractFleet, so any other Contract type throws ClassCastException.
     * It layers three things onto the contract in turn: the privacy status asset, the last GPS
     * position, and the alerts list.
     */
    public void fleetloadContractDetails(User user, Contract contract) throws CobraNetworkException, IOException, JSONException {
        InputStream inputStream = serverLib.ctx.getAssets().open("_privacy_status.json");
        String fakeUserJson = Utils.readTextFile(inputStream);
        JSONObject contractDetailsReply = new JSONObject(fakeUserJson);
        ((ContractFleet)contract).setByPrivacyStatus(contractDetailsReply);

        // getLastDeviceGPSPosition reads one fixed asset whatever contract is passed. Its
        // CobraNetworkException propagates out of this method, so the alerts below are not set
        // when it fails.
        contract.gpsPositionInfo = this.getLastDeviceGPSPosition(contract,true, 1);
        ((ContractFleet)contract).setByAlerts(getFLEETCustomerAlertsInfos(null));
    }

	@Override
	public List<TripFleet> getTripsByMonth(Date startDate, Date endDate)
			throws CobraNetworkException
	{
		// Delegates to the library with startDate and a null vehicle id; endDate is not passed on.
		return serverLib.getFLEETTripsDetail(serverLib.ctx, startDate, null);
	}

	/**
	 * Reads a JSON array from a fixed asset and builds the GPS info from its first element.
	 */
	@Override
	public GPSPositionInfo getLastDeviceGPSPosition(Contract contract, boolean forceUpdate, long timeout)
			throws CobraNetworkException
	{
		try
		{
			InputStream inputStream = serverLib.ctx.getAssets().open("_lastPosition.json");
			String fakeUserJson = Utils.readTextFile(inputStream);
			
			JSONArray gpsReplyArray = new JSONArray(fakeUserJson);
            // getJSONObject throws a JSONException when the array is empty or the first entry is
            // not an object. The catch below turns that into a CobraNetworkException.
            JSONObject gpsReply = gpsReplyArray.getJSONObject(0);

			GPSPositionInfoFleet gpsInfo = new GPSPositionInfoFleet();
			
			if (gpsReply == null) {
				gpsInfo = null;
			}
			else {
                gpsInfo.setByLastPosition(gpsReply);
            }
			
			return gpsInfo;
		}
		catch (Exception e)
		{
			// Every failure, a missing asset included, is logged and rethrown with code -10000 and
			// the original exception as cause.
			Log.e(TAG, e.getLocalizedMessage(), e);
			throw new CobraNetworkException(-10000, e.getMessage(), e);
		}
	}

	/**
	 * Builds the user from the login asset; username and password are not checked. Any exception
	 * is logged and swallowed, so the caller gets whatever currentUser holds at that moment. That
	 * is the previous value if reading the asset failed, or a user that is only partly filled if a
	 * later step failed.
	 */
	@Override
	public User loginUser(String username, String password, boolean loadContractsData) throws CobraNetworkException
	{
		try
		{
            InputStream inputStream = serverLib.ctx.getAssets().open("_login.json");
            String fakeUserJson = Utils.readTextFile(inputStream);
			JSONObject reply = new JSONObject(fakeUserJson);

            // The same text is parsed twice: as a JSONObject to read the token, and by Gson into
            // the UserFleet that becomes currentUser.
            this.currentUser = serverLib.gson.fromJson(fakeUserJson, UserFleet.class);
			
			// A missing token yields "". In that case the username and token are not set and no
			// contracts are loaded.
			String token = reply.optString("token", "");

			if (!token.isEmpty())
			{
				this.currentUser.setUser(username);
				this.currentUser.setToken(token);

                this.fleetloadContracts();

                // Gathers the id of each loaded contract. An error here is only logged, so it
                // cannot abort the login.
                try
                {
                    ArrayList<String> contractsList = new ArrayList<String>();
                    int numcontracts = currentUser.getNumOfContracts();
                    Contract c;
                    for (int i=0;i<numcontracts;i++)
                    {
                        c = currentUser.getContract(i);
                        contractsList.add(c.contractId);
                    }
                }
                
                catch(Exception xxx)
                {
                    Log.e(TAG, xxx.getLocalizedMessage(), xxx);
                }
                
			}

            // Permissions are loaded when either fleet id is non-empty. This test also runs when
            // the token was empty; then the ids come only from the Gson-parsed login data, because
            // fleetloadContracts did not run.
            if (TextUtils.isEmpty(currentUser.fleetId) == false || TextUtils.isEmpty(currentUser.subFleetId) == false) {
                // A CobraNetworkException from the permission lookup is caught by the outer
                // handler. The user is still returned, with contracts but no privilege lists.
                loadPermissionOnUserContract(getFLEETPermissionsEnabledModule(currentUser.fleetId, currentUser.subFleetId));
            }
			
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

		return this.currentUser;
	}

    /**
     * Gives each contract of currentUser a new PrivilegeList holding the names from
     * Utils.addFakePremissions, replacing any earlier list. A null input does nothing. Errors are
     * logged at debug level and leave the contracts already processed as they are.
     */
    private void loadPermissionOnUserContract(List<String> permissionsEnabled)
    {
        if(permissionsEnabled != null) {
            try {
                List<String> fakePermissionEnabled = Utils.addFakePremissions(permissionsEnabled);
                if (currentUser != null && currentUser.getNumOfContracts() > 0) {
                    // The bound <= n-1 is the same as < n. For example, with one contract only
                    // index 0 is visited, and with zero contracts the guard above skips the loop.
                    for (int indexContract = 0; indexContract <= currentUser.getNumOfContracts() - 1; indexContract++) {

                        // Each contract gets its own PrivilegeList and ArrayList, so changing one
                        // contract's privileges does not change another's.
                        currentUser.getContract(indexContract).privilegeList = new PrivilegeList();
                        currentUser.getContract(indexContract).privilegeList.privileges = new ArrayList<>();

                        for (String singleEnabledPermission : fakePermissionEnabled) {
                            currentUser.getContract(indexContract).privilegeList.privileges.add(singleEnabledPermission);
                        }
                    }
                }
            }
            catch(Exception e){
                Log.d(TAG, e.getLocalizedMessage(), e);

            }
        }
    }

	@Override
	public void registerForNotifications(List<String> contracts, String token, String lang) throws CobraNetworkException
	{
		
	}

	@Override
	public void enableNotifications(List<String> contracts, String token) throws CobraNetworkException
	{

	}

    @Override
    public void disableNotifications(List<String> contracts, String token) throws CobraNetworkException
    {

    }

    /**
     * Reports success without checking either password.
     */
    @Override
    public boolean changePwd(String oldPwd, String newPwd) throws CobraNetworkException
    {
        return true;
    }

    @Override
    public JSONObject forgotPassword(String userid, String answer1, String answer2) throws CobraNetworkException
    {
        return null;
    }

    @Override
    public JSONObject forgotPasswordSMI(String userid) throws CobraNetworkException {
        return null;
    }

    @Override
    public JSONObject forgotUser(String email) throws CobraNetworkException
    {
        return null;
    }

    /**
     * The asset name comes from the contract's device id: device id "A1" reads "events_A1.json". A
     * null id gives "events_null.json" through string concatenation.
     */
    @Override
	public EventsList loadDeviceEvents(Contract contract, int maxResults) throws CobraNetworkException
	{
		try
		{
            InputStream inputStream = serverLib.ctx.getAssets().open("events_" + contract.deviceId + ".json");
            String json = Utils.readTextFile(inputStream);
			JSONObject eventsObj = new JSONObject(json);

			EventsList eventsList = null;
			
			if (eventsObj != null)
			{
				// The parsed object is turned back into text so that Gson can map it onto
				// EventsList.
				eventsList = serverLib.gson.fromJson(eventsObj.toString(), EventsList.class);
			}
			
			return eventsList;
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
			// A missing or malformed asset becomes a CobraNetworkException with code -10000 and a
			// null second argument.
			throw new CobraNetworkException(-10000, null, e.getMessage(), e);
		}
	}

	/**
	 * Reads the list stored at <filesDir>/configs_<deviceId>.dat. A missing file, or one that
	 * fails to deserialize, gives a new empty list. updateConfiguration and deleteConfiguration
	 * cast the result to ArrayList, which is the type they write back to the file.
	 */
	@Override
	public List<Configuration> loadConfigurations(String deviceId) throws CobraNetworkException
	{
		String configFilePath = serverLib.ctx.getFilesDir().getAbsolutePath() + File.separator + "configs_" + deviceId+ ".dat";
		File file = new File(configFilePath);
		if (file.exists())
		{
			try
			{
				// The cast is unchecked: the element type is not verified at this point.
				return (List<Configuration>) Utils.deserializeObjectFromFile(file.getAbsolutePath());
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getLocalizedMessage(), e);
			}			
		}
		return new ArrayList<Configuration>();
	}

	/**
	 * Rejects a label already used by another id with code -3000 and a localized message. It then
	 * drops the stored copy with the same id, clears the flags on the others when needed, appends
	 * the config and saves. Example: stored [{id 1, "A", active}, {id 2, "B"}] and an update to
	 * {id 2, "B", active} leave [{id 1, "A", inactive}, {id 2, "B", active}].
	 */
	@Override
	public List<Configuration> updateConfiguration(String deviceId, Configuration config) throws CobraNetworkException
	{
		// verifica se esiste già in lista una configurazione con lo stesso label.
		ArrayList<Configuration> confs = (ArrayList<Configuration>) loadConfigurations(deviceId);
		for (Configuration c : confs)
		{
			// The same label under the same id is allowed, because that is the entry being
			// replaced.
			if (c.label.equals(config.label) && c.id != config.id)
				throw new CobraNetworkException(-3000, CobraServerLibrary.getInstance().ctx.getString(R.string.config_label_already_exists), null);
		}
		
		// rimuove la vecchia versione; se la configurazione è attivata/selezionata, resetta le altre attivate/selezionate.
		for (int i = confs.size() - 1; i >= 0; i--)
		{
			// Walking backwards means remove(i) shifts only entries that have already been
			// visited, so none is skipped.
			Configuration c = confs.get(i);
			if (c.id == config.id)
				confs.remove(i);
			else if ((config.isActivated || config.isSelected) && (c.isActivated || c.isSelected))
			{
				c.isActivated = false;
				c.isSelected = false;
			}
		}
		
		// aggiunge la configurazione in lista.
		confs.add(config);
		
		// salvo la configurazione
		try
		{
			// This path must match the one built in loadConfigurations, or the saved list would
			// not be read back.
			String configFilePath = serverLib.ctx.getFilesDir().getAbsolutePath() + File.separator + "configs_" + deviceId+ ".dat";
			File file = new File(configFilePath);
			Utils.serializeObjectToFile(file.getAbsolutePath(), confs);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		// The updated in-memory list is returned even when saving failed; that failure is only
		// logged.
		return confs;
	}

	/**
	 * Removes the first entry whose id matches and saves the rest. An unknown id leaves the list
	 * unchanged, but the file is still rewritten.
	 */
	@Override
	public List<Configuration> deleteConfiguration(String deviceId, int configId) throws CobraNetworkException
	{
		ArrayList<Configuration> confs = (ArrayList<Configuration>) loadConfigurations(deviceId);
		for (int i = 0; i < confs.size(); i++)
		{
			Configuration c = confs.get(i);
			if (c.id == configId)
			{
				confs.remove(i);
				// Stops after the first match; after remove(i), index i holds the next element, so
				// continuing would skip it.
				break;
			}
		}
		
		try
		{
			String configFilePath = serverLib.ctx.getFilesDir().getAbsolutePath() + File.separator + "configs_" + deviceId+ ".dat";
			File file = new File(configFilePath);
			Utils.serializeObjectToFile(file.getAbsolutePath(), confs);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return confs;
	}

	/**
	 * Builds the contract from the same assets as fleetloadContracts, but does not copy fleetId or
	 * subFleetId. Profile, email and phone on currentUser are always updated. The user's contract
	 * list is replaced only when updateUserObject is true, and the new list is returned either
	 * way.
	 */
	@Override
	public List<Contract> loadUserContracts(boolean loadEvents, boolean updateUserObject) throws CobraNetworkException {

        try {

            InputStream inputStream = serverLib.ctx.getAssets().open("_users_portalUser_demo.json");
            String fakeUserJson = Utils.readTextFile(inputStream);
            JSONObject portalUserReply = new JSONObject(fakeUserJson);

            currentUser.profile = portalUserReply.optString("profile");
            currentUser.email   = portalUserReply.optString("email");
            currentUser.phone   = portalUserReply.optString("phoneNumber");

            ArrayList<Contract> contracts = new ArrayList<>();
            ContractFleet contractfleet = new ContractFleet();

            contractfleet.setByPortalUser(portalUserReply);

            fakeUserJson = Utils.readTextFile(serverLib.ctx.getAssets().open("_vehicles_byOwner.json"));
            JSONObject vehiclesByOwnerReply = new JSONObject(fakeUserJson);
            contractfleet.setByVehicleOwner(vehiclesByOwnerReply);

            if (portalUserReply.has("ccn"))
            {
                fakeUserJson = Utils.readTextFile(serverLib.ctx.getAssets().open("_vehicles_vehicle_ccn_0000005646.json"));
                JSONObject vehiclesReply = new JSONObject(fakeUserJson);
                contractfleet.setByVehicle(vehiclesReply);
                fleetloadContractDetails(currentUser,contractfleet);
            }

            contracts.add(contractfleet);
            if (updateUserObject)
                this.currentUser.setContracts(contracts);

            return contracts;
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
            // Any failure, including a null currentUser, becomes this exception; the original
            // cause is not attached.
            throw new CobraNetworkException(-10000, "No contract data found", null);
        }
    }

	@Override
	public void loadContractDetails(User user, Contract contract) throws CobraNetworkException
	{
		try
		{
            // An error part way through leaves the fields set so far. It is logged and then
            // reported to the caller as a CobraNetworkException.
            InputStream inputStream = serverLib.ctx.getAssets().open("device_" + contract.deviceId + ".json");
            String json = Utils.readTextFile(inputStream);
            JSONObject deviceDetailsObj = new JSONObject(json);

			// Configurations come from the device's local file, not from the device asset.
			contract.configurations = this.loadConfigurations(contract.deviceId);
			
			// specialMode has the form "MODE=VAL|MODE=VAL", for example "GARAGE=N|TRANSPORT=Y"
			// gives garage off and transport on. Any value other than "N" counts as active. An
			// entry without "=" has no value and is skipped.
			String[] specialModes = deviceDetailsObj.optString("specialMode").split("\\|");
			// Availability is cleared before parsing, so it ends up true only when a FORCED_UNSET
			// entry exists. The garage and transport flags are not reset, so they keep their
			// earlier values when their entry is absent.
			contract.protectionDeactivationAvailable = false;
			if (specialModes.length > 0)
			{
				for (int i = 0; i < specialModes.length; i++)
				{
					String[] sm =  specialModes[i].split("=");
					if (sm.length < 2) continue;
					// Only the first two parts are used: "GARAGE=N=X" gives mode "GARAGE" and
					// value "N".
					String m = sm[0];
					String v = sm[1];
					if ("GARAGE".equals(m))
						contract.garageModeActive = !"N".equals(v);
					if ("TRANSPORT".equals(m))
						contract.transportModeActive = !"N".equals(v);
					if ("FORCED_UNSET".equals(m))
					{
						contract.protectionDeactivationActive = !"N".equals(v);
						contract.protectionDeactivationAvailable = true;
					}
				}
			}
			
			// optInt gives 0 when the key is missing, and the speed limit below is then treated as
			// off. For example, alertSpeed 90 gives speed 90 and an active speed limit.
			contract.speedLimitSpeed = deviceDetailsObj.optInt("alertSpeed");

			// The null fallback applies when the key is absent. That makes geofenceActive false,
			// while any present value makes it true.
			contract.zoneDefinitionExp = deviceDetailsObj.optString("zoneDefinitionExp", null);
			contract.geofenceActive = (contract.zoneDefinitionExp != null);
			// optDouble gives NaN for a missing key, so absent zone corners and readings become
			// NaN, not 0.
			contract.zone1Lat1 = deviceDetailsObj.optDouble("zone1Lat1");
			contract.zone1Lon1 = deviceDetailsObj.optDouble("zone1Lon1");
			contract.zone1Lat2 = deviceDetailsObj.optDouble("zone1Lat2");
			contract.zone1Lon2 = deviceDetailsObj.optDouble("zone1Lon2");
			contract.zone1Type = deviceDetailsObj.optString("zone1Type");
			
			contract.speedLimitActive = (contract.speedLimitSpeed != 0.);
			contract.vehicleBatteryValue = deviceDetailsObj.optDouble("vehicleBatteryValue");
			contract.backupBatteryValue = deviceDetailsObj.optDouble("backupBatteryValue");

			contract.gsmSignalLevel = deviceDetailsObj.optDouble("GSMSignalLevel");
			// Any non-zero engineLock counts as locked, and engineStatus matches "ON" in any
			// letter case.
			contract.engineLockActive = deviceDetailsObj.optInt("engineLock") != 0;
			contract.engineStatus = "ON".equalsIgnoreCase(deviceDetailsObj.optString("engineStatus"));
			contract.isUnderTheft = deviceDetailsObj.optBoolean("isUnderTheft");
			contract.deviceStatus = deviceDetailsObj.optString("deviceStatus"); 
			contract.vehicleMileage = deviceDetailsObj.optDouble("vehicleMileage");

			// Each missing date key is passed to the parser as an empty string. The geofence
			// status date is read from the key "zone1StatusDate".
			contract.engineLockStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("engineLockStatusDate"));
			contract.engineStatusUpdateDate = Utils.parseStringDate(deviceDetailsObj.optString("engineStatusUpdateDate"));
			contract.deviceDataDate = Utils.parseStringDate(deviceDetailsObj.optString("deviceDataDate"));
			contract.geoFenceStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("zone1StatusDate"));
			contract.specialModeStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("specialModeStatusDate"));
			contract.speedLimitStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("speedLimitStatusDate"));
			contract.speedStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("speedStatusDate"));
			contract.mileageStatusDate = Utils.parseStringDate(deviceDetailsObj.optString("mileageStatusDate"));

			contract.garageModeExp = Utils.parseStringDate(deviceDetailsObj.optString("garageModeExp"));
			contract.transportModeExp = Utils.parseStringDate(deviceDetailsObj.optString("transportModeExp"));
			contract.forceUnsetModeExp = Utils.parseStringDate(deviceDetailsObj.optString("forceUnsetModeExp"));
			
			// GPS fields are taken from the same device object, after all other fields.
			contract.fillGPSInfoFromDeviceData(deviceDetailsObj);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
			// Any failure becomes this exception with no cause attached. Fields already set remain
			// on the contract.
			throw new CobraNetworkException(-10000, "No contract data found", null);
		}
	}

	@Override
	public void updateEventsStatus(List<String> eventsId, boolean delete) throws CobraNetworkException
	{
	}

	@Override
	public void updateEventStatus(String eventId, boolean delete) throws CobraNetworkException
	{
	}


	/**
	 * Blocks the calling thread for three seconds, then returns a fixed success status; the
	 * contract is not changed. An interrupt is logged and success is still returned.
	 */
	@Override
	public CommandStatus setEngineLock(Contract contract, boolean activate) throws CobraNetworkException
	{
		try
		{
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return new CommandStatus("1111", "SUCCESS", "SUCCESS");
	}

	/**
	 * Returns the fixed success status at once, with no delay.
	 */
	@Override
	public CommandStatus setSpecialModes(Contract contract) throws CobraNetworkException{
		return new CommandStatus("1111", "SUCCESS", "SUCCESS");
	}
	@Override
	public CommandStatus setGarageMode(Contract contract, Date expiryDate) throws CobraNetworkException
	{
		return null;
	}

	@Override
	public CommandStatus setTransportMode(Contract contract, Date expiryDate) throws CobraNetworkException
	{
		return null;
	}

	@Override
	public CommandStatus setProtectionMode(Contract contract, Date expiryDate) throws CobraNetworkException
	{
		return null;
	}

	@Override
	public boolean setPrivacyMode(boolean isChecked) throws CobraNetworkException
	{
		return false;
	}

	/**
	 * Any command id is reported as succeeded after a three-second pause.
	 */
	@Override
	public CommandStatus checkCommandStatus(String commandId) throws CobraNetworkException
	{
		try
		{
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return new CommandStatus("1111", "SUCCESS", "SUCCESS");
	}

	/**
	 * No events are kept in this mode; both read and unread lists are empty arrays.
	 */
	@Override
	public NotificationListItem[] getUnreadEvents(Contract contract)
	{
		return new NotificationListItem[0];
	}

	@Override
	public NotificationListItem[] getReadEvents(Contract contract)
	{
		return new NotificationListItem[0];
	}

	/**
	 * Same as setEngineLock: three-second pause, fixed success, contract unchanged.
	 */
	@Override
	public CommandStatus setSystemArmed(Contract contract, boolean activate) throws CobraNetworkException
	{
		try
		{
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return new CommandStatus("1111", "SUCCESS", "SUCCESS");
	}

	@Override
	public CommandStatus setDissuasionSequence(Contract contract, boolean activate) throws CobraNetworkException
	{
		try
		{
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return new CommandStatus("1111", "SUCCESS", "SUCCESS");
	}

	/**
	 * Pauses for one second and reports success. The contract's speed fields are left as they are.
	 */
	@Override
	public CommandStatus setSpeedLimit(Contract contract, double speed, int configID) throws CobraNetworkException
	{
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return new CommandStatus("1111", "SUCCESS", "SUCCESS");
	}

	/**
	 * The only command here that changes the contract. After a one-second pause it copies the
	 * north-west corner into zone 1 point 1 and the south-east corner into point 2, and marks the
	 * zone as UNLIMITED. If the sleep is interrupted, nothing is copied, but success is still
	 * returned.
	 */
	@Override
	public CommandStatus setGeofence(Contract config, GeoFence geofence) throws CobraNetworkException
	{
		try
		{
			Thread.sleep(1000);
			config.zoneDefinitionExp = "UNLIMITED";
			config.zone1Lat1 = geofence.nwLatitude;
			config.zone1Lon1 = geofence.nwLongitude;
			config.zone1Lat2 = geofence.seLatitude;
			config.zone1Lon2 = geofence.seLongitude;
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		return new CommandStatus("1111", "SUCCESS", "SUCCESS");
	}

	@Override
	public Integer getSMSCredit(String deviceId) throws CobraNetworkException
	{
		// A fixed credit of 200, whatever the device id.
		return 200;
	}

	/**
	 * Reads one fixed asset whatever deviceId and lastTripId are given, and maps each element onto
	 * a TripFleet with Gson.
	 */
	@Override
	public List<TripFleet> getDeviceTrips(String deviceId, Integer lastTripId) throws CobraNetworkException
	{
		try
		{
            InputStream inputStream = serverLib.ctx.getAssets().open("_tracks_report_aggregateTripDaily_DRIVER_0000005646.json");
            String json = Utils.readTextFile(inputStream);
            JSONArray tripsArr = new JSONArray(json);
			ArrayList<TripFleet> trips = new ArrayList<TripFleet>();
			
			if (tripsArr != null && tripsArr.length() > 0)
			{
				int nt = tripsArr.length();
				for (int i = 0; i < nt; i++)
				{
					JSONObject tripObj = tripsArr.optJSONObject(i);
					// optJSONObject returns null for a non-object element. The toString call then
					// throws, and the whole call fails with code -10000.
					TripFleet trip = serverLib.gson.fromJson(tripObj.toString(), TripFleet.class);
                    // Start and stop date are both set to the aggregation date, and the distance
                    // to the accumulated distance, so the generic trip fields are filled.
                    trip.setStartDate(trip.aggregationDate);
                    trip.setStopDate(trip.aggregationDate);
                    trip.setDistance(trip.accumulatedDistance);
					trips.add(trip);
				}
			}
			
			return trips;
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage(), e);
			throw new CobraNetworkException(-10000, "unable to load user data", e);
		}
	}

	/**
	 * Reads "trip_<tripId>.json" and maps each entry of its "location" array to a TripEvent. If
	 * the key is missing, optJSONArray gives null and an empty list is returned.
	 */
	@Override
	public List<TripEvent> getTripDetails(String deviceId, int tripId) throws CobraNetworkException
	{
		try
		{
            InputStream inputStream = serverLib.ctx.getAssets().open("trip_" + tripId + ".json");
            String json = Utils.readTextFile(inputStream);

            JSONArray tripsArr = new JSONObject(json).optJSONArray("location");
			ArrayList<TripEvent> events = new ArrayList<TripEvent>();
			
			if (tripsArr != null && tripsArr.length() > 0)
			{
				int nt = tripsArr.length();
				for (int i = 0; i < nt; i++)
				{
					JSONObject tripObj = tripsArr.optJSONObject(i);
					TripEvent tripEvent = serverLib.gson.fromJson(tripObj.toString(), TripEvent.class);
					
					// Inserting at index 0 reverses the file's order: entries a, b, c come back as
					// c, b, a.
					events.add(0, tripEvent);
				}
			}
			
			return events;
		}
		catch (Exception x)
		{
			throw new CobraNetworkException(-10000, "unable to load user data", x);
		}
	}

    /**
     * Looks up tripId in one fixed day file and returns that trip's track points, newest-inserted
     * first; deviceId and date are not used for the lookup. Read or parse errors are logged, not
     * thrown.
     */
    @Override
    public List<TripEvent> getTripFleetDetails(String deviceId, Date date, int tripId) throws CobraNetworkException {
        JSONArray tripsArr     = null;
        JSONArray tripsArrDay  = null;
        try {
            String json;

            json = Utils.readTextFile(serverLib.ctx.getAssets().open("_lastDayTrackLive_0000_2016-02-23T00-00-00.000Z_filter.json"));
            tripsArrDay = new JSONArray(json);

        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        for (int i = 0; i<tripsArrDay.length();i++){
            try {
                JSONObject jsonObject = tripsArrDay.getJSONObject(i);
                // optInt gives 0 for a missing "tripId", so a request for trip 0 also matches
                // entries without that key.
                int tripID = jsonObject.optInt("tripId");
                if (tripID == tripId){
                    // If the matching entry has no "realTrackPoints", getJSONArray throws before
                    // the break. The error is logged and the search moves on to later entries.
                    tripsArr  = tripsArrDay.getJSONObject(i).getJSONArray("realTrackPoints");
                    break;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        List<TripEvent> events = new ArrayList<TripEvent>();

        if (tripsArr != null && tripsArr.length() > 0) {
            int nt = tripsArr.length();
            for (int i = 0; i < nt; i++) {
                JSONObject tripObj = tripsArr.optJSONObject(i);
                // Each point is mapped to a TripEventFleet, and its own date, lat, lon and prog
                // are copied into the generic TripEvent fields.
                TripEventFleet tripEvent = serverLib.gson.fromJson(tripObj.toString(), TripEventFleet.class);
                tripEvent.setDateTime(tripEvent.trackpointDate);
                tripEvent.setLatitude(tripEvent.lat);
                tripEvent.setLongitude(tripEvent.lon);
                tripEvent.setTripIndex(tripEvent.prog);
                // Inserting at the front reverses the track order, as in getTripDetails. If no
                // trip matched, the list stays empty.
                events.add(0, tripEvent);
            }
        }

        return events;
    }



	@Override
	public ServerCommand getFirstCommand(String deviceId) throws CobraNetworkException
	{
		return null;
	}

	@Override
	public void deleteServerCommand(String commandId) throws CobraNetworkException
	{	
	}

	@Override
	public JSONObject getSMICustomerInfos(String lang) throws CobraNetworkException
	{
		try
		{
			// The contract comes from the index saved in shared preferences. An index out of
			// range, or any read error, becomes a CobraNetworkException with code -10000.
			Contract contract =	serverLib.getUser().getContract(this.getCurrentContractIndex());

            InputStream inputStream = serverLib.ctx.getAssets().open("customerinfos_" + contract.deviceId + ".json");
            String json = Utils.readTextFile(inputStream);
			JSONObject obj = new JSONObject(json);
			return obj;
		}
		catch (Exception x)
		{
			throw new CobraNetworkException(-10000, "unable to load user data", x);
		}
	}

    @Override
    public JSONObject getFLEETCustomerInfos(String lang) throws CobraNetworkException
    {
        // Starts with an empty object, so a failed read or parse is logged and the caller gets {}
        // instead of an exception.
        JSONObject obj = new JSONObject();
        try
        {
            InputStream inputStream = serverLib.ctx.getAssets().open("_behaviour_last.json");
            String json = Utils.readTextFile(inputStream);
            obj = new JSONObject(json);

        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return obj;
    }

	@Override
	public JSONObject getFLEETCustomerCommunityInfos(String lang) throws CobraNetworkException {
        // Same pattern as getFLEETCustomerInfos, with a different asset.
        JSONObject obj = new JSONObject();
        try
        {

            InputStream inputStream = serverLib.ctx.getAssets().open("_behaviour_bundle.json");
            String json = Utils.readTextFile(inputStream);
            obj = new JSONObject(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return obj;
    }

    @Override
    public JSONArray getFLEETCustomerAlertsInfos(String lang) throws CobraNetworkException {
        // Alerts are a JSON array; on failure an empty array is returned. fleetloadContractDetails
        // relies on this to set alerts without a null check.
        JSONArray obj = new JSONArray();
        try
        {

            InputStream inputStream = serverLib.ctx.getAssets().open("_alerts.json");
            String json = Utils.readTextFile(inputStream);
            obj = new JSONArray(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return obj;
    }
    @Override
    public JSONArray getFLEETCustomerBoxStatusInfos(String lang) throws CobraNetworkException {
        // Same pattern: a fixed asset, with an empty array on any failure.
        JSONArray obj = new JSONArray();
        try
        {

            InputStream inputStream = serverLib.ctx.getAssets().open("_boxStatus.json");
            String json = Utils.readTextFile(inputStream);
            obj = new JSONArray(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return obj;
    }

    @Override
    public JSONArray getFLEETCustomerMaintenanceInfos(String lang, String status, Date date_from, Date date_to) throws CobraNetworkException {
        // The whole asset is returned whatever status and date range are given.
        JSONArray obj = new JSONArray();
        try
        {

            InputStream inputStream = serverLib.ctx.getAssets().open("_maintenances.json");
            String json = Utils.readTextFile(inputStream);
            obj = new JSONArray(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return obj;
    }

    @Override
    public JSONArray getFLEETVehicleAlertInfos() throws CobraNetworkException {
        // The asset is an object, and only its "pageItems" array is returned.
        JSONObject obj = new JSONObject();
        try
        {
            InputStream inputStream = serverLib.ctx.getAssets().open("vehicle_status_alerts.json");
            String json = Utils.readTextFile(inputStream);
            obj = new JSONObject(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        JSONArray jsonArray ;
        try {
            // If the read failed, obj is still the empty object, so this throws as well. Both a
            // failed read and a missing key end as an empty array.
            jsonArray = obj.getJSONArray("pageItems");
        } catch (JSONException e) {
            e.printStackTrace();
            jsonArray  = new JSONArray();

        }
        return jsonArray;
    }

    @Override
    public JSONObject getFLEETCustomerPrivacyStatus() throws CobraNetworkException {
        // Reads the same privacy asset that fleetloadContractDetails applies to contracts.
        JSONObject obj = new JSONObject();
        try
        {
            InputStream inputStream = serverLib.ctx.getAssets().open("_privacy_status.json");
            String json = Utils.readTextFile(inputStream);
            obj = new JSONObject(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return obj;
    }

    @Override
    public JSONObject getFLEETCustomerMissions(int size, int page, String status, Date date_from, Date date_to) throws CobraNetworkException {

        // The whole missions object is returned whatever size, page, status and date range are
        // given; failures give {}.
        JSONObject obj = new JSONObject();
        try
        {
            InputStream inputStream = serverLib.ctx.getAssets().open("_missions.json");
            String json = Utils.readTextFile(inputStream);
            obj = new JSONObject(json);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return obj;
    }

    @Override
    public Object getFLEETServerRequest(String method, String command, JSONObject params, boolean headerWith, String contentType) throws CobraNetworkException {
        try
        {
            // The result of this lookup is not kept, but a missing user or an index out of range
            // still makes the call fail with code -10000 before the asset is read.
            serverLib.getUser().getContract(this.getCurrentContractIndex());

            InputStream inputStream = serverLib.ctx.getAssets().open("_tracks_timelineDetail.json");
            String json = Utils.readTextFile(inputStream);
            // The same timeline array is returned for any method, command or params.
            JSONArray obj = new JSONArray(json);
            return obj;
        }
        catch (Exception x)
        {
            throw new CobraNetworkException(-10000, "unable to load user data", x);
        }
    }

    @Override
	public JSONObject getMonthlyPolicyScores(String ccn, String lang) throws CobraNetworkException
	{
		try
		{
			// The asset name is built from the current contract's device id, like the daily
			// mileage and road type loaders below.
			Contract contract =	serverLib.getUser().getContract(this.getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("monthly_scores_" + contract.deviceId + ".json");
            String json = Utils.readTextFile(inputStream);
			JSONObject obj = new JSONObject(json);
			return obj;
		}
		catch (Exception x)
		{
			throw new CobraNetworkException(-10000, "unable to load user data", x);
		}
	}

	@Override
	public JSONObject getMonthlyMileage(String ccn, String lang) throws CobraNetworkException
	{
		return null;
	}

	@Override
	public JSONObject getDailyMileage(String ccn, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		try
		{
			// For device id "A1" this reads "daily_mileage_A1.json"; the ccn, lang and date
			// arguments are not used to pick the file.
			Contract contract =	serverLib.getUser().getContract(this.getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("daily_mileage_" + contract.deviceId + ".json");
            String json = Utils.readTextFile(inputStream);
			JSONObject obj = new JSONObject(json);
			return obj;
		}
		catch (Exception x)
		{
			throw new CobraNetworkException(-10000, "unable to load user data", x);
		}
	}

	@Override
	public JSONObject getRoadTypeDayPart(String ccn, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		try
		{
			Contract contract =	serverLib.getUser().getContract(this.getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("road_type_day_part_" + contract.deviceId + ".json");
            String json = Utils.readTextFile(inputStream);
			JSONObject obj = new JSONObject(json);
			return obj;
		}
		catch (Exception x)
		{
			throw new CobraNetworkException(-10000, "unable to load user data", x);
		}
	}

	@Override
	public JSONObject getRoadType(String ccn, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		try
		{
			Contract contract =	serverLib.getUser().getContract(this.getCurrentContractIndex());
            InputStream inputStream = serverLib.ctx.getAssets().open("road_type_" + contract.deviceId + ".json");
            String json = Utils.readTextFile(inputStream);
			JSONObject obj = new JSONObject(json);
			return obj;
		}
		catch (Exception x)
		{
			throw new CobraNetworkException(-10000, "unable to load user data", x);
		}
	}

	@Override
	public JSONObject getJourneyDistribution(String ccn, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		return null;
	}

	@Override
	public User setTermsAccepted(String temporayToken, String username, String password) throws CobraNetworkException {
		return null;
	}

	@Override
	public JSONArray getFLEETLastTerms(String driveId) throws CobraNetworkException {
		return null;
	}

	/**
	 * Reads a fixed timeline asset. Failures are logged at debug level and an empty array is
	 * returned.
	 */
	@Override
	public JSONArray getFLEETTripsDetail(Date date, String vehicleID) throws CobraNetworkException
	{
		JSONArray obj = new JSONArray();
		try
		{
			InputStream inputStream = serverLib.ctx.getAssets().open("timelineDetail.json");
			String json = Utils.readTextFile(inputStream);
			obj = new JSONArray(json);

		}
		catch (Exception e)
		{
			Log.d(TAG, e.getLocalizedMessage(), e);
		}

		return obj;
	}
    @Override
    public JSONArray getTripsKpiByDate(Date startDate, Date endDate, Integer tripId) throws CobraNetworkException {
        return null;
    }

    /**
     * Picks the asset by demo mode and returns the "kpis" array of the first element. If the first
     * element has no "kpis", null is returned. If there is no first object, the call throws inside
     * the try and the empty array is kept.
     */
    @Override
    public JSONArray getTripsKpi(Date date, String vehicleId) throws CobraNetworkException {

        JSONArray obj = new JSONArray();

        String fileName;
        try {
            if (CobraServerLibrary.getInstance().isDemoMode())
            {
                fileName = "_kpiTrips.json";
            }
            else
            {
                fileName = "kpiTrips.json";
            }

            InputStream inputStream = serverLib.ctx.getAssets().open(fileName);
            String json = Utils.readTextFile(inputStream);
            obj = new JSONArray(json).optJSONObject(0).optJSONArray("kpis");
        }
        catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }

        return obj;
    }
	@Override
	public JSONObject getFLEETLastTelemetry(String driveId) throws CobraNetworkException {
		return null;
	}

    @Override
    public JSONObject getFLEETTotalFuelConsumptionByVehicle(String vehicleID) throws CobraNetworkException {
        return null;
    }

    @Override
    public JSONObject getFLEETAggregateTripDailyByDriver(Date date) throws CobraNetworkException {
        return null;
    }

    /**
     * Returns the names of the modules whose "enabled" is true, in file order. For example
     * [{"name":"A","enabled":true},{"name":"B","enabled":false},{"name":"C"}] gives ["A"]. A
     * non-object element, or a failed read, becomes code -10000.
     */
    @Override
    public List<String> getFLEETPermissionsEnabledModule(String fleetId, String subfleetId) throws CobraNetworkException {
        try
        {
            List<String> returnValue = new ArrayList<>();
            InputStream inputStream = serverLib.ctx.getAssets().open("_modules.json");
            String json = Utils.readTextFile(inputStream);
            JSONArray obj = new JSONArray(json);
            if (obj != null && obj.length() > 0) {

                for (int indexPermission = 0; indexPermission <= obj.length()-1; indexPermission++) {

                   JSONObject singlePermission = obj.getJSONObject(indexPermission);

                    // An entry missing "name" or "enabled", or with a null "enabled", is skipped
                    // rather than failing the whole list.
                    if(singlePermission != null && singlePermission.has("name") && singlePermission.has("enabled") && !singlePermission.isNull("enabled") && singlePermission.getBoolean("enabled")){
                        returnValue.add(singlePermission.getString("name"));
                    }
                }
            }
            return returnValue;
        }
        catch (Exception x)
        {
            throw new CobraNetworkException(-10000, "unable to load user data", x);
        }
    }

	@Override
	public JSONArray setFLEETDriverAuthenticationTokensReceived(String deviceId, List<SimpleComplexObject> securedObjects, String baseUrl) throws CobraNetworkException {
		return null;
	}

	@Override
	public JSONObject setFLEETDriverAuthenticationDeviceId(String username, String deviceID, String baseUrl) throws CobraNetworkException {
		return null;
	}

    /**
     * Reads the selected contract index from the private "app_prefs" preferences, defaulting to 0.
     * The per-device loaders above use it to choose which contract's device id names the asset.
     */
    public int getCurrentContractIndex()
    {
        return serverLib.ctx.getSharedPreferences("app_prefs", serverLib.ctx.MODE_PRIVATE).getInt("contract_index", 0);
    }
}
