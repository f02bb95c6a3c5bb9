/*
 * Wraps one BlueIDMobileDevice from SdkForAndroid and drives it through three background phases:
 * initialize, synchronize and authenticate. Each phase has a synchronized start method that checks
 * preconditions, sets a busy flag and launches an AsyncTask. The task's onPostExecute clears that
 * flag and posts either the success event or an error event on the default EventBus, and failed
 * preconditions post the same error events directly. A device id that the backend has not yet
 * accepted stays in default SharedPreferences until a post succeeds, so
 * publishDeviceIdOnlyIfNeeded can retry it later. Synchronizing and authenticating both require an
 * initialized device.
 */
package com.tordefen.mobile.driverrecognitionmodule;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.events.DriverRecognitionAuthenticatedEvent;
import com.tordefen.mobile.appframework.events.DriverRecognitionInitilizedEvent;
import com.tordefen.mobile.appframework.events.DriverRecognitionPostDeviceIDEvent;
import com.tordefen.mobile.appframework.events.DriverRecognitionSynchronizedEvent;
import com.tordefen.mobile.driverrecognitionmodule.initializers.IBlueIDMobileDeviceInitializer;
import com.tordefen.mobile.driverrecognitionmodule.network.DriveRecognitionRestClient;

import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.Channel;
import de.zendero.blueid.sdk.api.Command;
import de.zendero.blueid.sdk.api.CommandExecutionResponse;
import de.zendero.blueid.sdk.api.SdkForAndroid;
import de.zendero.blueid.sdk.api.SecuredObject;
import de.zendero.blueid.sdk.api.exceptions.AuthorizationException;
import de.zendero.blueid.sdk.api.response.AuthorizationStatus;
import de.zendero.blueid.sdk.api.util.BtLeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton behind IDriverRecognition. The SDK device object holds the real state, and this class
 * adds the three busy flags and the pending device id preference around it.
 */
public class BlueIDManager implements IDriverRecognition {

    /**
     * ENUMS AND CONSTANTS
     */

    private enum COMMAND {
        /**
         * SDK command ids used by AuthenticateTask. The auth id is the same string as
         * TAG_DISPOSITIVE_COMMAND, and the id is what getCommandById looks up.
         */
        COMMAND_TOKEN_AUTH("vfa1"),
        COMMAND_TOKEN_TIME("time");


        private final String name;

        private COMMAND(String s) {
            name = s;
        }

        /**
         * Exact, case-sensitive comparison against the SDK command id.
         */
        public boolean equalsName(String otherName) {
            return name.equals(otherName);
        }

        /**
         * Returns the SDK id rather than the constant name, so COMMAND_TOKEN_TIME.toString()
         * yields "time" for command lookups.
         */
        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Decides whether AuthenticateTask sends the time command: not at all, once after an auth
     * attempt fails with an AuthorizationException, or before the auth command.
     */
    private enum TIME_SYNCHRONIZING_POLICY {
        NO_SYNCHRONIZATION,
        SYNCHRONIZATION_ON_SYNCH_ERROR,
        FORCE_SYNCHRONIZATION
    }

    private static final String TAG = BlueIDManager.class.getSimpleName();
    /**
     * Prefixes for busy-error messages. The send*Error methods test startsWith on these to mark
     * the posted event as not fatal, so the message text must keep the prefix at its start.
     */
    private static final String TAG_ALREADY_INIT = "ALREADY_INITIALIZING: ";
    private static final String TAG_ALREADY_SYNCH = "ALREADY_SYNCHRONIZING: ";
    private static final String TAG_ALREADY_AUTH = "ALREADY_AUTHENTICATING: ";

    /**
     * A command id that counts as dispositive. The static block copies it into
     * dispositiveCommands.
     */
    private static final String TAG_DISPOSITIVE_COMMAND = "vfa1";
    private static final String TAG_TICKETS = "tickets";
    private static final String TAG_TICKET_ID = "id";
    /**
     * A command is usable only when the secured object offers it on the channel with this id.
     */
    private static final String TAG_COMMAND_CHANNEL = "btlespp";

    /**
     * Preference key holding a device id the backend has not yet confirmed. If the key is absent
     * or its value is empty, nothing is pending.
     */
    private static final String TAG_PREFERENCE_SEND_DEVICE_ID = "NEED_TO_SEND_DEVICEID";

    /**
     * CREATION
     */
    private static BlueIDManager instance = null;

    /**
     * Lazy singleton. Context and appLib are captured only on the first call, and later calls
     * return the existing instance and ignore their arguments.
     */
    public static BlueIDManager getInstance(Context context, CobraAppLib appLib) {
        if (instance == null) {
            Log.d(TAG, "Creating singleton [Context context]...");
            instance = new BlueIDManager(context, appLib);
        }
        return instance;
    }

    /**
     * PRIVATES
     */
    private BlueIDMobileDevice mobileDevice;

    /**
     * mobileDevice is fetched once, at construction. The null checks elsewhere handle the case
     * where the SDK returned none.
     */
    private BlueIDManager(Context _context, CobraAppLib _appLib) {
        Log.d(TAG, "Creating BlueIDManager [Context context]...");
        context = _context;
        appLib = _appLib;
        mobileDevice = SdkForAndroid.getInstance(context);
    }

    /**
     * One busy flag per phase. The start methods set it before launching a task and clear it again
     * if launching throws, and onPostExecute clears it otherwise. SendDeviceIdTask also sets
     * isInitializing while it runs.
     */
    private boolean isInitializing = false;
    private boolean isSyncronizing = false;
    private boolean isAuthenticating = false;
    private Context context = null;
    private CobraAppLib appLib = null;
    /**
     * Passed to each AuthenticateTask. It starts as NO_SYNCHRONIZATION and no code in this class
     * assigns it again.
     */
    private TIME_SYNCHRONIZING_POLICY actualSynchronizationPolicy = TIME_SYNCHRONIZING_POLICY.NO_SYNCHRONIZATION;

