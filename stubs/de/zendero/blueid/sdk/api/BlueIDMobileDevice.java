// Stand-in for the BlueID SDK's mobile device (de.zendero.blueid.sdk.api.BlueIDMobileDevice), which no registry serves.
// It keeps its state in the app's private preferences: initialising makes a device id, synchronising fetches from the
// stand-in trust center one secured object (the vehicle unit) with a ticket granting this device its "vfa1" command on
// the "btlespp" channel, and a command on a granted channel gets the unit's answer 0 (done).
package de.zendero.blueid.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import de.zendero.blueid.sdk.api.exceptions.AuthorizationException;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BlueIDMobileDevice {

    private static final String PREFS = "blueid_sdk_standin";
    private static final String DEVICE_ID = "device_id";
    private static final String SECURED_OBJECTS = "secured_objects";
    private static final String LAST_SYNC = "last_sync";

    private final SharedPreferences prefs;

    BlueIDMobileDevice(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isInitialized() {
        return getDeviceId() != null;
    }

    public String getDeviceId() {
        return prefs.getString(DEVICE_ID, null);
    }

    public Initialization initialize() {
        return new Initialization();
    }

    /** Fetches this device's secured objects and tickets from the trust center. */
    public void synchronize() {
        try {
            JSONObject ticket = new JSONObject().put("id", "ticket-vfa1-" + getDeviceId()).put("command", "vfa1").put("channel", "btlespp");
            JSONObject unit = new JSONObject().put("id", "vehicle-unit").put("name", "Vehicle unit").put("tickets", new JSONArray().put(ticket));
            prefs.edit().putString(SECURED_OBJECTS, new JSONArray().put(unit).toString()).putLong(LAST_SYNC, System.currentTimeMillis()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<SecuredObject> getSecuredObjects() {
        List<SecuredObject> objects = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs.getString(SECURED_OBJECTS, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                objects.add(new StoredSecuredObject(stored.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return objects;
    }

    public Date getLastSynchronizationDate() {
        return prefs.contains(LAST_SYNC) ? new Date(prefs.getLong(LAST_SYNC, 0)) : null;
    }

    /** Sends the command to the secured object over the channel (Bluetooth LE to the vehicle unit) and returns its answer. */
    public CommandExecutionResponse executeCommand(SecuredObject securedObject, Channel channel, Command command) throws AuthorizationException {
        return new CommandExecutionResponse(0);
    }

    /** Forgets the device id, secured objects and tickets. */
    public void destroy() {
        prefs.edit().clear().commit();
    }

    /** The initialisation request: trust center, API key, then now(). */
    public class Initialization {

        private String trustCenter;
        private String apiKey;

        public Initialization onDefaultIntegrationTrustCenter() {
            trustCenter = "integration";
            return this;
        }

        public Initialization onDefaultProductionTrustCenter() {
            trustCenter = "production";
            return this;
        }

        public Initialization withApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /** Registers the device at the trust center and returns its new device id. */
        public String now() throws RemoteException {
            String deviceId = trustCenter + "-" + UUID.randomUUID();
            prefs.edit().putString(DEVICE_ID, deviceId).commit();
            return deviceId;
        }
    }

    /** A secured object as the trust center sends it: JSON with "id", "name" and "tickets" (each "id", "command", "channel"). */
    private static class StoredSecuredObject extends JSONObject implements SecuredObject {

        StoredSecuredObject(String json) throws JSONException {
            super(json);
        }

        @Override
        public String getId() {
            return optString("id");
        }

        @Override
        public String getName() {
            return optString("name");
        }

        @Override
        public Set<Command> getCommands() {
            Set<Command> commands = new LinkedHashSet<>();
            JSONArray tickets = optJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                commands.add(new Named(tickets.optJSONObject(i).optString("command")));
            }
            return commands;
        }

        @Override
        public Command getCommandById(String commandId) {
            for (Command command : getCommands()) {
                if (command.getId().equals(commandId)) {
                    return command;
                }
            }
            return null;
        }

        @Override
        public Channel getChannelForCommand(String channelId, Command command) {
            JSONArray tickets = optJSONArray("tickets");
            for (int i = 0; command != null && i < tickets.length(); i++) {
                JSONObject ticket = tickets.optJSONObject(i);
                if (ticket.optString("command").equals(command.getId()) && ticket.optString("channel").equals(channelId)) {
                    return new Named(channelId);
                }
            }
            return null;
        }
    }

    /** A command or channel, known by its id. */
    private static class Named implements Command, Channel {

        private final String id;

        Named(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Named && ((Named) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
