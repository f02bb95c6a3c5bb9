package com.tordefen.mobile.appframework.events;

/**
 * Tells that the data shown by the named module changed, so its widget can be refreshed.
 */
public class ModuleDataUpdatedEvent extends AppEvent {
    public String moduleName;

    /**
     * Uses the no-source constructor, so the event carries no source object.
     */
    public ModuleDataUpdatedEvent(String moduleName) {
        super();
        this.moduleName = moduleName;
    }
}
