/*
 * A data-free event signalling that theft mode was detected, optionally tagged with its source.
 */
package com.tordefen.mobile.cobraserverlibrary.events;

public class TheftModeDetectedEvent extends NetworkEvent {

    public TheftModeDetectedEvent(Object source) {
        super(source);
    }

    /**
     * Relies on NetworkEvent having a no-argument constructor, so the event can be created without
     * a source.
     */
    public TheftModeDetectedEvent() {
    }
}
