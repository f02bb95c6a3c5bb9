/*
 * Adds the splash fragment to splash_container once the views exist; SplashActivity_ calls
 * buildView from its view-changed callback.
 */
package com.tordefen.mobile.appframework.ui;

import android.support.v4.app.FragmentManager;

import com.tordefen.mobile.appframework.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Launcher screen, a container for the {@link SplashFragment} that routes to the login module.
 */
@EActivity(resName = "activity_splash")
public class SplashActivity extends CobraBaseActivity {

    @AfterViews
    public void buildView() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag check keeps a restored activity from adding a second splash fragment.
        if (fragmentManager.findFragmentByTag("splash_fragment") == null)
            fragmentManager.beginTransaction().add(R.id.splash_container, SplashFragment_.builder().build(), "splash_fragment").commit();
    }
}
