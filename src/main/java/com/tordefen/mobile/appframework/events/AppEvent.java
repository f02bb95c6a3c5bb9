package com.tordefen.mobile.appframework.events;

/**
 * Base of the events posted on the event bus; it keeps the object that raised it, if given.
 */
public class AppEvent {
    private Object source;

    public AppEvent() {
    }

    public AppEvent(Object source) {
        this.source = source;
    }
}