    /**
     * Command ids checked by getAvailableDispositiveCommands, filled once by the static block
     * below.
     */
    private static List<String> dispositiveCommands = new ArrayList<>();

    static {
        dispositiveCommands.add(TAG_DISPOSITIVE_COMMAND);
    }

    /**********************
     * PUBLIC METHODS
     **************************/


    @Override
    public boolean isInitialized() {
        // Reports false when the SDK device is missing, instead of throwing.
        boolean returnValue = false;
        if (mobileDevice != null) {
            returnValue = mobileDevice.isInitialized();
        } else {
            Log.e(TAG, "BlueIDMobileDevice is null");
        }
        Log.d(TAG, "isInitialized: " + returnValue);
        return returnValue;
    }

    @Override
    public synchronized void startSynchronizing() {
        Log.d(TAG, "startSynchronizing called");

        // Checks run in this order: device missing, device not initialized, already synchronizing.
        // Each failure posts a synchronization error, and only the busy case carries
        // TAG_ALREADY_SYNCH, so only it is non-fatal.
        if (mobileDevice != null) {
            if (mobileDevice.isInitialized()) {
                if (!isSyncronizing) {
                    try {
                        // The flag is set before execute because this method is synchronized, so a
                        // second caller sees it. If execute throws, the flag is reset so the next
                        // call can start again.
                        isSyncronizing = true;
                        new SynchronizeTask().execute();
                    } catch (Exception e) {
                        isSyncronizing = false;
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        sendSynchronizingError(null, e);
                    }
                } else {
                    String messageError = TAG_ALREADY_SYNCH + "Mobile device is already syncronizing";
                    Log.e(TAG, messageError, null);
                    sendSynchronizingError(messageError, new Exception(messageError));
                }
            } else {
                String messageError = "Mobile device is not yet initialized";
                Log.e(TAG, messageError, null);
                sendSynchronizingError(messageError, new Exception(messageError));
            }
        } else {
            String messageError = "Mobile device is null";
            Log.e(TAG, messageError, null);
            sendSynchronizingError(messageError, new Exception(messageError));
        }
    }

    @Override
    public synchronized void startInitializing() {
        // Checks run in this order: device missing, already initializing, already initialized.
        // Busy is tested before initialized, so a call made during initialization gets the
        // non-fatal busy error.
        if (mobileDevice != null) {
            if (!isInitializing) {
                if (!mobileDevice.isInitialized()) {
                    try {
                        isInitializing = true;
                        // The API key from appLib becomes params[0] of InitializeTask.
                        new InitializeTask().execute(appLib.getDriverRecognitionApiKey());
                    } catch (Exception e) {
                        isInitializing = false;
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        sendInitializingError(null, e);
                    }
                } else {
                    // An already initialized device still gets the pending device id retried, and
                    // the caller is then sent a fatal initialization error, because this message
                    // has no TAG_ALREADY_INIT prefix.
                    publishDeviceIdOnlyIfNeeded();
                    String messageError = "Mobile device is already initialized";
                    Log.e(TAG, messageError, null);
                    sendInitializingError(messageError, new Exception(messageError));
                }
            } else {
                String messageError = TAG_ALREADY_INIT + "Mobile device is already initializing";
                Log.e(TAG, messageError, null);
                sendInitializingError(messageError, new Exception(messageError));
            }
        } else {
            String messageError = "Mobile device is null";
            Log.e(TAG, messageError, null);
            sendInitializingError(messageError, new Exception(messageError));
        }
    }

    @Override
    public synchronized void startAuthenticating() {
        Log.d(TAG, "startSynchronizing called");

        // Checks run in this order: device missing, not initialized, Bluetooth status not ALL_OK,
        // already authenticating, no secured objects. Only the busy case is non-fatal.
        if (mobileDevice != null) {
            if (mobileDevice.isInitialized()) {
                // Uses the context stored at construction, not one from the caller.
                DriverRecognitionAuthenticatedEvent.BluetoothAvailability blueToothStatus = getBTStatus(context);
                if (blueToothStatus == DriverRecognitionAuthenticatedEvent.BluetoothAvailability.ALL_OK) {
                    if (!isAuthenticating) {
                        try {
                            isAuthenticating = true;
                            // When there are no secured objects, no task runs, so
                            // isAuthenticating is cleared here before the error is sent.
                            if (hasSecuredObjects()) {
                                // TODO: for the time being is use an index
                                SecuredObject securedObjectToUse = getSecuredObjects().get(0);
                                // Only the first secured object is authenticated, using the
                                // current class-level time policy.
                                new AuthenticateTask()
                                        .setSynchronizationPolicy(actualSynchronizationPolicy)
                                        .execute(securedObjectToUse);
                            } else {
                                isAuthenticating = false;
                                sendAuthenticationError(null, new Exception("No secured object available"), null);
                            }
                        } catch (Exception e) {
                            isAuthenticating = false;
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            sendAuthenticationError(null, e, null);
                        }
                    } else {
                        String messageError = TAG_ALREADY_AUTH + "Mobile device is already authenticating";
                        Log.e(TAG, messageError, null);
                        sendAuthenticationError(messageError, new Exception(messageError), null);
                    }
                } else {
                    String messageError = "Bluetooth adapter no present, not enabled or BLE not supported";
                    // The Bluetooth failure event is built here with the device id, BT status and
                    // fatal=true. Passing it to sendAuthenticationError makes that method post
                    // this event instead of a bare one, so subscribers can see which requirement
                    // is missing.
                    DriverRecognitionAuthenticatedEvent eventToSend = new DriverRecognitionAuthenticatedEvent(false, mobileDevice.getDeviceId(), new Exception(messageError));
                    eventToSend.setBtStatus(blueToothStatus);
                    eventToSend.setFatal(true);
                    Log.e(TAG, messageError, null);
                    sendAuthenticationError(messageError, eventToSend.getException(), eventToSend);
                }
            } else {
                String messageError = "Mobile device is not yet initialized";
                Log.e(TAG, messageError, null);
                sendAuthenticationError(messageError, new Exception(messageError), null);
            }
        } else {
            String messageError = "Mobile device is null";
            Log.e(TAG, messageError, null);
            sendAuthenticationError(messageError, new Exception(messageError), null);
        }
    }

