/*
 * Event with no data of its own, built with or without a source object.
 */
package com.tordefen.mobile.appframework.events;

public class UserCredentialsUpdated extends AppEvent{
    public UserCredentialsUpdated() {
        super();
    }
    public UserCredentialsUpdated(Object source) {
        super(source);
    }
}
