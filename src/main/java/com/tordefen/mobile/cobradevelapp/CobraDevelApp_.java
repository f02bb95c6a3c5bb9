package com.tordefen.mobile.cobradevelapp;

import com.tordefen.mobile.appframework.CobraAppLib_;

/**
 * Generated subclass of CobraDevelApp, the application class the manifest names. appLib is
 * injected and configureApp runs before CobraDevelApp.onCreate's own body.
 */
public final class CobraDevelApp_
    extends CobraDevelApp
{

    private static CobraDevelApp INSTANCE_;

    public static CobraDevelApp getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        // This is set first, so getInstance() already returns this app while configureApp and
        // onCreate run. Before onCreate it returns null.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        this.appLib = CobraAppLib_.getInstance_(this);
        configureApp();
    }

}