    /**
     * PUBLISH DEVICE ID only if a sending is pending
     */
    @Override
    public void publishDeviceIdOnlyIfNeeded() {
        // Posts getDeviceId(), the SDK's current id, not the stored pending value. The post is
        // skipped while isInitializing is set, because InitializeTask posts the id itself and
        // SendDeviceIdTask holds that flag while it runs.
        if (isDeviceIdSendinPending()) {
            if (!isInitializing) {
                SendDeviceIdTask sendDeviceIdTask = new SendDeviceIdTask();
                sendDeviceIdTask.execute(getDeviceId());
            } else {
                Log.e(TAG, "It's still initializing...");
            }
        } else {
            Log.e(TAG, "No deviceId is pending. Nothing to do");
        }

    }

    /**
     * EVENTS
     */
    private void sendInitializingError(String messageError, Exception e) {
        // If messageError is given, e is wrapped in a new Exception with that message. The event
        // carries no device id. The busy prefix check looks at the inner e, whose message starts
        // with TAG_ALREADY_INIT for the busy case, e.g. "ALREADY_INITIALIZING: Mobile device is
        // already initializing" gives setFatal(false). Errors while posting are logged and
        // swallowed.
        Log.d(TAG, "sendInitializingError called");
        Exception exceptionToSend = e;
        try {
            if (!TextUtils.isEmpty(messageError)) {
                exceptionToSend = new Exception(messageError, e);
            }
            DriverRecognitionInitilizedEvent event = new DriverRecognitionInitilizedEvent(false, null, exceptionToSend);
            // e can be null here: InitializeTask may return a failure event with no exception.
            if (e != null && !TextUtils.isEmpty(e.getLocalizedMessage()) && e.getLocalizedMessage().startsWith(TAG_ALREADY_INIT)) {
                event.setFatal(false);
            }
            EventBus.getDefault().post(event);
        } catch (Exception err) {
            Log.e(TAG, err.getLocalizedMessage(), err);
        }
    }

    /**
     * Same wrapping and busy-prefix rule as sendInitializingError, using TAG_ALREADY_SYNCH. The
     * event carries no secured objects.
     */
    private void sendSynchronizingError(String messageError, Exception e) {
        Log.d(TAG, "sendSynchronizingError called");
        Exception exceptionToSend = e;
        try {
            if (!TextUtils.isEmpty(messageError)) {
                exceptionToSend = new Exception(messageError, e);
            }
            DriverRecognitionSynchronizedEvent event = new DriverRecognitionSynchronizedEvent(false, null, exceptionToSend);
            if (!TextUtils.isEmpty(e.getLocalizedMessage()) && e.getLocalizedMessage().startsWith(TAG_ALREADY_SYNCH)) {
                event.setFatal(false);
            }
            EventBus.getDefault().post(event);
        } catch (Exception err) {
            Log.e(TAG, err.getLocalizedMessage(), err);
        }
    }

    /**
     * When the caller passes an event, that event is posted as it is, keeping its BT status,
     * tokens, command and channel ids, and exceptionToSend is then only built, not attached. A new
     * bare failure event is made only when authenticationEvent is null. The busy prefix check
     * still uses e.
     */
    private void sendAuthenticationError(String messageError, Exception e, DriverRecognitionAuthenticatedEvent authenticationEvent) {
        Log.d(TAG, "sendAuthenticationError called");
        Exception exceptionToSend = e;
        try {
            if (!TextUtils.isEmpty(messageError)) {
                exceptionToSend = new Exception(messageError, e);
            }
            if (authenticationEvent == null) {
                authenticationEvent = new DriverRecognitionAuthenticatedEvent(false, null, exceptionToSend);
            }
            if (!TextUtils.isEmpty(e.getLocalizedMessage()) && e.getLocalizedMessage().startsWith(TAG_ALREADY_AUTH)) {
                authenticationEvent.setFatal(false);
            }
            EventBus.getDefault().post(authenticationEvent);
        } catch (Exception err) {
            Log.e(TAG, err.getLocalizedMessage(), err);
        }
    }

