/*
 * Exercises the server library's calls for login, maintenance, privacy, push, device commands,
 * events, configurations, SMS credit, server commands and caching, and checks both the returned
 * models and the backend's stored JSON. Each test except the login test first logs in as driver1
 * through login() and works on that first contract. The helpers user, push, device and event reach
 * into the backend's data tree by index and return its live objects, so a test can check what the
 * server stored or change it to steer later calls, as the SMS quota test does. day() builds dates
 * at UTC midnight so date ranges line up with the backend's today.
 */
package com.tordefen.mobile.cobraserverlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The server library's calls, made as the app makes them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerLibraryTest {

    /**
     * Set before each test; the cache test assigns it again after a restart to act as a new
     * process.
     */
    private CobraServerLibrary lib;

    @Before
    public void setUp() throws Exception {
        // The app is started before the library is taken from the app singleton; the cache test
        // repeats this same pair to start over while keeping the cache.
        AppHost.start();
        lib = CobraAppLib_.getInstance_(RuntimeEnvironment.getApplication()).getServerLib();
    }

    @Test
    public void loginChecksThePasswordAndAsksForNewTerms() throws Exception {
        User u = lib.loginUser("driver1", "secret1", true);
        // The first contract is cast to ContractFleet to reach fleet fields such as ccn,
        // vehicleId, asset and the privacy state.
        ContractFleet c = (ContractFleet) u.getContract(0);
        assertEquals(1, u.getNumOfContracts());
        assertEquals("0000005646", c.ccn);
        assertEquals("701", c.vehicleId);
        assertEquals("FT123AB", c.asset.plateNumber);
        assertEquals("MANUAL_OFF", c.privacyModestate);
        assertNotNull(c.gpsPositionInfo);

        // A wrong password must throw CobraNetworkException carrying the server's message; fail()
        // catches the case where the login goes through.
        try {
            lib.loginUser("driver1", "wrong", true);
            fail();
        } catch (CobraNetworkException e) {
            assertEquals("Wrong user name or password", e.getMessage());
        }

        // newuser has not accepted the current terms, so login throws NewTermsOfUseAvailable with
        // the version and a temporary token; setTermsOfUser sends that token with the credentials
        // and returns the logged-in user.
        try {
            lib.loginUser("newuser", "secret2", true);
            fail();
        } catch (NewTermsOfUseAvailable e) {
            assertEquals("2", e.getTermsOfUseVersion());
            User accepted = lib.setTermsOfUser(e.getTemporaryToken(), "newuser", "secret2");
            assertEquals("0000005647", ((ContractFleet) accepted.getContract(0)).ccn);
        }
        // The second stored user's termsAccepted list must now record version 2.
        assertTrue(user(1).getAsJsonArray("termsAccepted").toString().contains("\"version\":\"2\""));
    }

    @Test
    public void maintenancesAreFilteredByStatusAndDates() throws Exception {
        login();
        // A null status returns every maintenance in the range; from ten days back to five ahead
        // that is two entries, in the order checked.
        JSONArray inRange = lib.getFLEETCustomerMaintenanceInfos("en", null, day(-10), day(5));
        assertEquals(2, inRange.length());
        assertEquals("ANNUAL_SERVICE", inRange.getJSONObject(0).getString("name"));
        assertEquals("BODY_REPAIR", inRange.getJSONObject(1).getString("name"));
        // With SCHEDULED and the range stretched to 30 days ahead, only TYRE_CHANGE is returned.
        JSONArray oncoming = lib.getFLEETCustomerMaintenanceInfos("en", "SCHEDULED", day(-10), day(30));
        assertEquals(1, oncoming.length());
        assertEquals("TYRE_CHANGE", oncoming.getJSONObject(0).getString("name"));
    }

    @Test
    public void privacyAndPushSwitchesAreHeldByTheServer() throws Exception {
        ContractFleet c = (ContractFleet) login();
        // setPrivacyMode also sets the local contract's privacyMode flag, and the server state
        // reads back as MANUAL_ON both through the library and in the first user's stored record.
        assertTrue(lib.setPrivacyMode(true));
        assertTrue(c.privacyMode);
        assertEquals("MANUAL_ON", lib.getFLEETCustomerPrivacyStatus().getString("privacyModeState"));
        assertEquals("MANUAL_ON", user(0).get("privacyModeState").getAsString());

        // The token names this device's push entry; disabling and enabling flip the enabled field
        // of the first user's first push entry.
        String token = FirebaseInstanceId.getInstance().getToken();
        lib.disableNotifications(Collections.singletonList(c.contractId), token);
        assertFalse(push().get("enabled").getAsBoolean());
        lib.enableNotifications(Collections.singletonList(c.contractId), token);
        assertTrue(push().get("enabled").getAsBoolean());
    }

    @Test
    public void deviceCommandsArePolledUntilDoneAndRespectTheSmsQuota() throws Exception {
        Contract c = login();
        // A new command starts PENDING; waitForCommandCompleted waits for it to finish, after
        // which the device record holds engineLock 1.
        CommandStatus cs = lib.setEngineLock(c, true);
        assertEquals("PENDING", cs.highStatus);
        assertTrue(lib.waitForCommandCompleted(cs, 10000).isSuccess());
        assertEquals(1, device().get("engineLock").getAsInt());

        // checkCommandStatus takes only the command id and, for these two commands, already
        // reports success on a single check.
        assertTrue(lib.checkCommandStatus(lib.setSystemArmed(c, true).commandId).isSuccess());
        assertTrue(lib.checkCommandStatus(lib.setDissuasionSequence(c, true).commandId).isSuccess());
        // Garage mode expires two hours ahead (7200000 ms).
        assertTrue(lib.waitForCommandCompleted(lib.setGarageMode(c, new Date(System.currentTimeMillis() + 7200000)), 10000).isSuccess());
        assertTrue(lib.waitForCommandCompleted(lib.setSpeedLimit(c, 90, 2), 10000).isSuccess());
        // Zone id 1 selects the zone1 fields on the device: the third constructor argument, 45.45,
        // is stored as zone1Lat2, and ALERT_TYPE_IN as zone1Type INPUT.
        GeoFence zone = new GeoFence(45.50, 9.15, 45.45, 9.22);
        zone.id = 1;
        zone.alertType = GeoFence.ALERT_TYPE_IN;
        assertTrue(lib.waitForCommandCompleted(lib.setGeofence(c, zone), 10000).isSuccess());
        JsonObject d = device();
        assertTrue(d.get("systemArmed").getAsBoolean());
        assertTrue(d.get("dissuasionSequence").getAsBoolean());
        assertNotNull(d.get("garageModeExp").getAsString());
        assertEquals(90, d.get("alertSpeed").getAsDouble(), 0);
        assertEquals(45.45, d.get("zone1Lat2").getAsDouble(), 0);
        assertEquals("INPUT", d.get("zone1Type").getAsString());
        // Each of the six commands sent so far took one SMS credit from the starting 20, and the
        // library updated the contract's count: 20 - 6 = 14.
        assertEquals(14, c.SMSCountAvailable);

        // d is the backend's live device object, so setting its count to 0 exhausts the quota for
        // the next calls.
        d.addProperty("SMSCountAvailable", 0);
        // Without credit, engine lock returns an unsuccessful status instead of throwing, while
        // transport mode throws CobraNetworkException with the quota_exceeded text.
        assertFalse(lib.setEngineLock(c, false).isSuccess());
        try {
            lib.setTransportMode(c, new Date(System.currentTimeMillis() + 7200000));
            fail();
        } catch (CobraNetworkException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.quota_exceeded), e.getMessage());
        }
        // engineLock is still 1, so the refused unlock changed nothing on the device.
        assertEquals(1, d.get("engineLock").getAsInt());
    }

    @Test
    public void deviceEventsAreMarkedReadAndDeleted() throws Exception {
        Contract c = login();
        // getUnreadEvents and getReadEvents read c.lastEvents, so it is filled from
        // loadDeviceEvents first: E-1 is unread and E-2 read.
        c.lastEvents = lib.loadDeviceEvents(c, 50).events;
        assertEquals(Arrays.asList("E-1"), codes(lib.getUnreadEvents(c)));
        assertEquals(Arrays.asList("E-2"), codes(lib.getReadEvents(c)));

        // The boolean picks deletion: false marks E-1 read, true deletes E-2, as the first and
        // second stored events show.
        lib.updateEventsStatus(Arrays.asList("E-1"), false);
        lib.updateEventStatus("E-2", true);
        assertTrue(event(0).get("alreadyRead").getAsBoolean());
        assertTrue(event(1).get("deleted").getAsBoolean());
        // After a reload the deleted E-2 is gone and E-1 has moved to the read list.
        c.lastEvents = lib.loadDeviceEvents(c, 50).events;
        assertEquals(0, lib.getUnreadEvents(c).length);
        assertEquals(Arrays.asList("E-1"), codes(lib.getReadEvents(c)));
    }

    @Test
    public void configurationsAreLoadedUpdatedAddedAndDeleted() throws Exception {
        String deviceId = login().deviceId;
        // The device starts with two configurations, Motorway then Town.
        List<Configuration> l = lib.loadConfigurations(deviceId);
        assertEquals(Arrays.asList("Motorway", "Town"), labels(l));

        // The Town object is edited in place and sent back; the same call with a Configuration
        // built with 0 as its first argument adds School, and its result then holds three entries.
        Configuration town = l.get(1);
        town.label = "City";
        town.propertyList.getProperty("SPEED_ALERT_THRESHOLD").value = "40";
        lib.updateConfiguration(deviceId, town);
        PropertyList props = new PropertyList();
        Property p = new Property();
        p.key = "SPEED_ALERT_THRESHOLD";
        p.value = "30";
        props.addProperty(p);
        assertEquals(3, lib.updateConfiguration(deviceId, new Configuration(0, "School", false, false, props)).size());
        // Deleting id 1 removes Motorway and returns City and School, with City keeping the
        // threshold of 40 set above.
        l = lib.deleteConfiguration(deviceId, 1);
        assertEquals(Arrays.asList("City", "School"), labels(l));
        assertEquals("40", l.get(0).propertyList.getProperty("SPEED_ALERT_THRESHOLD").value);
        // The backend's own list agrees: two entries, the first renamed City.
        assertEquals(2, device().getAsJsonArray("configurations").size());
        assertEquals("City", device().getAsJsonArray("configurations").get(0).getAsJsonObject().get("label").getAsString());
    }

    @Test
    public void smsCreditIsTheDevicesCount() throws Exception {
        Contract c = login();
        // getSMSCredit reports the device's count: 20 at the start, 19 after one arming command.
        assertEquals(Integer.valueOf(20), lib.getSMSCredit(c.deviceId));
        lib.setSystemArmed(c, true);
        assertEquals(Integer.valueOf(19), lib.getSMSCredit(c.deviceId));
    }

    @Test
    public void serverCommandIsOfferedUntilDelivered() throws Exception {
        Contract c = login();
        // No server command is offered before any is sent; after the dissuasion command completes,
        // getFirstCommand returns one until deleteServerCommand removes it by id.
        assertNull(lib.getFirstCommand(c.deviceId));
        CommandStatus cs = lib.waitForCommandCompleted(lib.setDissuasionSequence(c, true), 10000);
        assertNotNull(lib.getFirstCommand(c.deviceId));
        lib.deleteServerCommand(cs.commandId);
        assertNull(lib.getFirstCommand(c.deviceId));
    }

    @Test
    public void userAndTripsAreReadBackFromTheCacheInANewProcess() throws Exception {
        login();
        assertTrue(lib.saveUserToCache());
        // From 40 days back to tomorrow the backend holds six trips.
        List<TripFleet> trips = lib.getTripsByMonth(day(-40), day(1));
        assertEquals(6, trips.size());
        // The TripFleet list is copied into the List<Trip> that the save method takes.
        assertTrue(lib.saveTripsToCache("701", new ArrayList<Trip>(trips)));

        // After the restart getUser is null until getCachedUser restores the user, after which
        // getUser returns its cached contracts.
        AppHost.start();
        lib = CobraAppLib_.getInstance_(RuntimeEnvironment.getApplication()).getServerLib();
        assertNull(lib.getUser());
        User cached = lib.getCachedUser();
        assertEquals("driver1", cached.getUser());
        assertEquals("0000005646", ((ContractFleet) lib.getUser().getContract(0)).ccn);
        // Trips are cached per vehicle id: 701 comes back in the saved order, while 702 was never
        // saved and yields null.
        List<TripFleet> back = lib.getDeviceCachedTrips("701");
        assertEquals(trips.get(0).getTripId(), back.get(0).getTripId());
        assertEquals(trips.get(5).getStartDate(), back.get(5).getStartDate());
        assertNull(lib.getDeviceCachedTrips("702"));
    }

    private Contract login() throws Exception {
        // Logs in as driver1 and returns the first contract, which the tests treat as vehicle 701.
        return lib.loginUser("driver1", "secret1", true).getContract(0);
    }

    /** The day {@code offset} days from the backend's today (UTC), at 00:00. */
    private static Date day(int offset) {
        // Today and midnight are both taken in UTC, so the result does not depend on the JVM's
        // default zone; day(-10) is ten days before today's UTC midnight.
        return Date.from(LocalDate.now(ZoneOffset.UTC).plusDays(offset).atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    private static JsonObject user(int i) {
        // Returns the backend's live object, so changes made through it are seen by later
        // requests.
        return AppHost.backend().data().getAsJsonArray("users").get(i).getAsJsonObject();
    }

    private static JsonObject push() {
        // driver1's first push entry, since user(0) is the user the privacy test checks for
        // driver1.
        return user(0).getAsJsonArray("push").get(0).getAsJsonObject();
    }

    private static JsonObject device() {
        // The device of the first vehicle, the one driver1's contract points to.
        return AppHost.backend().data().getAsJsonArray("vehicles").get(0).getAsJsonObject().getAsJsonObject("device");
    }

    private static JsonObject event(int i) {
        // Events in stored order: in the events test, index 0 is E-1 and index 1 is E-2.
        return device().getAsJsonArray("events").get(i).getAsJsonObject();
    }

    private static List<String> codes(NotificationListItem[] items) {
        List<String> l = new ArrayList<>();
        // Keeps the input order, so assertions compare ordered lists.
        for (NotificationListItem n : items) l.add(n.code);
        return l;
    }

    private static List<String> labels(List<Configuration> configs) {
        List<String> l = new ArrayList<>();
        // Keeps the configurations' order, as returned by the library.
        for (Configuration c : configs) l.add(c.label);
        return l;
    }
}
