/*
 * Event carrying a new AppConfiguration, built with or without a source object; the no-argument
 * constructor leaves the configuration null, so getNewAppConfig can return null.
 */
package com.tordefen.mobile.appframework.events;

import com.tordefen.mobile.appframework.AppConfiguration;

public class AppConfigurationChanged extends AppEvent{
    private AppConfiguration newAppConfig;

    public AppConfigurationChanged(){ super(); }
    public AppConfigurationChanged(Object source, AppConfiguration newAppConfig){
        super(source);
        this.newAppConfig=newAppConfig;
    }
    public AppConfigurationChanged(AppConfiguration newAppConfig){
        super();
        this.newAppConfig=newAppConfig;
    }

    public AppConfiguration getNewAppConfig(){ return newAppConfig; }
}
