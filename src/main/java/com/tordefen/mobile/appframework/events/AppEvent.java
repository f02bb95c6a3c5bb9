package com.tordefen.mobile.appframework.events;

/**
 * Base of the events posted on the event bus; it keeps the object that raised it, if given.
 */
public class AppEvent {
    /**
     * Stored but not exposed by any getter here; null when the no-argument constructor is used.
     */
    private Object source;
    /** Set by a loader whose request failed; null on success. */
    public Exception error;

    public AppEvent() {
    }

    public AppEvent(Object source) {
        this.source = source;
    }
}
