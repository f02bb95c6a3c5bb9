/*
 * Declares the contract for a driver-recognition component: calls to start its initialize,
 * authenticate and synchronize steps and to log out, plus queries for its state, tokens, secured
 * objects, dispositive tokens, device id, last token update and Bluetooth readiness for a given
 * context.
 */
package com.tordefen.mobile.appframework.custominterfaces;

import android.content.Context;

import com.tordefen.mobile.appframework.events.DriverRecognitionAuthenticatedEvent;

import de.zendero.blueid.sdk.api.SecuredObject;

import java.util.Date;
import java.util.List;

public interface IDriverRecognition {
    void startInitializing();

    void startAuthenticating();

    void startSynchronizing();

    void logout();

    List<String> getTokens();

    boolean isInitialized();

    boolean isAuthenticating();

    boolean hasSecuredObjects();

    List<SecuredObject> getSecuredObjects();

    boolean hasDispositiveTokens(SecuredObject s);

    boolean hasDispositiveTokens();

    DriverRecognitionAuthenticatedEvent.BluetoothAvailability getBTStatus(Context ctx);

    void publishDeviceIdOnlyIfNeeded();

    String getDeviceId();

    Date getLastTokenUpdate();
}
