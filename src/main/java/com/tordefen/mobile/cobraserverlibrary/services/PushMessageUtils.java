/*
 * Turns a push's data map into a message type and builds the matching system notification.
 * getMessageType maps the evt_code string to an enum constant by exact comparison with the
 * constant names. createNotificationByType chooses title and text resources for the type and wraps
 * an intent to the activity named by CLASS_TO_CALL_ON_MESSAGE, which is loaded by reflection. Each
 * type's number serves as the notification id and the pending-intent request code, and for no-auth
 * it is also sent as an intent extra.
 */
package com.tordefen.mobile.cobraserverlibrary.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tordefen.mobile.cobraserverlibrary.R;
import com.google.firebase.messaging.RemoteMessage;

public class PushMessageUtils {


    /**
     * Also reused as the intent extra name that carries the numeric type to the opened activity.
     */
    public final static String MESSAGE_TYPE_KEY = "evt_code";
    public final static String EVENT_INTENT = "PUSH_INTENT";
    /**
     * The receiver reads this boolean from the app_prefs file; the code here never writes it.
     */
    public final static String APP_FOCUSED = "app_focused";

    /**
     * Resolved with Class.forName each time a notification is built; if the class is absent, the
     * exception is caught and null is returned.
     */
    public static final String CLASS_TO_CALL_ON_MESSAGE = "com.tordefen.mobile.appframework.ui.SplashActivity_";

    private static final String TAG = PushMessageUtils.class.getSimpleName();

    /**
     * Matching is exact and case-sensitive: "dr_logout" gives dr_logout, while "DR_LOGOUT" or "2"
     * throws, so the method never returns null.
     */
    public static AVAILABLE_MESSAGE_TYPE getMessageType(RemoteMessage remoteMessage) throws Exception{
        AVAILABLE_MESSAGE_TYPE ret = null;
        if(remoteMessage == null || remoteMessage.getData() == null || remoteMessage.getData().isEmpty() || remoteMessage.getData().get(MESSAGE_TYPE_KEY) == null)
            throw new Exception("No valid data passed");

        if(remoteMessage.getData().get(MESSAGE_TYPE_KEY).equals(AVAILABLE_MESSAGE_TYPE.dr_no_auth.toString()))
            ret = AVAILABLE_MESSAGE_TYPE.dr_no_auth;
        else if(remoteMessage.getData().get(MESSAGE_TYPE_KEY).equals(AVAILABLE_MESSAGE_TYPE.dr_logout.toString()))
            ret = AVAILABLE_MESSAGE_TYPE.dr_logout;
        else throw new Exception("No valid Message type");
        return ret;
    }

    public static Notification createNotificationByType(final Context activityContext,
                                                        final PushMessageUtils.AVAILABLE_MESSAGE_TYPE
                                                                messageType) throws Exception {
        Notification notification = null;

        if (messageType != null && activityContext != null) {
            try {
                String title;
                String message;
                Intent intent = new Intent(activityContext, Class.forName(CLASS_TO_CALL_ON_MESSAGE));
                // A service context has no task of its own, so NEW_TASK is needed to start the
                // activity; CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top
                // instead of stacking a copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                int smallIcon = 0;

                switch (messageType) {
                    case dr_no_auth:
                        title = activityContext.getString(R.string.push_message_missing_authentication_title);
                        // Only no-auth adds this extra, with the value 1; the logout intent
                        // carries none.
                        intent.putExtra(PushMessageUtils.MESSAGE_TYPE_KEY, messageType.getNumVal());
                        message = activityContext.getString(R.string.push_message_missing_authentication_content);
                        break;
                    case dr_logout:
                        title = activityContext.getString(R.string.push_message_trip_finished_title);
                        message = activityContext.getString(R.string.push_message_trip_finished_content);
                        break;
                    default:
                        return null;
                }
                // The request code is the type's number, so with FLAG_UPDATE_CURRENT a new notification
                // overwrites the extras only of an earlier pending intent of the same type.
                PendingIntent pendingIntent = PendingIntent.getActivity(activityContext, messageType.getNumVal() /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Auto-cancel removes the notification when it is tapped, and public visibility
                // shows its full content on the lock screen.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activityContext)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent);

                if(smallIcon != 0)
                    notificationBuilder.setSmallIcon(smallIcon);

                notification = notificationBuilder.build();
            } catch(Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        // Null when either argument is null or when anything in the try failed, since errors there
        // are logged rather than rethrown.
        return notification;
    }


    /**
     * The constant names are the accepted evt_code values, so renaming one changes which pushes
     * are recognised. The numbers must stay distinct because they key notifications and pending
     * intents.
     */
    public enum AVAILABLE_MESSAGE_TYPE{
        dr_no_auth(1),
        dr_logout(2);


        private int numVal;

        AVAILABLE_MESSAGE_TYPE(int numVal){
            this.numVal = numVal;
        }

        public int getNumVal(){
            return numVal;
        }

    }
}
