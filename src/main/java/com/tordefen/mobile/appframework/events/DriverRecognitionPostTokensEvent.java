/*
 * Event holding only a result flag and exception, both passed to the base event.
 */
package com.tordefen.mobile.appframework.events;

public class DriverRecognitionPostTokensEvent extends DriverRecognitionBasicEvent{
    public DriverRecognitionPostTokensEvent(boolean result, Exception e){
        super(result, e);
    }
}
