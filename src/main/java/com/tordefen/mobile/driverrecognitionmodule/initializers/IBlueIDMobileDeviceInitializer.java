/*
 * Contract for initializing a BlueID mobile device with an API key; returns the SDK's resulting
 * string.
 */
package com.tordefen.mobile.driverrecognitionmodule.initializers;

import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;

public interface IBlueIDMobileDeviceInitializer {
    String initiaiize(BlueIDMobileDevice mobileDevice, String apikey) throws RemoteException;
}
