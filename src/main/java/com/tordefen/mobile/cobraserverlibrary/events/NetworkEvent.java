package com.tordefen.mobile.cobraserverlibrary.events;

/**
 * Base of the events posted by the server library, with an optional source.
 */
public class NetworkEvent {

    private Object source;

    /**
     * The source stays null when this constructor is used.
     */
    public NetworkEvent() {
    }

    public NetworkEvent(Object source) {
        this.source = source;
    }
}
