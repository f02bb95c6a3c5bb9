/*
 * Receives Firebase Cloud Messaging pushes, classifies each one by its data payload, and reacts in
 * a fixed order. For logout or no-auth pushes it first clears the current-trip flag. It then
 * broadcasts the type inside the app. Finally, for no-auth pushes while the app is not marked
 * focused, it posts a notification and sets a flag for the next login. The flags live in the
 * private preferences file named by PREF_APP_NAME, which other code reads through these public
 * keys.
 */
package com.tordefen.mobile.cobraserverlibrary.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MCFFirebaseMessageReceiver extends FirebaseMessagingService {
    private static final String TAG = MCFFirebaseMessageReceiver.class.getSimpleName();
    public static final String PREF_APP_NAME = "app_prefs";
    public static final String CURRENT_TRIP_AUTHENTICATED = "cuurent_trip_authenticated";
    public static final String SHOW_TRIP_NOT_AUTHENTICATED_PUSH_MESSAGE = "show_trip_not_authenticated_push_message";


    /**
     * Both notification and data-only messages go on to sendNotification, but the type is read
     * only from the data map, so a message without evt_code is logged there and otherwise ignored.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }else{
            Log.d(TAG, "Data available: " + remoteMessage.getData());
        }

        sendNotification(remoteMessage);


    }


    /**
     * Handles the received message type and shows a notification when the app is not focused.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        try {

            // Throws for missing data or an unknown evt_code, which skips the flag, the broadcast
            // and the notification below.
            PushMessageUtils.AVAILABLE_MESSAGE_TYPE msgType = PushMessageUtils.getMessageType(remoteMessage);

            // Written before the broadcast, and commit() is synchronous, so listeners that read
            // this preference already see the trip as unauthenticated.
            if(msgType == PushMessageUtils.AVAILABLE_MESSAGE_TYPE.dr_logout ||
                    msgType == PushMessageUtils.AVAILABLE_MESSAGE_TYPE.dr_no_auth)
                endCurrentAuthenticatedTrip();

            sendEvent(msgType);

            // A missing focus flag defaults to false and counts as background; logout pushes never
            // reach a notification here.
            if(msgType == PushMessageUtils.AVAILABLE_MESSAGE_TYPE.dr_no_auth
                    && !this.getSharedPreferences(PREF_APP_NAME, MODE_PRIVATE).getBoolean(PushMessageUtils.APP_FOCUSED, false)) {



                Notification n = PushMessageUtils.createNotificationByType(this, msgType);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The id is the type number, 1 for dr_no_auth, so a repeated push replaces the
                // shown notification instead of adding another.
                notificationManager.notify(msgType.getNumVal(), n);

                setShowPushOnNextLogin();
            }


        }catch(Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void endCurrentAuthenticatedTrip(){
        try {
            SharedPreferences prefs = this.getSharedPreferences(PREF_APP_NAME, MODE_PRIVATE);
            prefs.edit().putBoolean(CURRENT_TRIP_AUTHENTICATED, false).commit();
        }catch(Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e );
        }
    }

    private void setShowPushOnNextLogin(){
        try {
            SharedPreferences prefs = this.getSharedPreferences(PREF_APP_NAME, MODE_PRIVATE);
            prefs.edit().putBoolean(SHOW_TRIP_NOT_AUTHENTICATED_PUSH_MESSAGE, true).commit();
        }catch(Exception e){
            Log.e(TAG, e.getLocalizedMessage(), e );
        }
    }


    /**
     * The enum travels as a Serializable extra under the key "type", and the broadcast stays
     * inside this app's process; a failure is logged at debug level only.
     */
    private void sendEvent(PushMessageUtils.AVAILABLE_MESSAGE_TYPE msgType){

        try {

            Intent intent = new Intent(PushMessageUtils.EVENT_INTENT);

            intent.putExtra("type", msgType);

            LocalBroadcastManager.getInstance(MCFFirebaseMessageReceiver.this).sendBroadcast(intent);

        }catch(Exception e){
            Log.d(TAG, e.getLocalizedMessage(), e);
        }

    }

}
