/*
 * Reports driver-recognition data to the server and wraps each outcome in an event that holds a
 * result flag, a fatal flag and an optional exception. postDeviceID uses the server library taken
 * from the app lib at construction. postTokens asks BlueIDManager for each secured object's tokens
 * and sends them through the server library's singleton instead.
 */
package com.tordefen.mobile.driverrecognitionmodule.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.events.DriverRecognitionPostDeviceIDEvent;
import com.tordefen.mobile.appframework.events.DriverRecognitionPostTokensEvent;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.SimpleComplexObject;
import com.tordefen.mobile.driverrecognitionmodule.BlueIDManager;

import de.zendero.blueid.sdk.api.SecuredObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriveRecognitionRestClient {

	private static final String TAG = DriveRecognitionRestClient.class.getSimpleName();

	private CobraServerLibrary cobraServerLibrary;

	/**
	 * appLib may be null; the server library then stays null, and postDeviceID reports that rather
	 * than calling it.
	 */
	public DriveRecognitionRestClient(CobraAppLib appLib) {
		super();
		if (appLib != null) {
			cobraServerLibrary = appLib.getServerLib();    
		}
	}

	private DriverRecognitionPostDeviceIDEvent createInitializationEvent(boolean success, boolean fatal, Exception e) {
		DriverRecognitionPostDeviceIDEvent returnValue = new DriverRecognitionPostDeviceIDEvent(success, e);
		returnValue.setFatal(fatal);
		return returnValue;
	}

	public DriverRecognitionPostDeviceIDEvent postDeviceID(String username, String deviceID) {
		
		// Default outcome is a fatal failure with no exception; each branch below either replaces
		// it or attaches the reason.
		DriverRecognitionPostDeviceIDEvent event = createInitializationEvent(false, true, null);
		Log.d(TAG, "postDeviceID called");
		Log.d(TAG, "deviceID: " + deviceID);

		if (!TextUtils.isEmpty(deviceID)) {
			if (cobraServerLibrary != null) {
				try {
					boolean success = cobraServerLibrary.notifyDriverRecognitionDeviceId(username, deviceID);
					// Replaces the default, so the server's boolean becomes the result, while
					// fatal stays true for both success and failure.
					event = createInitializationEvent(success, true, null);

				} catch (Exception e) {
					// The event keeps its fatal-failure default and carries the thrown exception.
					Log.d(TAG, e.getLocalizedMessage(), e);
					event.setException(e);
				}
			} else {
				event.setException(new Exception("No CobraServerLibrary provided"));
			}
		} else {
			event.setException(new Exception("No deviceID to send"));
		}

		return event;
	}

	/**
	 * Secured objects that yield no tokens are left out of the list. context and appLib are used
	 * only to reach the BlueIDManager instance.
	 */
	public DriverRecognitionPostTokensEvent postTokens(Context context, CobraAppLib appLib, String deviceId, List<SecuredObject> securedObjects) {

		DriverRecognitionPostTokensEvent event = new DriverRecognitionPostTokensEvent(false, null);
		Log.d(TAG, "postTokens called");

		// A null or empty list gives a non-fatal failure with an exception, and no server call is
		// made.
		if (securedObjects != null && !securedObjects.isEmpty()) {
			List<SimpleComplexObject> toSend = new ArrayList<>();
			try {
				for (SecuredObject securedObject : securedObjects) {
                    // Tokens are requested for the current secured object only, so each secured
                    // object is paired with its own token list.
                    List<String> ticket = BlueIDManager.getInstance(context, appLib).tokensFromSecuredObjects(Collections.singletonList(securedObject));
					if (ticket != null && !ticket.isEmpty()) {
						Log.d(TAG, "Tikets added for securedobject: "  + securedObject.getId() + " -> " +  ticket.toString());
						SimpleComplexObject simpleComplexObject = new SimpleComplexObject();
						simpleComplexObject.setId(securedObject.getId());
						simpleComplexObject.setChildren(ticket);
						toSend.add(simpleComplexObject);
					} else {
						Log.d(TAG, "No tikets for securedobject: " + securedObject.getId());
					}
				}
				// Sent once after the loop, even when no object yielded tokens, in which case the
				// list is empty.
				CobraServerLibrary.getInstance().notifyDriverRecognitionTicketSynchronized(deviceId, toSend);
				Thread.sleep(0);

			} catch (InterruptedException e) {
				Log.d(TAG, e.getLocalizedMessage(), e);
			}
			// Reached both after sending and after an interrupt; either way the event ends as a
			// non-fatal success.
			event.setException(null);
			event.setResult(true);
			event.setFatal(false);
		} else {
			Log.d(TAG, "No securedObjects to send");
			event.setException(new Exception("No securedObjects to send"));			
			event.setResult(false);
			event.setFatal(false);
		}
		return event;
	}
}
