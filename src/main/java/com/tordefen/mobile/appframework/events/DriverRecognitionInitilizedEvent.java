/*
 * Initialization result event: result flag and exception go to the base event, and a device id is
 * held with a getter and setter.
 */
package com.tordefen.mobile.appframework.events;

public class DriverRecognitionInitilizedEvent extends DriverRecognitionBasicEvent{
    private String deviceIdD;
    public DriverRecognitionInitilizedEvent(boolean result, String deviceIdD, Exception e){
        super(result, e);
        this.deviceIdD=deviceIdD;
    }

    public String getDeviceIdD(){
        return deviceIdD;
    }

    public void setDeviceIdD(String deviceIdD){
        this.deviceIdD=deviceIdD;
    }
}