    /*************************************************
     * TASKS
     **************************************************/
    private class InitializeTask extends AsyncTask<String, Void, DriverRecognitionInitilizedEvent> {
        /**
         * The initializer class is loaded by name from appLib and created reflectively, so it
         * needs a public no-argument constructor. Its returned device id is stored as pending
         * before the backend post, so a failed or thrown post leaves it to be retried.
         */
        @Override
        protected DriverRecognitionInitilizedEvent doInBackground(String... params) {
            String deviceIdFromSdk = null;
            try {
                String initializerClassName = appLib.getDriverRecognitionInitializerClassName();
                Log.d(TAG, "Creating initializer by class name: '" + initializerClassName + "' and apikey '" + params[0] + "' ...");
                Class<?> initializerClass = Class.forName(initializerClassName);
                IBlueIDMobileDeviceInitializer initializer = (IBlueIDMobileDeviceInitializer) initializerClass.newInstance();
                deviceIdFromSdk = initializer.initiaiize(mobileDevice, params[0]);
                Log.d(TAG, "DeviceId from SDK: " + deviceIdFromSdk);
                setPendingDeviceIdToSend(deviceIdFromSdk);
                try {
                    DriveRecognitionRestClient driveRecognitionRestClient = new DriveRecognitionRestClient(appLib);
                    // The backend call runs on this worker thread. The user comes from appLib's
                    // server user.
                    DriverRecognitionPostDeviceIDEvent result = driveRecognitionRestClient.postDeviceID(appLib.getServerLib().getUser().getUser(), deviceIdFromSdk);
                    if (result != null) {
                        // A successful result counts as initialized even if it carries an
                        // exception, but the pending id is cleared only when there is no
                        // exception, so such an id is posted again later.
                        if (result.isSuccess()) {
                            if (result.getException() == null) {
                                clearDeviceIdSendingPending();
                            }
                            return new DriverRecognitionInitilizedEvent(true, deviceIdFromSdk, null);
                        } else {
                            return new DriverRecognitionInitilizedEvent(false, deviceIdFromSdk, result.getException());
                        }
                    } else {
                        // A null backend result becomes a failure with a null exception, which
                        // sendInitializingError accepts.
                        return new DriverRecognitionInitilizedEvent(false, deviceIdFromSdk, null);
                    }
                } catch (Exception err) {
                    Log.d(TAG, err.getLocalizedMessage(), err);
                    return new DriverRecognitionInitilizedEvent(false, deviceIdFromSdk, err);
                }

            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                // Failures here happen before or during the initializer call, so no device id is
                // reported.
                return new DriverRecognitionInitilizedEvent(false, null, e);
            }
        }

        @Override
        protected void onPostExecute(DriverRecognitionInitilizedEvent driverRecognitionInitilizedEvent) {
            // Runs on the main thread. The flag is cleared before posting, so subscribers that
            // react by calling startInitializing again are not told it is busy.
            isInitializing = false;
            try {
                if (driverRecognitionInitilizedEvent != null) {
                    if (driverRecognitionInitilizedEvent.isSuccess()) {
                        EventBus.getDefault().post(driverRecognitionInitilizedEvent);
                    } else {
                        Log.d(TAG, "Initialization error. Initialization will deleted. A new initializzation process is required");
                        // Failures go through sendInitializingError, which builds a new event with
                        // a null device id, so the id from doInBackground does not reach
                        // subscribers.
                        sendInitializingError(null, driverRecognitionInitilizedEvent.getException());
                    }
                } else {
                    String messageError = "Generic Error";
                    Log.e(TAG, messageError, null);
                    sendInitializingError(messageError, new Exception(messageError));
                }
            } catch (Exception e) {
                String messageError = "Generic Error";
                Log.e(TAG, messageError, null);
                sendInitializingError(messageError, new Exception(messageError));
            }
        }
    }

