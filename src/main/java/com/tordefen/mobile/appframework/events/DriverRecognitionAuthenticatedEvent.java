/*
 * Mutable result event for an authentication attempt. The result flag and exception go to the base
 * event, and this class adds a device id, tokens, command, channel, secured object, response code
 * and a Bluetooth availability status. Every added field also has a setter, so a listener may see
 * values changed after construction.
 */
package com.tordefen.mobile.appframework.events;

import de.zendero.blueid.sdk.api.SecuredObject;

public class DriverRecognitionAuthenticatedEvent extends DriverRecognitionBasicEvent{
    private String deviceIdD;
    private String[] tokens;
    private String channel;
    private String command;
    private SecuredObject securedObject;
    private Integer responseCode;
    /**
     * Starts as ALL_OK whichever constructor runs; only setBtStatus changes it.
     */
    private BluetoothAvailability btStatus = BluetoothAvailability.ALL_OK;
    /**
     * Parameter order differs from field order: the secured object comes before the tokens, and
     * the command before the channel.
     */
    public DriverRecognitionAuthenticatedEvent(boolean result, String deviceIdD, SecuredObject securedObject, String[] tokens, String comamnd, String channel, Integer responseCode, Exception e){
        super(result, e);
        this.deviceIdD=deviceIdD;
        this.securedObject=securedObject;
        this.tokens=tokens;
        this.command=comamnd;
        this.channel=channel;
        this.responseCode=responseCode;
    }

    /**
     * Leaves tokens, command, channel, secured object and response code null, so callers of their
     * getters must handle null.
     */
    public DriverRecognitionAuthenticatedEvent(boolean result, String deviceIdD, Exception e){
        super(result, e);
        this.deviceIdD=deviceIdD;
    }

    public String getDeviceIdD(){
        return deviceIdD;
    }

    public void setDeviceIdD(String deviceIdD){
        this.deviceIdD=deviceIdD;
    }

    /**
     * Returns the stored array itself, so a caller changing its elements changes the event's
     * tokens too.
     */
    public String[] getTokens(){
        return tokens;
    }

    public void setTokens(String[] token){
        this.tokens=token;
    }

    public String getChannel(){
        return channel;
    }

    public void setChannel(String channel){
        this.channel=channel;
    }

    public String getCommand(){
        return command;
    }

    public void setCommand(String command){
        this.command=command;
    }

    public SecuredObject getSecuredObject(){
        return securedObject;
    }

    public void setSecuredObject(SecuredObject securedObject){
        this.securedObject=securedObject;
    }

    public Integer getResponseCode(){
        return responseCode;
    }

    public void setResponseCode(Integer responseCode){
        this.responseCode=responseCode;
    }

    public BluetoothAvailability getBtStatus(){
        return btStatus;
    }

    public void setBtStatus(BluetoothAvailability btStatus){this.btStatus=btStatus;}

    /**
     * Readiness states returned by IDriverRecognition.getBTStatus and stored in btStatus.
     */
    public enum BluetoothAvailability{
        BT_NOT_PRESENT,
        BT_NOT_ENABLED,
        BLE_NOT_SUPPORTED,
        LOCATION_DEACTIVATED,
        MISSING_ACCESS_COARSE_LOCATION,
        ALL_OK
    }
}
