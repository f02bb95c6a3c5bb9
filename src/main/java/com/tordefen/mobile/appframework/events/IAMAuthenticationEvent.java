/*
 * Result event that also stores the authentication token passed at construction; result and
 * exception go to the base event.
 */
package com.tordefen.mobile.appframework.events;

public class IAMAuthenticationEvent extends DriverRecognitionBasicEvent{
    private String authenticationToken=null;

    public IAMAuthenticationEvent(boolean result, String authenticationToken, Exception e){
        super(result, e);
        this.authenticationToken=authenticationToken;
    }
}