    /**
     * Background retry of the device id post. It sets isInitializing while running, so
     * publishDeviceIdOnlyIfNeeded and startInitializing see the phase as busy. It posts no event,
     * and it clears the pending id only on success without an exception.
     */
    private class SendDeviceIdTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                Log.d(TAG, "SendDeviceIdTask called");
                isInitializing = true;
                if (params != null && params.length > 0) {
                    String deviceIdFromSdk = params[0];
                    Log.d(TAG, "deviceIdFromSdk: " + deviceIdFromSdk);
                    DriveRecognitionRestClient driveRecognitionRestClient = new DriveRecognitionRestClient(appLib);
                    DriverRecognitionPostDeviceIDEvent result = driveRecognitionRestClient.postDeviceID(appLib.getServerLib().getUser().getUser(), deviceIdFromSdk);
                    if (result != null) {
                        if (result.isSuccess() && result.getException() == null) {
                            clearDeviceIdSendingPending();
                        }
                    }
                }
                isInitializing = false;
            } catch (Exception e) {
                isInitializing = false;
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return null;
        }
    }

    /**
     * First the SDK synchronizes with its service, then the resulting secured objects are posted
     * to the backend. A backend failure still reports the synchronized objects, while an SDK
     * failure reports none.
     */
    private class SynchronizeTask extends AsyncTask<Void, Void, DriverRecognitionSynchronizedEvent> {
        @Override
        protected DriverRecognitionSynchronizedEvent doInBackground(Void... params) {
            Log.d(TAG, "SynchronizeTask called");

            DriverRecognitionSynchronizedEvent driverRecognitionSynchronizedEvent = null;
            try {
                // 1. try to sync with BlueID api
                mobileDevice.synchronize();
                logAvailableContent();
                // After a successfully sync the application will execute its backend method in order to save all informations
                try {
                    DriveRecognitionRestClient driveRecognitionRestClient = new DriveRecognitionRestClient(appLib);
                    driveRecognitionRestClient.postTokens(context, appLib, getDeviceId(), mobileDevice.getSecuredObjects());
                } catch (Exception err) {
                    Log.d(TAG, err.getLocalizedMessage(), err);
                    return new DriverRecognitionSynchronizedEvent(false, mobileDevice.getSecuredObjects(), err);
                }
                driverRecognitionSynchronizedEvent = new DriverRecognitionSynchronizedEvent(true, mobileDevice.getSecuredObjects(), null);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                driverRecognitionSynchronizedEvent = new DriverRecognitionSynchronizedEvent(false, null, e);
            }
            return driverRecognitionSynchronizedEvent;
        }

        @Override
        protected void onPostExecute(DriverRecognitionSynchronizedEvent driverRecognitionSynchronizedEvent) {
            Log.d(TAG, "SynchronizeTask onPostExecute called");
            // Cleared before any event is posted, so a subscriber may start a new synchronization
            // right away.
            isSyncronizing = false;
            try {
                if (driverRecognitionSynchronizedEvent != null) {
                    if (driverRecognitionSynchronizedEvent.isSuccess()) {
                        Log.d(TAG, "SynchronizeTask success: " + driverRecognitionSynchronizedEvent.isSuccess());
                        EventBus.getDefault().post(driverRecognitionSynchronizedEvent);
                    } else {
                        // The failure event is rebuilt by sendSynchronizingError, so secured
                        // objects kept from a backend failure are dropped here.
                        sendSynchronizingError(null, driverRecognitionSynchronizedEvent.getException());
                    }
                } else {
                    String messageError = "Generic Error";
                    Log.e(TAG, messageError, null);
                    sendSynchronizingError(messageError, new Exception(messageError));
                }
            } catch (Exception e) {
                String messageError = "Generic Error";
                Log.e(TAG, messageError, null);
                sendSynchronizingError(messageError, new Exception(messageError));
            }
        }
    }

    /*************************************************
     * GLOBAL HELPER METHODS
     **************************************************/
    public void setPendingDeviceIdToSend(String deviceId) {
        // commit writes synchronously, which lets the worker threads persist the id before the
        // network call. With no context, nothing is stored.
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().putString(TAG_PREFERENCE_SEND_DEVICE_ID, deviceId).commit();
        }
    }

    public boolean isDeviceIdSendinPending() {
        // A missing key or an empty string both mean no pending id.
        return !TextUtils.isEmpty(getDeviceIdSendingPending());
    }

    /**
     * Removes the key, so isDeviceIdSendinPending becomes false until a new id is stored.
     */
    public void clearDeviceIdSendingPending() {
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences.edit().remove(TAG_PREFERENCE_SEND_DEVICE_ID).commit();
        }
    }

    public String getDeviceIdSendingPending() {
        String returnValue = null;
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            returnValue = sharedPreferences.getString(TAG_PREFERENCE_SEND_DEVICE_ID, null);
        }
        return returnValue;
    }

    /**
     * Flattens the ticket ids of all secured objects in list order, e.g. objects with tickets [a,
     * b] and [c] give [a, b, c]. An object that fails is logged and skipped. A null list gives an
     * empty list.
     */
    public List<String> tokensFromSecuredObjects(List<SecuredObject> securedObjects) {
        Log.d(TAG, "tokensFromSecuredObjects called");
        List<String> returnValue = new ArrayList<>();
        if (securedObjects != null) {
            for (SecuredObject securedObject : securedObjects) {
                try {
                    String[] tmpTokens = tokensFromSecuredObject(securedObject, true);
                    for (String tmpToken : tmpTokens) {
                        returnValue.add(tmpToken);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        return returnValue;
    }

    /**
     * Collects secured object ids in order. An entry that throws is skipped, and a null list gives
     * an empty list.
     */
    public List<String> idsFromSecuredObjects(List<SecuredObject> securedObjects) {
        Log.d(TAG, "tokensFromSecuredObjects called");
        List<String> returnValue = new ArrayList<>();
        if (securedObjects != null) {
            for (SecuredObject securedObject : securedObjects) {
                try {
                    returnValue.add(securedObject.getId());
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        return returnValue;
    }

    /*************************************************
     * PUBLIC INTERFACES IMPLEMENTATION
     **************************************************/
    @Override
    public List<String> getTokens() {
        Log.d(TAG, "getTokens called");
        List<String> returnValue = new ArrayList<>();
        List<SecuredObject> securedObjects = null;
        // Returns an empty list rather than null when the device is missing or not initialized.
        if (mobileDevice != null && mobileDevice.isInitialized()) {
            securedObjects = mobileDevice.getSecuredObjects();
        }
        if (securedObjects != null) {
            returnValue = tokensFromSecuredObjects(securedObjects);
        }
        return returnValue;
    }

    @Override
    public Date getLastTokenUpdate() {
        Log.d(TAG, "getLastTokenUpdate called");
        Date returnValue = null;
        // Unlike the other getters, this one does not require initialization. It is null only when
        // the device is missing or the SDK reports no date.
        if (mobileDevice != null) {
            returnValue = mobileDevice.getLastSynchronizationDate();
        }
        return returnValue;
    }

    /**
     * Reads ticket ids by treating the secured object as a JSONObject and walking its "tickets"
     * array, taking each entry's "id" as a String. Any failure, such as a missing key, a
     * non-string id or the cast itself, stops the loop and returns the ids read so far. printLog
     * only controls the per-object and per-ticket log lines.
     */
    public static String[] tokensFromSecuredObject(SecuredObject securedObject, boolean printLog) {
        Log.d(TAG, "tokensFromSecuredObject called");
        ArrayList<String> returnValue = new ArrayList<>();

        if (securedObject != null) {
            try {
                if (printLog)
                    Log.d(TAG, "Examining secured object. ID : " + securedObject.getId());
                JSONObject jsonSecuredObject = (JSONObject) securedObject;
                JSONArray jsonSecuredObjectArray = jsonSecuredObject
                        .getJSONArray(TAG_TICKETS);
                for (int i = 0; i < jsonSecuredObjectArray.length(); i++) {
                    JSONObject tempJSONObject = jsonSecuredObjectArray.getJSONObject(i);
                    String currentTicketId = (String) tempJSONObject
                            .get(TAG_TICKET_ID);
                    if (printLog)
                        Log.d(TAG, "Ticket found  ID : " + currentTicketId);
                    returnValue.add(currentTicketId);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return returnValue.toArray(new String[returnValue.size()]);
    }

    @Override
    public void logout() {
        Log.d(TAG, "logout called");
        // Clears the SDK's initialized state, so isInitialized becomes false and startInitializing
        // is needed again. The pending device id is dropped even when the device was not
        // initialized.
        if (mobileDevice != null && mobileDevice.isInitialized()) {
            mobileDevice.destroy();
        }
        clearDeviceIdSendingPending();
    }

    @Override
    public String getDeviceId() {
        String returnValue = null;
        try {
            // Null when the device is missing or uninitialized, or when the SDK call throws.
            if (mobileDevice != null && mobileDevice.isInitialized()) {
                returnValue = mobileDevice.getDeviceId();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }
        return returnValue;
    }

    @Override
    public List<SecuredObject> getSecuredObjects() {
        // Returns an empty list when uninitialized, but the SDK's own result is passed through
        // unchanged, which is why hasSecuredObjects also checks for null.
        List<SecuredObject> returnValue = new ArrayList<>();
        try {
            if (mobileDevice != null && mobileDevice.isInitialized()) {
                returnValue = mobileDevice.getSecuredObjects();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }
        return returnValue;
    }

    @Override
    public boolean hasSecuredObjects() {
        boolean returnValue = false;
        try {
            List<SecuredObject> tmpList = getSecuredObjects();
            if (tmpList != null && !tmpList.isEmpty()) {
                returnValue = true;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }
        return returnValue;
    }

    @Override
    public boolean hasDispositiveTokens() {
        try {
            // True as soon as one secured object has an available dispositive command, meaning the
            // command exists and is offered on TAG_COMMAND_CHANNEL.
            if (hasSecuredObjects()) {
                for (SecuredObject currentSecuredObject : getSecuredObjects()) {
                    if (hasDispositiveTokens(currentSecuredObject)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return false;
    }

    @Override
    public boolean hasDispositiveTokens(SecuredObject securedObject) {
        boolean returnValue = false;
        try {
            // A null argument yields false in either branch, because the helper returns an empty
            // list for null.
            if (securedObject != null || hasSecuredObjects()) {
                List<Command> tmpList = getAvailableDispositiveCommands(securedObject);
                if (tmpList != null && !tmpList.isEmpty()) {
                    returnValue = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return returnValue;
    }

    /**************************************************************************
     * HELPERS
     ****************************************************************************/
    private List<Command> getAvailableDispositiveCommands(SecuredObject securedObject) {
        // A dispositive id counts only if the object defines the command and offers it on
        // TAG_COMMAND_CHANNEL. A null object gives an empty list.
        List<Command> returnValue = new ArrayList<>();
        if (securedObject != null) {
            for (String currentCommand : dispositiveCommands) {
                Command tmpCommand = securedObject.getCommandById(currentCommand);
                if (tmpCommand != null) {
                    Channel tmpChannel = securedObject.getChannelForCommand(TAG_COMMAND_CHANNEL, tmpCommand);
                    if (tmpChannel != null) {
                        returnValue.add(tmpCommand);
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Debug dump of the device id and each object's commands. The object's full ticket list is
     * logged under every command that has the channel, so the same ids can repeat.
     */
    private void logAvailableContent() {
        Log.d(TAG, "---------- SDK CONTENT ----------");
        try {
            if (mobileDevice != null) {
                Log.d(TAG, "Device ID: " + mobileDevice.getDeviceId());
                if (hasSecuredObjects()) {
                    for (SecuredObject currentSecuredObject : mobileDevice.getSecuredObjects()) {
                        // Get the id from secured object
                        Log.d(TAG, "Secured Object ID: " + currentSecuredObject.getId());
                        Log.d(TAG, "Secured Object Name: " + currentSecuredObject.getName());
                        for (Command currentCommand : currentSecuredObject.getCommands()) {
                            Log.d(TAG, "  Command ID : " + currentCommand.getId());
                            Channel tmpChannel = currentSecuredObject.getChannelForCommand(TAG_COMMAND_CHANNEL, currentCommand);
                            if (tmpChannel != null) {
                                Log.d(TAG, "    Channel : " + TAG_COMMAND_CHANNEL);
                                String[] tmpTokens = tokensFromSecuredObject(currentSecuredObject, false);
                                for (String currentToken : tmpTokens) {
                                    Log.d(TAG, "        Token Id : " + currentToken);
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "NO SECURED OBJECT AVAILABLE");
                }
            }
            Log.d(TAG, "---------------------------------");
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    //////////////////////////////////////////
    // AUTHENTICATION PART
    //////////////////////////////////////////
    /**
     * TASK AUTHENTICATION
     */
    private class AuthenticateTask extends AsyncTask<SecuredObject, Void, DriverRecognitionAuthenticatedEvent> {
        /**
         * Defaults to NO_SYNCHRONIZATION. The fluent setter must be called before execute, because
         * doInBackground reads this field.
         */
        private TIME_SYNCHRONIZING_POLICY synchronizationPolicy = TIME_SYNCHRONIZING_POLICY.NO_SYNCHRONIZATION;

        public TIME_SYNCHRONIZING_POLICY getSynchronizationPolicy() {
            return synchronizationPolicy;
        }

        AuthenticateTask setSynchronizationPolicy(TIME_SYNCHRONIZING_POLICY synchronizationPolicy) {
            this.synchronizationPolicy = synchronizationPolicy;
            return this;
        }

        /**
         * With FORCE_SYNCHRONIZATION, the time command is sent only if the object defines it;
         * otherwise the result is null, which the caller treats like success for the first check.
         * Other policies return a success placeholder without contacting the device.
         */
        private DriverRecognitionAuthenticatedEvent setTimeIfRequired(SecuredObject securedObject, TIME_SYNCHRONIZING_POLICY synchronizationPolicyLocal) {
            DriverRecognitionAuthenticatedEvent returnValue = null;
            Log.d(TAG, "setTimeIfRequired called");
            try {
                if (synchronizationPolicyLocal == TIME_SYNCHRONIZING_POLICY.FORCE_SYNCHRONIZATION) {
                    Log.d(TAG, "forceTimeSynchronized is '" + synchronizationPolicyLocal + "', executing time synchronizing...");
                    Command command = securedObject.getCommandById(COMMAND.COMMAND_TOKEN_TIME.toString());
                    if (command != null) {
                        returnValue = sendCommand(securedObject, COMMAND.COMMAND_TOKEN_TIME);
                    }
                } else {
                    Log.d(TAG, "forceTimeSynchronized is '" + synchronizationPolicyLocal + "', " + "SKIPPING time synchronizing...");
                    returnValue = new DriverRecognitionAuthenticatedEvent(true, null, null);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                returnValue = new DriverRecognitionAuthenticatedEvent(false, null, e);
            }
            return returnValue;
        }

        /**
         * Checks are made in this order: channel missing, command missing, channel id matches
         * TAG_COMMAND_CHANNEL. Only a match runs executeCommand. The failure events still carry
         * the device id, the object and the command id when known, so subscribers can see what was
         * attempted.
         */
        private DriverRecognitionAuthenticatedEvent sendCommand(SecuredObject securedObject, COMMAND command_token_auth) {
            Log.d(TAG, "sendCommand called");
            Log.d(TAG, "securedObject: " + ((securedObject != null) ? securedObject.getId() : "null"));
            Log.d(TAG, "command: " + ((command_token_auth != null) ? command_token_auth.toString() : "null"));
            DriverRecognitionAuthenticatedEvent returnValue = null;
            try {
                String[] tokenAroundRequest = null;
                if (securedObject != null && command_token_auth != null) {
                    Command tmpCommand = securedObject.getCommandById(command_token_auth.toString());
                    Channel tmpChannel = securedObject.getChannelForCommand(TAG_COMMAND_CHANNEL, tmpCommand);
                    if (tmpChannel == null) {
                        returnValue = new DriverRecognitionAuthenticatedEvent(false, getDeviceId(), securedObject, null, (tmpCommand != null) ? tmpCommand.getId() : null, null, null, new Exception("No matching channel found"));
                    } else if (tmpCommand == null) {
                        returnValue = new DriverRecognitionAuthenticatedEvent(false, getDeviceId(), securedObject, null, null, null, null, new Exception("No matching command found"));
                    } else if (tmpChannel.getId().equals(TAG_COMMAND_CHANNEL)) { // TODO: need to check for only valid channel
                        // Stays -1 unless executeCommand returns, so an auth failure reports
                        // "responseCode: -1".
                        int responseCode = -1;
                        try {
                            // Ticket ids are captured before the command runs, so the event
                            // records the tickets that were present for this request.
                            tokenAroundRequest = tokensFromSecuredObject(securedObject, true);
                            CommandExecutionResponse commExecResponse = mobileDevice.executeCommand(securedObject, tmpChannel, tmpCommand);
                            responseCode = commExecResponse.getResponseCode();
                            Log.i(TAG, "responseCode: " + commExecResponse.getResponseCode());
                            returnValue = new DriverRecognitionAuthenticatedEvent(true, getDeviceId(), securedObject, tokenAroundRequest, tmpCommand.getId(), tmpChannel.getId(), responseCode, null);
                        } catch (AuthorizationException authorizationException) {
                            AuthorizationStatus authStatus = authorizationException.getStatus();
                            Log.e(TAG, "Autorization Status: " + authStatus, authorizationException);
                            // Only TICKET_NOT_VALID_YET keeps the AuthorizationException itself.
                            // Other statuses become a plain Exception, so the time-sync retry in
                            // doInBackground, which tests instanceof AuthorizationException, fires
                            // only for that status.
                            if (authStatus != null && authStatus == AuthorizationStatus.TICKET_NOT_VALID_YET) {
                                returnValue = new DriverRecognitionAuthenticatedEvent(false, getDeviceId(), securedObject, tokenAroundRequest, tmpCommand.getId(), tmpChannel.getId(), null, authorizationException);
                            } else {
                                returnValue = new DriverRecognitionAuthenticatedEvent(false, getDeviceId(), securedObject, tokenAroundRequest, tmpCommand.getId(), tmpChannel.getId(), null, new Exception("responseCode: " + responseCode));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "failed to execute command", e);
                            returnValue = new DriverRecognitionAuthenticatedEvent(false, getDeviceId(), securedObject, tokenAroundRequest, tmpCommand.getId(), tmpChannel.getId(), null, e);
                        }
                    } else {
                        returnValue = new DriverRecognitionAuthenticatedEvent(false, getDeviceId(), securedObject, null, tmpCommand.getId(), tmpChannel.getId(), null, new Exception("No matching channel"));
                    }
                } else {
                    returnValue = new DriverRecognitionAuthenticatedEvent(false, getDeviceId(), new Exception("No Secured Object provided or no command provided"));
                }
            } catch (Exception e) {
                returnValue = new DriverRecognitionAuthenticatedEvent(false, null, e);
            }
            return returnValue;
        }

        @Override
        protected DriverRecognitionAuthenticatedEvent doInBackground(SecuredObject... params) {
            Log.d(TAG, "AuthenticateTask called");
            DriverRecognitionAuthenticatedEvent authenticateEvent = null;
            try {
                boolean test = false;
                if (test) {
                    authenticateEvent = new DriverRecognitionAuthenticatedEvent(true, getDeviceId(), null);

                } else {
                    if (params != null && params.length > 0 && params[0] != null) {
                        SecuredObject securedObject = params[0];
                        // 1. Check if time synchronizing is required
                        authenticateEvent = setTimeIfRequired(securedObject, synchronizationPolicy);
                        // Authentication proceeds when the time step returned null or succeeded. A
                        // failed forced time command stops here and is reported as the result.
                        if (authenticateEvent == null || authenticateEvent.isSuccess()) {
                            authenticateEvent = sendCommand(securedObject, COMMAND.COMMAND_TOKEN_AUTH);
                            // Check if time needs to be synch
                            if (synchronizationPolicy == TIME_SYNCHRONIZING_POLICY.SYNCHRONIZATION_ON_SYNCH_ERROR && authenticateEvent != null && !authenticateEvent.isSuccess()) {
                                // TODO: need to check if there are not right AuthorizationException as these is the only exception that could be true to sync time
                                if (authenticateEvent.getException() != null && authenticateEvent.getException() instanceof AuthorizationException) {
                                    // SYNCHRONIZATION_ON_SYNCH_ERROR: after an auth failure
                                    // carrying an AuthorizationException, time is forced and auth
                                    // is retried once. If the object has no time command, the
                                    // result is null, no retry happens, and onPostExecute reports
                                    // a generic error.
                                    authenticateEvent = setTimeIfRequired(securedObject, TIME_SYNCHRONIZING_POLICY.FORCE_SYNCHRONIZATION);
                                    if (authenticateEvent != null && authenticateEvent.isSuccess()) {
                                        authenticateEvent = sendCommand(securedObject, COMMAND.COMMAND_TOKEN_AUTH);
                                    }
                                }
                            }
                        }
                    } else {
                        authenticateEvent = new DriverRecognitionAuthenticatedEvent(false, getDeviceId(), new Exception("No Secured Object provided"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                authenticateEvent = new DriverRecognitionAuthenticatedEvent(false, null, e);
            }

            return authenticateEvent;
        }

        @Override
        protected void onPostExecute(DriverRecognitionAuthenticatedEvent driverRecognitionAuthenticatedEvent) {
            Log.d(TAG, "AuthenticateTask onPostExecute called");
            // Cleared before anything is posted, so subscribers can start another authentication.
            isAuthenticating = false;
            try {
                if (driverRecognitionAuthenticatedEvent != null) {
                    if (driverRecognitionAuthenticatedEvent.isSuccess()) {
                        Log.d(TAG, "AuthenticateTask success: " + driverRecognitionAuthenticatedEvent.isSuccess());
                        // A successful authentication is recorded in the app preferences before
                        // the event is posted.
                        Prefs.getAppPrefs().setCurrentTripAuthenticated(true);
                        EventBus.getDefault().post(driverRecognitionAuthenticatedEvent);
                    } else {
                        // The failed event itself is passed on, so sendAuthenticationError posts
                        // it with its device, ticket, command and channel details intact.
                        sendAuthenticationError(null, driverRecognitionAuthenticatedEvent.getException(), driverRecognitionAuthenticatedEvent);
                    }
                } else {
                    String messageError = "Generic Error";
                    Log.e(TAG, messageError, null);
                    sendAuthenticationError(messageError, new Exception(messageError), null);
                }
            } catch (Exception e) {
                String messageError = "Generic Error";
                Log.e(TAG, messageError, null);
                // The original event is passed, so when it is non-null it is posted unchanged and
                // the Generic Error exception only feeds the non-fatal prefix check.
                sendAuthenticationError(messageError, new Exception(messageError), driverRecognitionAuthenticatedEvent);
            }
        }
    }

    @Override
    public boolean isAuthenticating() {
        return isAuthenticating;
    }

    /**
     * Uses the context stored at construction. Any failure reads as GPS disabled, which
     * getBTStatus reports as LOCATION_DEACTIVATED.
     */
    private boolean isGpsStatusEnabled() {
        boolean isGpsEnabled = false;
        try {
            LocationManager locationmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isGpsEnabled = locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return isGpsEnabled;
    }


    @Override
    public DriverRecognitionAuthenticatedEvent.BluetoothAvailability getBTStatus(Context context) {
        DriverRecognitionAuthenticatedEvent.BluetoothAvailability returnValue = DriverRecognitionAuthenticatedEvent.BluetoothAvailability.ALL_OK;
        try {
            List<BtLeHelper.BtLeRequirements> missingRequirements = BtLeHelper.getMissingRequirements(context); // TODO: check if this is only BTLE or LE

            if (missingRequirements.isEmpty()) {
                returnValue = DriverRecognitionAuthenticatedEvent.BluetoothAvailability.ALL_OK;
            } else if (missingRequirements.contains(BtLeHelper.BtLeRequirements.BTLE_NOT_SUPPORTED)) {
                // Not supported any version with bluetooth low energy
                returnValue = DriverRecognitionAuthenticatedEvent.BluetoothAvailability.BLE_NOT_SUPPORTED;
            } else if (missingRequirements.contains(BtLeHelper.BtLeRequirements.BTLE_DEACTIVATED)) {
                // The Bluetooth adapter is not present or disabled.
                returnValue = DriverRecognitionAuthenticatedEvent.BluetoothAvailability.BT_NOT_ENABLED;
            } else if (missingRequirements.contains(BtLeHelper.BtLeRequirements.MISSING_LOCATION_PERMISSIONS)) {
                returnValue = DriverRecognitionAuthenticatedEvent.BluetoothAvailability.MISSING_ACCESS_COARSE_LOCATION;
            }
            if (!isGpsStatusEnabled()) {
                returnValue = DriverRecognitionAuthenticatedEvent.BluetoothAvailability.LOCATION_DEACTIVATED;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    returnValue = DriverRecognitionAuthenticatedEvent.BluetoothAvailability.MISSING_ACCESS_COARSE_LOCATION;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return returnValue;
    }
}
