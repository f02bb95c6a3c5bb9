package com.tordefen.mobile.appframework.ui;

import android.content.Intent;
import android.util.Log;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EFragment;

/**
 * Entry fragment of the app: as soon as it is created it opens the login module's screen and
 * closes the splash screen.
 */
@EFragment
public class SplashFragment extends CobraBaseFragment {

    private static final String TAG = SplashFragment.class.getSimpleName();

    @AfterInject
    void launchLogin() {
        try {
            CobraUIModule loginModule = appLib.getModuleWithName(appConfig().getLoginModuleName());
            startActivity(new Intent(getActivity(), loginModule.getActivityClass()));
            // finish removes the splash screen, so Back from the login screen does not return
            // here.
            getActivity().finish();
        } catch (Exception e) {
            // Any failure is only logged, and the splash screen stays open.
            Log.e(TAG, "Cannot open the login module", e);
        }
    }
}
