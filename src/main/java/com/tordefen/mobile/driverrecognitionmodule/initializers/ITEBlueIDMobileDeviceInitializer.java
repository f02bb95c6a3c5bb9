/*
 * Initializes the device against the SDK's default integration trust center with the given API
 * key, returning the string from now(); RemoteException passes through.
 */
package com.tordefen.mobile.driverrecognitionmodule.initializers;

import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;

public class ITEBlueIDMobileDeviceInitializer implements IBlueIDMobileDeviceInitializer {

    @Override
    public String initiaiize(BlueIDMobileDevice mobileDevice, String apikey) throws RemoteException {
        return mobileDevice.initialize().onDefaultIntegrationTrustCenter().withApiKey(apikey).now();
    }
}
