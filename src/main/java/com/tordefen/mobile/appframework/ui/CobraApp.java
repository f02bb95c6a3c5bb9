package com.tordefen.mobile.appframework.ui;

import android.app.Application;

import com.drivemode.android.typeface.TypefaceHelper;
import com.tordefen.mobile.appframework.CobraAppLib;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;

/**
 * Base of the app's Application: holds the shared CobraAppLib, injected by the generated subclass
 * before its own onCreate, and sets up the font helper that CobraAppLib applies fonts with.
 */
@EApplication
public abstract class CobraApp extends Application {

    /**
     * Injected by the generated subclass before onCreate; subclasses read it as appLib.
     */
    @Bean
    protected CobraAppLib appLib;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the font helper is ready before CobraAppLib applies any
        // fonts.
        TypefaceHelper.initialize(this);
    }
}
