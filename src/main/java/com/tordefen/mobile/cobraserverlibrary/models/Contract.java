/*
 * Holds one contract's identity, phones, device modes and statuses, attached lists and dates in
 * public fields, with defaults set by the no-argument constructor. Beyond data, it fills GPS info
 * from a device JSON object and compares contracts by contractId alone. It also checks privileges
 * by name and picks a device type from the PIN length.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import android.util.Log;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * This class represents a service contract and the current status of its device.
 * 
 */
public class Contract implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = Contract.class.getSimpleName();
	
	public String contractId;
	public String deviceId;
	public String serialNumber;
	public String pinCode;
	public String contractNumber;
	public String contractType;
	public String zone1Type;
	public String emergencyPhone;
	public String breakdownPhone;
	/**
	 * Gson maps this field to the JSON key customerService rather than the field name.
	 */
	@SerializedName("customerService")
	public String customerServicePhone;

	public String zoneDefinitionExp;
	
	public String SOCPhone;

	public String SOCEmail;

	public String productCode;
	
	public String serviceProviderCode;
	
	public String serviceProviderName;
	
	public String deviceStatus;
	
	public String customerFirstName;
	
	public String customerLastName;
	
	public Date privacyDate;

	public boolean isUnderTheft = false;

	public Date theftDate;
	
	public Date lastUpdateDate;
	
	public boolean geofenceActive;
	
	/**
	 * Gson maps this field to the JSON key zone1StatusDate.
	 */
	@SerializedName("zone1StatusDate")
	public Date geoFenceStatusDate;
	
	public double zone1Lat1;
	
	public double zone1Lon1;
	
	public double zone1Lat2;
	
	public double zone1Lon2;
	
	public GeoFence currentGeoFence;
	
	public boolean systemArmed;
	
	public double backupBatteryValue;
	
	public boolean speedLimitActive;
	
	public double speedLimitSpeed;

	public Date speedLimitStatusDate;
	
	public Date speedStatusDate;
	
	public boolean garageModeActive;
	
	public Date garageModeExp;
	
	public long garageModeDuration;

	public long garageModeMinDuration;
	
	public boolean transportModeActive;
	
	public Date transportModeExp;
	
	public long transportModeDuration;

	public long transportModeMinDuration;

	public boolean engineLockActive;
	
	public boolean dissuasionSequence;
	
	public Date systemRearmExpireTime;
	
	public Date specialModeStatusDate;
	
	
	
	public boolean protectionDeactivationActive;
	
	public boolean protectionDeactivationAvailable;
	
	public long protectionDeactivationMinDuration;
	
	public long protectionDeactivationDuration;
	
	public Date forceUnsetModeExp;
	
	public boolean engineStatus;
	
	public double gsmSignalLevel;
	
	public double vehicleBatteryValue;
	
	public double vehicleMileage;
	
	public boolean isUnderPrivacy;
	
	public int SMSCountAvailable;
	
	public ArrayList<Event> lastEvents;
	
	/**
	 * Has no access modifier, so only code in this package can reach it.
	 */
	PackageList packageList;
	
	public CarAsset asset;
	
	public Assistance assistance;
	
	public PrivilegeList privilegeList;
	
	public PropertyList propertyGroupList;
	
	public GPSPositionInfo gpsPositionInfo;
	
	public Date activationDate;
	
	public Date expirationDate;
	
	/**
	 * Default definition of available configurations and features. (Object hierarchy);
	 */
	public List<Configuration> configurations;
	
	public ConstraintList constraintList;
	
	public Date engineLockStatusDate;
	
	public Date engineStatusUpdateDate;
	
	public boolean notificationsActive;

	/**
	 * Date of information retrieval from Server
	 */
	public Date deviceDataDate;
	
	/**
	 * Date of status mileage
	 */
	public Date mileageStatusDate;
	
	/**
	 * Garage mode, transport mode and protection deactivation durations each start at 60 * 60 *
	 * 1000 = 3,600,000, one hour in milliseconds.
	 */
	public Contract() {
		super();
		
		this.isUnderTheft = false;
		// Starts at -1, below any real count, until one is assigned.
		this.SMSCountAvailable = -1;

		// Every status date starts at the time of construction rather than null, so code that
		// reads one before any update sees the creation time.
		this.lastUpdateDate = new Date();
		this.garageModeDuration = 60 * 60 * 1000;
		this.transportModeDuration = 60 * 60 * 1000;
		this.specialModeStatusDate = new Date();
		
		this.protectionDeactivationAvailable = true;
		this.protectionDeactivationDuration = 60 * 60 * 1000;
		
		this.speedLimitSpeed = 0;
		this.geoFenceStatusDate = new Date();
		
		this.engineLockStatusDate = new Date();
		this.engineStatusUpdateDate = new Date();
		this.notificationsActive = true;
		
		this.deviceDataDate = new Date();
		this.mileageStatusDate = new Date();

	}
	
	public Contract(String contractId) {
		// Chains to the no-argument constructor so the defaults apply before contractId is set.
		this();
		this.contractId = contractId;
	}
	
	public void fillGPSInfoFromDeviceData(JSONObject deviceDataObj) {
		// Each call replaces any earlier GPS info with a new object. optDouble yields NaN for a
		// missing or non-numeric key, so absent coordinates become NaN rather than 0.
		this.gpsPositionInfo = new GPSPositionInfo();
		gpsPositionInfo.latitude = deviceDataObj.optDouble("GPSLatitude");
		gpsPositionInfo.longitude = deviceDataObj.optDouble("GPSLongitude");
		gpsPositionInfo.speed = deviceDataObj.optDouble("GPSSpeed");

		try {
			// A missing or empty GPSDate leaves gpsDate unset, and one that fails to parse is
			// logged and likewise left unset.
			String gpsDate = deviceDataObj.optString("GPSDate", null);
			if (gpsDate != null && gpsDate.length() > 0) {
				gpsPositionInfo.gpsDate = Utils.dateFormatter.parse(gpsDate);
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		
		if (gpsPositionInfo.latitude != 0 || gpsPositionInfo.longitude != 0) {
		}
	}
	
	/**
	 * Hashes contractId alone, matching equals, so contracts with the same id collide as keys
	 * whatever their status fields hold.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((contractId == null) ? 0 : contractId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Contract other = (Contract) obj;
		if (contractId == null) {
			if (other.contractId != null)
				return false;
		} else if (!contractId.equals(other.contractId))
			return false;
		return true;
	}

	/**
	 * Compares the constant's toString with each privilege name, ignoring case. A null
	 * privilegeList or null privileges gives false.
	 */
	public boolean hasPrivilege(CobraServerLibrary.APP_PRIVILEGE privilege) {
		boolean result = false;
		if (privilegeList != null && privilegeList.privileges != null) {
			for (String priv : privilegeList.privileges) {
				if (priv.equalsIgnoreCase(privilege.toString())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * A PIN of exactly four characters marks an OBD device. Any other length, or no PIN, falls
	 * back to SCD.
	 */
	public CobraServerLibrary.DEVICETYPE getDeviceType() {
		CobraServerLibrary.DEVICETYPE result = CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_SCD;
		
		if (this.pinCode != null  &&  this.pinCode.length() == 4) 	{
			result = CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_OBD;
		}
				
		return result;
	}
}
