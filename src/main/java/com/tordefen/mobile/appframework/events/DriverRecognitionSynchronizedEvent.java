/*
 * Synchronization result event: result flag and exception go to the base event, and the list of
 * secured objects is stored as given, not copied, so it may be null or shared with whoever built
 * the event.
 */
package com.tordefen.mobile.appframework.events;

import de.zendero.blueid.sdk.api.SecuredObject;

import java.util.List;

public class DriverRecognitionSynchronizedEvent extends DriverRecognitionBasicEvent{
    private List<SecuredObject> secureObjects;
    public DriverRecognitionSynchronizedEvent(boolean result, List<SecuredObject> secureObjects, Exception e){
        super(result, e);
        this.secureObjects=secureObjects;
    }

    public List<SecuredObject> getSecureObjects(){
        return secureObjects;
    }

    public void setSecureObjects(List<SecuredObject> secureObjects){
        this.secureObjects=secureObjects;
    }
}
